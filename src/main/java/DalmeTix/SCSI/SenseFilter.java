/*
 * Translates SCSI sense data into this package's small set of error codes. GetErrorCode reads the
 * sense key, additional sense code (ASC) and qualifier (ASCQ) at offsets that depend on whether
 * the sense is in fixed or descriptor format. It then picks a code from the key, using the ASC
 * only for NOT READY and ILLEGAL REQUEST.
 */
package DalmeTix.SCSI;

public final class SenseFilter {
    /**
     * Sense key values, compared with the low four bits of the sense key byte.
     */
    public static final byte SK_NO_SENSE = 0x00;
    public static final byte SK_RECOVERED_ERROR = 0x01;
    public static final byte SK_NOT_READY = 0x02;
    public static final byte SK_MEDIUM_ERROR = 0x03;
    public static final byte SK_HARDWARE_ERROR = 0x04;
    public static final byte SK_ILLEGAL_REQUEST = 0x05;
    public static final byte SK_UNIT_ATTENTION = 0x06;
    public static final byte SK_DATA_PROTECT = 0x07;
    public static final byte SK_BLANK_CHECK = 0x08;
    public static final byte SK_VENDOR_SPECIFIC = 0x09;
    public static final byte SK_COPY_ABORTED = 0xA;
    public static final byte SK_ABORTED_COMMAND = 0xB;
    public static final byte SK_VOLUME_OVERFLOW = 0xD;
    public static final byte SK_MISCOMPARE = 0xE;

    /**
     * Error codes returned by GetErrorCode; they are separate from the sense key values even where
     * the numbers match.
     */
    public static final byte NO_ERROR = 0x00;
    public static final byte ERR_NOT_READY = 0x01;
    public static final byte ERR_BAD_OPCODE = 0x02;
    public static final byte ERR_BAD_FIELD = 0x03;
    public static final byte ERR_BAD_PARAM = 0x04;
    public static final byte ERR_BAD_RESP = 0x05;
    public static final byte ERR_NO_MEDIUM = 0x06;
    public static final byte ERR_BECOMING_READY = 0x07;
    public static final byte ERR_TRY_AGAIN = 0x08;
    public static final byte ERR_MEDIUM_HARDWARE = 0x09;
    public static final byte ERR_UNKNOWN = 0x0A;
    public static final byte ERR_ABORTED_COMMAND = 0x0B;

    /**
     * Additional sense codes that GetErrorCode checks under the NOT READY and ILLEGAL REQUEST
     * keys.
     */
    public static final byte ASC_NOT_READY = 0x04;
    public static final byte ASC_NO_MEDIUM = 0x3A;
    public static final byte ASC_UNKNOWN_OPCODE = 0x20;
    public static final byte ASC_UNKNOWN_FIELD = 0x24;
    public static final byte ASC_UNKNOWN_PARAM = 0x26;
    public static final byte ASC_WARNING = 0x0B;
    public static final byte ASC_IMPENDING_FAILURE = 0x5D;

    public static final byte ASCQ_ATA_PASS_THROUGH = 0x1D;

    /**
     * Fixed format keeps the key, ASC and ASCQ at bytes 2, 12 and 13, and descriptor format at
     * bytes 1, 2 and 3, so sense must reach at least the ASCQ offset or indexing throws. Example:
     * fixed sense with byte 2 = 0x02, byte 12 = 0x04 and byte 13 = 0x01 gives ERR_BECOMING_READY.
     */
    public static int GetErrorCode(byte[] sense, boolean isFixedFormat) {
        final int KEY_POS = isFixedFormat ? 2 : 1;
        final int ASC_POS = isFixedFormat ? 12 : 2;
        final int ASCQ_POS = isFixedFormat ? 13 : 3;
        // The mask keeps only the sense key nibble and drops the flag bits above it. Keys with no
        // case here, such as DATA PROTECT or MISCOMPARE, return ERR_UNKNOWN.
        switch (sense[KEY_POS] & 0x0F) {
            // A recovered error counts as success, the same as no sense.
            case SK_RECOVERED_ERROR:
            case SK_NO_SENSE:
                return NO_ERROR;
            case SK_NOT_READY:
                switch (sense[ASC_POS]) {
                    case ASC_NO_MEDIUM:
                        return ERR_NO_MEDIUM;
                    case ASC_NOT_READY:
                        // Under NOT READY, only ASCQ 1 with ASC 0x04 is told apart; any other ASCQ
                        // gives plain ERR_NOT_READY.
                        if (1 == sense[ASCQ_POS])
                            return ERR_BECOMING_READY;
                        return ERR_NOT_READY;
                    default:
                        return ERR_NOT_READY;
                }
            case SK_MEDIUM_ERROR:
            case SK_HARDWARE_ERROR:
                return ERR_MEDIUM_HARDWARE;
            case SK_ILLEGAL_REQUEST:
                switch (sense[ASC_POS]) {
                    case ASC_UNKNOWN_OPCODE:
                        return ERR_BAD_OPCODE;
                    case ASC_UNKNOWN_FIELD:
                        return ERR_BAD_FIELD;
                    case ASC_UNKNOWN_PARAM:
                        return ERR_BAD_PARAM;
                    // Any other ASC under ILLEGAL REQUEST is also reported as a bad parameter.
                    default:
                        return ERR_BAD_PARAM;
                }
            case SK_UNIT_ATTENTION:
                return ERR_TRY_AGAIN;
            case SK_ABORTED_COMMAND:
                return ERR_ABORTED_COMMAND;
            default:
                return ERR_UNKNOWN;
        }
    }

}

/*
 * Decodes a fixed 64-byte little-endian buffer into read-only header fields. Bytes 10–11, 16–27,
 * 36–43 and 46 are not read. IsDataTransferCompleted compares the requested transfer count with
 * the residual.
 */
package DalmeTix.SCSI;

public final class SgIOHeader {
    /**
     * The constructor accepts only a buffer of exactly this length.
     */
    public static final int IO_HEADER_STRUCT_LENGTH = 0x40;

    public final int IntefaceId;
    public final int DataTransferDirection;
    public final byte CommandLength;

    public final byte MaxSenseBufferLength;
    public final int DataTransferCount;
    public final int Timeout;
    public final int Flags;
    public final byte Status;
    public final byte MaskedStatus;
    public final byte ActualSenseBufferLength;
    public final short HostStatus;
    public final short DriverStatus;
    public final int ResidualBytesCount;
    public final int Duration;
    public final int Info;

    public SgIOHeader(byte[] ioHeader) {
        if (ioHeader == null || ioHeader.length != IO_HEADER_STRUCT_LENGTH)
            throw new IllegalArgumentException("ioHeader == null || ioHeader.length != IO_HEADER_STRUCT_LENGTH");

        // Each int is put together from four little-endian bytes. Masking each byte with 0xff
        // stops sign extension from spreading into the higher bits.
        IntefaceId = ((ioHeader[3] & 0xff) << 24) | ((ioHeader[2] & 0xff) << 16) | ((ioHeader[1] & 0xff) << 8) | (ioHeader[0] & 0xff);
        DataTransferDirection = ((ioHeader[7] & 0xff) << 24) | ((ioHeader[6] & 0xff) << 16) | ((ioHeader[5] & 0xff) << 8) | (ioHeader[4] & 0xff);
        CommandLength = ioHeader[8];
        MaxSenseBufferLength = ioHeader[9];
        DataTransferCount = ((ioHeader[15] & 0xff) << 24) | ((ioHeader[14] & 0xff) << 16) | ((ioHeader[13] & 0xff) << 8) | (ioHeader[12] & 0xff);
        Timeout = ((ioHeader[31] & 0xff) << 24) | ((ioHeader[30] & 0xff) << 16) | ((ioHeader[29] & 0xff) << 8) | (ioHeader[28] & 0xff);
        Flags = ((ioHeader[35] & 0xff) << 24) | ((ioHeader[34] & 0xff) << 16) | ((ioHeader[33] & 0xff) << 8) | (ioHeader[32] & 0xff);
        Status = ioHeader[44];
        MaskedStatus = ioHeader[45];
        ActualSenseBufferLength = ioHeader[47];
        // The two status shorts take two bytes each, low byte first, and are then narrowed to a
        // signed short.
        HostStatus = (short) (((ioHeader[49] & 0xff) << 8) | (ioHeader[48] & 0xff));
        DriverStatus = (short) (((ioHeader[51] & 0xff) << 8) | (ioHeader[50] & 0xff));
        ResidualBytesCount = ((ioHeader[55] & 0xff) << 24) | ((ioHeader[54] & 0xff) << 16) | ((ioHeader[53] & 0xff) << 8) | (ioHeader[52] & 0xff);
        Duration = ((ioHeader[59] & 0xff) << 24) | ((ioHeader[58] & 0xff) << 16) | ((ioHeader[57] & 0xff) << 8) | (ioHeader[56] & 0xff);
        Info = ((ioHeader[63] & 0xff) << 24) | ((ioHeader[62] & 0xff) << 16) | ((ioHeader[61] & 0xff) << 8) | (ioHeader[60] & 0xff);
    }

    /**
     * True when no data was requested or when the residual differs from the count, meaning some
     * bytes moved. Example: count 512 and residual 512 gives false; residual 0 gives true.
     */
    public boolean IsDataTransferCompleted() {
        return DataTransferCount == 0 || ResidualBytesCount != DataTransferCount;
    }

}

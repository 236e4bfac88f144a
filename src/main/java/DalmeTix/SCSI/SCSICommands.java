package DalmeTix.SCSI;

/**
 * List of SCSI commands
 */
public final class SCSICommands
{
	/**
	 * Opcodes are signed bytes. Values of 0x80 and above, such as 0x85, read back negative and
	 * need & 0xFF when compared with ints.
	 */
	public static final byte INQUIRY = 0x12;

	public static final byte START_STOP_UNIT = 0x1B;

	public static final byte TEST_UNIT_READY = 0x00;

	public static final byte FORMAT_UNIT = 0x04;

	public static final byte REASSIGN_BLOCKS = 0x07;

	public static final byte LOG_SELECT = (byte) 0x4C;

	public static final byte LOG_SENSE = 0x4D;

	public static final byte MODE_SENSE = 0x1a;

	public static final byte MODE_SENSE_10 = 0x5A;

	public static final byte MODE_SELECT = 0x15;

	public static final byte MODE_SELECT_10 = 0x55;

	public static final byte REQUEST_SENSE = 0x03;

	public static final byte RECEIVE_DIAGNOSTIC = 0x1C;

	public static final byte SEND_DIAGNOSTIC = 0x1D;

	public static final byte READ_DEFECT_10 = 0x37;

	public static final byte SAT_ATA_PASSTHROUGH_12 = (byte) 0xA1;

	/**
	 * Written to byte 0 of every CDB built by SCSIChannel.CreateATACommandHeader.
	 */
	public static final byte SAT_ATA_PASSTHROUGH_16 = (byte) 0x85;

	public static final byte READ_CAPACITY_16 = (byte) 0x9E;

	public static final byte READ_CAPACITY_10 = 0x25;

	public static final byte READ_10 = 0x28;

	public static final byte READ_16 = (byte) 0x88;

	public static final byte WRITE_10 = 0x2a;

	public static final byte WRITE_16 = (byte) 0x8A;

	public static final byte VERIFY_10 = (byte) 0x2F;

	public static final byte VERIFY_16 = (byte) 0x8F;

	// SCSI log pages

	public static final byte SUPPORTED_LPAGES = 0x00;

	/**
	 * Log page codes reuse values of the opcodes above (0x03 is also REQUEST_SENSE), so the two
	 * sets must not be mixed.
	 */
	public static final byte BUFFER_OVERRUN_LPAGE = 0x01;

	public static final byte WRITE_ERROR_COUNTER_LPAGE = 0x02;

	public static final byte READ_ERROR_COUNTER_LPAGE = 0x03;

	public static final byte READ_REVERSE_ERROR_COUNTER_LPAGE = 0x04;

	public static final byte VERIFY_ERROR_COUNTER_LPAGE = 0x05;

	public static final byte NON_MEDIUM_ERROR_LPAGE = 0x06;

	public static final byte LAST_N_ERROR_LPAGE = 0x07;

	public static final byte FORMAT_STATUS_LPAGE = 0x08;

	public static final byte TEMPERATURE_LPAGE = 0x0D;

	public static final byte STARTSTOP_CYCLE_COUNTER_LPAGE = 0x0E;

	public static final byte APPLICATION_CLIENT_LPAGE = 0x0F;

	public static final byte SELFTEST_RESULTS_LPAGE = 0x10;

	public static final byte BACKGROUND_RESULTS_LPAGE = 0x15;

	public static final byte PROTOCOL_SPECIFIC_LPAGE = 0x18;

	public static final byte IE_LPAGE = 0x2F;

	// SCSI diagnostic pages

	/** Disable the currently running self-test. */
	public static final byte SCSI_DIAG_NO_SELF_TEST = 0;

	/** Perform the cached default self-test in background. */
	public static final byte SCSI_DIAG_DEF_SELF_TEST = -1;

	/**
	 * Codes 1 and 2 run in the background, 5 and 6 in the foreground.
	 */
	public static final byte SCSI_DIAG_BG_SHORT_SELF_TEST = 1;

	/**
	 * Perform an extended background self-test, the test can be aborted by Disable selftest command
	 * and running a short selftest or requesting a foreground self-test.
	 */
	public static final byte SCSI_DIAG_BG_EXTENDED_SELF_TEST = 2;

	/**
	 * Perform a foreground short self-test, this command is expected to complete in 120s. The test
	 * can be aborted by sending the Abort selftest command.
	 */
	public static final byte SCSI_DIAG_FG_SHORT_SELF_TEST = 5;

	/**
	 * Perform a foreground extended self-test, the completion time is available via the modesense
	 * command. The test can be aborted by sending the Abort selftest command.
	 */
	public static final byte SCSI_DIAG_FG_EXTENDED_SELF_TEST = 6;

	public static final byte SCSI_DIAG_ABORT_SELF_TEST = 4;

	// core log

	/** Log response buffer length */
	public static final int LOG_RESP_SELF_TEST_LEN = 0x194;
}

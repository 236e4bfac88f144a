/*
 * Immutable record of one step of a disk process: sector count, SCSI result stored as its ordinal,
 * ATA status, an info code and an LBA. Each constructor fills the fields in its own way.
 */
package DalmeTix;

import Common.ATAStatus;
import Common.Enums.SCSIResult;

public class IntermediateResult
{
  /**
   * Codes stored in AdditionalInfo; NO_INFO means none.
   */
  public static final byte NO_INFO = 0;
  public static final byte DEVICE_HANGS = 1;
  public static final byte POWERCYCLE = 2;
  public static final byte POWERCYCLE_AFTER_ERRORS = 3;
  public static final byte MAX_POWERCYCLES_WAS_MADE = 4;
  public static final byte WAITING_READY = 5;
  public static final byte STOP_PROCESS = 6;
  public static final byte DISK_POWERED_OFF = 7;
  public static final byte TOO_MANY_CONSECUTIVE_ERRORS = 8;
  public static final byte READ_WITH_READ_LONG = 9;
  
  private final int __LbCount;
  private final int __ScsiResultAsInt;
  private final ATAStatus __Status;
  private final byte __AdditionalInfo;
  private final long __Lba;

  public IntermediateResult(int lbCount, SCSIResult scsiResult, ATAStatus status, byte additionalInfo)
  {
    __LbCount = lbCount;
    // Only the ordinal is kept, so reordering SCSIResult changes the stored values.
    __ScsiResultAsInt = scsiResult.ordinal();
    __Status = status;
    __AdditionalInfo = additionalInfo;
    __Lba = 0L;
  }

  public IntermediateResult(long lba, int lbCount, SCSIResult scsiResult, ATAStatus status)
  {
    __LbCount = lbCount;
    __ScsiResultAsInt = scsiResult.ordinal();
    __Status = status;
    // Successful results from this constructor are always marked READ_WITH_READ_LONG, and all
    // others NO_INFO.
    __AdditionalInfo = scsiResult == SCSIResult.scsiOk ? READ_WITH_READ_LONG : NO_INFO;
    __Lba = lba;
  }
  
  /**
   * Event-only result: zero sectors, scsiOk and a ready status.
   */
  public IntermediateResult(byte additionalInfo)
  {
    __LbCount = 0;
    __ScsiResultAsInt = SCSIResult.scsiOk.ordinal();
    __Status = ATAStatus.ReadyStatus();
    __AdditionalInfo = additionalInfo;
    __Lba = 0L;
  }
  
  public int LbCount()
  {
    return __LbCount;
  }
  
  public int ScsiResultAsInt()
  {
    return __ScsiResultAsInt;
  }
  
  public ATAStatus Status()
  {
    return __Status;
  }
  
  public byte AdditionalInfo()
  {
    return __AdditionalInfo;
  }

  public long Lba()
  {
    return __Lba;
  }

  /**
   * The first constructor sets LBA 0, so, for example, a count of 8 with no LBA given still counts
   * as a block result.
   */
  public boolean IsBlockResult()
  {
    return __LbCount > 0 && __Lba >= 0L;
  }
}

package Common.Enums;

/**
 * Outcome of one ATA command.
 */
public enum ATAResult
{
    /**
     * Helper maps these to SCSIResult and back; ataDRQTimeout returns as ataRDYTimeout.
     */
    ataOk,
    ataERR,
    ataRDYTimeout,
    ataDRQTimeout,
    ataUserAborted,
    ataHangUp
}

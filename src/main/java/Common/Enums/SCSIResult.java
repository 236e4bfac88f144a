package Common.Enums;

/**
 * Outcome of a sector read/write or a SCSI command.
 * The order is wire format: the ordinal is sent to the host.
 */
public enum SCSIResult
{
    /**
     * New values go at the end; reordering would change ordinals already sent.
     */
    scsiOk,
    scsiError,
    scsiTimeout,
    scsiAborted,
    scsiLinuxDeviceDisabled,
    Postponed,
    sourcePowerOff,
    targetPowerOff
}

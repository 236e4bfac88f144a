package DalmeTix.Emulators;

import Common.Enums.SCSIResult;

/**
 * Combines both checks: the error-LBA check runs first, and only if it passes is the caller's
 * timeout compared with the configured milliseconds.
 */
public class ErrorWithTimeoutBehavior extends ErrorBehavior
{
    public ErrorWithTimeoutBehavior(int timeoutInMsec, long... errorLbas)
    {
        super(errorLbas);
        __Timeout = timeoutInMsec;
    }

    @Override
    public SCSIResult GetResult(long lba, int sectorCount, int timeout)
    {
        SCSIResult result = super.GetResult(lba, sectorCount, timeout);
        // An error LBA wins over a timeout, even when the timeout is too short.
        if (result != SCSIResult.scsiOk)
        {
            return result;
        }
        else if (timeout < __Timeout)
        {
            return SCSIResult.scsiTimeout;
        }
        return SCSIResult.scsiOk;
    }
}

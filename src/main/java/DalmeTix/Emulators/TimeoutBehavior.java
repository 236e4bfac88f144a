package DalmeTix.Emulators;

/**
 * Reports scsiTimeout whenever the caller's timeout is below timeoutInMsec, and scsiOk otherwise.
 */
public final class TimeoutBehavior extends BehaviorBase
{
    public TimeoutBehavior(int timeoutInMsec)
    {
        __Timeout = timeoutInMsec;
    }
}

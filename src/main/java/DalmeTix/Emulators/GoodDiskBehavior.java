package DalmeTix.Emulators;

/**
 * Keeps every base default: timeout 0, so non-negative timeouts always get scsiOk.
 */
public final class GoodDiskBehavior extends BehaviorBase
{
    public GoodDiskBehavior()
    {
    }
}

/*
 * Supplies the result code for each emulated sector read. The base returns scsiTimeout when the
 * caller's timeout is shorter than __Timeout, and otherwise returns Result(), which is scsiOk
 * unless a subclass changes it.
 */
package DalmeTix.Emulators;

import Common.Enums.SCSIResult;

public abstract class BehaviorBase
{
    private final SCSIResult __Ok = SCSIResult.scsiOk;
    private final SCSIResult __Error = SCSIResult.scsiError;

    protected BehaviorBase()
    {
    }

    protected SCSIResult Ok() { return __Ok; }

    protected SCSIResult Error() { return __Error; }

    protected SCSIResult Result() { return Ok(); }

    /**
     * Subclasses set this in their constructors. With the default 0, only a negative caller
     * timeout counts as a timeout.
     */
    protected int __Timeout = 0;

    public int Timeout() { return __Timeout; }

    public SCSIResult GetResult(long lba, int sectorCount, int timeout)
    {
        // Example: with __Timeout 500, a call with timeout 300 gets scsiTimeout, while one with
        // 500 goes on to Result().
        if (timeout < __Timeout)
        {
            return SCSIResult.scsiTimeout;
        }
        return Result();
    }
}

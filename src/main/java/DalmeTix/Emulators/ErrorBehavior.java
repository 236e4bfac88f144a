package DalmeTix.Emulators;

import Common.Enums.SCSIResult;

/**
 * Fails any read whose sector range contains one of the given LBAs. This override skips the base
 * timeout check.
 */
public class ErrorBehavior extends BehaviorBase
{
    protected final long[] __ErrorLbas;

    public ErrorBehavior(long... errorLbas)
    {
        __ErrorLbas = errorLbas;
    }

    public SCSIResult GetResult(long lba, int sectorCount, int timeout)
    {
        for(int i = 0; i < __ErrorLbas.length; i++)
        {
            // The range is inclusive. For example, lba 100 with count 8 covers 100 to 107, so an
            // error at 107 hits and one at 108 does not. A count of 0 never matches.
            if (lba <= __ErrorLbas[i] && __ErrorLbas[i] <= lba + (sectorCount - 1))
            {
                return SCSIResult.scsiError;
            }
        }
        return SCSIResult.scsiOk;
    }
}

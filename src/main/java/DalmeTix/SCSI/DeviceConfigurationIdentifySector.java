/*
 * Wraps one standard-size DCO identify sector and reads or writes its maximum-LBA field through
 * SectorBase's LBA48 helpers.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAConstants;

public final class DeviceConfigurationIdentifySector extends SectorBase {

    public DeviceConfigurationIdentifySector(byte[] data)
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        if (data.length != ATAConstants.STANDARD_SECTOR_SIZE)
            throw new IllegalArgumentException("data.length != ATAConstants.STANDARD_SECTOR_SIZE");
        // Stores the caller's array itself, not a copy, so ChangeLBA writes through to it.
        __Data = data;
    }

    public long MaxLBA()
    {
        return GetLBA48Value(3);
    }

    public void ChangeLBA(long lba) {
        SetLBA48Value(3, lba);
    }
}

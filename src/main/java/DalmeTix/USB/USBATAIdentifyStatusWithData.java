/*
 * Identify result that also records whether the device reported itself removable;
 * USBChannel.CreateDisk uses that flag to choose between a flash object and a disk object.
 */
package DalmeTix.USB;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class USBATAIdentifyStatusWithData extends ATAIdentifyStatusWithData
{

    private final boolean __IsRemovableDrive;

    public USBATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo, boolean isRemovableDrive)
    {
        super(status, deviceInfo);

        __IsRemovableDrive = isRemovableDrive;
    }

    public boolean IsRemovableDrive()
    {
        return __IsRemovableDrive;
    }
}

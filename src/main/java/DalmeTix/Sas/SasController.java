/*
 * A controller for one SAS host, identified by the system id that its channels and disks put into
 * sysfs paths. FindSourceDisk identifies the master device on channel 0 and installs the disk
 * built from that result as the channel's master.
 */
package DalmeTix.Sas;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;

public class SasController extends HDDController {

    private String __Name;
    private int __SystemId;

    public SasController(int systemId) {
        super(0, "SAS Controller", "SAS Controller", true);
        __SystemId = systemId;
    }

    public final int SystemId() {
        return __SystemId;
    }

    /**
     * The cast assumes every channel in Channels() is a SasChannel.
     */
    public SasChannel Channel(int index) {
        return (SasChannel) Channels().get(index);
    }

    public String Name() {
        return __Name;
    }

    public void SetName(String name) {
        if (name == null) {
            // A null name is rejected; any other string is stored as given.
            throw new IllegalArgumentException("identifier");
        }
        __Name = name;
    }

    public void ReloadDriver() {
    }

    @Override
    public ATADisk FindSourceDisk() {
        // Only channel 0 is probed. A result other than disk detected returns null before any disk
        // is created.
        SasChannel channel = Channel(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT);
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected)
            return null;
        channel.SetMasterDevice(channel.CreateDisk(status));
        return (ATAIdentifyStatus.idsDiskDetected == status.Status()) ? channel.Disk() : null;
    }
}

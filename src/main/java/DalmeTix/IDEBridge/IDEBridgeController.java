/*
 * Finds the one source disk behind the bridge by sending identify commands on its first channel,
 * master position first and slave second. It wraps the first detected drive in an IDEBridgeDisk
 * and returns null if neither position answers. Nothing is done when the connection is
 * established.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

public class IDEBridgeController extends HDDController {
    
    public IDEBridgeController() {
        super(0,"IDE Bridge Controller", DeviceRecognizer.AddUnitTypeToName("IDE Bridge Controller"),true);
    }

    @Override
    public IDEBridgeDisk FindSourceDisk() {
        // Assumes at least one channel exists and that it is an IDEBridgeChannel; the device id
        // comes from its first device and is used whichever position answers.
        IDEBridgeChannel channel=(IDEBridgeChannel)Channels().get(0);
        int deviceId=channel.Devices()[0].OSDeviceId();
        ATADeviceLocation location=ATADeviceLocation.dlMaster;
        ATAIdentifyStatusWithData identifyData=channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if(!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)){
            location=ATADeviceLocation.dlSlave;
            identifyData=channel.IdentifyDevice(ATADeviceLocation.dlSlave, 20000);
            if(!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
                return null;
        }
        return new IDEBridgeDisk(channel,location,deviceId,identifyData.DeviceInfo());
    }

    @Override
    public void OnConnectionEstablished() {
    }
    
}

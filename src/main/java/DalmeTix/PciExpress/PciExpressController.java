/*
 * Maps the secondary controller at a given base address and finds its single PCI Express source
 * disk. Construction throws after logging when mapping fails, so no instance exists without a
 * mapping. FindSourceDisk identifies the master on channel 0, builds a disk from the identify data
 * and installs it as master.
 */
package DalmeTix.PciExpress;

import DalmeTix.AHCI.Native;
import DalmeTix.ATAConstants;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;

import Common.AtolaLogger;

public class PciExpressController extends HDDController
{
	private final long __BaseAddress;
	
	public PciExpressController(long baseAddress)
	{
		super(0, "PCI Express Controller", "PCI Express Controller", true);
		__BaseAddress = baseAddress;
        
        int mapResult = Native.MapSecondaryController(__BaseAddress);
        if(mapResult < 0)
        {
        	String message = "Secondary AHCIController mapping failed";
        	AtolaLogger.WriteCritical(message);
			throw new IllegalStateException(message);
        }
	}
	
	public PciExpressChannel Channel()
	{
		// The first channel must be a PciExpressChannel, or the cast throws.
		return (PciExpressChannel)(Channels().get(0));
	}
	
	@Override
	public PciExpressDisk FindSourceDisk()
	{
		PciExpressChannel channel = Channel();
		
		ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT);
		if (status.Status() != ATAIdentifyStatus.idsDiskDetected)
			return null;
	
		// A detected status means WaitRDY has already stored a valid device id, so CreateDisk
		// builds a disk here.
		channel.SetMasterDevice(channel.CreateDisk(status.DeviceInfo()));
		
		return channel.PciDevice();
	}
}

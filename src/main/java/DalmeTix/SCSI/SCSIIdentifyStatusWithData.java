/*
 * Identify result for SCSI devices, which keeps a SCSIDeviceInfo instead of an identify sector.
 * ModelSerialFirmwareEquals compares its model, serial and firmware with those of an earlier
 * ATADisk.
 */
package DalmeTix.SCSI;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
	//### Private fields ###
	private SCSIDeviceInfo __SCSIDeviceInfo;

	//### Constructor ###
	public SCSIIdentifyStatusWithData(ATAIdentifyStatus status, SCSIDeviceInfo deviceInfo)
	{
		// The base class receives an empty byte array because the identity data lives in
		// deviceInfo.
		super(status, new byte[] {});
		__SCSIDeviceInfo = deviceInfo;
	}

	//### Public methods ###
	@Override
	public boolean ModelSerialFirmwareEquals(ATADevice oldDevice)
	{
		// Any device that is not an ATADisk, a placeholder included, never matches.
		if (oldDevice instanceof ATADisk)
		{
			final ATADisk oldDisk = (ATADisk) oldDevice;

			return __SCSIDeviceInfo.Model().equals(oldDisk.Model())
					&& __SCSIDeviceInfo.Serial().equals(oldDisk.SerialNumber())
					&& __SCSIDeviceInfo.FirmwareRevision().equals(oldDisk.FirmwareRevision());
		}
		return false;
	}

	public SCSIDeviceInfo SCSIDeviceInformation()
	{
		return __SCSIDeviceInfo;
	}
}

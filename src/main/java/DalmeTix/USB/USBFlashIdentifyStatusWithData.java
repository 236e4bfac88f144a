/*
 * Identify result for a USB flash device that carries a USBFlashInfo in place of raw identify
 * bytes. It decides whether a device now seen is the same as one known before by exact,
 * case-sensitive comparison of model, serial and firmware revision.
 */
package DalmeTix.USB;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class USBFlashIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
	private USBFlashInfo __USBFlashInfo;

	protected USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
	{
		super(status, deviceInfo);
	}

	public USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, USBFlashInfo flashInfo)
	{
		super(status, new byte[0]);
		__USBFlashInfo = flashInfo;
	}

	@Override
	public boolean ModelSerialFirmwareEquals(ATADevice oldDevice)
	{
		// Only an ATADisk can match; any other device type gives false.
		if (oldDevice instanceof ATADisk)
		{
			ATADisk oldDisk = (ATADisk) oldDevice;
			return __USBFlashInfo.Model().equals(oldDisk.Model())
					&& __USBFlashInfo.Serial().equals(oldDisk.SerialNumber())
					&& __USBFlashInfo.FirmwareRevision().equals(oldDisk.FirmwareRevision());
		}
		return false;
	}

	public USBFlashInfo USBFlashInformation()
	{
		return __USBFlashInfo;
	}
}

/*
 * USB flash device that builds 10-byte SCSI command blocks and derives its identity after a
 * successful inquiry. ScsiInquiry runs the base inquiry, then IdentifyDevice reads model and
 * revision from the inquiry data and serial and size from sysfs into __DeviceInformation. The
 * identity getters read that object, so they need a successful identification or
 * UpdateDeviceInformation first.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.System.DQ77KBRecognizer;

import Common.AtolaLogger;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class USBFlash extends USBDevice
{
	private SCSIDeviceInfo __DeviceInformation = null;

	public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId)
	{
		super(channel, deviceLetters, linuxDeviceId);
	}

	private Result IdentifyDevice()
	{
		// Standard inquiry data keeps vendor in bytes 8 to 15, product in 16 to 31 and revision in
		// 32 to 35, so 36 bytes are needed.
		if (__InquiryData == null || __InquiryData.length < 36)
		{
			return Result.Error;
		}

		__IdentifyData = new byte[0];

		byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 16);
		byte[] product = Arrays.copyOfRange(__InquiryData, 16, 32);
		// Padding is trimmed, so vendor "ABC     " and product "XYZ 16G" give model "ABC XYZ 16G".
		String model = new String(vendor).trim() + " " + new String(product).trim();
		byte[] revBytes = Arrays.copyOfRange(__InquiryData, 32, 36);
		String revision = new String(revBytes).trim();

		//try to determine serial from the USB device's sysfs entry
		String serial = null;
		String filepathWithSerial = DQ77KBRecognizer.USBDevicePath(Channel());
		File fileWithSerial = new File(filepathWithSerial + "/serial");
		if (fileWithSerial.exists())
		{
			try
			{
				// A read failure is only logged; serial stays null and the known serial is used
				// below.
				serial = Helper.ReadTextFile(fileWithSerial).trim();
			}
			catch (IOException ex)
			{
				AtolaLogger.WriteError(ex);
			}
		}

		String sectorsCountAsString = "";
		// With device letters "b" this points to ".../block/sdb"; its size file holds the sector
		// count as decimal text.
		String blockDevicePath = DQ77KBRecognizer.ScsiUSBDevicePath(Channel()) + "/block/sd" + __DeviceLetters;
		try
		{
			File fileWithSize = new File(blockDevicePath + "/size");
			if(!fileWithSize.exists())
			{
				return Result.Error;
			}
			sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();

			//if serial was not determined from sysfs - use the one already known
			if (serial == null || serial.isEmpty())
			{
				// With no serial from sysfs or earlier, identification fails.
				serial = __SerialNumber == null ? "" : __SerialNumber;
				if (serial.isEmpty())
				{
					return Result.Error;
				}
			}
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
			return Result.Error;
		}

		int physicalSectorSize = GetPhysicalSectorSize(blockDevicePath);
		// A non-numeric size makes parseLong throw NumberFormatException, which is not caught
		// here.
		__DeviceInformation = new SCSIDeviceInfo(model, serial, revision, Long.parseLong(sectorsCountAsString), physicalSectorSize, __InquiryData, false);

		return Result.OK;
	}

	@Override
	protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount)
	{
		return CreateScsi10CommandBlock(SCSICommands.READ_10, LBA, sectorsCount);
	}

	@Override
	protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount)
	{
		return CreateScsi10CommandBlock(SCSICommands.WRITE_10, LBA, sectorsCount);
	}

	@Override
	public String SerialNumber()
	{
		// Valid only once identification or UpdateDeviceInformation has set the device
		// information.
		return __DeviceInformation.Serial();
	}

	@Override
	public String Model()
	{
		return __DeviceInformation.Model();
	}

	@Override
	public String FirmwareRevision()
	{
		return __DeviceInformation.FirmwareRevision();
	}

	@Override
	public long SectorCount()
	{
		return __DeviceInformation.SectorsCount();
	}

	public SCSIDeviceInfo DeviceInformation()
	{
		return __DeviceInformation;
	}

	@Override
	public Result ScsiInquiry()
	{
		// Identification runs only after a successful inquiry, and its result replaces the
		// inquiry's.
		Result res = super.ScsiInquiry();
		if (res.OK())
		{
			return IdentifyDevice();
		}

		return res;
	}

	public void UpdateDeviceInformation(SCSIDeviceInfo deviceInfo)
	{
		// Sets the identity without querying the device and keeps the inquiry data in step; null
		// is rejected with NullPointerException.
		__DeviceInformation = Preconditions.checkNotNull(deviceInfo);
		SetInquiryData(deviceInfo.InquiryData());
	}

	@Override
	public String GetInformationId()
	{
		return "USB Flash " + Integer.toString(__OSDeviceId);
	}
}

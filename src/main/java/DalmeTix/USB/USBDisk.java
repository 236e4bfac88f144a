/*
 * USB disk that builds SCSI READ(16) and WRITE(16) command blocks for its transfers and labels
 * itself with its OS device id.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSICommands;

public class USBDisk extends USBDevice
{
	public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
	{
		super(channel, deviceLetters, linuxDeviceId);
	}

	@Override
	protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount)
	{
		// The 16-byte form carries a 64-bit LBA, unlike the 10-byte form USBFlash uses.
		return CreateScsi16CommandBlock(SCSICommands.READ_16, LBA, sectorsCount);
	}

	@Override
	protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount)
	{
		return CreateScsi16CommandBlock(SCSICommands.WRITE_16, LBA, sectorsCount);
	}

	@Override
	public String GetInformationId()
	{
		return "USB Device " + Integer.toString(__OSDeviceId);
	}
}

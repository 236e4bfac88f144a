package DalmeTix.USB;

import DalmeTix.ATAChannel;

public class USBDisk extends USBDevice
{
	public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
	{
		super(channel, deviceLetters, linuxDeviceId);
	}

	@Override
	protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount)
	{
		// SCSI READ(16)
		return CreateScsi16CommandBlock((byte) 0x88, LBA, sectorsCount);
	}

	@Override
	protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount)
	{
		// SCSI WRITE(16)
		return CreateScsi16CommandBlock((byte) 0x8A, LBA, sectorsCount);
	}

	@Override
	public String GetInformationId()
	{
		return "USB Device " + Integer.toString(__OSDeviceId);
	}
}

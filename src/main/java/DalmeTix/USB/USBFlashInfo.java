/*
 * Value holder for a USB flash device's model, serial, firmware revision, sector count and
 * physical sector size. The strings are checked non-null at construction, and no method changes
 * any field afterwards.
 */
package DalmeTix.USB;

import com.google.common.base.Preconditions;

public class USBFlashInfo
{
	private String __Model;
	private String __Serial;
	private String __FirmwareRevision;
	private long __SectorCount;
	private int __PhysicalSectorSize;

	public USBFlashInfo()
	{
		// Defaults are empty strings, zero sectors and 512-byte physical sectors.
		this("", "", "", 0, 512);
	}

	public USBFlashInfo(String model, String serial, String firmware, long sectorsCount, int physicalSectorSize)
	{
		Preconditions.checkNotNull(model);
		Preconditions.checkNotNull(serial);
		Preconditions.checkNotNull(firmware);

		__Model = model;
		__Serial = serial;
		__FirmwareRevision = firmware;
		__SectorCount = sectorsCount;
		__PhysicalSectorSize = physicalSectorSize;
	}

	public String Model()
	{
		return __Model;
	}

	public String Serial()
	{
		return __Serial;
	}

	public String FirmwareRevision()
	{
		return __FirmwareRevision;
	}

	public long SectorsCount()
	{
		return __SectorCount;
	}

	public int PhysicalSectorSize()
	{
		return __PhysicalSectorSize;
	}
}

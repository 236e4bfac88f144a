/*
 * Immutable holder for one device's identity and geometry: model, serial, firmware, sector count,
 * physical sector size, raw inquiry bytes and LBA48 support. Everything is fixed in the
 * constructor and exposed through getters.
 */
package DalmeTix.SCSI;

import com.google.common.base.Preconditions;

public class SCSIDeviceInfo
{
	private final String __Model;
	private final String __Serial;
	private final String __FirmwareRevision;
	private final long __SectorsCount; // 48-bit LBA size or 28-bit LBA if LBA48 is not supported
	private final int __PhysicalSectorSize;
	private final byte[] __InquiryData;
	private final boolean __IsLba48Supported;

	public SCSIDeviceInfo(String model, String serial, String firmware, long sectorsCount, int physicalSectorSize,
			byte[] inquiryData, boolean isLba48Supported)
	{
		// checkNotNull throws NullPointerException for a null model, serial, firmware or inquiry
		// array. The numeric fields are not checked.
		__Model = Preconditions.checkNotNull(model);
		__Serial = Preconditions.checkNotNull(serial);
		__FirmwareRevision = Preconditions.checkNotNull(firmware);
		__SectorsCount = sectorsCount;
		__PhysicalSectorSize = physicalSectorSize;
		// The array reference is stored as is, and InquiryData() returns that same array, so a
		// caller's changes to it show through here.
		__InquiryData = Preconditions.checkNotNull(inquiryData);
		__IsLba48Supported = isLba48Supported;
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
		return __SectorsCount;
	}

	public int PhysicalSectorSize()
	{
		return __PhysicalSectorSize;
	}

	public byte[] InquiryData()
	{
		return __InquiryData;
	}

	public boolean IsLba48Supported()
	{
		return __IsLba48Supported;
	}
}

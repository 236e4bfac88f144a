package DalmeTix.USB;

import com.google.common.base.Preconditions;

public class USBFlashInfo
{
	private String _model;
	private String _serial;
	private String _firmwareRevision;
	private long _sectorCount;
	private int _physicalSectorSize;

	public USBFlashInfo()
	{
		this("", "", "", 0, 512);
	}

	public USBFlashInfo(String model, String serial, String firmware, long sectorsCount, int physicalSectorSize)
	{
		Preconditions.checkNotNull(model);
		Preconditions.checkNotNull(serial);
		Preconditions.checkNotNull(firmware);

		_model = model;
		_serial = serial;
		_firmwareRevision = firmware;
		_sectorCount = sectorsCount;
		_physicalSectorSize = physicalSectorSize;
	}

	public String Model()
	{
		return _model;
	}

	public String Serial()
	{
		return _serial;
	}

	public String FirmwareRevision()
	{
		return _firmwareRevision;
	}

	public long SectorsCount()
	{
		return _sectorCount;
	}

	public int PhysicalSectorSize()
	{
		return _physicalSectorSize;
	}
}

package DalmeTix;

// This interface declares the methods for complex disks,
// e.g. external Usb disks which can contain underlying disk(s).
public interface IComplexDisk
{
	ATADisk GetUnderlyingDisk();
}

/*
 * Drives a single PCI-commutated channel, index 0, whose disk is reached as an operating-system
 * device found under a Linux device folder. IdentifyDevice first calls WaitRDY, which resolves
 * that folder to a device id kept in __LinuxDeviceId. InitializeDisk and CreateDisk then build
 * PciExpressDisk objects with that stored id, so WaitRDY must run before either. Status reads, the
 * attach check and resets go straight to the secondary controller's native port routines.
 */
package DalmeTix.PciExpress;

import DalmeTix.AHCI.Native;
import DalmeTix.ATAConstants;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.System.AppleSSDRecognizer;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

public class PciExpressChannel extends SCSIChannel
{
	private String __PathToDeviceFolderInLinux = null;
	/**
	 * -1 means no device id has been resolved yet, or the last lookup failed.
	 */
	private int __LinuxDeviceId = -1;
	
	public PciExpressChannel(PciExpressController controller, String diskLetters, String pathToDeviceFolderInLinux) 
	{
		super(controller, (byte)0, PortCommutation.PCI);
		
		if(diskLetters == null)
			throw new IllegalArgumentException("diskLetters");
		
		if(pathToDeviceFolderInLinux == null)
			throw new IllegalArgumentException("pathToDeviceFolderInLinux");
		
		__DiskLetters = diskLetters;
		__PathToDeviceFolderInLinux = pathToDeviceFolderInLinux;
	}
	
	public Object InitializeDisk() throws SCSIDeviceException
	{
		if(__DiskLetters == null || __DiskLetters.isEmpty())
		{
			throw new SCSIDeviceException("Initialization error: Device letter is empty");
		}
		
		// A temporary disk used only to read identify data; the finally block stops it whether
		// Identify fails, throws or succeeds.
		PciExpressDisk device = new PciExpressDisk(this, __DiskLetters, __LinuxDeviceId);
		try
		{
			Result identifyResult = device.Identify();
			if(!identifyResult.OK())
				throw new SCSIDeviceException("Initialization error: Identification error");

			return device.IdentifyData();
		}
		finally
		{
			device.Stop();
		}
	}
	
	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
	{
		if(location == null)
			throw new IllegalArgumentException("location");

		// A zero or negative timeout falls back to READY_TIMEOUT.
		if(timeout <= 0)
			timeout = ATAConstants.READY_TIMEOUT;

		ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
		// A failed wait marks the disk as not detected, but initialization is still attempted; a
		// failure in either step ends as idsNotDetected.
		ATAResult waitRes = WaitRDY(location, timeout);
		if (waitRes != ATAResult.ataOk)
			status = ATAIdentifyStatus.idsNotDetected;

		// An empty array keeps the returned data non-null when initialization throws.
		Object identifyData = new byte[0];
		
		try
		{
			identifyData = InitializeDisk();
		}
		catch (SCSIDeviceException e) 
		{
			status = ATAIdentifyStatus.idsNotDetected;
		}

		return new ATAIdentifyStatusWithData(status, (byte[])identifyData);
	}

	@Override
	public ATAResult WaitRDY(ATADeviceLocation location, int millis)
	{
		// The device id is looked up again on every call, and -1 is treated as no device.
		__LinuxDeviceId = AppleSSDRecognizer.GetDeviceId(__PathToDeviceFolderInLinux);
		if(__LinuxDeviceId == -1)
			return ATAResult.ataERR;
		
		// Only a disk already installed on the channel is refreshed; instanceof is also false when
		// no device is set.
		if(Device() instanceof PciExpressDisk)
		{
			PciDevice().UpdateScsiData(__LinuxDeviceId, __DiskLetters);
		}
		
		return ATAResult.ataOk;
	}

	public PciExpressDisk CreateDisk(byte[] identifyData)
	{
		// Null is returned until WaitRDY has stored a valid id.
		if(__LinuxDeviceId == -1)
			return null;
		
		PciExpressDisk device = new PciExpressDisk(this, __DiskLetters, __LinuxDeviceId);
		
		device.UpdateIdentifyData(identifyData);
		
		return device;
	}
	
	public PciExpressDisk PciDevice()
	{
		return (PciExpressDisk)Device(); 
	}

	
	@Override
	public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
	{
		// The low byte carries status and the high byte carries error; for example 0x0150 gives
		// status 0x50 and error 0x01.
		short status = Native.GetSecondaryControllerPortStatus();
		__LastRealStatus = (byte)(status & 0xFF);

		// report busy while a command is still running
		if (IsCommandRunning())
			__LastRealStatus |= 0x80;

		__LastRealError = (byte)((status & 0xFF00) >> 8);

		// The accumulated status and error are ORed, so bits stay set across reads.
		__LastStatus |= __LastRealStatus;
		__LastError |= __LastRealError;

		return ATAStatus.Create(__LastRealStatus, __LastRealError);
	}
	
	@Override
	public boolean IsDeviceAttached()
	{
		// Both of the low two bits must be set; 0x3 counts as attached, while 0x1 does not.
		return (Native.GetSecondaryControllerSataStatus() & 0x3) == 0x3;
	}

	@Override
	public void Reset()
	{
		// Both reset overloads perform a full hard reset and ignore location; only the overload
		// that takes a location is synchronized.
		HardReset();
	}

	@Override
	public synchronized void Reset(ATADeviceLocation location)
	{
		HardReset();
	}

	@Override
	public void HardReset()
	{
		// The command engine is stopped before the port reset and restarted afterwards, with 100
		// ms and 50 ms pauses around the reset.
		Native.StopSecondaryCommandEngine();
		Helper.ThreadSleep(100);
		Native.HardResetSecondaryControllerPort();
		Helper.ThreadSleep(50);
		Native.StartSecondaryCommandEngine();
	}
	
}

/*
 * Drives a USB storage device on Linux as a SCSI channel and emulates the ATA status it cannot
 * read. WaitRDY waits through the base channel, retries once after a SCSI host rescan, then
 * resolves the Linux device id. On success it raises the max_sectors limit and marks the device
 * connected; on failure it closes any open device. IdentifyDevice runs WaitRDY and then
 * InitializeDisk, which tries an ATA identify through USBDisk and falls back to a SCSI inquiry
 * through USBFlash; the status type it returns later decides which device class CreateDisk builds.
 * The raw ATA command and sector methods throw UnsupportedOperationException.
 */
package DalmeTix.USB;

import DalmeTix.ATAConstants;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.IComplexDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;

public class USBChannel extends SCSIChannel
{

    // Constants -----------------------------------------------------------------------------------

    protected static final byte USB_SENSE_BUFFER_LENGTH = 18;

    // Fields --------------------------------------------------------------------------------------
    private boolean __IsUSBHub = false;
    private byte __Lun = 0;
    /**
     * Stays -1 until SetBus assigns a bus.
     */
    private byte __Bus = -1;

    private final byte __OSChannelId;
    /**
     * Only its ready bit is driven here, by IdentifyDevice; ReadStatusImmediate reports it without
     * any device I/O.
     */
    private final DalmeTix.SCSI.ATAStatusEmulation __CurrentATAStatus = new DalmeTix.SCSI.ATAStatusEmulation();

    /**
     * Set by WaitRDY from DQ77KBRecognizer.GetUsbDeviceId; -1 there means that no device was
     * found.
     */
    private int __LinuxDeviceId;

    /**
     * Updated by WaitRDY, IsDeviceAttached and SetDeviceConnected.
     */
    private boolean __DeviceConnected = false;

    protected final ByteBuffer __BufferForSenseData;
    // Constructor ---------------------------------------------------------------------------------

    public USBChannel(ATAController controller, byte osChannelId, byte channelIndex)
    {
        super(controller, channelIndex, PortCommutation.USB);
        __OSChannelId = osChannelId;
        __BufferForSenseData = ByteBuffer.allocateDirect(USB_SENSE_BUFFER_LENGTH);
    }
    // Attributes ----------------------------------------------------------------------------------

    protected DalmeTix.SCSI.ATAStatusEmulation CurrentATAStatus()
    {
        return __CurrentATAStatus;
    }

    protected ByteBuffer BufferForSenseData()
    {
        return __BufferForSenseData;
    }

    public void SetIsUSBHub(boolean value)
    {
        __IsUSBHub = value;
    }

    public void SetBus(byte value)
    {
        __Bus = value;
    }

    public void SetLun(byte value)
    {
        __Lun = value;
    }


    public byte GetBus()
    {
        return __Bus;
    }

    public byte GetLun()
    {
        return __Lun;
    }

    public byte OSChannelId()
    {
        return __OSChannelId;
    }

    @Override
    public USBController Controller()
    {
        return (USBController)__Controller;
    }


    public USBDevice USBDevice()
    {
        // A composite disk is unwrapped to its underlying disk first; any device type other than
        // USBDevice gives null.
        ATADevice device = Device();
        if (device instanceof IComplexDisk)
            device = ((IComplexDisk)device).GetUnderlyingDisk();
        if (device instanceof USBDevice)
            return (USBDevice)device;
        return null;
    }

    // Logic ---------------------------------------------------------------------------------------

    public ATAIdentifyStatusWithData InitializeDisk() throws SCSIDeviceException
    {
        // Disk letters, a found device id and a device that is not a hub are all required before
        // any device object is created.
        if (__DiskLetters == null || __DiskLetters.isEmpty())
            throw new SCSIDeviceException("Initialization error: Device letter is empty");

        if (__LinuxDeviceId == -1)
            throw new SCSIDeviceException("Initialization error: device is not detected");

        if (__IsUSBHub)
            throw new SCSIDeviceException("Initialization error: device is USB hub");

        USBDevice device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
        try
        {

            Result identifyResult = device.Identify();

            if (!identifyResult.OK())
            {
                // ATA identify failed: retry as a plain SCSI flash device
                device.Stop();
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                identifyResult = device.ScsiInquiry();
            }

            if (!identifyResult.OK())
                throw new SCSIDeviceException("Initialization error: Identification error");

            ATAIdentifyStatusWithData result;
            // A flash result carries the SCSI inquiry information; a disk result carries the ATA
            // identify data and the removable flag read from the disk.
            if (device instanceof USBFlash)
                result = new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, ((USBFlash) device).DeviceInformation());
            else
            {
                boolean isRemovableDrive = device.IsRemovableDrive();
                result = new USBATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, device.IdentifyData(), isRemovableDrive);
            }

            return result;
        }
        finally
        {
            // Stops whichever device object is current on every path, including when
            // identification throws.
            device.Stop();
        }
    }

    public USBDevice CreateDisk(ATAIdentifyStatusWithData status)
    {
        // Returns null when no Linux device id was found, and also for a status of any other type,
        // such as the plain not-detected result from IdentifyDevice.
        if (__LinuxDeviceId == -1)
            return null;

        USBDevice result;
        if (status instanceof SCSIIdentifyStatusWithData)
        {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            USBFlash flash = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
            flash.UpdateDeviceInformation(deviceInfo);
            result = flash;
        }
        else if (status instanceof USBATAIdentifyStatusWithData)
        {
            USBATAIdentifyStatusWithData usbStatus = (USBATAIdentifyStatusWithData) status;
            USBDevice device;
            // A removable ATA device is built as USBFlash and still runs its SCSI inquiry, whose
            // result is not checked, before it takes the ATA identify data.
            if (usbStatus.IsRemovableDrive())
            {
                device = new USBFlash(this, __DiskLetters, __LinuxDeviceId);
                device.ScsiInquiry();
            }
            else
                device = new USBDisk(this, __DiskLetters, __LinuxDeviceId);
            device.UpdateIdentifyData(status.DeviceInfo());
            result = device;
        }
        else
            result = null;

        return result;
    }

    private void PatchMaxSectors(int maxSectors)
    {
        // Runs a shell command that writes the count into the max_sectors attribute under the
        // device's sysfs path.
        String devicePath = DQ77KBRecognizer.ScsiUSBDevicePath(this);
        Helper.RunShellCommand(String.format("echo %d > %s", maxSectors, devicePath + "/max_sectors"));
    }

    private boolean TryRescanHost()
    {
        try
        {
            int host = DQ77KBRecognizer.GetUsbDeviceHost(this);
            if (host == -1)
                return false;

            // Writes to the host's scan file, e.g. host 3 gives /sys/class/scsi_host/host3/scan;
            // true only means the command was issued, not that a device appeared.
            String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", host);
            Helper.RunShellCommand(rescan);
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // A zero or negative timeout falls back to ATAConstants.READY_TIMEOUT.
        if (timeout <= 0)
            timeout = ATAConstants.READY_TIMEOUT;

        ATAIdentifyStatusWithData result;
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes == ATAResult.ataOk)
        {
            try
            {
                result = InitializeDisk();
            }
            catch (SCSIDeviceException ex)
            {
                // Every initialization error collapses into not detected with empty data.
                result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
            }
        }
        else
            result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);

        // The emulated ready bit follows the identify outcome, so later status reads show ready
        // only after a disk was detected.
        __CurrentATAStatus.SetReady(result.Status() == ATAIdentifyStatus.idsDiskDetected);
        return result;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();

        __LastStatus = statusByte;
        // The error byte is ORed into __LastError, which accumulates, while __LastRealError keeps
        // only the latest value.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        ATAResult res = super.WaitRDY(location, millis);

        // Retry once after rescanning the SCSI host
        if (res != ATAResult.ataOk && TryRescanHost())
            res = super.WaitRDY(location, millis);
        USBDevice device = USBDevice();
        // The id lookup and its assignment run only when the wait succeeded, because || skips them
        // otherwise; a missing id counts as not ready.
        if (res != ATAResult.ataOk || (__LinuxDeviceId = DQ77KBRecognizer.GetUsbDeviceId(this)) == -1)
        {
            __DeviceConnected = false;
            if (device != null)
                device.CloseDevice();
            // Any failure is reported as ataRDYTimeout, whatever the base result was.
            return ATAResult.ataRDYTimeout;
        }


        // Reapplied on each successful wait.
        PatchMaxSectors(USBDevice.MAX_SECTORS_COUNT);
        __DeviceConnected = true;
        if (device != null)
            device.UpdateScsiData(__LinuxDeviceId, __DiskLetters);

        return res;
    }

    public boolean DeviceAttachedWithHostRescan()
    {
        // Only one rescan is tried before giving up.
        if (!IsDeviceAttached())
        {
            if (!TryRescanHost() || !IsDeviceAttached())
                return false;
        }
        return true;
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Probes the master location through the base WaitRDY with a zero timeout and copies the
        // outcome into __DeviceConnected.
        boolean result = super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
        if (__DeviceConnected != result)
            __DeviceConnected = result;
        return result;
    }

    public boolean IsDeviceAttached(boolean doLightCheck)
    {
        // The light check only looks for non-empty disk letters and leaves __DeviceConnected
        // unchanged.
        if (doLightCheck)
            return !DQ77KBRecognizer.GetDiskLetters(this, doLightCheck).isEmpty();
        else
            return IsDeviceAttached();
    }

    public boolean DeviceConnected()
    {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value)
    {
        __DeviceConnected = value;
    }

    @Override
    public void Reset()
    {
        // Nothing is reset when the device is absent even after one host rescan.
        if (!DeviceAttachedWithHostRescan())
            return;

        // sg_reset -d requests a device reset on /dev/sd plus the letters, e.g. /dev/sdb; a TEST
        // UNIT READY follows after 500 ms, then a further 100 ms pause.
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        Helper.RunShellCommand(command);
        Helper.ThreadSleep(500);
        NativeTestUnitReady(__DiskLetters);
        Helper.ThreadSleep(100);
    }

    @Override
    public void Reset(ATADeviceLocation location)
    {
        // The location is ignored; the whole USB device is reset.
        Reset();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout,
                                               int transferSize)
    {
        throw new UnsupportedOperationException();

    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void RegisterInLinux()
    {
        // Uses __LinuxDeviceId as the host number in the scan path.
        String rescan = String.format("echo 0 0 0 > /sys/class/scsi_host/host%d/scan", __LinuxDeviceId);
        Helper.RunShellCommand(rescan);
    }

}

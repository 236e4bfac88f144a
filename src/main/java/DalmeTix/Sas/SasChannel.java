/*
 * Drives one disk behind a SAS host on Linux. It reads the device's sysfs vendor file to decide
 * whether the disk is an ATA drive reached by pass-through or a native SCSI disk. IdentifyDevice
 * probes a short-lived disk of the matching kind and returns either ATA identify bytes or SCSI
 * device info. CreateDisk expects that result and builds the lasting disk from it. An emulated ATA
 * status is set busy or ready by WaitRDY and read back by ReadStatusImmediate.
 */
package DalmeTix.Sas;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.ATAStatusEmulation;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.io.IOException;

public class SasChannel extends SCSIChannel {
    /**
     * The vendor text is matched as a substring, so any vendor string that contains it counts as
     * pass-through.
     */
    private static final String ATA_VENDOR_ID = "ATA";
    private static final String SAS_PORT = "/sys/class/sas_port/port-%d:%d";
    private static final String SAS_DEVICE_SUBFOLDER = "/device/end_device-%d:%d/";
    private static final String SAS_DETECT_DEVICE_SUBFOLDER = "/device/port/";
    private static final String SAS_DEVICE_PATTERN = "end_device-%d:";
    private static final String SG_PATH = "/dev/sg%s";

    /**
     * Emulated ATA status that WaitRDY sets and ReadStatusImmediate reports.
     */
    private ATAStatusEmulation __CurrentATAStatus = new ATAStatusEmulation();

    public SasChannel(SasController controller, byte index) {
        super(controller, index, PortCommutation.SAS);
    }

    /**
     * Reads /sys/class/scsi_device/<host>:0:<id>:0/device/vendor. A missing file or a read error
     * returns false, so such a disk is handled as native SCSI.
     */
    private boolean IsAtaPassThroughDisk(int osDeviceId) {
        SasController controller = (SasController) __Controller;
        final String vendorFilePath = String.format("/sys/class/scsi_device/%d:0:%d:0/device/vendor", controller.SystemId(), osDeviceId);
        File file = new File(vendorFilePath);
        if (!file.exists())
            return false;

        String text = "";
        try {
            text = Helper.ReadTextFile(file);
        } catch (IOException ex) {
            AtolaLogger.WriteWarning(ex);
            return false;
        }

        return text.contains(ATA_VENDOR_ID);
    }

    /**
     * Builds a probe disk of the detected kind and returns identify bytes or a SCSIDeviceInfo. Any
     * failure, including empty disk letters, throws SCSIDeviceException.
     */
    public Object InitializeDisk() throws SCSIDeviceException {
        if (__DiskLetters == null || __DiskLetters.isEmpty())
            throw new SCSIDeviceException("Initialization error: Disk letter is empty");

        SCSIDisk disk = null;
        try {
            if (IsAtaPassThroughDisk(__Index)) {
                final ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, __Index);
                disk = atpDisk;
                Result identifyResult = atpDisk.Identify();
                if (!identifyResult.OK())
                    throw new SCSIDeviceException("Initialization error: Identification error");
                return atpDisk.IdentifyData();
            } else {
                disk = new SasDisk(this, __DiskLetters, __Index);
                Result result = disk.ScsiInquiry();
                if (!result.OK())
                    throw new SCSIDeviceException("Initialization error: ScsiInquiry error");
                return ((SasDisk) disk).DeviceInformation();
            }
        } finally {
            // The probe disk is stopped on every path, including when an exception is thrown.
            if (disk != null)
                disk.Stop();
        }
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null)
            throw new IllegalArgumentException("location");
        if (timeout <= 0)
            timeout = ATAConstants.READY_TIMEOUT;

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes != ATAResult.ataOk) {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        Object identifyData = new byte[0];
        try {
            identifyData = InitializeDisk();
        } catch (SCSIDeviceException ex) {
            status = ATAIdentifyStatus.idsNotDetected;
        }

        // The result type follows the runtime type of the identify data, so only native SCSI disks
        // give a SCSIIdentifyStatusWithData.
        return (identifyData instanceof SCSIDeviceInfo)
                ? new SCSIIdentifyStatusWithData(status, (SCSIDeviceInfo) identifyData)
                : new ATAIdentifyStatusWithData(status, (byte[]) identifyData);
    }

    /**
     * status should come from IdentifyDevice on this channel. For a non-pass-through disk it is
     * cast to SCSIIdentifyStatusWithData, and any other kind throws ClassCastException. The sysfs
     * vendor check runs again here.
     */
    public ATADisk CreateDisk(ATAIdentifyStatusWithData status) {
        if (IsAtaPassThroughDisk(__Index)) {
            ATAPassThroughDisk device = new ATAPassThroughDisk(this, __DiskLetters, __Index);
            device.UpdateIdentifyData(status.DeviceInfo());
            return device;
        } else {
            SCSIDeviceInfo deviceInfo = ((SCSIIdentifyStatusWithData) status).SCSIDeviceInformation();
            SasDisk disk = new SasDisk(this, __DiskLetters, __Index);
            disk.UpdateDeviceInfo(deviceInfo);
            return disk;
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        byte statusByte = __CurrentATAStatus.StatusByte();
        byte errorByte = __CurrentATAStatus.ErrorByte();
        __LastStatus = statusByte;
        // Error bits build up by OR in __LastError, while __LastRealError holds only the latest
        // byte. Example: an earlier 0x04 and a new 0x10 leave __LastError at 0x14.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();
        return ATAStatus.Create(__LastStatus, __LastError);
    }

    @Override
    public boolean IsDeviceAttached() {
        // Calls the superclass WaitRDY with a zero wait, so the emulated status and the SCSI data
        // refresh are left alone.
        return super.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk;
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        // The status is marked busy and not ready first, so a status read during the wait does not
        // report ready.
        __CurrentATAStatus.SetBusy(true);
        __CurrentATAStatus.SetReady(false);

        ATAResult res = super.WaitRDY(location, millis);

        // SCSI data is refreshed only after a successful wait and only when the attached device is
        // a SCSIDisk.
        if ((res == ATAResult.ataOk) && (Device() instanceof SCSIDisk)) {
            Disk().UpdateScsiData(__Index, __DiskLetters);
        }

        // On failure the emulated status stays busy and not ready.
        if (res == ATAResult.ataOk) {
            __CurrentATAStatus.SetReady(true);
            __CurrentATAStatus.SetBusy(false);
        }
        return res;
    }

    @Override
    public void Reset() {
        // Device reset through the sg_reset shell tool on /dev/sd plus the disk letters.
        String command = "sg_reset -d /dev/sd" + __DiskLetters;
        Helper.RunShellCommand(command);
    }

}

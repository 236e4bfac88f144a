/*
 * A native SCSI disk on a SAS host. Device info is cached from ScsiInquiry or supplied through
 * UpdateDeviceInfo, and the Model, serial, firmware and sector count getters use that cache once
 * it is set. It also builds command descriptor blocks of 6, 10, 12 or 16 bytes and unregisters the
 * device through sysfs.
 */
package DalmeTix.Sas;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.SasDeviceRecognizer;

import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.io.File;

public class SasDisk extends SCSIDisk {
    /**
     * Null until ScsiInquiry succeeds or UpdateDeviceInfo runs. While it is null, the getters fall
     * back to the superclass or to sysfs.
     */
    private SCSIDeviceInfo __DeviceInformation = null;
    /**
     * Null means the opcode probe has not run yet; after the first call it holds that result.
     */
    private Boolean __16ByteCdbSupported = null;

    public SasDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
        __InquiryData = new byte[0];
        __DeviceLetters = deviceLetters;
        SetByteBufferUsageMode();
        __OpenedDeviceID = -1;
    }

    /**
     * Example: system id 2 and OS device id 5 give /sys/class/scsi_device/2:0:5:0.
     */
    private String GetDevicePathInSysFs() {
        SasController controller = (SasController) __Channel.Controller();
        return String.format("%s%d:0:%d:0", "/sys/class/scsi_device/", controller.SystemId(), __OSDeviceId);
    }

    /**
     * The LBA is 21 bits, big-endian in bytes 1–3, with the top byte masked to 5 bits, and the
     * length takes one byte. Example: LBA 0x123456 gives 0x12, 0x34, 0x56, and a length of 256
     * becomes 0.
     */
    private byte[] CreateCommand6(byte command, long lba, int dataLength) {
        byte[] cdb = new byte[6];
        cdb[0] = command;
        cdb[1] = (byte) ((lba >> 16) & 0x1F);
        cdb[2] = (byte) ((lba >> 8) & 0xFF);
        cdb[3] = (byte) (lba & 0xFF);
        cdb[4] = (byte) (dataLength & 0xFF);
        return cdb;
    }

    /**
     * The LBA is 32 bits, big-endian in bytes 2–5, and the length is 16 bits in bytes 7–8. Higher
     * bits are dropped and the other bytes stay zero.
     */
    private byte[] CreateCommand10(byte command, long lba, int dataLength) {
        byte[] cdb = new byte[10];
        cdb[0] = command;
        cdb[2] = (byte) ((lba >> 24) & 0xFF);
        cdb[3] = (byte) ((lba >> 16) & 0xFF);
        cdb[4] = (byte) ((lba >> 8) & 0xFF);
        cdb[5] = (byte) ((lba) & 0xFF);
        cdb[7] = (byte) ((dataLength >> 8) & 0xFF);
        cdb[8] = (byte) (dataLength & 0xFF);
        return cdb;
    }

    /**
     * Same LBA layout as the 10-byte form, but the length is 32 bits in bytes 6–9.
     */
    private byte[] CreateCommand12(byte command, long lba, int dataLength) {
        byte[] cdb = new byte[12];
        cdb[0] = command;
        cdb[2] = (byte) ((lba >> 24) & 0xFF);
        cdb[3] = (byte) ((lba >> 16) & 0xFF);
        cdb[4] = (byte) ((lba >> 8) & 0xFF);
        cdb[5] = (byte) ((lba) & 0xFF);
        cdb[6] = (byte) ((dataLength >> 24) & 0xFF);
        cdb[7] = (byte) ((dataLength >> 16) & 0xFF);
        cdb[8] = (byte) ((dataLength >> 8) & 0xFF);
        cdb[9] = (byte) (dataLength & 0xFF);
        return cdb;
    }

    /**
     * The full 64-bit LBA goes in bytes 2–9 and a 32-bit length in bytes 10–13, both big-endian.
     */
    private byte[] CreateCommand16(byte command, long lba, int dataLength) {
        byte[] cdb = new byte[16];
        cdb[0] = command;
        cdb[2] = (byte) ((lba >> 56) & 0xFF);
        cdb[3] = (byte) ((lba >> 48) & 0xFF);
        cdb[4] = (byte) ((lba >> 40) & 0xFF);
        cdb[5] = (byte) ((lba >> 32) & 0xFF);
        cdb[6] = (byte) ((lba >> 24) & 0xFF);
        cdb[7] = (byte) ((lba >> 16) & 0xFF);
        cdb[8] = (byte) ((lba >> 8) & 0xFF);
        cdb[9] = (byte) (lba & 0xFF);
        cdb[10] = (byte) ((dataLength >> 24) & 0xFF);
        cdb[11] = (byte) ((dataLength >> 16) & 0xFF);
        cdb[12] = (byte) ((dataLength >> 8) & 0xFF);
        cdb[13] = (byte) (dataLength & 0xFF);
        return cdb;
    }

    /**
     * A null or unlisted size fails every comparison and throws UnsupportedOperationException.
     */
    private byte[] CreateCommand(ScsiCommandSize commandSize, byte command, long lba, int dataLength) {
        byte[] cdb;
        if (commandSize == ScsiCommandSize.B6) {
            cdb = CreateCommand6(command, lba, dataLength);
        } else if (commandSize == ScsiCommandSize.B10) {
            cdb = CreateCommand10(command, lba, dataLength);
        } else if (commandSize == ScsiCommandSize.B12) {
            cdb = CreateCommand12(command, lba, dataLength);
        } else if (commandSize == ScsiCommandSize.B16) {
            cdb = CreateCommand16(command, lba, dataLength);
        } else {
            throw new UnsupportedOperationException("commandSize: " + commandSize);
        }
        return cdb;
    }

    private long GetSectorCount() {
        return SasDeviceRecognizer.SectorCountFromSysFs(this);
    }

    /**
     * Runs sg_opcodes once and caches the answer. Support needs both "Read(16)" and "Write(16)" in
     * the output.
     */
    @Override
    public boolean LBA48Supported() {
        if (__16ByteCdbSupported == null) {
            String opcodes = Helper.RunShellCommand("sg_opcodes /dev/sd" + __DeviceLetters);
            __16ByteCdbSupported = opcodes.contains("Read(16)") && opcodes.contains("Write(16)");
        }
        return __16ByteCdbSupported;
    }

    public SasChannel SasChannel() {
        return (SasChannel) __Channel;
    }

    @Override
    public Result ScsiInquiry() {
        Result result = super.ScsiInquiry();
        if (result.OK()) {
            final String blockDevicePath = GetDevicePathInSysFs() + "/device/block/sd" + __DeviceLetters;
            // The superclass getters are called so the values come from this inquiry rather than
            // from older cached info. This also runs the sysfs sector count read and the opcode
            // probe.
            __DeviceInformation = new SCSIDeviceInfo(super.Model(), super.SerialNumber(), super.FirmwareRevision(), GetSectorCount(), GetPhysicalSectorSize(blockDevicePath), __InquiryData, LBA48Supported());
        }
        return result;
    }

    @Override
    public String Model() {
        if (__DeviceInformation == null) {
            return super.Model();
        }
        return __DeviceInformation.Model();
    }

    @Override
    public String SerialNumber() {
        if (__DeviceInformation == null) {
            return super.SerialNumber();
        }
        return __DeviceInformation.Serial();
    }

    @Override
    public String FirmwareRevision() {
        if (__DeviceInformation == null) {
            return super.FirmwareRevision();
        }
        return __DeviceInformation.FirmwareRevision();
    }

    /**
     * With no cached info, the count is read from sysfs again on each call.
     */
    @Override
    public long SectorCount() {
        if (__DeviceInformation == null) {
            return GetSectorCount();
        }
        return __DeviceInformation.SectorsCount();
    }

    /**
     * A null info throws NullPointerException before any state changes, and the inquiry data is
     * taken from info.
     */
    public void UpdateDeviceInfo(SCSIDeviceInfo info) {
        __DeviceInformation = Preconditions.checkNotNull(info);
        SetInquiryData(info.InquiryData());
    }

    public SCSIDeviceInfo DeviceInformation() {
        return __DeviceInformation;
    }

    /**
     * Writes 1 to the device's sysfs delete entry through the shell, then waits 3000 ms before
     * returning.
     */
    public void UnregisterInOs() {
        String devicePath = GetDevicePathInSysFs();
        String command = String.format("echo 1 > %s/device/delete", devicePath);
        Helper.RunShellCommand(command);
        final int DEREGISTRATION_DELAY = 3000;
        Helper.ThreadSleep(DEREGISTRATION_DELAY);
    }

    @Override
    public Result StartStopUnit(boolean startDevice, boolean unregisterDevice) {
        // Unregistering happens only on a stop with unregister requested, and before the
        // superclass stop runs.
        if (!startDevice && unregisterDevice) {
            UnregisterInOs();
        }
        return super.StartStopUnit(startDevice, unregisterDevice);
    }

    /**
     * Registered means the device's sysfs directory exists.
     */
    public boolean IsRegisteredInOs() {
        String devicePath = GetDevicePathInSysFs();
        File classFile = new File(devicePath);
        return classFile.exists();
    }

}

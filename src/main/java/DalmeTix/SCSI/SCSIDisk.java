/*
 * Drives a Linux SCSI disk through one cached device handle and SG_IO commands sent by a native
 * layer. Every ExecuteCommand overload ends in the six-argument form. That form opens the device
 * on demand, runs ExecuteCmd to time the native call, and lets CreateResult turn the raw reply
 * into a Result. ScsiInquiry stores the inquiry data and serial number, which Model, SerialNumber
 * and FirmwareRevision read back. The capacity commands convert the device's block count to
 * 512-byte sectors. Sector reads, writes and verifies use dedicated native calls, and a volatile
 * busy flag is raised during reads.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A disk on the Linux SCSI layer (/dev/sdX): SAS disks, SATA disks behind SAS HBAs, USB and PCIe disks.
 */
public abstract class SCSIDisk extends ATADisk
{
    private static final int DEFAULT_COMMAND_TIMEOUT = 20000;
    private static final int WRITE_TIMEOUT = 10000;
    /**
     * 0x60 is 96 bytes, requested for both INQUIRY pages.
     */
    private static final int INQUIRY_ALLOCATION_LENGTH = 0x60;
    private static final int READ_CAPACITY_16_ALLOCATION_LENGTH = 32;
    private static final int READ_CAPACITY_10_ALLOCATION_LENGTH = 8;
    /**
     * SCSI status CHECK CONDITION. CreateResult still treats it as success when paired with one of
     * the two sense keys below.
     */
    private static final byte CHECK_CONDITION = 0x02;
    private static final byte SENSE_KEY_NO_SENSE = 0x00;
    private static final byte SENSE_KEY_RECOVERED_ERROR = 0x01;
    private static final String SMART_DATA_SECTION = "=== START OF READ SMART DATA SECTION ===";
    private static final String PHYSICAL_BLOCK_SIZE_FILE = "/queue/physical_block_size";

    // SG_IO data transfer directions (sg_io_hdr.dxfer_direction)
    private static final int SG_DXFER_NONE = -1;
    private static final int SG_DXFER_TO_DEV = -2;
    private static final int SG_DXFER_FROM_DEV = -3;

    protected String __DeviceLetters;
    protected byte[] __InquiryData;
    protected String __SerialNumber;
    /**
     * -1 while no handle is open. OpenDevice, CloseDevice and Close keep it in step with
     * __DeviceHandle.
     */
    protected int __OpenedDeviceID;
    /**
     * Volatile so that IsBusy on another thread sees the flag set by DoReadSectors.
     */
    protected volatile boolean __IsBusy;
    /**
     * Set only by CreateResult, and only for commands that succeed.
     */
    protected Result __LastOperationResult;

    /**
     * Mode of the cached handle. It decides whether a read-write request may reuse that handle.
     */
    private boolean __IsOpenedReadOnly;

    public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[0]);

        this.__DeviceLetters = deviceLetters;
        this.__InquiryData = new byte[0];
        this.__SerialNumber = "";
        this.__OpenedDeviceID = -1;
    }

    public SCSIChannel SCSIChannel()
    {
        // Casts the channel given to the constructor. Any channel of another type throws
        // ClassCastException here.
        return (SCSIChannel) this.__Channel;
    }

    public String DeviceLetters()
    {
        return this.__DeviceLetters;
    }

    /**
     * Takes the Linux device id and letters found after a re-enumeration; a handle to other letters is closed.
     */
    public void UpdateScsiData(int linuxDeviceId, String deviceLetters)
    {
        // New letters name another device node, so the cached handle is closed and the next
        // command reopens with the new letters.
        if (!deviceLetters.equals(this.__DeviceLetters))
        {
            this.CloseDevice();
        }

        this.__OSDeviceId = linuxDeviceId;
        this.__DeviceLetters = deviceLetters;
    }

    protected void SetInquiryData(byte[] inquiryData)
    {
        this.__InquiryData = inquiryData;
    }

    /**
     * Physical sector size from sysfs (blockDevicePath = the sdX folder of the device), 512 when not known.
     */
    protected int GetPhysicalSectorSize(String blockDevicePath)
    {
        // For a folder /sys/block/sdb the file read is /sys/block/sdb/queue/physical_block_size. A
        // text of "4096" gives 4096.
        File file = new File(blockDevicePath + PHYSICAL_BLOCK_SIZE_FILE);
        if (!file.exists())
        {
            return 512;
        }

        try
        {
            String text = Helper.ReadTextFile(file).trim();
            // A missing file, an empty file or a read error all fall back to 512.
            return text.isEmpty() ? 512 : Integer.parseInt(text);
        }
        catch (IOException e)
        {
            return 512;
        }
    }

    public boolean ReadUsingPassThroughCommand()
    {
        return false;
    }

    public int OpenDevice()
    {
        // Opens read-write and exclusive. Unlike the two-argument form, a failure throws instead
        // of returning -1.
        int deviceId = this.OpenDevice(false, true);
        if (deviceId == -1)
        {
            throw new IllegalStateException("Open device error: sd" + this.__DeviceLetters);
        }

        return deviceId;
    }

    /**
     * Opens /dev/sdX; an open handle is reused when its mode covers the request (a read-write handle serves reads).
     */
    @Override
    public synchronized int OpenDevice(boolean readOnly, boolean exclusive)
    {
        // Reuse rule: a read-only request accepts any open handle, but a read-write request
        // accepts only a read-write one. A read-only handle is closed and reopened read-write. The
        // exclusive flag matters only when a new handle is opened.
        if (this.__OpenedDeviceID >= 0)
        {
            if (readOnly || !this.__IsOpenedReadOnly)
            {
                return this.__OpenedDeviceID;
            }

            this.CloseDevice();
        }

        // If the native open fails, a negative id leaves the cache empty, so the next call tries
        // again.
        this.__OpenedDeviceID = Native.OpenDevice(SCSI_DEVICE_FILE_PREFIX + this.__DeviceLetters, readOnly, exclusive);
        this.__IsOpenedReadOnly = readOnly;
        this.__DeviceHandle = this.__OpenedDeviceID;

        return this.__OpenedDeviceID;
    }

    public synchronized void CloseDevice()
    {
        if (this.__OpenedDeviceID >= 0)
        {
            Native.CloseDevice(this.__OpenedDeviceID);
        }

        // Cleared even when nothing was open, so repeated calls only reset the fields.
        this.__OpenedDeviceID = -1;
        this.__DeviceHandle = -1;
    }

    @Override
    public void Close(int deviceHandle)
    {
        // The cached handle is closed through CloseDevice so the cache is cleared. Any other
        // handle is closed directly and the cache is kept.
        if (deviceHandle == this.__OpenedDeviceID)
        {
            this.CloseDevice();
        }
        else
        {
            Native.CloseDevice(deviceHandle);
        }
    }

    public Result ExecuteCommand(byte[] cdb)
    {
        return this.ExecuteCommand(cdb, DEFAULT_COMMAND_TIMEOUT);
    }

    public Result ExecuteCommand(byte[] cdb, int timeout)
    {
        return this.ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
    }

    public Result ExecuteCommand(byte[] cdb, DataDirection direction, int size)
    {
        return this.ExecuteCommand(cdb, direction, size, DEFAULT_COMMAND_TIMEOUT);
    }

    /**
     * Data are exchanged through the buffer of the channel, from offset 0.
     */
    public Result ExecuteCommand(byte[] cdb, DataDirection direction, int size, int timeout)
    {
        // Every call of this overload uses the same channel buffer. CreateResult copies the
        // incoming data out of it for ddIn commands.
        return this.ExecuteCommand(cdb, direction, this.SCSIChannel().CopyBuffer().Buffer(), size, timeout);
    }

    public Result ExecuteCommand(byte[] cdb, DataDirection direction, ByteBuffer buffer, int size, int timeout)
    {
        return this.ExecuteCommand(cdb, direction, buffer, size, 0, timeout);
    }

    public Result ExecuteCommand(byte[] cdb, DataDirection direction, ByteBuffer buffer, int size, int offset, int timeout)
    {
        // Opens read-write and non-exclusive on demand. If that fails, no command is sent and
        // scsiLinuxDeviceDisabled is returned.
        if (this.__OpenedDeviceID < 0 && this.OpenDevice(false, false) < 0)
        {
            return new Result(SCSIResult.scsiLinuxDeviceDisabled);
        }

        // ExecuteCmd reports the measured time through this holder, because its return value is
        // the raw native reply.
        AtomicReference<Long> commandTimeInNs = new AtomicReference<Long>(0L);
        byte[] commandResult = this.ExecuteCmd(cdb, direction, buffer, size, offset, timeout, commandTimeInNs);

        return this.CreateResult(cdb, commandResult, direction, buffer, size, timeout, commandTimeInNs.get());
    }

    /**
     * Runs the command on the opened device; the command time in nanoseconds goes to commandTimeInNs.
     */
    protected byte[] ExecuteCmd(byte[] cdb, DataDirection direction, ByteBuffer buffer, int size, int offset, int timeout,
            AtomicReference<Long> commandTimeInNs)
    {
        int dataTransferFlag;
        // ddIn maps to FROM_DEV, ddOut to TO_DEV, and anything else to NONE.
        if (direction == DataDirection.ddIn)
        {
            dataTransferFlag = SG_DXFER_FROM_DEV;
        }
        else if (direction == DataDirection.ddOut)
        {
            dataTransferFlag = SG_DXFER_TO_DEV;
        }
        else
        {
            dataTransferFlag = SG_DXFER_NONE;
        }

        // Only the native call is timed, not the mapping or the later parsing.
        long start = System.nanoTime();
        byte[] result = this.RunNativeExecuteCmd(this.__OpenedDeviceID, cdb, dataTransferFlag, buffer, size, offset, timeout);
        commandTimeInNs.set(System.nanoTime() - start);

        return result;
    }

    /**
     * Result: [0] code, [1] sense key, [2..66) sg_io_hdr image, then the sense bytes.
     */
    protected byte[] RunNativeExecuteCmd(int deviceId, byte[] cdb, int dataTransferFlag, ByteBuffer dataBuffer,
            int dataBufferSize, int offset, int timeout)
    {
        return Native.ExecuteCommandSB(deviceId, cdb, cdb.length, dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);
    }

    protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection, ByteBuffer dataBuffer,
            int dataBufferSize, int timeout, long commandTimeInNs)
    {
        if (scsiCommandResult == null)
        {
            // A null reply is not a device status, so it throws instead of returning a Result.
            throw new IllegalArgumentException("scsiCommandResult");
        }

        // The device is closed so that a later command reopens it. The power-off code names target
        // or source according to the channel's role.
        if (scsiCommandResult[0] == -1)
        {
            // the device is gone
            this.CloseDevice();
            return new Result(this.__Channel.IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff);
        }

        if (scsiCommandResult[0] != 0)
        {
            // Any other non-zero code is a generic failure without sense data.
            return Result.Error;
        }

        // The sg_io_hdr image starts at index 2, and the sense bytes follow directly after it.
        int headerEnd = 2 + SgIOHeader.IO_HEADER_STRUCT_LENGTH;
        SgIOHeader sgIOHeader = new SgIOHeader(Arrays.copyOfRange(scsiCommandResult, 2, headerEnd));
        // Sense length is the header's unsigned count, clamped to what the reply holds: a count of
        // 32 with only 18 bytes left copies 18.
        int senseLength = Math.min(sgIOHeader.ActualSenseBufferLength & 0xFF, scsiCommandResult.length - headerEnd);
        byte[] senseBuffer = Arrays.copyOfRange(scsiCommandResult, headerEnd, headerEnd + senseLength);

        if (sgIOHeader.HostStatus != 0)
        {
            // A non-zero host status is reported as a plain error before the SCSI status is
            // checked.
            return Result.Error;
        }

        boolean failed = false;
        if (sgIOHeader.Status != 0)
        {
            // CHECK CONDITION with RECOVERED ERROR is what an ATA PASS-THROUGH with CK_COND=1 returns on success
            byte senseKey = scsiCommandResult[1];
            // Example: status 0x02 with sense key 0x00 or 0x01 passes. Status 0x02 with sense key
            // 0x03, or any other non-zero status, fails.
            failed = sgIOHeader.Status != CHECK_CONDITION
                    || (senseKey != SENSE_KEY_NO_SENSE && senseKey != SENSE_KEY_RECOVERED_ERROR);
        }

        if (dataDirection != DataDirection.ddNone)
        {
            // An IDENTIFY sent through ATA PASS-THROUGH(16), with the ATA command at cdb[14], must
            // leave no residual bytes. Other data commands are judged by the header's completion
            // check.
            boolean isATAPassThroughIdentify = cdb[0] == SCSICommands.SAT_ATA_PASSTHROUGH_16 && cdb[14] == ATACommands.IDENTIFY_DEVICE;
            if (isATAPassThroughIdentify ? sgIOHeader.ResidualBytesCount != 0 : !sgIOHeader.IsDataTransferCompleted())
            {
                failed = true;
            }
        }

        if (failed)
        {
            // A failure counts as a timeout only when the reported duration exceeds the timeout
            // passed in.
            return new Result(sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError);
        }

        Result result = new Result(SCSIResult.scsiOk, senseBuffer, dataBuffer, dataBufferSize);
        // Uses the time measured in ExecuteCmd, not the header's duration.
        result.SetElapsedTimeInNs(commandTimeInNs);

        if (dataDirection == DataDirection.ddIn)
        {
            // Copies the data now, so Bytes() keeps it after a later command reuses the buffer.
            result.SetBytesResult();
        }

        this.__LastOperationResult = result;
        return result;
    }

    /**
     * Standard INQUIRY data, then the unit serial number (VPD page 80h).
     */
    public Result ScsiInquiry()
    {
        // Standard INQUIRY: EVPD off, page 0, and an allocation length of 96 in byte 4.
        byte[] cdb = new byte[] { SCSICommands.INQUIRY, 0x00, 0x00, 0x00, (byte) INQUIRY_ALLOCATION_LENGTH, 0x00 };
        Result result = this.ExecuteCommand(cdb, DataDirection.ddIn, INQUIRY_ALLOCATION_LENGTH);
        if (!result.OK())
        {
            return result;
        }

        // Stored before the serial request, so Model and FirmwareRevision work even if the serial
        // page fails.
        this.SetInquiryData(result.Bytes());

        // Setting the EVPD bit in byte 1 and page 80h in byte 2 requests the unit serial number
        // page.
        byte[] serialCdb = new byte[] { SCSICommands.INQUIRY, 0x01, (byte) 0x80, 0x00, (byte) INQUIRY_ALLOCATION_LENGTH, 0x00 };
        Result serialResult = this.ExecuteCommand(serialCdb, DataDirection.ddIn, INQUIRY_ALLOCATION_LENGTH);
        if (serialResult.OK())
        {
            byte[] page = serialResult.Bytes();
            // Byte 3 is the page length, and the serial starts at byte 4. The minimum keeps the
            // copy inside the returned array: a length of 20 reads bytes 4 to 23.
            int length = Math.min(page[3] & 0xFF, page.length - 4);
            this.__SerialNumber = new String(page, 4, length).trim();
        }
        else
        {
            this.__SerialNumber = "";
        }

        // Returns the standard INQUIRY result. A failed serial request only empties the serial
        // number.
        return result;
    }

    public Result StartStopUnit(boolean startDevice, boolean unregisterDevice)
    {
        // Bit 0 of byte 4 is the START bit: 1 starts the unit and 0 stops it.
        byte[] cdb = new byte[] { SCSICommands.START_STOP_UNIT, 0x00, 0x00, 0x00, (byte) (startDevice ? 0x01 : 0x00), 0x00 };
        return this.ExecuteCommand(cdb);
    }

    public boolean SecurityEraseSupported()
    {
        return false;
    }

    public Result ReadSmart()
    {
        return new Result(SCSIResult.scsiError);
    }

    public Result SmartStatus()
    {
        return new Result(SCSIResult.scsiError);
    }

    public Result SwitchSmart(boolean enable)
    {
        return new Result(SCSIResult.scsiError);
    }

    public Result SwitchWriteCache(boolean enable)
    {
        return new Result(SCSIResult.scsiError);
    }

    protected String Smartctl(String command)
    {
        // Appends the device file path to the command and returns the output of
        // Helper.RunShellCommand.
        return Helper.RunShellCommand(command + " " + SCSI_DEVICE_FILE_PREFIX + this.__DeviceLetters);
    }

    protected Result CheckSmartEnabled(String smartctlOutput)
    {
        // SMART counts as enabled only when the output contains the read-SMART-data section
        // header. The whole output is kept as text either way.
        Result result = new Result(smartctlOutput.contains(SMART_DATA_SECTION) ? SCSIResult.scsiOk : SCSIResult.scsiError);
        result.SetTextResult(smartctlOutput);
        return result;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount,
            int timeout)
    {
        try
        {
            // Raised for the whole native read and cleared in finally, so an exception cannot
            // leave the disk marked busy. The sector size is always passed as 512.
            this.__IsBusy = true;
            return Native.ScsiRead(buffer, deviceId, LBA48Supported, LBA, LBCount, 512, timeout);
        }
        finally
        {
            this.__IsBusy = false;
        }
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // Uses the fixed WRITE_TIMEOUT, because this method takes no timeout.
        return Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, 512, WRITE_TIMEOUT);
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command)
    {
        // True for any non-null command, since the parameter already has this type. Null gives
        // false.
        return command instanceof ReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command)
    {
        return command instanceof WriteSectorsCommand;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        return this.VerifyByScsi(LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        return this.VerifyByScsi(LBA, sectorCount, timeout);
    }

    private ATAResultWithData VerifyByScsi(long LBA, short sectorCount, int timeout)
    {
        long start = System.nanoTime();
        // Opens read-only, so any cached handle is reused. A failed open gives -1, and thus
        // ataERR, without calling the native verify.
        int deviceId = this.OpenDevice(true, false);
        // The count is read as unsigned, so a short of -1 means 65535 sectors.
        int result = deviceId < 0 ? -1 : Native.ScsiVerify(deviceId, this.LBA48Supported(), LBA, Short.toUnsignedInt(sectorCount), timeout);

        // The time, in nanoseconds, spans both the open and the verify.
        return new ATAResultWithData(result == 0 ? ATAResult.ataOk : ATAResult.ataERR, System.nanoTime() - start);
    }

    /**
     * Last 512-byte sector by READ CAPACITY(16).
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        byte[] cdb = new byte[16];
        cdb[0] = SCSICommands.READ_CAPACITY_16;
        // 0x10 in byte 1 is the READ CAPACITY(16) service action. The allocation length goes in
        // byte 13, the last byte of its four-byte field.
        cdb[1] = 0x10;
        cdb[13] = (byte) READ_CAPACITY_16_ALLOCATION_LENGTH;

        Result result = this.ExecuteCommand(cdb, DataDirection.ddIn, READ_CAPACITY_16_ALLOCATION_LENGTH);
        if (result.OK())
        {
            byte[] data = result.Bytes();
            long lastLBA = 0;
            // Bytes 0 to 7 hold the big-endian last LBA, and bytes 8 to 11 the block length.
            for (int i = 0; i < 8; i++)
            {
                lastLBA = (lastLBA << 8) | (data[i] & 0xFF);
            }
            long blockLength = ((data[8] & 0xFFL) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
            // Converts to the last 512-byte sector: a last LBA of 976754645 with 4096-byte blocks
            // gives 976754646 * 8 - 1 = 7814037167.
            result.SetNumberResult((lastLBA + 1) * blockLength / 512 - 1);
        }

        return Helper.ConvertToATAResultWithData(result);
    }

    /**
     * Last 512-byte sector by READ CAPACITY(10).
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        byte[] cdb = new byte[10];
        cdb[0] = SCSICommands.READ_CAPACITY_10;

        Result result = this.ExecuteCommand(cdb, DataDirection.ddIn, READ_CAPACITY_10_ALLOCATION_LENGTH);
        if (result.OK())
        {
            byte[] data = result.Bytes();
            // READ CAPACITY(10) returns the last LBA in bytes 0 to 3 and the block length in bytes
            // 4 to 7, both big-endian. With 512-byte blocks, the result below equals the last LBA
            // itself.
            long lastLBA = ((data[0] & 0xFFL) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            long blockLength = ((data[4] & 0xFFL) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            result.SetNumberResult((lastLBA + 1) * blockLength / 512 - 1);
        }

        return Helper.ConvertToATAResultWithData(result);
    }

    /**
     * Vendor and product from the INQUIRY data.
     */
    @Override
    public String Model()
    {
        // INQUIRY data shorter than 36 bytes lacks the vendor, product and revision fields.
        if (this.__InquiryData.length < 36)
        {
            return "";
        }

        // Vendor is bytes 8 to 15 and product bytes 16 to 31. Both are trimmed of padding, decoded
        // with the platform default charset, and joined by a space.
        String vendor = new String(Arrays.copyOfRange(this.__InquiryData, 8, 16)).trim();
        String product = new String(Arrays.copyOfRange(this.__InquiryData, 16, 32)).trim();
        return vendor + " " + product;
    }

    @Override
    public String SerialNumber()
    {
        return this.__SerialNumber == null ? "" : this.__SerialNumber;
    }

    /**
     * Product revision from the INQUIRY data.
     */
    @Override
    public String FirmwareRevision()
    {
        if (this.__InquiryData.length < 36)
        {
            return "";
        }

        // The revision is bytes 32 to 35.
        return new String(Arrays.copyOfRange(this.__InquiryData, 32, 36)).trim();
    }

    @Override
    public boolean IsBusy()
    {
        return this.__IsBusy;
    }
}

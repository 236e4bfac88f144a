/*
 * Drives an ATA disk by wrapping ATA commands in SCSI command blocks and sending them through the
 * inherited ExecuteCommand overloads. The blocks come from SCSIChannel's Create28BitCommand,
 * Create48BitCommand and CreateATACommandBlock helpers. Identify reads the 512-byte identify block
 * into the shared __IdentifyData array, which the LBA48, DCO and HPA checks, the serial, model and
 * firmware getters, and the erase-time estimates read from. SecurityLock and SecurityUnlock call
 * Identify afterwards, so that array reflects the new security state. Data-carrying security and
 * DCO commands stage their 512-byte block in the channel's CopyBuffer at position 0. Sector reads
 * go to a native pass-through call, while writes are split into chunks that each fit one 28-bit or
 * 48-bit command.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.ATAStatusReturnDescriptor;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ATAPassThroughDisk extends SCSIDisk {
    public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId)
    {
        super(channel, deviceLetters, linuxDeviceId);
        // Registers this object with the base class as its command factory. This runs only after
        // the base constructor has finished, so the base constructor cannot depend on it.
        SetCommandFactory(this);
    }

    /**
     * In fixed-format sense data the sense key occupies the low four bits of byte 2.
     */
    private byte GetSenseKey(byte[] senseBuffer) {
        return (byte)(senseBuffer[2] & 0xF);
    }

    protected Result WritePassThrough(boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount, int timeout)
    {
        // Sets the per-command limit for 48-bit writes, so a 600-sector write goes out as chunks
        // of 256, 256 and 88 sectors.
        int MAX_LBA48_SECTOR_COUNT = 256;

        int sectorsToWrite;
        // Starts as Result.Error so that a call with LBCount of zero or less, which skips the loop
        // entirely, reports an error.
        Result res = Result.Error;
        long startLBA = LBA;
        long totalTime = 0;
        while (LBCount > 0)
        {
            byte[] cmd;
            if (LBA48Supported)
            {
                sectorsToWrite = (LBCount > MAX_LBA48_SECTOR_COUNT) ? MAX_LBA48_SECTOR_COUNT : LBCount;
                cmd = SCSIChannel.Create48BitCommand(ATACommands.WRITE_DMA_EXT, DataDirection.ddOut, true, startLBA, sectorsToWrite);
            }
            else
            {
                sectorsToWrite = (LBCount > ATAConstants.MAX_LBA28_SECTOR_COUNT) ? ATAConstants.MAX_LBA28_SECTOR_COUNT : LBCount;
                cmd = SCSIChannel.Create28BitCommand(ATACommands.WRITE_DMA, DataDirection.ddOut, true, startLBA, sectorsToWrite);
            }
            // Gives the byte offset of this chunk from the start of the caller's buffer; for
            // example, the second 256-sector chunk starts at 256 * 512 = 131072. The caller's
            // buffer position is moved here and is left at the start of the last chunk.
            int bufferPos = (int)(startLBA - LBA) * 512;
            buffer.position(bufferPos);
            // slice() gives a view starting at that position, so the command transfers from the
            // chunk start without copying the data.
            ByteBuffer chunkBuffer = buffer.slice();

            res = ExecuteCommand(cmd, DataDirection.ddOut, chunkBuffer, sectorsToWrite * 512, timeout);
            // On failure, the failing chunk's result is returned carrying the summed time of the
            // chunks before it, and the remaining sectors are not written.
            if (res.Error())
                break;
            totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
            startLBA += sectorsToWrite;
            LBCount -= sectorsToWrite;
        }
        // Overwrites the last chunk's own elapsed time with the total across all successful
        // chunks.
        res.SetElapsedTime(totalTime, TimeUnit.NANOSECONDS);
        return res;
    }

    @Override
    public boolean LBA48Supported() {
        // The identify block holds 16-bit words, so byte 167 is the upper byte of word 83 (2 * 83
        // + 1). Identify data too short to contain that byte reports no support.
        int byteNumber = 167;
        if (__IdentifyData.length <= byteNumber)
            return false;
        return ((__IdentifyData[byteNumber]) & 0x04) == 0x04;
    }

    public boolean DCOSupported()
    {
        // Tests the same byte as LBA48Supported, but with bit 0x08.
        int byteNumber = 167;
        if (__IdentifyData.length <= byteNumber)
            return false;
        return ((__IdentifyData[byteNumber]) & 0x08) == 0x08;
    }

    public boolean HPASupported()
    {
        // Byte 171 is the upper byte of identify word 85 (2 * 85 + 1). A short identify block
        // reports no support.
        int byteNumber = 171;
        if (__IdentifyData.length <= byteNumber)
            return false;
        return ((__IdentifyData[byteNumber]) & 0x04) == 0x04;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        // The device returns the maximum address in the ATA status return descriptor of the sense
        // data, so the LBA is read from SenseBuffer() rather than from a data transfer.
        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT, DataDirection.ddNone, 0);
        Result result = ExecuteCommand(cdb);
        if (result.OK())
        {
            ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
            result.SetNumberResult(desc.LBA());
        }
        ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithData(result);
        // On failure no number is set above, so the shadow registers receive whatever Number() the
        // failed result already holds.
        ataResWithData.SetShadowRegisters(0, result.Number(), 0, (byte)0);
        return ataResWithData;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        // This is the 28-bit variant; its result is decoded the same way as in
        // ReadNativeMaxAddressExt.
        byte[] cdb = SCSIChannel.Create28BitCommand(ATACommands.READ_NATIVE_MAX_ADDRESS, DataDirection.ddNone, 0);
        Result result = ExecuteCommand(cdb);
        if (result.OK())
        {
            ATAStatusReturnDescriptor desc = new ATAStatusReturnDescriptor(result.SenseBuffer());
            result.SetNumberResult(desc.LBA());
        }
        ATAResultWithData ataResWithData = Helper.ConvertToATAResultWithData(result);
        ataResWithData.SetShadowRegisters(0, result.Number(), 0, (byte)0);
        return ataResWithData;
    }

    public Result SetMaxAddressExt(long LBA, boolean changeTemporary)
    {
        // ATA requires READ NATIVE MAX ADDRESS EXT immediately before SET MAX ADDRESS EXT,
        // otherwise the device aborts the set. The result of the read is not checked.
        ReadNativeMaxAddressExt();
        // The volatile flag travels in the sector-count field: 1 (a permanent change) keeps the
        // new limit across power cycles, while 0 makes it temporary.
        int volatileField = changeTemporary ? 0 : 1;
        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.SET_NATIVE_MAX_ADDRESS_EXT, DataDirection.ddNone, false, LBA, volatileField);
        return ExecuteCommand(cdb, DataDirection.ddNone, 0);
    }

    public Result SetMaxAddress(long lba, boolean changeTemporary)
    {
        // Issues READ NATIVE MAX ADDRESS first, because the 28-bit SET MAX ADDRESS has the same
        // ordering requirement as the 48-bit form.
        ReadNativeMaxAddress();
        int volatileField = changeTemporary ? 0 : 1;
        byte[] cdb = SCSIChannel.Create28BitCommand(ATACommands.SET_NATIVE_MAX_ADDRESS, DataDirection.ddNone, false, lba, volatileField);
        return ExecuteCommand(cdb, DataDirection.ddNone, 0);
    }

    public Result ReadDeviceConfigurationOverlay()
    {
        // DCO IDENTIFY reads one 512-byte sector. SetBytesResult exposes that sector through
        // Bytes(), which SecurityEraseTime wraps in a DeviceConfigurationIdentifySector.
        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_IDENTIFY, DataDirection.ddIn, 1);
        Result res = ExecuteCommand(cdb, DataDirection.ddIn, 512);
        res.SetBytesResult();
        return res;
    }

    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();

        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_SET, DataDirection.ddOut, 1);
        // Writes into the array returned by dco.Data(). Byte 510 gets the 0xA5 signature and byte
        // 511 gets the two's complement of the byte sum of bytes 0..510, so all 512 bytes sum to
        // zero modulo 256. For example, a sum of 0x37 gives 0xC9.
        dco.Data()[510] = (byte)0xA5;
        byte checksum = 0;
        for (int i = 0; i < 511; i++)
            checksum += dco.Data()[i];
        dco.Data()[511] = (byte)(~checksum + 1);

        // The payload is staged in the channel's copy buffer from position 0; ExecuteCommand
        // itself receives only the direction and the 512-byte length.
        buffer.Buffer().position(0);
        buffer.Buffer().put(dco.Data());
        return ExecuteCommand(cdb, DataDirection.ddOut, 512);
    }

    public Result RestoreDeviceConfigurationOverlay()
    {
        final int RestoreFeature = 0xC0;

        // Uses the DCO command with feature 0xC0 and no data transfer.
        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, RestoreFeature, DataDirection.ddNone, 0);
        return ExecuteCommand(cdb);
    }

    public Result SecurityStatus()
    {
        Result result = Identify();
        if (result.OK())
        {
            byte[] id = result.Bytes();
            // Gives 2 when bit 0 of byte 257 is set, otherwise 1 when bit 1 of byte 256 is set,
            // otherwise 0. If Identify fails, its failed result is returned without a number being
            // set.
            boolean secLockedHigh = (id[256] & 2) == 2;
            boolean secLockedMaximum = (id[257] & 1) == 1;
            result.SetNumberResult(secLockedMaximum ? 2 : (secLockedHigh ? 1 : 0));
        }

        return result;
    }

    public Result SecurityUnlock(String password, boolean isMasterPassword, boolean permanent)
    {
        // Passwords longer than 32 characters are rejected before anything is sent. The block
        // holds a control word in bytes 0-1, then the password from byte 2, zero-padded to 512
        // bytes, with each char cut to its low 8 bits.
        if (password.length() > 32)
            throw new UnsupportedOperationException("Invalid password length for security unlock");

        byte[] data = new byte[512];

        // Control word 1 selects the master password and 0 selects the user password.
        short word = (short)(isMasterPassword ? 0x0001 : 0x0000);
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        byte[] wordBytes = Helper.ConvertToBytes(word);
        System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);
        for (int i = 0; i < password.length(); i++)
            data[2 + i] = (byte)password.charAt(i);

        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.SECURITY_UNLOCK, DataDirection.ddOut, 1);
        buffer.Buffer().position(0);
        buffer.Buffer().put(data);
        Result result = ExecuteCommand(cdb, DataDirection.ddOut, 512);

        // Only after a successful unlock does a permanent request send SECURITY DISABLE PASSWORD
        // with the same block. Its result then replaces the unlock result.
        if (result.OK() && permanent)
        {
            cdb = SCSIChannel.Create48BitCommand(ATACommands.SECURITY_DISABLE_PASSWORD, DataDirection.ddOut, 1);
            buffer.Buffer().position(0);
            buffer.Buffer().put(data);
            result = ExecuteCommand(cdb, DataDirection.ddOut, 512);
        }

        // Refreshes __IdentifyData so that later status checks see the new security state; this
        // happens whether or not the commands succeeded.
        Identify();
        return result;
    }

    public Result SecurityLock(String password, boolean isMasterPassword, boolean isMaximumSecurityLevel)
    {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        short word = 0;
        if (password.length() > 32)
            throw new UnsupportedOperationException("Invalid password length for security lock");

        byte[] data = new byte[512];

        // The master flag wins: with isMasterPassword true the word is 0x0001 and
        // isMaximumSecurityLevel is ignored. Otherwise, maximum level sets 0x0100.
        if (isMasterPassword)
            word = (short)0x0001;
        else if (isMaximumSecurityLevel)
            word |= 0x100;

        byte[] wordBytes = Helper.ConvertToBytes(word);
        System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);

        for (int i = 0; i < password.length(); i++)
            data[2 + i] = (byte)password.charAt(i);

        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.SECURITY_SET_PASSWORD, DataDirection.ddOut, 1);
        buffer.Buffer().position(0);
        buffer.Buffer().put(data);
        Result result = ExecuteCommand(cdb, DataDirection.ddOut, 512);
        // Refreshes __IdentifyData regardless of whether setting the password succeeded.
        Identify();
        return result;
    }

    @Override
    public boolean SecurityEraseSupported()
    {
        // Runs a fresh Identify rather than reading cached data. The answer comes only from bit
        // 0x02 of byte 164, and is false when Identify fails.
        Result result = Identify();
        if (result.OK())
        {
            byte[] id = result.Bytes();
            boolean secFeaturesSupported = (id[164] & 2) > 0;
            boolean secFeaturesEnabled = (id[170] & 2) > 0;
            return secFeaturesSupported;
        }
        else
            return false;
    }

    public Result SecurityErasePrepare()
    {
        // SECURITY ERASE PREPARE carries no data and must directly precede SECURITY ERASE UNIT.
        byte[] cmd = SCSIChannel.Create48BitCommand(ATACommands.SECURITY_ERASE_PREPARE);

        return ExecuteCommand(cmd);
    }

    public Result SecurityEraseUnit(String password, boolean isMasterPassword)
    {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        if (password.length() > 32)
            throw new UnsupportedOperationException("Invalid password length for SECURITY ERASE UNIT command");

        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.SECURITY_ERASE_UNIT, DataDirection.ddOut, 1);
        byte[] data = new byte[512];
        // Only the master flag is placed in byte 0; byte 1 stays zero, and the password follows
        // from byte 2, laid out as in the lock and unlock blocks.
        if (isMasterPassword)
            data[0] = 0x01;

        for (int i = 0; i < password.length(); i++)
            data[2 + i] = (byte)password.charAt(i);

        buffer.Buffer().position(0);
        buffer.Buffer().put(data);
        // The timeout is 72 * 3600000 = 259,200,000, far longer than the defaults used elsewhere,
        // because a full unit erase can run for hours.
        return ExecuteCommand(cdb, DataDirection.ddOut, 512, 72 * 3600000);
    }

    public Result PerformSecurityErase(String password, boolean isMaster)
    {
        // A status of 0 means neither checked bit is set. In that case a password is first set at
        // the normal level, because the erase unit command is checked against a password set on
        // the drive.
        if (SecurityStatus().Number() == 0)
        {
            Result lockResult = SecurityLock(password, isMaster, false);
            if (!lockResult.OK())
                return lockResult;
        }

        Result prepareResult = SecurityErasePrepare();
        // Prepare is followed directly by erase unit, with nothing issued in between.
        if (prepareResult.SCSIResult() != SCSIResult.scsiOk)
            return prepareResult;
        else
        {
            return SecurityEraseUnit(password, isMaster);
        }
    }

    public Result Identify()
    {
        byte[] cdb = SCSIChannel.Create48BitCommand(ATACommands.IDENTIFY_DEVICE, DataDirection.ddIn, 1);
        // Reads the 512-byte identify block as a 48-bit command with one sector of data in.
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512);

        if (!result.OK()) // Retry once after a short pause
        {
            Helper.ThreadSleep(200);
            result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
        }
        if (result.OK())
        {
            // __IdentifyData is replaced only when a read succeeded; on failure the previous
            // identify data stays in place for the getters.
            __IdentifyData = new byte[512];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);

            if (IsLocked()) // Read the identify data once more when the disk reports itself locked
            {
                result = ExecuteCommand(cdb, DataDirection.ddIn, 512);
                __IdentifyData = new byte[512];
                Helper.GetBytesFromByteBuffer(result.DataBuffer(), __IdentifyData);
            }

        }
        return result;
    }

    @Override
    public Result ReadSmart()
    {
        // SMART attributes come from running smartctl -A through Smartctl rather than from a
        // pass-through command. CheckSmartEnabled turns the text output into the Result.
        String out = Smartctl("smartctl -A");
        return CheckSmartEnabled(out);
    }

    @Override
    public Result SmartStatus()
    {

        final byte command = ATACommands.SMART_COMMAND;
        final int feature = 0xda;
        long lba = 0xC24F00L;
        // Builds the command with feature 0xDA and no data transfer. The device answers in the LBA
        // registers, which are read back from the ATA status descriptor.
        byte[] cmd = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);
        Result res = ExecuteCommand(cmd);
        if (res.OK())
        {
            long smartOk = 0xC24F00L;
            long smartTreshExceed = 0x2CF400L;
            // The low LBA byte is masked off before comparing; for example, a returned LBA of
            // 0xC24F05 becomes 0xC24F00 and counts as smartOk.
            long status = res.ATAStatusDescriptor().LBA() & 0xFFFF00;
            String textResult;
            if (status == smartOk)
            {
                textResult = "SMART status: OK";
            }
            else
            {
                // Anything but the OK signature is reported as an error
                res = new Result(SCSIResult.scsiError);
                if (status == smartTreshExceed)
                    textResult = "SMART status: Threshold exceeded";
                else
                    textResult = "SMART status: Undefined";
            }

            // The text goes onto whichever result is returned, including the fresh error result
            // built above.
            res.SetTextResult(textResult);
        }
        return res;
    }

    public Result SmartTest(boolean foreground, byte code)
    {
        byte subcommandCode;
        // Codes outside 0..5 are rejected. Code 0 maps to 0x7F and code 5 maps to 0. Codes 1 to 4
        // pass through, with 0x80 added when foreground is true; for example, code 2 in the
        // foreground gives 0x82.
        if (code < 0 || code > 5)
            throw new IllegalArgumentException("code < 0 || code > 5");

        if (code == 0)
            subcommandCode = (byte)0x7F;
        else if (code == 5)
            subcommandCode = (byte)0;
        else
            subcommandCode = (byte)(foreground ? 0x80 | code : code);

        final byte command = ATACommands.SMART_COMMAND;
        final int feature = 0xD4;
        // A subcommand such as 0x82 is negative as a Java byte, and OR-ing it directly would
        // sign-extend into the upper LBA bytes. Taken as 130 instead, it yields LBA 0xC24F82.
        long lba = 0xC24F00L | Helper.ToUByte(subcommandCode);
        byte[] cmd = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);
        // The timeout is 12 * 3600000 = 43,200,000, leaving room for long foreground tests.
        return ExecuteCommand(cmd, 12 * 3600000);
    }

    @Override
    public Result SwitchSmart(boolean state)
    {
        final byte command = ATACommands.SMART_COMMAND;
        // true selects feature 0xD8 and false selects 0xD9. The LBA carries the same 0xC24F00
        // value as the other SMART commands.
        int feature = state ? 0xD8 : 0xD9;
        long lba = 0xC24F00L;
        byte[] cmd = SCSIChannel.CreateATACommandBlock(command, feature, DataDirection.ddNone, lba, 0, true, false);

        return ExecuteCommand(cmd);
    }

    private Result SetFeature(int feature, long subcommand)
    {
        // The subcommand value goes in the LBA argument, and the sector count is 0.
        byte[] cmd = SCSIChannel.CreateATACommandBlock(ATACommands.SET_FEATURES, feature, DataDirection.ddNone, subcommand, 0, true, false);

        return ExecuteCommand(cmd);
    }

    @Override
    public Result SwitchWriteCache(boolean status)
    {
        int feature;
        if (status)
            feature = 0x02;
        else
            feature = 0x82;

        // true selects feature 0x02 and false selects 0x82, both with a zero subcommand.
        return SetFeature(feature, 0);
    }

    @Override
    public String SerialNumber()
    {
        // The serial number is bytes 20..39 of the identify data. Each byte pair is swapped so the
        // characters come out in reading order, and new String uses the platform default charset.
        if (__IdentifyData.length < 40)
            return "";
            byte[] serialNumberBytes = new byte[20];
            System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
            Helper.SwapWordBytes(serialNumberBytes);
        return new String(serialNumberBytes).trim();
    }

    @Override
    public String Model()
    {
        if (__IdentifyData.length < 94)
            return "";

        byte[] bytes = new byte[40];
        // The model string is bytes 54..93, decoded the same way as the serial number.
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    @Override
    public String FirmwareRevision()
    {
        if (__IdentifyData.length < 54)
            return "";

        byte[] bytes = new byte[8];
        // The firmware revision is bytes 46..53, decoded the same way as the serial number.
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    public int SecurityEraseTime()
    {
        int result = 0;
        // Bytes 178-179 form a 16-bit value that is doubled; for example, a value of 30 gives 60.
        if (__IdentifyData.length > 178)
            result = ((__IdentifyData[178] & 0xFF) + (__IdentifyData[179] & 0xFF) * 256) * 2;
        if (result <= 0)
        {
            // When the identify value is zero, the estimate falls back to the DCO maximum LBA. For
            // example, a MaxLBA of 1,953,525,167 gives 1,953,525,168 * 512 / 4,800,000,000 = 208
            // after integer division.
            Result dco = ReadDeviceConfigurationOverlay();
            DeviceConfigurationIdentifySector dcoSector = new DeviceConfigurationIdentifySector(dco.Bytes());
            result = (int)((dcoSector.MaxLBA() + 1) * 512L / 4800000000L);
        }
        return result;
    }

    public int EnhancedEraseTime()
    {
        int result = 0;
        if (__IdentifyData.length > 180)
            result = ((__IdentifyData[180] & 0xFF) + (__IdentifyData[181] & 0xFF) * 256) * 2;
        if (result <= 0)
        {
            Result dco = ReadDeviceConfigurationOverlay();
            DeviceConfigurationIdentifySector dcoSector = new DeviceConfigurationIdentifySector(dco.Bytes());
            result = (int)((dcoSector.MaxLBA() + 1) * 512L / 4800000000L);
        }
        return result;
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        try
        {
            // Marks the disk busy for the duration of the native read. The finally block clears
            // the flag even if the call throws.
            __IsBusy = true;
            return Native.ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, 512, timeout);
        }
        finally
        {
            __IsBusy = false;
        }
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // Writes through WritePassThrough with DEFAULT_TIMEOUT, mapping an OK result to 0 and
        // anything else to -1.
        Result result = WritePassThrough(LBA48Supported, buffer, LBA, LBCount, DEFAULT_TIMEOUT);
        return result.OK() ? 0 : -1;
    }

    public Result ProcessCustomCommand(long command, long features, long lba, long sectorCount, byte[] data, DataDirection dataDirection)
    {
        // Outgoing transfers need a data block, while incoming and no-data commands may pass null.
        if (dataDirection == null)
            throw new IllegalArgumentException("dataDirection");
        if (dataDirection == DataDirection.ddOut && data == null)
            throw new IllegalArgumentException("dataDirection == DataDirection.ddOut && data == null");

        byte[] cmd;
        CopyBuffer buffer = SCSIChannel().CopyBuffer();

        // The narrowing casts keep only the low bits; for example, a command of 0x1EC is sent as
        // 0xEC.
        byte ataCommand = (byte)command;
        int ataFeatures = (int)features;
        int ataSectorCount = (int)sectorCount;
        cmd = SCSIChannel.CreateATACommandBlock(ataCommand, ataFeatures, dataDirection, lba, ataSectorCount, true, false);
        if (dataDirection == DataDirection.ddOut)
            buffer.FillBuffer(data);
        // The transfer length is 512 bytes per sector, so a sector count of 0 transfers no data.
        Result result = ExecuteCommand(cmd, dataDirection, 512 * ataSectorCount);
        if (dataDirection == DataDirection.ddIn)
            result.SetBytesResult();
        return result;
    }

    @Override
    public long SectorCount()
    {
        try
        {
            // A device that cannot report its size through SectorCountInternal's
            // UnsupportedOperationException yields 0 instead of propagating the exception.
            return SectorCountInternal();
        }
        catch (UnsupportedOperationException e)
        {
            return 0;
        }
    }

    public ATAResult MakePowerCycle()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        byte[] cmd = SCSIChannel.Create28BitCommand(ATACommands.READ_VERIFY_SECTORS, DataDirection.ddNone, false, LBA, sectorCount);
        Result result = ExecuteCommand(cmd, timeout);
        ATAResultWithData r = Helper.ConvertToATAResultWithData(result);
        // Copies the command's elapsed time in nanoseconds onto the converted result.
        r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
        return r;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        byte[] cmd = SCSIChannel.Create48BitCommand(ATACommands.READ_VERIFY_SECTORS_EXT, DataDirection.ddNone, false, LBA, sectorCount);
        Result result = ExecuteCommand(cmd, timeout);
        ATAResultWithData r = Helper.ConvertToATAResultWithData(result);
        r.SetTime(result.ElapsedTime(TimeUnit.NANOSECONDS));
        return r;
    }

    @Override
    public String GetInformationId()
    {
        return "ATAPassThrough Device " + Integer.toString(__OSDeviceId);
    }
}

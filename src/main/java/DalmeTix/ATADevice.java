/*
 * Represents one device on an ATA channel and decodes fields from its stored IDENTIFY block:
 * 16-bit words, sector count, LBA48, SCT, security lock and rotation type. Status reads, RDY waits
 * and abort requests go to the owning channel, with the device location added where the channel
 * needs it. Verify commands are built in ATARegisters and sent through the channel's
 * ProcessATACommand. ReadVerify chooses 28-bit or 48-bit addressing from the identify data and
 * adds up the command times. Subclasses supply hashing, uninstall and stop behaviour.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import Hashing.ChecksumCollection;

public abstract class ATADevice
{
    /**
     * Largest sector count for one 28-bit verify command; ReadVerify splits longer runs into
     * chunks of this size. In ReadVerifyLBA28 the & 0xff turns 256 into 0 in the 8-bit count
     * register, which the ATA standard reads as 256 sectors.
     */
    private static final short MAX_VERIFY_28_SECTOR_COUNT = 256;
    /**
     * Timeout that VerifySectors passes to ReadVerify; the channel receives it unchanged.
     */
    private static final int VERIFY_TIMEOUT = 10000;
    public static final int DEFAULT_TIMEOUT = 20000;

    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected int __OSDeviceId;
    /**
     * Raw IDENTIFY bytes, read as little-endian 16-bit words, so word n is at bytes 2n and 2n+1.
     * The block can be shorter than a full identify block (ATAUnknownDevice passes an empty one),
     * so GetWord, SectorCountInternal, LBA48Supported, IsLocked and IsSSD check its length before
     * indexing.
     */
    protected byte[] __IdentifyData;
    /**
     * Read only by IsTarget; this class never assigns it, so it stays false unless a subclass sets
     * it.
     */
    protected boolean __IsTarget;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        if (identifyData == null) {
            throw new IllegalArgumentException("identifyData");
        }
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }
        __Channel = channel;
        __Location = location;
        __OSDeviceId = deviceId;
        __IdentifyData = identifyData;
    }

    /**
     * Sends a command that moves no data. Only ir6 (device select) and ir7 (command) are set, so
     * the register mask marks just those two. It uses DEFAULT_TIMEOUT and an empty buffer.
     */
    protected ATAResultWithData ProcessSimpleATACommand(byte commandCode) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        regs.Set(IDERegister.ir7, commandCode);
        return __Channel.ProcessATACommand(regs,
                new byte[0],
                DataDirection.ddNone,
                DEFAULT_TIMEOUT, 0);
    }

    /**
     * Assembles word n from its low byte at 2n and its high byte at 2n+1. For example, word 54
     * with byte 108 = 0x3F and byte 109 = 0x10 gives 0x103F. Because the parameter is a byte, only
     * words 0..127 can be requested. Values above 0x7FFF come back negative as a short.
     */
    protected short GetWord(byte wordNumber) {
        int byteNumber = wordNumber * 2;
        if (__IdentifyData.length <= byteNumber) {
            throw new UnsupportedOperationException("GetWord() check: Device was not identified");
        }
        return (short) ((Helper.ToUByte(__IdentifyData[byteNumber + 1]) << 8) +
                Helper.ToUByte(__IdentifyData[byteNumber]));
    }

    /**
     * With LBA48, reads bytes 200..207 (words 100..103) as a 64-bit little-endian count; otherwise
     * reads bytes 120..123 (words 60..61) as a 32-bit count. The loop starts at the highest byte
     * and shifts left after every byte but the last, so the lowest byte ends up lowest. Example:
     * bytes 120..123 = 00 10 00 00 gives 0x10 then 0x1000 after one shift, which is 4096 sectors.
     */
    protected long SectorCountInternal() {
        long result = 0;
        if (LBA48Supported()) {
            for (int i = 207; i >= 200; i--) {
                // A block too short for the needed bytes throws instead of returning a partial
                // count.
                if (__IdentifyData.length <= i) {
                    throw new UnsupportedOperationException("SectorCount() check: Device was not identified");
                }
                result += Helper.ToUByte(__IdentifyData[i]);
                if (i > 200) {
                    result <<= 8;
                }
            }
        } else {
            for (int i = 123; i >= 120; i--) {
                if (__IdentifyData.length <= i) {
                    throw new UnsupportedOperationException("SectorCount() check: Device was not identified");
                }
                result += Helper.ToUByte(__IdentifyData[i]);
                if (i > 120) {
                    result <<= 8;
                }
            }
        }
        return result;
    }

    public abstract ChecksumCollection GetHashSetStandardMode();

    /**
     * Replaces the whole block. Every later decode, including the LBA48 choice in ReadVerify, uses
     * the new data.
     */
    public void UpdateIdentifyData(byte[] identifyData) {
        if (identifyData == null) {
            throw new IllegalArgumentException("identifyData");
        }
        __IdentifyData = identifyData;
    }

    public abstract void Uninstall();

    public boolean IsTarget() {
        return __IsTarget;
    }

    public ATADeviceLocation Location() {
        return __Location;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public byte[] IdentifyData() {
        return __IdentifyData;
    }

    public int OSDeviceId() {
        return __OSDeviceId;
    }

    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public ATAStatus ReadStatus() {
        return __Channel.ReadStatus(__Location);
    }

    public ATAResult WaitRDY(int millis) {
        return __Channel.WaitRDY(__Location, millis);
    }

    /**
     * Abort, IsAborted and CancelAbortCurrentOperation act on the whole channel and take no device
     * location.
     */
    public void AbortCurrentOperation() {
        __Channel.AbortCurrentOperation();
    }

    public boolean IsAborted() {
        return __Channel.IsAborted();
    }

    public void CancelAbortCurrentOperation() {
        __Channel.CancelAbortCurrentOperation();
    }

    public abstract void Stop();

    // <summary>
    // Returns info about device
    // </summary>
    // <returns>The OS device id as a string</returns>
    public String getHashCode() {
        return String.format("%s", __OSDeviceId);
    }

    public boolean LBA48Supported() {
        final int BYTE_NUMBER = 167;
        if (__IdentifyData.length <= BYTE_NUMBER)
            return false;
        // Byte 167 is the high byte of word 83, so bit 2 here is bit 10 of that word. A block of
        // 167 bytes or fewer reports no LBA48 support.
        return (__IdentifyData[BYTE_NUMBER] & 0x0004) == 4;
    }

    // <summary>
    // Shows whether SCT (SMART Command Transport) is supported or not.
    // </summary>
    public boolean SCTSupported() {
        // Because + binds tighter than &, the whole sum is masked. The shifted byte 413 adds
        // nothing below bit 8, so only the two low bits of byte 412 decide the result. A block
        // shorter than 414 bytes makes the index throw.
        return ((__IdentifyData[412] + (__IdentifyData[413] << 8) & 0x0003) == 0x0003);
    }

    // <summary>
    // Returns number of device cylinders
    // </summary>
    public short CylinderCount() {
        return GetWord((byte) 54);
    }

    // <summary>
    // Returns number of device heads
    // </summary>
    public short HeadCount() {
        return GetWord((byte) 55);
    }

    // <summary>
    // Returns number of sectors per track
    // </summary>
    public short SectorsPerTrackCount() {
        return GetWord((byte) 56);
    }

    // <summary>
    // Returns information of device Ultra DMA Status
    // </summary>
    public short UltraDMA() {
        return GetWord((byte) 88);
    }

    // <summary>
    // Returns device command set
    // </summary>
    public short CommandSet83() {
        return GetWord((byte) 83);
    }

    // <summary>
    // Returns count of device sectors
    // </summary>
    public long SectorCount() {
        return SectorCountInternal();
    }

    /**
     * Without LBA48, verifies the range in chunks of at most 256 sectors, advancing the LBA and
     * adding up each chunk's time. For example, 600 sectors become 256, 256 and 88 at LBA, LBA+256
     * and LBA+512. A count of zero or less runs no command and returns ataOk with time 0. With
     * LBA48 a single 48-bit command covers the whole count.
     */
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        ATAResultWithData result;
        if (!LBA48Supported())
        {
            result = new ATAResultWithData(ATAResult.ataOk, 0L);
            short sectorsToVerify;
            for (short sectorsLeft = sectorCount; sectorsLeft > 0; sectorsLeft -= sectorsToVerify) {
                sectorsToVerify = sectorsLeft > MAX_VERIFY_28_SECTOR_COUNT ? MAX_VERIFY_28_SECTOR_COUNT : sectorsLeft;
                ATAResultWithData res28 = ReadVerifyLBA28(LBA, sectorsToVerify, timeout);
                if (!res28.Result().equals(ATAResult.ataOk)) {
                    // The first failing chunk's result replaces the running total, so time from
                    // earlier chunks is dropped and the remaining chunks are not verified.
                    result = res28;
                    break;
                } else {
                    result.SetTime(result.Time() + res28.Time());
                    LBA += sectorsToVerify;
                }
            }
        } else {
            result = ReadVerifyLBA48(LBA, sectorCount, timeout);
        }
        if (!result.IsOK()) {
            ATAStatus status = ReadStatusImmediate();
            // On failure, packs the error byte into the high 8 bits and the status byte into the
            // low 8 bits. For example, error 0x04 with status 0x51 gives 0x0451.
            result.SetFeature(((status.ErrorByte() & 0xFF) << 8) | (status.StatusByte() & 0xFF));
        }
        return result;
    }

    // <summary>
    // Verifies sectors on disk
    // </summary>
    // <param name="location">Device location</param>
    // <param name="LBA">LBA on the disk</param>
    // <param name="LBCount">Size of command data in logical blocks</param>
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA,
        short LBCount) throws ATADeviceException {
        // The location argument is not used; the device's own location selects the drive.
        return ReadVerify(LBA, LBCount, VERIFY_TIMEOUT);
    }

    public Object ChannelCommandLock() {
        return Channel().CommandLock();
    }

    public boolean IsLocked() {
        // Word 128 (bytes 256..257) holds the security status:
        // bit 2 of byte 256 is the locked flag
        final int BYTE_NUMBER = 256;
        // Both bytes of word 128 must be present; a shorter block reports not locked.
        if (__IdentifyData.length <= BYTE_NUMBER + 1)
        {
            return false;
        }
        return (__IdentifyData[BYTE_NUMBER] & 0x0004) == 4;
    }

    // <summary>
    // Returns whether disk is SSD or not
    // </summary>
    public final boolean IsSSD()
    {
        final int WORD_NUMBER = 217;
        // Word 217 contains Disk Type
        // 1h - non-rotating
        // 0h - rotating or unknown
        return __IdentifyData.length > WORD_NUMBER * 2 && __IdentifyData[WORD_NUMBER * 2] == 1;
    }

    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount,
        int timeout) {
        // Timing starts before the first of the two channel calls, so the reported time covers
        // both.
        long start = System.nanoTime();
 
        // send high registers
        ATARegisters regs = new ATARegisters();
        // Stays 0, so ir6 carries no address bits in 48-bit mode.
        int TB = 0x00;
        // First pass loads the high-order halves (count bits 8..15, LBA bits 24..47) with no
        // command register set. Example: LBA 0x0123456789AB gives ir3 = 0x45, ir4 = 0x23 and ir5 =
        // 0x01.
        regs.Set(IDERegister.ir2, (byte)(sectorCount >> 8));
        regs.Set(IDERegister.ir3, (byte)((LBA >> 24) & 0xff));
        regs.Set(IDERegister.ir4, (byte)((LBA >> 32) & 0xff));
        regs.Set(IDERegister.ir5, (byte)((LBA >> 40) & 0xff));
        byte ir6Value = (byte) (0xe0 | __Location.ordinal() << 4 | TB);
        regs.Set(IDERegister.ir6, ir6Value);
        // The result of this first call is overwritten below; only the result of the command pass
        // is returned.
        ATAResultWithData res = __Channel.ProcessATACommand(regs, new byte[0],
                                            DataDirection.ddNone, timeout, 0);

        // Second pass loads the low-order halves into the same register object and then adds the
        // command. For the same LBA this gives ir3 = 0xAB, ir4 = 0x89 and ir5 = 0x67, and the mask
        // now includes ir7 as well.
        regs.Set(IDERegister.ir2, (byte)(sectorCount & 0xff));
        regs.Set(IDERegister.ir3, (byte)(LBA & 0xff));
        regs.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xff));
        regs.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xff));
        ir6Value = (byte) (0xe0 | __Location.ordinal() << 4 | TB);
        regs.Set(IDERegister.ir6, ir6Value);
        regs.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS_EXT);
        res = __Channel.ProcessATACommand(regs, new byte[0],
                                            DataDirection.ddNone, timeout, 0);

        long time = (System.nanoTime() - start);
        // The time is in nanoseconds, and a negative difference is clamped to 0.
        if (time < 0) {
            time = 0;
        }
        res.SetTime(time);
        return res;
    }

    /**
     * Verifies in one command: LBA bits 0..23 go into ir3..ir5, bits 24..27 into the low nibble of
     * ir6, and higher bits are dropped. Example: LBA 0x0ABCDEF1 at location ordinal 1 gives ir3 =
     * 0xF1, ir4 = 0xDE, ir5 = 0xBC and ir6 = 0xE0|0x10|0x0A = 0xFA. Only this command is timed.
     */
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
        ATARegisters regs = new ATARegisters();

        // ir6 - Select disk
        // Bits 7..5 are set (0xe0)
        // Bit 4 selects the device
        // Bits 3..0 carry LBA bits 24..27

        regs.Set(IDERegister.ir2, (byte)(sectorCount & 0xff));
        regs.Set(IDERegister.ir3, (byte)(LBA & 0xff));
        regs.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xff));
        regs.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xff));
        byte ir6Value = (byte)(0xe0 | __Location.ordinal() << 4 | ((LBA >> 24) & 0x0f));
        regs.Set(IDERegister.ir6, ir6Value);
        regs.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS);

        long start = System.nanoTime();
        ATAResultWithData result = __Channel.ProcessATACommand(regs, new byte[0],
            DataDirection.ddNone, timeout, 0);

        long time = (System.nanoTime() - start);
        if (time < 0) {
            time = 0;
        }
        result.SetTime(time);
        return result;
    }

    // <summary>
    // Returns Read Native Maximum Address
    // </summary>
    public ATAResultWithData ReadNativeMaxAddress() {
        return ProcessSimpleATACommand(ATACommands.READ_NATIVE_MAX_ADDRESS);
    }

    // <summary>
    // Returns Read Native Maximum Address in 48-bit mode
    // </summary>
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ProcessSimpleATACommand(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);
    }

    // <summary>
    // Index of the device on its channel
    // </summary>
    public byte Index() {
        return __Channel.GetDeviceIndex(this);
    }
}

/*
 * Emulates an ATA disk that sits in the master position of a channel. A factory builds a 512-byte
 * identify block holding the sector count, then registers the disk as the channel's master. Each
 * read or write first sleeps __OperationTime milliseconds. A read then hands back a shared copy
 * buffer filled with zeros, tagged with the result that the BehaviorBase strategy picks for that
 * LBA range. Writes always succeed, and power, stop and uninstall calls do nothing.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Hashing.ChecksumCollection;

import com.google.common.base.Preconditions;

public class EmulatedDisk extends ATADevice implements ReadWriteable {
    private final int __OperationTime;
    private final BehaviorBase __Behavior;
    private byte[] __Zeroes;

    public EmulatedDisk(BehaviorBase behavior, ATAChannel channel, byte[] identifyData, int operationTime) {
        super(channel, ATADeviceLocation.dlMaster, 0, identifyData);
        Preconditions.checkNotNull(behavior);
        __Behavior = behavior;
        // Delay in milliseconds applied to every read and write.
        __OperationTime = operationTime;
        __Zeroes = new byte[2097152];
    }

    private void FillBufferWithZeroes(Block block, CopyBuffer buffer) {
        // Example: a 4-sector block gives length 2048, so the loop below writes 256 zero longs.
        // The limit call throws if length exceeds the buffer's capacity.
        int length = block.LBCountAsInt() * 512;
        buffer.Buffer().limit(length);
        buffer.Buffer().rewind();
        for (int i = 0; i < length; i += 8) {
            // Absolute puts leave the position at 0 after the rewind. Since 512 is a multiple of
            // 8, the whole length gets cleared.
            buffer.Buffer().putLong(i, 0);
        }
    }


    public static final EmulatedDisk Create(BehaviorBase behavior, ATAChannel channel, long sectorCount, int operationTime) {
        byte[] identifyData = new byte[512];
        int lba48Byte = 167;
        // Sets bit 0x4 in the byte this code names lba48Byte.
        identifyData[lba48Byte] |= 0x4;
        int shift = 0;
        // Writes sectorCount little-endian into bytes 200 to 207. Example: 1000 (0x3E8) gives byte
        // 200 = 0xE8, byte 201 = 0x03 and zeros after.
        for (int i = 200; i <= 207; i++) {
            identifyData[i] = (byte) (sectorCount >> shift & 0xFF);
            shift += 8;
        }
        EmulatedDisk result = new EmulatedDisk(behavior, channel, identifyData, operationTime);
        // Registers the new disk as the channel's master device, matching the dlMaster location
        // passed to the superclass.
        channel.SetMasterDevice(result);
        return result;
    }

    public static EmulatedDisk CreateGoodDisk(ATAChannel channel, long sectorCount, int operationTime) {
        return Create(new GoodDiskBehavior(), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateWithReadErrors(ATAChannel channel, long sectorCount, int operationTime, long... errorLbas) {
        return Create(new ErrorBehavior(errorLbas), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateWithTimeouts(ATAChannel channel, long sectorCount, int operationTime) {
        // The delay doubles as the behavior's threshold, so any read given a timeout shorter than
        // operationTime reports scsiTimeout.
        return Create(new TimeoutBehavior(operationTime), channel, sectorCount, operationTime);
    }

    public static EmulatedDisk CreateCustom(ATAChannel channel, long sectorCount, int operationTime, long... errorLbas) {
        // Reads that cover an error LBA report scsiError first. Otherwise a timeout below
        // operationTime reports scsiTimeout.
        return Create(new ErrorWithTimeoutBehavior(operationTime, errorLbas), channel, sectorCount, operationTime);
    }

    public ChecksumCollection GetHashSetStandardMode() {
        return null;
    }

    public void Uninstall() {

    }

    public void Stop() {

    }

    public void Reset() {
        AtolaLogger.Write("Resetting device " + toString());
    }

    public SCSIResultWithData WriteSectors(CopyBuffer buffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        // Sleeps first, then reports scsiOk with sectorCount*512 bytes. The buffer's contents are
        // not read.
        Helper.ThreadSleep(__OperationTime);
        return SCSIResultWithData.Create(SCSIResult.scsiOk, sectorCount * 512);
    }

    public CopyBuffer ReadSectors(Block block, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
        try {
            Helper.ThreadSleep(__OperationTime);
            // On allocation failure the catch below logs the exception and returns null, so
            // callers must handle a null buffer.
            CopyBuffer result = CopyBufferManager.Instance().AllocateCommonBuffer(1, Thread.currentThread());
            FillBufferWithZeroes(block, result);
            // A read-long request bypasses the behavior and always gets scsiOk. Otherwise the
            // behavior judges the block's LBA range against timeOut.
            SCSIResult scsiResult = useReadLong ? SCSIResult.scsiOk : __Behavior.GetResult(block.LBA(), block.LBCountAsInt(), timeOut);
            result.Setup(SCSIResultWithData.Create(scsiResult, (int) block.LBCount() * 512), (int) block.LBCount() * 512);
            return result;
        } catch (CopyBufferAllocationException e) {
            AtolaLogger.Write(e);
            return null;
        }
    }

    public void SetPower(boolean value) {
    }

    public ATAResult WaitRDY(int millis) {
        return ATAResult.ataOk;
    }
}

/*
 * Reads a range of sectors from an ATA disk into a copy buffer. A caller sets the range, mode,
 * timeout and allocation count with Set, then calls run, then reads the filled CopyBuffer through
 * Result. run allocates the buffer, takes the disk's channel command lock, opens the device and
 * performs either a read-long or a sector read. It decodes the packed status, maps the outcome to
 * a SCSI result and finally applies power-off, abort and timing adjustments. Subclasses can
 * replace GetCopyBuffer and run while reusing SetZeroDataResult and
 * DetermineBufferAllocationCount.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.USB.USBDevice;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class ReadSectorsCommand extends ATADiskCommand
{

    protected final static int DEFAULT_TIMEOUT = 20000;

    protected long __LBA;
    protected int  __LBCount;
    protected IOMode __Mode;
    protected boolean  __UseReadLong;
    protected int __AllocationCount = 1;

    /**
     * Decides whether DetermineBufferAllocationCount may use the disk's imaging allocation count.
     */
    protected final boolean __UseAtaDiskMode;

    public ReadSectorsCommand(ATADisk device, boolean useAtaDiskMode)
    {
        super(device);
        __UseAtaDiskMode = useAtaDiskMode;
    }

    /**
     * Outside ATA disk mode the count set by Set is always used; inside it, only source-to-target
     * imaging switches to the disk's total imaging count.
     */
    protected int DetermineBufferAllocationCount() {
        if (!__UseAtaDiskMode) {
            return __AllocationCount;// normal single
        }
        return __Disk.IsInImagingSourceToTargetMode()
                ? __Disk.ImagingTotalAllocationCount() // pipeline target read mode
                : __AllocationCount;// pipeline source read mode OR normal mode
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount)
    {
        // Marks the command as new and clears the previous result, so Set must precede each run.
        __IsNew = true;
        __Result = null;
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeOut;
        __Mode = mode;
        __UseReadLong = useReadLong;
        __AllocationCount = allocationCount;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
    }

    /**
     * The new count is ignored only when the disk is in source-to-target imaging mode and the
     * caller is the read-in-cache thread.
     */
    public void SetAllocationCount(int allocCount)
    {
        /**IMPORTANT: No need to reserve big buffers for __ReadInCache() in the mode*/
        /**ImagingSourceToTarget.*/
        if (!__Disk.IsInImagingSourceToTargetMode() || !__Disk.IsReadInCacheThread()) {
            __AllocationCount = allocCount;
        }
    }

    public void run()
    {
        CopyBuffer           copyBuffer = null;
        try
        {
            int allocationCount = DetermineBufferAllocationCount();
            // On allocation failure the result is a fresh CopyBuffer carrying the exception, and
            // no lock is taken.
            copyBuffer = GetCopyBuffer(allocationCount);

        }
        catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            __Result = new CopyBuffer(new SCSIResultWithData(ex));
            return;
        }

        __Result = copyBuffer;
        SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
        // Postponed stays in the buffer until the read sets a real outcome.
        copyBuffer.Setup(res, 0);
        boolean isOperationCompleted = false;
        long time = 0;

        // Holding the disk's channel command lock keeps other commands that lock on it from using
        // the channel during open and read.
        synchronized (__Disk.ChannelCommandLock())
        {
            try{
                int deviceId;
                try{
                    deviceId = OpenDevice(true, false);
                }
                catch(Exception e)
                {
                    AtolaLogger.WriteError(e);
                    // A failed open is reported as source or target power-off when the channel
                    // says so, otherwise as a disabled device.
                    SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                        res = SCSIResultWithData.Create(powerRes, 0);
                    }
                    else {
                        res = SCSIResultWithData.Create(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    }

                    // In imaging or byte-buffer mode the allocated buffer carries the error;
                    // otherwise a new buffer replaces it and the finally block frees the unused
                    // one.
                    if (__Disk.IsInImagingSourceToTargetMode() || __Disk.IsInByteBufferUsageMode()) {
                        copyBuffer.Setup(res, 0);
                    }
                    else {
                        __Result = new CopyBuffer(res);
                    }
                    return;
                }

                int transferSize = __LBCount * 512;

                ByteBuffer byteBuffer = copyBuffer.Buffer();
                byteBuffer.position(0);

                // At 512 bytes per sector, 4096 sectors need 2,097,152 bytes, so the count must
                // fit the buffer's capacity.
                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                int readCommandResult;
                ATAStatus status;
                // Start mark in nanoseconds for CalculateCommandTime.
                __StartTime = System.nanoTime();
                if (__UseReadLong)
                {
                    if (__LBCount > 1) {
                        throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                    }

                    ATAResultWithData readLongRes = __Disk.ReadLong(__LBA,__Timeout);
                    status = __Disk.ReadStatusImmediate();
                    readCommandResult = 0;

                    copyBuffer.EnsurePositionLimit();
                    byteBuffer.put(readLongRes.Data());
                    byteBuffer.position(0);
                }
                else {
                    __Disk.Channel().TurnOnIRQ();

                    boolean useDMA = __Mode.equals(IOMode.DMA);
                    readCommandResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
                    // The packed return holds the status in bits 0-7, the error in bits 8-15 and a
                    // timeout flag in bit 16; for example, 0x00010050 gives status 0x50, error 0
                    // and the timeout flag.
                    status = ATAStatus.Create((byte)(readCommandResult & 0xFF), (byte)(readCommandResult >> 8)); //bits 00-07; bits 08-15
                    int timeoutFlag = 0x00010000;
                    // Negative values must be checked first: -1 has every bit set, including bit
                    // 16, and would otherwise be taken for a timeout.
                    if (readCommandResult < 0) {
                        res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, readCommandResult, status);
                        return;
                    }
                    if ((readCommandResult & timeoutFlag) == timeoutFlag) // bit 16 flags a timeout
                    {
                        res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, readCommandResult, status);
                        return;
                    }
                }
                // Reached by both paths, so the time is recorded even when the status reports an
                // error.
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);

                if (status.Error)
                {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, readCommandResult, status);
                    // The error byte is copied to the channel before the status is set, so both
                    // emulated registers report the failure.
                    __Disk.Channel().EmulateError(status.ErrorByte());
                    SetErrorStatus();
                    return;
                }

                // The data already sits in the buffer; the result only carries an empty array and
                // the transfer size.
                res = new SCSIResultWithData(SCSIResult.scsiOk, new byte[0], transferSize);
                res.SetStatus(status.StatusByte(), status.ErrorByte());

                copyBuffer.SetResultAndSize(res, transferSize);
                __Result = copyBuffer;

            }
            catch (Exception e){
                AtolaLogger.WriteError(e);
                res = new SCSIResultWithData(e);
                copyBuffer.Setup(res, 0);
                __Result = copyBuffer;
                return;
            }
            finally {
                // For IDE bridge and USB disks, any failure, including exceptions and early
                // returns, is rechecked against channel power, and a power-off result replaces it.
                if (res.SCSIResult() != SCSIResult.scsiOk
                        && (__Disk instanceof IDEBridgeDisk || __Disk instanceof USBDevice))
                {
                    SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
                        res = SCSIResultWithData.Create(powerRes, 0);
                        copyBuffer.SetResultAndSize(res, 0);
                    }
                }

                // Stored before the abort check, so the disk keeps the real outcome rather than
                // scsiAborted.
                __Disk.SetLastReadResult(res.SCSIResult());

                if (__Disk.IsAborted()) {
                    __Disk.CancelAbortCurrentOperation();
                    res = SCSIResultWithData.Create(SCSIResult.scsiAborted, 0);
                    copyBuffer.Setup(res, 0);
                }

                if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult()))
                {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }

                // The elapsed time in microseconds is stored as the long result only when the read
                // command actually returned.
                if (isOperationCompleted) {
                    if (copyBuffer.Result() == null) {
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }
                    copyBuffer.Result().SetLongResult(time);
                }

                // The buffer is freed only when another object became the result, as in the failed
                // open outside imaging mode.
                if (__Result != copyBuffer) {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
            }
        }
    }

    /**
     * Builds a result with no data that keeps the raw read result and both status bytes, sets the
     * buffer size to 0 and publishes the buffer as the command result.
     */
    protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult,
                                                   ATAStatus status)
    {
        SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        copyBuffer.SetResultAndSize(res, 0);
        __Result = copyBuffer;

        return res;
    }

    /**
     * Takes a buffer from the common pool; a count of zero or less is rejected, and allocation
     * failures are logged with the block and rethrown.
     */
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        if (allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        try {
            return CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, __Disk);
        }
        catch (CopyBufferAllocationException e) {
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount,
                    __Disk.ToModelString()));
            throw e;
        }
    }

    public long LBA(){
        return  __LBA;
    }

    public int  LBCount(){
        return  __LBCount;
    }

    @Override
    public CopyBuffer Result()
    {
        return (CopyBuffer) __Result;
    }
}

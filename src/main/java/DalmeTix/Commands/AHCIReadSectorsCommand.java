/*
 * Reads a block of sectors from an AHCI disk into a native copy buffer, replacing the parent's
 * open-device-and-lock read flow while reusing its allocation-count and zero-data helpers. The
 * overridden GetCopyBuffer ties the buffer to the disk's port, and run fills it either by a
 * single-sector read-long or by a wait followed by DoReadWithResult. The outcome, the ATA status
 * taken from the channel state and the command time are all stored in the buffer's result, which
 * becomes the command's result.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;

public class AHCIReadSectorsCommand extends ReadSectorsCommand
{
    private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

    public AHCIReadSectorsCommand(ATADisk device, boolean useAtaDiskMode)
    {
        super(device, useAtaDiskMode);
    }

    @Override
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        if (allocationCount <= 0) {
            throw new IllegalArgumentException("allocationCount <= 0");
        }

        // The channel's unique index is passed to the manager so the buffer is allocated for this
        // disk's port rather than from the common pool the parent uses.
        int portIndex = __Disk.Channel().UniqueIndex();

        try {
            return CopyBufferManager.Instance().AllocateNativeBuffer(allocationCount, __Disk, portIndex);
        }
        catch (CopyBufferAllocationException e) {
            // Logs the block and device, then rethrows so run's catch turns the failure into an
            // exception result.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount,
                    __Disk.ToModelString()));
            throw e;
        }
    }

    @Override
    public void run() {
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        ATAResultWithData result = null;
        // Postponed marks the buffer as not yet finished until a real outcome replaces it.
        SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
        CopyBuffer copyBuffer = null;
        int allocationCount = DetermineBufferAllocationCount();
        boolean isOperationCompleted = false;
        try  {
            // Sector size is taken as 512 bytes, so 8 sectors give 4096 bytes.
            int transferSize = __LBCount * 512;
            if (__UseReadLong)
            {
                // Read-long works on exactly one sector, so a larger count is rejected before any
                // disk access.
                if (__LBCount > 1) {
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                }

                result = __Disk.ReadLong(__LBA, __Timeout);
                copyBuffer = GetCopyBuffer(allocationCount);
                copyBuffer.Setup(Helper.ConvertToSCSIResultWithData(result), 0);
                ByteBuffer byteBuffer = copyBuffer.Buffer();
                // Reset to the full capacity from position zero so the put below never overflows a
                // narrowed limit or writes at an old offset.
                if (byteBuffer.limit() != byteBuffer.capacity() || byteBuffer.position() != 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(byteBuffer.capacity());
                }
                byteBuffer.put(result.Data());
                byteBuffer.position(0);
            }
            else
            {
                copyBuffer = GetCopyBuffer(allocationCount);
                copyBuffer.Setup(res, 0);
                copyBuffer.Buffer().position(0);
                // If the wait before the read times out, the status is read at once and a
                // zero-data timeout with sector info 0 is returned without issuing the read.
                result = new ATAResultWithData(disk.WaitBeforeReadWrite(),0);
                if(result.IsTimeout())
                {
                    ATAStatus status = disk.ReadStatusImmediate();
                    res = SetZeroDataResult(copyBuffer,SCSIResult.scsiTimeout,0,status);
                    return;
                }
                result =  disk.DoReadWithResult(copyBuffer, __Mode, transferSize, __LBA, __LBCount, __Timeout);
            }

            // Status and error bytes come from the channel state after the command, not from the
            // result object.
            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            if (result.IsTimeout())
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, (int)result.SectorInfo(), status);
                return;
            }
            else {
                // Set only when no timeout occurred, so the finally block stores a time for both
                // successful and failed reads but not for timeouts.
                isOperationCompleted = true;
            }

            if (result.IsError())
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, (int)result.SectorInfo(), status);
                SetErrorStatus();
                return;
            }

            res = Helper.ConvertToSCSIResultWithData(result); //get blocks
            res.SetStatus(status.StatusByte(), status.ErrorByte());
            // The data is already in the buffer, so only the result and size are recorded here.
            copyBuffer.SetResultAndSize(res, transferSize);
        }
        catch (Exception e){
            AtolaLogger.WriteError(e);
            res = new SCSIResultWithData(e);
            // If allocation itself failed, copyBuffer is still null, and the finally block
            // publishes null as the result.
            if (copyBuffer != null) {
                copyBuffer.Setup(res, 0);
            }
        }
        finally {
            // Runs on every path, including the early returns, so the buffer always becomes the
            // command result.
            __Result = copyBuffer;

            // Recorded before the abort check, so the disk keeps the real read outcome rather than
            // the aborted one.
            __Disk.SetLastReadResult(res.SCSIResult());

            if (__Disk.IsAborted()) {
                __Disk.CancelAbortCurrentOperation();
                res = SCSIResultWithData.Create(SCSIResult.scsiAborted, 0);
                if (copyBuffer != null) {
                    copyBuffer.Setup(res, 0);
                }
            }

            if (isOperationCompleted && result != null && copyBuffer != null) {
                // The result's Time value is divided by 1000 before it is stored as the long
                // result.
                copyBuffer.Result().SetLongResult(result.Time()/1000);
            }
        }
    }
}

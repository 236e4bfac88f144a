/*
 * Writes a run of 512-byte sectors from the command's copy buffer to a SCSI disk and stores the
 * outcome as a SCSI result in __Result. The write is refused when source write protection is on
 * and the channel is not a target. Under the channel command lock it opens the device, optionally
 * stages the data in a temporary common buffer, and calls DoWriteSectors. A zero return means OK
 * and anything else an error. The finally block closes the device unless the result is OK.
 */
package DalmeTix.Commands;

import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIDisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class SCSIWriteSectorsCommand extends WriteSectorsCommand
{
    public SCSIWriteSectorsCommand(SCSIDisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        super(device, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public void run()
    {
        // Default error so that returning early for a non-SCSI disk still yields an error result.
        __Result = SCSIResultWithData.Create(SCSIResult.scsiError, 0);

        if(!(__Disk instanceof SCSIDisk))
            return;

        SCSIDisk disk = (SCSIDisk)__Disk;

        // Blocks the write only when both hold: the source is write-protected and this disk's
        // channel is not a target.
        if(GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget())
        {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");
            __Result = SCSIResultWithData.Create(SCSIResult.scsiError, 0);
            return;
        }

        synchronized(disk.ChannelCommandLock()) {
        try
        {
            int deviceId;

            try
            {
                deviceId = disk.OpenDevice();
            }
            catch(Exception e)
            {
                AtolaLogger.WriteError(e);
                SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.scsiLinuxDeviceDisabled, 0);

                // In imaging source-to-target or byte-buffer usage mode only the result and size
                // are set on the buffer; otherwise the buffer is set up afresh.
                if(disk.IsInImagingSourceToTargetMode() || disk.IsInByteBufferUsageMode())
                    __CopyBuffer.SetResultAndSize(res, 0);
                else
                    __CopyBuffer.Setup(res, 0);

                __Result = res;

                return;
            }

            int transferSize = __LBCount * 512;
            ByteBuffer byteBuffer = __CopyBuffer.Buffer();

            if(transferSize > byteBuffer.capacity())
                throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");

            SCSIResult scsiResult;
            // When this returns null, the native buffer is written directly.
            CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(byteBuffer);

            int jniResult;

            try
            {
                jniResult = disk.DoWriteSectors(tempCommonBuffer == null ? byteBuffer : tempCommonBuffer.Buffer(),
                                                deviceId,
                                                disk.LBA48Supported(),
                                                __LBA,
                                                __LBCount);
            } finally
            {
                // The temporary buffer is released even if DoWriteSectors throws, but only when
                // common-buffer mode is on.
                if(UseCommonBufferInsteadNative() && tempCommonBuffer != null)
                {
                    CopyBufferManager.Instance().Free(tempCommonBuffer);
                }
            }

            // Only an exact zero counts as success, so a return of 1 or -1 is an error.
            if(jniResult == 0)
            {
                scsiResult = SCSIResult.scsiOk;
            }
            else
            {
                scsiResult = SCSIResult.scsiError;
                SetErrorStatus();
            }

            __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
        }
        catch(Exception e)
        {
            AtolaLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
        finally
        {
            // The cast holds because every path that reaches here has stored a SCSIResultWithData
            // in __Result.
            SCSIResultWithData res = (SCSIResultWithData) __Result;
            if (res.SCSIResult() != SCSIResult.scsiOk)
                disk.CloseDevice();
        }
        }
    }
}

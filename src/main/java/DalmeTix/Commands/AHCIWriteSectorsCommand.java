package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Buffers.CopyBufferState;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

/**
 * Write command for AHCI disks. Every path, including early returns and exceptions, ends with
 * __Result being built in finally.
 */
public class AHCIWriteSectorsCommand extends WriteSectorsCommand
{
    private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

    public AHCIWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout)
    {
        super(device, byteData, LBA, LBCount, timeout);
    }

    public AHCIWriteSectorsCommand(ATADisk device, CopyBuffer buffer, long LBA, int LBCount, int timeout)
    {
        super(device, buffer, LBA, LBCount, timeout);
    }

    @Override
    public void run() {
        AHCIDisk disk = (AHCIDisk)__Disk;
        AHCIChannel channel = disk.AHCIChannel();
        SCSIResult scsiResult = SCSIResult.Postponed;
        // Anyone reading the result before the write ends sees Postponed.
        __Result = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
        ATAResultWithData result = null;
        int transferSize = __LBCount * 512;
        int transferredBytes = 0;
        boolean autoFreeBuffer =false;
        Exception writeException = null;

        try{

            // A buffer already freed back to the pool is not written, and the result stays
            // Postponed.
            if(__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free))
            {
                scsiResult = SCSIResult.Postponed;
                return;
            }
            // as WriteSectorsCommand: an unreadable source block is written only with a non-empty pattern
            if(__Disk.IsInImagingSourceToTargetMode() && __CopyBuffer != null && __CopyBuffer.Result() != null
               && __CopyBuffer.Result().SCSIResult() != SCSIResult.scsiOk && !__Disk.MustUnreadableSectorsBeWritten())
            {
                // A skipped source block is reported as success with 0 bytes transferred.
                scsiResult = SCSIResult.scsiOk;
                return;
            }
            if(__CopyBuffer == null)
            {
                // Byte-array writes get a one-block buffer that this command owns and frees in
                // finally.
                __CopyBuffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, __Disk, __Disk.Channel().UniqueIndex());  //AUTO BUFFER
                autoFreeBuffer = true;
                __CopyBuffer.FillBuffer(__ByteData);
            }
            result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0);
            // If waiting for the disk times out, the write command is never sent.
            if(result.IsTimeout())
            {
                scsiResult=SCSIResult.scsiTimeout;
                return;
            }
            result = disk.DoWriteWithResult(__CopyBuffer, transferSize,__LBA, __LBCount,__Timeout);
            transferredBytes = (int)result.SectorInfo();

            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

            // Error status or an error result takes precedence over timeout, abort and hang-up.
            if(status.Error || result.IsError())
            {
                scsiResult = SCSIResult.scsiError;
            }

            else if(result.IsTimeout()) scsiResult = SCSIResult.scsiTimeout;
            else if(result.Result() == ATAResult.ataUserAborted) scsiResult = SCSIResult.scsiAborted;
            else if(result.Result() == ATAResult.ataHangUp) scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
            else scsiResult = SCSIResult.scsiOk; // any other result counts as success
        }
        catch (Exception e) {
            AtolaLogger.WriteError(e);
            writeException = e;
            return;
        }
        finally {
            if (autoFreeBuffer && __CopyBuffer != null)
            {
                CopyBufferManager.Instance().Free(__CopyBuffer);
            }
            long time;
            // Time stays 0 when the wait or write never produced a result.
            if (result == null) {
                time = 0;
            }
            else {
                time = result.Time()/1000;
            }
            // An exception result replaces any scsiResult set before the exception.
            __Result = writeException != null ? new SCSIResultWithData(writeException)
                    : new SCSIResultWithData(scsiResult, transferredBytes, __LBA, __LBCount, time);
        }
    }
}

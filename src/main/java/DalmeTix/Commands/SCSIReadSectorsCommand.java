/*
 * Reads a run of 512-byte sectors from a SCSI disk into a caller-supplied copy buffer and turns
 * the outcome into a SCSI result stored on that buffer. run first marks the buffer with a generic
 * error. Then, while holding the disk's channel command lock, it opens the device and calls
 * PerformReading, which fills the buffer and records the raw driver result and an ATA status in
 * fields. It then picks a result from those fields and the elapsed time. The finally block closes
 * the device on any non-OK result and stamps the measured time once the read has returned.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class SCSIReadSectorsCommand extends ReadSectorsCommand
{
    /**
     * Raw return value of DoReadSectors; negative means the read failed, and it stays -1 until a
     * read runs.
     */
    private int __RawResult;
    private ATAStatus __Status;

    /**
     * Driver return code that ConvertJniReadError treats as an abort.
     */
    private static final int SCSI_ABORTED = -11;

    private final CopyBuffer __CopyBuffer;

    public SCSIReadSectorsCommand(CopyBuffer copyBuffer, ATADisk device)
    {
        super(device, true);

        __CopyBuffer = copyBuffer;
        // Placeholder status until PerformReading replaces it with an error or ready status.
        __Status = ATAStatus.Create((byte)-1, (byte)-1);
        __RawResult = -1;
    }

    private void PerformReading(SCSIDisk disk, int deviceId, boolean useDMA, CopyBuffer copyBuffer, int transferSize)
    {
        ByteBuffer byteBuffer = copyBuffer.Buffer();
        // Rewinds the buffer so the driver fills it from the start.
        byteBuffer.position (0);

        // transferSize is LBCount times 512, so 256 sectors need a buffer of at least 131072
        // bytes.
        if(transferSize > byteBuffer.capacity())
            throw new UnsupportedOperationException("CossackReadSectorsCommand: transferSize > byteBuffer.capacity()");

        __RawResult = disk.DoReadSectors(byteBuffer, deviceId, disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);

        // Any negative raw result becomes an error status; zero or positive counts as ready.
        if (__RawResult < 0)
            __Status = ATAStatus.ErrorStatus();
        else
            __Status = ATAStatus.ReadyStatus();
    }

    protected int ConvertJniReadError(int result)
    {
        // Maps the abort code -11 to 4 and every other code to 64, so -5 gives 64.
        int error;
        if (result == SCSI_ABORTED)
            error = 4;
        else
            error = 64;

        return error;
    }

    @Override
    public void run()
    {
        // Preset to an error so the early return for a non-SCSI disk still leaves an error result
        // on the buffer.
        SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.scsiError, 0);
        CopyBuffer copyBuffer = __CopyBuffer;

        copyBuffer.Setup(res, 0);
        __Result = copyBuffer;

        if(!(__Disk instanceof SCSIDisk))
            return;

        SCSIDisk disk = (SCSIDisk)__Disk;

        int transferSize;
        int deviceId = -1;
        long time = 0;

        boolean isOperationCompleted = false;

        // Opening, reading and closing all happen under the channel lock, so commands on the same
        // channel do not interleave.
        synchronized(disk.ChannelCommandLock())
        {
            try
            {
                try
                {
                    deviceId = disk.OpenDevice();
                }
                catch(Exception e)
                {
                    AtolaLogger.WriteError(e);
                    res = SCSIResultWithData.Create(SCSIResult.scsiLinuxDeviceDisabled, 0);

                    copyBuffer.Setup(res, 0);
                    __Result = copyBuffer;

                    return;
                }

                // With 128 sectors this gives 65536 bytes.
                transferSize = __LBCount * 512;
                __StartTime = System.nanoTime();

                boolean useDMA = __Mode.equals(IOMode.DMA);
                PerformReading(disk, deviceId, useDMA, copyBuffer, transferSize);

                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);

                // The elapsed time divided by 1000 is what gets compared with __Timeout.
                long timeToCompare = time / 1000;

                // A negative raw result also sets the error status, so this pass-through check
                // must come first for such failures to be reported as device-disabled and not as a
                // plain error.
                if(__RawResult < 0 && disk.ReadUsingPassThroughCommand())
                {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, __RawResult, __Status);
                    return;
                } else if(__Status.Error)
                {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, __RawResult, __Status);
                    SetErrorStatus();

                    return;
                } else if(timeToCompare >= __Timeout)
                {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, __RawResult, __Status);
                    return;
                } else
                {
                    // The success result carries an empty array; the data stays in the copy
                    // buffer, whose size is set to transferSize.
                    byte[] data = new byte[0];
                    res = new SCSIResultWithData(SCSIResult.scsiOk, data, transferSize);

                    copyBuffer.SetResultAndSize(res, transferSize);
                    __Result = copyBuffer;
                }
            }
            catch(Exception e)
            {
                AtolaLogger.WriteError(e);

                res = new SCSIResultWithData(e);

                copyBuffer.Setup(res, 0);
                __Result = copyBuffer;

                return;
            }
            finally
            {
                // Runs after every return above, including an open failure, so the device is
                // closed on every outcome except success.
                if(res.SCSIResult() != SCSIResult.scsiOk)
                    disk.CloseDevice();

                if(SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult()))
                {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }

                // The time is stamped only once PerformReading has returned; an open failure or an
                // exception during the read leaves it unset.
                if(isOperationCompleted)
                {
                    if(copyBuffer.Result() == null)
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");

                    copyBuffer.Result().SetLongResult(time);
                }
            }
        }
    }
}

package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.USB.USBDevice;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Buffers.CopyBufferState;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes sectors from one of three sources: a byte array, a CopyBuffer or a direct ByteBuffer.
 * Each constructor sets exactly one of them.
 */
public class WriteSectorsCommand extends ATADiskCommand
{
    protected long __LBA;
    protected int __LBCount;
    protected byte[] __ByteData;
    protected CopyBuffer __CopyBuffer;
    protected ByteBuffer __DirectByteBuffer;

    public WriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout)
    {
        super(device);

        __ByteData = byteData;
        __CopyBuffer = null;
        __DirectByteBuffer = null;

        // Only the byte-array constructor clears byte-buffer usage mode, so run() copies
        // __ByteData into the buffer.
        __Disk.ClearByteBufferUsageMode();
        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        super(device);

        __ByteData = null;
        __CopyBuffer = copyBuffer;
        __DirectByteBuffer = null;

        Set(LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk device, ByteBuffer byteBuffer, long LBA, int LBCount, int timeout){
        super(device);

        __ByteData = null;
        __CopyBuffer = null;
        __DirectByteBuffer = byteBuffer;

        Set(LBA, LBCount, timeout);
    }

    private SCSIResult UpdateResultIfLostPowerForIdeBridgeDisk(SCSIResult res)
    {
        // For IDE bridge and USB disks a failed result is replaced by the
        // channel's power-off result if the channel has lost power.
        if(res != SCSIResult.scsiOk && (__Disk instanceof IDEBridgeDisk || __Disk instanceof USBDevice))
        {
            SCSIResult powerRes = __Disk.GetPowerOnChannel();
            if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                res = powerRes;
        }
        return res;
    }

    /**
     * Marks the command as new with a Postponed result. Both the constructors and the reuse
     * overload Set(CopyBuffer, ...) go through here.
     */
    private void Set(long LBA, int LBCount, int timeout)
    {
        __IsNew = true;
        __Result = SCSIResultWithData.Create(SCSIResult.Postponed, 0);
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeout;
    }

    protected CopyBuffer AllocateTempCommonBufferIfNeeded(ByteBuffer byteBuffer) throws CopyBufferAllocationException
    {
        if (UseCommonBufferInsteadNative())
        {
            // The caller must free the returned buffer through CopyBufferManager. A null return
            // means the original buffer is written directly.
            CopyBuffer tempCommonBuffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, __Disk);

            tempCommonBuffer.FillBuffer(byteBuffer);

            return tempCommonBuffer;
        }

        return null;
    }

    protected boolean UseCommonBufferInsteadNative()
    {
        // Only native CopyBuffers on disks other than AHCIDisk use a temporary buffer; byte-array
        // and direct-buffer writes never do.
        return __CopyBuffer != null && __CopyBuffer.IsNative() && !(__Disk instanceof AHCIDisk);
    }

    @Override
    protected ByteBuffer GetByteBuffer()
    {
        // Sources are tried in order: direct buffer, then CopyBuffer, then the base class buffer.
        if (__DirectByteBuffer != null)
            return __DirectByteBuffer;
        if(__CopyBuffer != null)
            return __CopyBuffer.Buffer();

        return super.GetByteBuffer();
    }

    @Override
    public void run()
    {
        SCSIResult scsiResult = SCSIResult.Postponed;
        __Result = SCSIResultWithData.Create(SCSIResult.Postponed, 0);

        if(GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget())
        {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");
            __Result = SCSIResultWithData.Create(SCSIResult.scsiError, 0);

            return;
        }

        int transferSize = __LBCount * 512;
        int jniResult;
        int deviceId = -1;
        Exception writeException = null;

        synchronized(__Disk.ChannelCommandLock())
        {
            try
            {
                try
                {
                    deviceId = OpenDevice(false, true);
                }
                catch(Exception e)
                {
                    AtolaLogger.WriteError(e);

                    // A failed open is reported as power-off when the channel has lost power;
                    // otherwise it is reported as scsiLinuxDeviceDisabled.
                    SCSIResult powerRes = __Disk.GetPowerOnChannel();
                    if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                        scsiResult = powerRes;
                    else
                        scsiResult = SCSIResult.scsiLinuxDeviceDisabled;

                    __Result = SCSIResultWithData.Create(scsiResult, 0);

                    return;
                }

                ByteBuffer byteBuffer = GetByteBuffer();

                if(transferSize > byteBuffer.capacity())
                    throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");

                // __ByteData is copied from position 0 only outside imaging and byte-buffer modes.
                // It must hold at least transferSize bytes or put throws.
                if(!__Disk.IsInImagingSourceToTargetMode() && !__Disk.IsInByteBufferUsageMode() && __ByteData != null)
                {
                    byteBuffer.position (0);
                    byteBuffer.put(__ByteData, 0, transferSize);
                }

                __Disk.Channel().TurnOnIRQ();

                if(__CopyBuffer != null)
                {
                    // A CopyBuffer that is already Free is not written, and run ends with a
                    // Postponed result.
                    if(__CopyBuffer.State().equals(CopyBufferState.Free))
                    {
                        scsiResult = SCSIResult.Postponed;
                        return;
                    }
                }

                // In source-to-target imaging, a sector whose read result was an error is not
                // written unless the disk requires unreadable sectors to be written.
                if(!__Disk.IsInImagingSourceToTargetMode() || __CopyBuffer == null ||
                   __CopyBuffer.Result() == null || __CopyBuffer.Result().SCSIResult() == SCSIResult.scsiOk ||
                   __Disk.MustUnreadableSectorsBeWritten())
                {
                    CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(byteBuffer);

                    try
                    {
                        jniResult = __Disk.DoWriteSectors(tempCommonBuffer == null ? byteBuffer : tempCommonBuffer.Buffer(),
                                deviceId,
                                __Disk.LBA48Supported(),
                                __LBA,
                                __LBCount);
                    } finally
                    {
                        if(UseCommonBufferInsteadNative() && tempCommonBuffer != null)
                        {
                            CopyBufferManager.Instance().Free(tempCommonBuffer);
                        }
                    }
                } else
                {
                    // A skipped sector counts as written, and the status register is still read
                    // below.
                    jniResult = 0;
                }

                // IDE bridge results carry the ATA status and error registers; map them to 0 (ok), 1 (timeout) or the raw error
                if(__Disk instanceof IDEBridgeDisk)
                {
                    jniResult = ExtractResultForIDEBridge(jniResult);
                }

                // Even on 0 the disk status decides the result; an error bit turns it into
                // scsiError.
                if (jniResult == 0)
                {
                    ATAStatus status = __Disk.ReadStatusImmediate();
                    scsiResult = status.Error ? SCSIResult.scsiError : SCSIResult.scsiOk;
                }
                else if(jniResult == 1)
                    scsiResult = SCSIResult.scsiTimeout;
                else
                {
                    scsiResult = SCSIResult.scsiError;
                    SetErrorStatus();
                }
            }
            catch(Exception e)
            {
                AtolaLogger.WriteError(e);
                writeException = e;

                // No result is set here; the finally block builds it from the stored exception.
                return;
            }
            finally
            {
                // Last-chance check for power loss.
                scsiResult = UpdateResultIfLostPowerForIdeBridgeDisk(scsiResult);

                // Every path past the write-protect check that does not fail to open ends here
                // with __Result set, including the Postponed return and exceptions.
                SCSIResultWithData result = writeException != null ? new SCSIResultWithData(writeException)
                        : new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
                if(__Disk instanceof USBDevice)
                    result.SetOperationTime(((USBDevice)__Disk).LastOpeationTime());

                __Result = result;
            }
        }
    }

    public long LBA()
    {
        return __LBA;
    }

    public int LBCount()
    {
        return __LBCount;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    /**
     * Reuses the command for a new range from a CopyBuffer and keeps the current timeout; a null
     * buffer is rejected.
     */
    public void Set(CopyBuffer copyBuffer, long LBA, int LBCount)
    {
        if(copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");

        __ByteData = null;
        __CopyBuffer = copyBuffer;

        Set(LBA, LBCount, __Timeout);
    }

    public CopyBuffer CopyBuffer()
    {
        return __CopyBuffer;
    }

    @Override
    public SCSIResultWithData Result()
    {
        return (SCSIResultWithData) __Result;
    }

    public int ExtractResultForIDEBridge(int jniResult)
    {
        // The low byte and the byte above it go to ATAStatus.Create. For example, 0x10000 returns
        // 1 whatever the low bytes hold. Otherwise an error status returns the raw value
        // unchanged, and anything else returns 0.
        ATAStatus status = ATAStatus.Create((byte)(jniResult & 0xFF), (byte)(jniResult >> 8));
        // bit 16 flags a timeout
        int result;

        if(((jniResult >> 16) & 0x01) == 1)
            result = 1;
        else
        {
            if (status.Error)
                result = jniResult;
            else
                result = 0;
        }

        return result;
    }
}

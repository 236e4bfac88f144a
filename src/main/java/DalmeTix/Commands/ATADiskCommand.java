/*
 * Base for commands that act on one ATADisk: it checks the disk, sets a default timeout and
 * provides open/close helpers, error-status emulation and timing. It also lends 2 MiB scratch
 * buffers per thread, kept in static maps keyed by Thread, while a thread with the reserved name
 * shares one static pair instead. Subclasses supply run.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ATADiskCommand extends CommandBase
{
    /**
     * A thread with exactly this name receives the shared static buffers instead of its own.
     */
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";

    private static final int DEFAULT_COMMAND_TIMEOUT = 600000;
    protected ATADisk __Disk;
    protected volatile boolean __IsNew;
    protected int                __Timeout;

    protected long               __StartTime;

    /**
     * Entries stay until RemoveBuffers is called for the thread.
     */
    protected static final ConcurrentHashMap<Thread, byte[]> __ThreadToArrayBufferMap = new ConcurrentHashMap<Thread, byte[]>();
    protected static final ConcurrentHashMap<Thread, ByteBuffer> __ThreadToByteBufferMap = new ConcurrentHashMap<Thread, ByteBuffer>();
    protected static byte[] __CommonArrayBuffer;
    protected static ByteBuffer  __CommonByteBuffer;

    static {
        // Both common buffers are 2097152 bytes, which is 2 MiB, the same size as the per-thread
        // ones.
        __CommonArrayBuffer = new byte[2097152];
        __CommonByteBuffer  = ByteBuffer.allocateDirect(2097152);
    }

    public ATADiskCommand(ATADisk device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        __Disk = device;
        __Timeout = ATADiskCommand.DEFAULT_COMMAND_TIMEOUT;
        __StartTime = 0;
    }

    /**
     * A negative operation result maps to scsiError; zero or any positive value maps to scsiOk.
     */
    protected SCSIResult DetermineSCSIResult(int operationResult, long time)
    {
        SCSIResult result = SCSIResult.scsiOk;

        if(operationResult < 0){
            result = SCSIResult.scsiError;
        }

        return result;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode)
    {
        int deviceId = __Disk.OpenDevice(readMode, writeMode);

        // -1 from the disk means the open failed; SCSI disks add their device letters to the
        // message.
        if(deviceId == -1){
            throw new UnsupportedOperationException("Open device error" +
                    (__Disk instanceof SCSIDisk ? ": sd" + ((SCSIDisk)__Disk).DeviceLetters() : ""));
        }

        return deviceId;
    }

    protected void CloseDevice(int deviceId)
    {
        __Disk.Close(deviceId);
    }

    protected ByteBuffer GetByteBuffer()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonByteBuffer;
        }
        // Lazily creates one direct buffer for the calling thread on first use and returns that
        // same buffer afterwards.
        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
        if (result == null) {
            result = ByteBuffer.allocateDirect(2097152);
            __ThreadToByteBufferMap.put(currentThread, result);
        }

        return result;
    }
    protected byte[] GetArrayBuffer()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonArrayBuffer;
        }
        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        if (result == null) {
            result = new byte[2097152];
            __ThreadToArrayBufferMap.put(currentThread, result);
        }

        return result;
    }

    protected void SetErrorStatus()
    {
        // Status byte 1 sets only bit 0, the ATA ERR bit, on the channel's emulated status.
        __Disk.Channel().EmulateStatus((byte)1);
    }

    public void run() {
        throw new UnsupportedOperationException("Implement in child classes.");
    }

    public boolean IsNew() {
        return __IsNew;
    }

    public void MakeOld() {
        __IsNew = false;
    }

    /**
     * Call when a worker thread is finished so its two buffers drop out of the static maps.
     */
    public static void RemoveBuffers(Thread thread)
    {
        if (thread == null)
        {
            throw new IllegalArgumentException("thread");
        }

        __ThreadToArrayBufferMap.remove(thread);
        __ThreadToByteBufferMap.remove(thread);
    }

    public int Timeout(){
        return __Timeout;
    }

    public  void SetTimeout(int timeout){
        __Timeout = timeout;
    }

    public static long CalculateCommandTime(long startTime){
        // nanoTime is in nanoseconds, so dividing by 1000 gives microseconds; 5,000,000 ns elapsed
        // yields 5000.
        return (System.nanoTime() - startTime) / 1000;
    }
}

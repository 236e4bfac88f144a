/*
 * Carries the outcome of one SCSI command: a status code, the sense bytes, the data buffer the
 * command used, and values filled in later by setters (a copy of the data, a number, text, elapsed
 * time). The shared OK and Error instances and the boolean constructor stand for plain success or
 * failure without data.
 */
package Common;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import Common.Enums.SCSIResult;

/**
 * Outcome of a SCSI (SG_IO) command, or a plain success/failure.
 */
public class Result
{
    public static final Result OK = new Result(SCSIResult.scsiOk);
    public static final Result Error = new Result(SCSIResult.scsiError);

    private final SCSIResult __SCSIResult;
    private final byte[] __SenseBuffer;
    private final ByteBuffer __DataBuffer;
    private final int __DataBufferSize;
    /**
     * Null until SetBytesResult fills it.
     */
    private byte[] __Bytes;
    private long __Number;
    private String __Text;
    private long __ElapsedTimeInNs;

    public Result(boolean success)
    {
        this(success ? SCSIResult.scsiOk : SCSIResult.scsiError);
    }

    public Result(SCSIResult result)
    {
        this(result, new byte[0], null, 0);
    }

    public Result(SCSIResult result, byte[] senseBuffer, ByteBuffer dataBuffer, int dataBufferSize)
    {
        this.__SCSIResult = result;
        // A null sense buffer becomes an empty array, so SenseBuffer() and ATAStatusDescriptor
        // never see null.
        this.__SenseBuffer = senseBuffer == null ? new byte[0] : senseBuffer;
        this.__DataBuffer = dataBuffer;
        this.__DataBufferSize = dataBufferSize;
    }

    public boolean OK()
    {
        return this.__SCSIResult == SCSIResult.scsiOk;
    }

    public boolean Error()
    {
        // True for every code other than scsiOk, so timeouts and aborts also count as errors.
        return this.__SCSIResult != SCSIResult.scsiOk;
    }

    public boolean Timeout()
    {
        return this.__SCSIResult == SCSIResult.scsiTimeout;
    }

    public boolean Aborted()
    {
        return this.__SCSIResult == SCSIResult.scsiAborted;
    }

    public SCSIResult SCSIResult()
    {
        return this.__SCSIResult;
    }

    public byte[] SenseBuffer()
    {
        return this.__SenseBuffer;
    }

    public ATAStatusReturnDescriptor ATAStatusDescriptor()
    {
        // Builds a new descriptor from the sense bytes on each call.
        return new ATAStatusReturnDescriptor(this.__SenseBuffer);
    }

    public long Number()
    {
        return this.__Number;
    }

    public void SetNumberResult(long value)
    {
        this.__Number = value;
    }

    public byte[] Bytes()
    {
        return this.__Bytes;
    }
    //
    // Copies the first DataBufferSize bytes of the data buffer (absolute, from index 0).
    //
    public void SetBytesResult()
    {
        // Needs a data buffer with a capacity of at least DataBufferSize bytes. Results built by
        // the status-only constructors have a null buffer here. The duplicate has its own position
        // and limit, so clearing it to read from index 0 leaves the caller's buffer position
        // unchanged.
        byte[] bytes = new byte[this.__DataBufferSize];
        ByteBuffer source = this.__DataBuffer.duplicate();
        source.clear();
        source.get(bytes);
        this.__Bytes = bytes;
    }

    public ByteBuffer DataBuffer()
    {
        return this.__DataBuffer;
    }

    public void SetTextResult(String text)
    {
        this.__Text = text;
    }

    public long ElapsedTime(TimeUnit unit)
    {
        return unit.convert(this.__ElapsedTimeInNs, TimeUnit.NANOSECONDS);
    }

    public void SetElapsedTime(long time, TimeUnit unit)
    {
        // Stored in nanoseconds: 3 milliseconds becomes 3000000.
        this.__ElapsedTimeInNs = unit.toNanos(time);
    }

    public void SetElapsedTimeInNs(long nanos)
    {
        this.__ElapsedTimeInNs = nanos;
    }
    //
    // Duration in microseconds.
    //
    public long OperationTime()
    {
        // Integer division truncates, so 1999 ns gives 1 microsecond.
        return this.__ElapsedTimeInNs / 1000;
    }
}

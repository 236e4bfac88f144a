package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Reference-counted buffer around a ByteBuffer, carrying the result of the operation that filled it.
 * Allocate(count, owner) sets the count; each consumer frees it once through CopyBufferManager.Free;
 * at zero it is Free again. Several threads read one buffer at once: every copy here uses absolute
 * indexes and leaves position and limit alone. Identity equality.
 */
public class CopyBuffer
{
    private final ByteBuffer __Buffer;
    private final boolean __IsNative;
    private final int __ExternalIndex;
    private volatile SCSIResultWithData __Result;
    /**
     * Result, size and state are volatile so reader threads see what the filling thread set. Count
     * and owner change only through the manager, under its lock.
     */
    private volatile int __Size;
    private volatile CopyBufferState __State;
    private int __Count;
    private Object __Owner;

    /**
     * Own direct buffer of size bytes, outside the pools.
     */
    public CopyBuffer(int size)
    {
        this.__Buffer = ByteBuffer.allocateDirect(size);
        this.__IsNative = false;
        // -1 means the buffer is not in the native index map.
        this.__ExternalIndex = -1;
        this.__Size = size;
        this.__State = CopyBufferState.Free;
    }

    /**
     * Native DMA buffer with the id the native layer knows it by; registers itself with the manager under that id.
     */
    public CopyBuffer(ByteBuffer nativeBuffer, int externalIndex)
    {
        this.__Buffer = nativeBuffer;
        this.__IsNative = true;
        this.__ExternalIndex = externalIndex;
        this.__Size = 0;
        this.__State = CopyBufferState.Free;
        // Registering under an index already used replaces the earlier buffer in the manager's
        // map.
        CopyBufferManager.Instance().RegisterNativeBuffer(this);
    }

    /**
     * Placeholder carrying only a result: no storage, always Free.
     */
    public CopyBuffer(SCSIResultWithData result)
    {
        this.__Buffer = null;
        this.__IsNative = false;
        this.__ExternalIndex = -1;
        this.__Result = result;
        this.__Size = 0;
        this.__State = CopyBufferState.Free;
    }

    /**
     * Overwrites count and owner without checking the state; the manager calls it only on a buffer
     * it found Free.
     */
    public void Allocate(int count, Object owner)
    {
        this.__Count = count;
        this.__Owner = owner;
        this.__State = CopyBufferState.Allocated;
    }

    /**
     * Drops one reference; true when the buffer became Free.
     */
    boolean Release()
    {
        // A Free buffer, placeholders included, is left alone, so an extra Free after the count
        // reached zero does nothing.
        if (this.__State == CopyBufferState.Free)
        {
            return false;
        }
        this.__Count--;
        // After Allocate(2, owner), the second Free is the one that frees the buffer.
        if (this.__Count > 0)
        {
            return false;
        }
        ReleaseAll();
        return true;
    }

    void ReleaseAll()
    {
        this.__Count = 0;
        this.__Owner = null;
        this.__State = CopyBufferState.Free;
    }

    Object Owner()
    {
        return this.__Owner;
    }

    public ByteBuffer Buffer()
    {
        return this.__Buffer;
    }

    public SCSIResultWithData Result()
    {
        return this.__Result;
    }

    public void Setup(SCSIResultWithData result, int size)
    {
        this.__Result = result;
        this.__Size = size;
        // Setup rewinds the position; SetResultAndSize leaves it where it is.
        this.__Buffer.position(0);
    }

    public void SetResultAndSize(SCSIResultWithData result, int size)
    {
        this.__Result = result;
        this.__Size = size;
    }

    public int Size()
    {
        return this.__Size;
    }

    public void SetSize(int size)
    {
        this.__Size = size;
    }

    public CopyBufferState State()
    {
        return this.__State;
    }

    public boolean IsFree()
    {
        return this.__State == CopyBufferState.Free;
    }

    public boolean IsNative()
    {
        return this.__IsNative;
    }

    public int ExternalIndex()
    {
        return this.__ExternalIndex;
    }

    public void FillBuffer(byte[] data)
    {
        // An absolute put: position and limit are unchanged, and data reaching past the limit
        // throws IndexOutOfBoundsException.
        this.__Buffer.put(0, data);
        this.__Size = data.length;
    }

    public void FillBuffer(ByteBuffer data)
    {
        // Copies data's whole capacity, not just its remaining bytes.
        this.__Buffer.put(0, data, 0, data.capacity());
        this.__Size = data.capacity();
    }

    public void Fill(int offset, int length, byte value)
    {
        // Absolute puts with an exclusive end: Fill(512, 512, 0) zeroes exactly the second sector.
        for (int i = offset; i < offset + length; i++)
        {
            this.__Buffer.put(i, value);
        }
    }

    public void EnsurePositionLimit()
    {
        // clear() resets the position to 0 and the limit to the capacity; the content is not
        // erased.
        this.__Buffer.clear();
    }

    /**
     * this[offset, offset + size) to target[0, size); target.Size() = size.
     */
    public void CopyWithThisOffset(CopyBuffer target, int offset, int size)
    {
        // Only the target's size changes; this buffer's size stays.
        target.__Buffer.put(0, this.__Buffer, offset, size);
        target.__Size = size;
    }

    /**
     * this[0, size) to target[targetOffset, targetOffset + size).
     */
    public void CopyWithTargetOffset(CopyBuffer target, int targetOffset, int size)
    {
        // Unlike CopyWithThisOffset, this leaves the target's size unchanged.
        target.__Buffer.put(targetOffset, this.__Buffer, 0, size);
    }

    /**
     * Moves [offset, offset + size) to index 0.
     */
    public void ShiftData(int offset, int size)
    {
        // Goes through a temporary array so overlapping ranges move intact, for example
        // ShiftData(512, 1024).
        byte[] data = new byte[size];
        this.__Buffer.get(offset, data);
        this.__Buffer.put(0, data);
    }
}

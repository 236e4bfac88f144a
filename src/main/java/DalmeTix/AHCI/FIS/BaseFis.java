package DalmeTix.AHCI.FIS;

import Common.Helper;
import Common.Pools.LargeByteArrayPool;

import com.google.common.base.Preconditions;

/**
 * Base class for all FIS.
 */
public abstract class BaseFis
{
    //
    // Raw representation of the FIS, aligned as in the SATA specification.
    //
    protected final byte[] __Array;
    //
    // Position in the byte sequence to read next.
    //
    protected int __DeserializationCursor;
    //
    // Constructor.
    //
    public BaseFis(final byte[] byteData)
    {
        // The array is kept as given and is not copied, so later writes to it by the caller show
        // through Array().
        Preconditions.checkNotNull(byteData);
        // Length() runs here, before the subclass fields are set. This only works because every
        // subclass returns a static constant. An instance field would still read 0 here, and every
        // array would be rejected.
        Preconditions.checkArgument(byteData.length == this.Length());
        __Array = byteData;
        __DeserializationCursor = 0;
    }
    //
    // Length of the FIS array.
    //
    protected  abstract int Length();
    /**
     * Direct access to byte value.
     * @param index Position in the byte array.
     * @return Byte value.
     */
    protected byte Array(final int index)
    {
        // Indexes the stored array directly. Any index outside 0..Length()-1 throws
        // ArrayIndexOutOfBoundsException.
        return __Array[index];
    }

    /**
     * Takes next byte.
     * @param byteData Byte array.
     * @return Next byte.
     */
    protected final byte TakeByte(final byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        // All Take methods share one cursor, so fields must be read in their layout order.
        // byteData must be the array given to the constructor, or the cursor points into the wrong
        // data.
        byte result = byteData[__DeserializationCursor];
        __DeserializationCursor++;
        return result;
    }

    /**
     * Take next `count` bytes.
     * @param byteData Byte array to take the bytes from.
     * @param count Number of bytes to take.
     * @return Byte array.
     */
    protected byte[] TakeBytes(final byte[] byteData, final int count)
    {
        if (count < 0)
        {
            throw new IllegalArgumentException("count < 0");
        }
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        // The result comes from LargeByteArrayPool, not from new. System.arraycopy throws
        // IndexOutOfBoundsException when fewer than count bytes remain, and the cursor is then
        // left unchanged.
        byte[] result = LargeByteArrayPool.Get(count);
        System.arraycopy(byteData, __DeserializationCursor, result, 0, count);
        __DeserializationCursor += count;
        return result;
    }

    /**
     * Taking next standard-length integer.
     * @param byteData Integer bytes.
     * @return Integer value of 4 bytes of array.
     */
    public final int TakeIntegerBytes(final byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        final byte[] buffer = new byte[4];
        System.arraycopy(byteData, __DeserializationCursor, buffer, 0, buffer.length);
        __DeserializationCursor += buffer.length;
        // The byte order of the 4 bytes is whatever Helper.ConvertToInt applies.
        return Helper.ConvertToInt(buffer);
    }

    /**
     * Taking next long-length integer.
     * @param byteData Integer bytes.
     * @return Long value of 8 bytes of array.
     */
    public final long TakeLongBytes(final byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        final byte[] buffer = new byte[8];
        System.arraycopy(byteData, __DeserializationCursor, buffer, 0, buffer.length);
        __DeserializationCursor += buffer.length;
        return Helper.ConvertToLong(buffer);
    }

    /**
     * Get the internal array of bytes.
     */
    public byte[] Array()
    {
        return __Array;
    }
}

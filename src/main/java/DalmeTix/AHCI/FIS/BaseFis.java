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
        Preconditions.checkNotNull(byteData);
        Preconditions.checkArgument(byteData.length == this.Length());
        // Setting array of bytes.
        __Array = byteData;
        // Getting to the beginning of array.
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
        return __Array[index];
    }

    /**
     * Takes next byte.
     * @param byteData Byte array.
     * @return Next byte.
     */
    protected final byte TakeByte(final byte[] byteData)
    {
        // Checking if byte array is not null.
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        // Returning next byte by pushing cursor further.
        byte result = byteData[__DeserializationCursor];
        // Pushing cursor.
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
        // Check various preconditions.
        if (count < 0)
        {
            throw new IllegalArgumentException("count < 0");
        }
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        byte[] result = LargeByteArrayPool.Get(count);
        // Taking `count` bytes starting from the array index `__DeserializationCursor`.
        System.arraycopy(byteData, __DeserializationCursor, result, 0, count);
        // Move cursor further to `count` cells.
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
        // Checking byte array is not null.
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        // Getting to the starting byte.
        int cursor = __DeserializationCursor;
        // Allocating 4 bytes for integer.
        final byte[] buffer = new byte[4];
        System.arraycopy(byteData, cursor, buffer, 0, buffer.length);
        __DeserializationCursor += buffer.length;
        // Final result.
        int result = Helper.ConvertToInt(buffer);
        return result;
    }

    /**
     * Taking next long-length integer.
     * @param byteData Integer bytes.
     * @return Long value of 8 bytes of array.
     */
    public final long TakeLongBytes(final byte[] byteData)
    {
        // Checking if array of bytes is not null.
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        // Getting to the starting byte.
        int cursor = __DeserializationCursor;
        // Allocating space of 8 bytes for long value.
        final byte[] buffer = new byte[8];
        System.arraycopy(byteData, cursor, buffer, 0, buffer.length);
        // Pushing cursor by 8 bytes.
        __DeserializationCursor += buffer.length;
        // Converting it to long.
        long result = Helper.ConvertToLong(buffer);
        return result;
    }

    /**
     * Get the internal array of bytes.
     */
    public byte[] Array()
    {
        return __Array;
    }
}

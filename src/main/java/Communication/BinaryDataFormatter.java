/*
 * Packs boxed numbers and byte arrays into a caller-supplied array in little-endian order. Values
 * are read back through one cursor that each Take call moves forward. Fields must therefore be
 * taken in the order they were written. Reinitialize must be called before reading another array
 * from its start.
 */
package Communication;

import Common.Helper;

/**
 * Packed little-endian (de)serializer without tags or length prefixes; reads with a cursor.
 */
public class BinaryDataFormatter
{
    //
    // Position in the byte sequence to read next.
    //
    private int __DeserializationCursor;

    public BinaryDataFormatter()
    {
        this.__DeserializationCursor = 0;
    }
    //
    // Writes the values back to back from index 0: Byte 1, Short 2, Integer 4, Long 8 bytes, byte[] as is.
    //
    public void SerializeToArray(byte[] target, Object... values)
    {
        // Writing always starts at index 0, and the target must hold the sum of all value sizes or
        // arraycopy throws. For example, (short)1 followed by (byte)7 gives 01 00 07.
        int index = 0;
        for (Object value : values)
        {
            byte[] bytes;
            if (value instanceof Byte)
            {
                bytes = new byte[] { (Byte) value };
            }
            else if (value instanceof Short)
            {
                bytes = Serialize((Short) value);
            }
            else if (value instanceof Integer)
            {
                bytes = LittleEndian((Integer) value, 4);
            }
            else if (value instanceof Long)
            {
                bytes = LittleEndian((Long) value, 8);
            }
            else if (value instanceof byte[])
            {
                bytes = (byte[]) value;
            }
            else
            {
                // A null value also lands here, because instanceof is false for null.
                throw new IllegalArgumentException("Cannot serialize " + value);
            }
            System.arraycopy(bytes, 0, target, index, bytes.length);
            index += bytes.length;
        }
    }

    public byte[] Serialize(short value)
    {
        return LittleEndian(value, 2);
    }

    public int TakeIntegerBytes(byte[] data)
    {
        final byte[] buffer = new byte[4];
        // Needs four bytes from the cursor onward. Helper.ConvertToInt decides how those bytes
        // form the int.
        System.arraycopy(data, this.__DeserializationCursor, buffer, 0, buffer.length);
        this.__DeserializationCursor += buffer.length;
        return Helper.ConvertToInt(buffer);
    }

    public byte TakeByte(byte[] data)
    {
        byte result = data[this.__DeserializationCursor];
        this.__DeserializationCursor++;
        return result;
    }

    public void IncreaseDeserializationCursor(int count)
    {
        // Skips fields the caller does not need, keeping later Take calls aligned.
        this.__DeserializationCursor += count;
    }

    public void Reinitialize()
    {
        this.__DeserializationCursor = 0;
    }

    private static byte[] LittleEndian(long value, int size)
    {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++)
        {
            // Keeps the low byte of each shifted value: 0x1234 with size 2 gives 34 12. An int of
            // -1 gives all 0xFF bytes, because the shift keeps the sign.
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }
}

/*
 * Holds a 13-byte status reply: a signature, a tag and a data residue as 32-bit integers, then one
 * status byte. It can rebuild one from raw bytes in two ways. The public overload reads through a
 * caller's BinaryDataFormatter from a byte array. The package-private overload reads a ByteBuffer
 * at absolute offsets in little-endian order.
 */
package DalmeTix.IDEBridge;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BotResponse
{
	private final int __Signature;
	private final int __Tag;
	private final int __DataResidue;
	private final byte __CSWStatus;
	public BotResponse(int signature, int tag, int dataResidue, byte cswStatus)
	{
		__Signature = signature;
		__Tag = tag;
		__DataResidue = dataResidue;
		__CSWStatus = cswStatus;
	}

	public byte CSWStatus()
	{
		return __CSWStatus;
	}

	public int DataResidue()
	{
		return __DataResidue;
	}

	public int Signature()
	{
		return __Signature;
	}

	public int Tag()
	{
		return __Tag;
	}
	/**
	 * Byte order is left to the formatter, and only startIndex itself is checked, so the caller
	 * must supply 13 bytes from there.
	 */
	public static BotResponse Deserialize(byte[] data, int startIndex, BinaryDataFormatter formatter)
	{
		if (formatter == null)
		{
			throw new IllegalArgumentException("formatter");
		}
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}
		if (startIndex >= data.length)
		{
			throw new IllegalArgumentException("startIndex >= data.length");
		}
		formatter.Reinitialize();
		formatter.IncreaseDeserializationCursor(startIndex);
		int signature = formatter.TakeIntegerBytes(data);
		int tag = formatter.TakeIntegerBytes(data);
		int dataResidue = formatter.TakeIntegerBytes(data);
		byte cswStatus = formatter.TakeByte(data);
		return new BotResponse(signature, tag, dataResidue, cswStatus);
	}

        static BotResponse Deserialize(ByteBuffer buffer, int startIndex)
	{
           // The order is switched to little-endian and restored in finally, so the caller keeps
           // its byte order even if a read throws; absolute gets never move the position.
           ByteOrder oldOrder = buffer.order();
           buffer.order(ByteOrder.LITTLE_ENDIAN);
           try
           {
		if (buffer == null)
		{
			throw new IllegalArgumentException("buffer");
		}
		if (startIndex >= buffer.capacity())
		{
			throw new IllegalArgumentException("startIndex >= buffer.capacity()");
		}
		

		// Example: with startIndex 8, signature is read from bytes 8-11, tag from 12-15, residue
		// from 16-19 and status from byte 20.
		int signature = buffer.getInt(startIndex);startIndex+=4;
		int tag = buffer.getInt(startIndex);startIndex+=4;
		int dataResidue = buffer.getInt(startIndex);startIndex+=4;
		byte cswStatus = buffer.get(startIndex);
		return new BotResponse(signature, tag, dataResidue, cswStatus);
           }
           finally
           {
                buffer.order(oldOrder);
           }
	}

}

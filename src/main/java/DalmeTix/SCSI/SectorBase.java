/*
 * Base for classes that wrap a raw sector in __Data and read or write little-endian values in it.
 * The index is counted in 16-bit words, so each value starts at byte offset index * 2. The 32-bit
 * and 48-bit accessors span two and three consecutive words. Subclasses must fill __Data, and
 * Data() hands out that same array.
 */
package DalmeTix.SCSI;

import Common.Helper;

public abstract class SectorBase
{
	//### Protected fields ###
	protected byte[] __Data;

	//### Protected methods ###
	protected short GetWord(int index)
	{
		final int b1 = Helper.ToUByte(__Data[index * 2]);
		// Example: bytes 0x34 then 0x12 at word 5, that is offsets 10 and 11, give 0x1234.
		final int b2 = Helper.ToUByte(__Data[index * 2 + 1]) << 8;
		return (short) (b1 | b2);
	}

	protected long GetDoubleWord(int index)
	{
		final long b1 = Helper.ToUByte(__Data[index * 2]);
		final long b2 = Helper.ToUByte(__Data[index * 2 + 1]) << 8;
		// The cast to long comes before the shift so that bits 24 and up cannot turn an int
		// negative and then sign-extend.
		final long b3 = (long) Helper.ToUByte(__Data[index * 2 + 2]) << 16;
		final long b4 = (long) Helper.ToUByte(__Data[index * 2 + 3]) << 24;
		return b1 | b2 | b3 | b4;
	}

	protected long GetLBA48Value(int index)
	{
		final long b1 = Helper.ToUByte(__Data[index * 2]);
		final long b2 = Helper.ToUByte(__Data[index * 2 + 1]) << 8;
		final long b3 = (long) Helper.ToUByte(__Data[index * 2 + 2]) << 16;
		final long b4 = (long) Helper.ToUByte(__Data[index * 2 + 3]) << 24;
		final long b5 = Helper.ToUInt(__Data[index * 2 + 4]) << 32;
		final long b6 = Helper.ToUInt(__Data[index * 2 + 5]) << 40;

		return b1 | b2 | b3 | b4 | b5 | b6;
	}

	protected void SetDoubleWord(int index, long value)
	{
		// Stores the low byte first, mirroring GetDoubleWord. Bits above 31 of value are dropped.
		__Data[index * 2] = (byte) (value & 0xFF);
		__Data[index * 2 + 1] = (byte) ((value >> 8) & 0xFF);
		__Data[index * 2 + 2] = (byte) ((value >> 16) & 0xFF);
		__Data[index * 2 + 3] = (byte) ((value >> 24) & 0xFF);
	}

	protected void SetLBA48Value(int index, long value)
	{
		// Writes six bytes across three words, and bits above 47 are dropped.
		__Data[index * 2] = (byte) (value & 0xFF);
		__Data[index * 2 + 1] = (byte) ((value >> 8) & 0xFF);
		__Data[index * 2 + 2] = (byte) ((value >> 16) & 0xFF);
		__Data[index * 2 + 3] = (byte) ((value >> 24) & 0xFF);
		__Data[index * 2 + 4] = (byte) ((value >> 32) & 0xFF);
		__Data[index * 2 + 5] = (byte) ((value >> 40) & 0xFF);
	}

	//### Public properties ###
	/**
	 * Data.
	 * 
	 * @return byte[]
	 */
	public byte[] Data()
	{
		return __Data;
	}
}

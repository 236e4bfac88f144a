package DalmeTix.SCSI;

import java.util.Arrays;
import java.util.Scanner;

/**
 * SMART class.
 */
public final class SMART
{
	//### Variables ###
	private long[] __RawValues;
	private long[] __NormalizedValues;
	private long[] __WorstValues;
	private long[] __Thresholds;
	private int[] __Attributes;

	//### Constructors ###
	/**
	 * Basic constructor.
	 * 
	 * @param smartctlOut
	 *            The SMART description.
	 */
	@SuppressWarnings("boxing")
	public SMART(String smartctlOut)
	{
		if (smartctlOut == null)
			throw new IllegalArgumentException("smartctlOut");

		final String smartStart = "WHEN_FAILED RAW_VALUE";
		// indexOf gives -1 when the header is missing, making start 20, below the length 21, so
		// the whole text is kept. If the header is found at 100, start is 121.
		int start = smartctlOut.indexOf(smartStart) + smartStart.length();
		if (start >= smartStart.length())
			smartctlOut = smartctlOut.substring(start);

		smartctlOut = smartctlOut.trim();

		// One slot per line, counted as newlines plus one, e.g. three rows give 3 slots.
		int lines = 1;
		for (int i = 0; i < smartctlOut.length(); i++)
			if (smartctlOut.charAt(i) == '\n')
				lines++;

		__NormalizedValues = new long[lines];
		__WorstValues = new long[lines];
		__Thresholds = new long[lines];
		__RawValues = new long[lines];
		__Attributes = new int[lines];

		Scanner scan = new Scanner(smartctlOut);

		while (scan.hasNext())
		{
			try
			{
				// Rows fill from the end, so slot order is the reverse of text order. The index is
				// decremented before nextInt runs, so a failing row still uses up its slot, left
				// at zeros.
				__Attributes[--lines] = scan.nextInt();

				// Skips the name and flag columns.
				scan.next();
				scan.next();

				__NormalizedValues[lines] = scan.nextLong();
				__WorstValues[lines] = scan.nextLong();
				__Thresholds[lines] = scan.nextLong();

				// Skips the type, updated and when-failed columns.
				scan.next();
				scan.next();
				scan.next();

				String raw = scan.next();

				// A token with no hex digits becomes empty, parseLong throws, and the raw slot
				// stays 0.
				raw = raw.replaceAll("[^0-9a-fA-F]+", "");
				__RawValues[lines] = Long.parseLong(raw, 16);

				// Drops the rest of the row so the next pass starts at an attribute ID.
				if (scan.hasNext())
					scan.nextLine();
			}
			catch (Exception e)
			{
				// the cycle must not stop on bad line
				if (scan.hasNextLine())
					scan.nextLine();
			}
		}
	}

	/**
	 * Basic constructor.
	 * 
	 * @param rawValues
	 *            Raw values.
	 * @param normalizedValues
	 *            Normalized values.
	 * @param worstValues
	 *            Worst values.
	 * @param thresholds
	 *            Thresholds.
	 * @param attributes
	 *            Attributes.
	 * @param attributeCount
	 *            The number of attributes.
	 */
	public SMART(long[] rawValues, long[] normalizedValues, long[] worstValues, long[] thresholds, int[] attributes,
			int attributeCount)
	{
		if (attributes == null)
			throw new IllegalArgumentException("attributes");

		if (thresholds == null)
			throw new IllegalArgumentException("thresholds");

		if (worstValues == null)
			throw new IllegalArgumentException("worstValues");

		if (normalizedValues == null)
			throw new IllegalArgumentException("normalizedValues");

		if (rawValues == null)
			throw new IllegalArgumentException("rawValues");

		// Arrays are cut or zero-padded to attributeCount. A negative count throws
		// NegativeArraySizeException.
		__NormalizedValues = Arrays.copyOf(normalizedValues, attributeCount);
		__WorstValues = Arrays.copyOf(worstValues, attributeCount);
		__Thresholds = Arrays.copyOf(thresholds, attributeCount);
		__RawValues = Arrays.copyOf(rawValues, attributeCount);
		__Attributes = Arrays.copyOf(attributes, attributeCount);
	}

	//### Helper methods ###
	public byte GetAttributeIndex(int attributeId)
	{
		// -1 when absent. If an ID repeats, the first matching slot wins.
		byte index = -1;
		for (int i = 0; i < __Attributes.length; i++)
			if (__Attributes[i] == attributeId)
			{
				index = (byte) i;
				break;
			}
		return index;
	}

	//### Properties ###
	/**
	 * Return Attributes.
	 * 
	 * @return int[]
	 */
	public int[] Attributes()
	{
		// Returns the internal array, so changes are seen by the lookups below.
		return __Attributes;
	}

	/**
	 * Return Normalized Values.
	 * 
	 * @return long[]
	 */
	public long[] NormalizedValues()
	{
		return __NormalizedValues;
	}

	/**
	 * Return Raw Values.
	 * 
	 * @return long[]
	 */
	public long[] RawValues()
	{
		return __RawValues;
	}

	/**
	 * Return Thresholds.
	 * 
	 * @return long[]
	 */
	public long[] Thresholds()
	{
		return __Thresholds;
	}

	/**
	 * Return Worst Values.
	 * 
	 * @return long[]
	 */
	public long[] WorstValues()
	{
		return __WorstValues;
	}

	//### Public methods ###
	/**
	 * Return the value of a given attribute as a long (If the attribute was not found -1 is
	 * returned).
	 * 
	 * @param attributeId
	 *            Attribute to search for
	 * @return long
	 */
	public long GetRawValue(int attributeId)
	{
		final int index = GetAttributeIndex(attributeId);
		// if there was no match return a default value.
		return (index < 0) ? -1L : __RawValues[index];
	}

	/**
	 * Return the value of a given attribute as a long (If the attribute was not found -1 is
	 * returned).
	 * 
	 * @param attributeId
	 *            Attribute to search for.
	 * @return long
	 */
	public long GetNormalizedValue(int attributeId)
	{
		final int index = GetAttributeIndex(attributeId);
		return (index < 0) ? -1L : __NormalizedValues[index];
	}

	/**
	 * Return the value of a given attribute as a long (If the attribute was not found -1 is
	 * returned).
	 * 
	 * @param attributeId
	 *            Attribute to search for.
	 * @return long
	 */
	public long GetWorstValue(int attributeId)
	{
		final int index = GetAttributeIndex(attributeId);
		// if there was no match return a default value.
		return (index < 0) ? -1L : __WorstValues[index];
	}

	/**
	 * Return the value of a given attribute as a long (If the attribute was not found -1 is
	 * returned).
	 * 
	 * @param attributeId
	 *            Attribute to search for.
	 * @return long
	 */
	public long GetThreshold(int attributeId)
	{
		final int index = GetAttributeIndex(attributeId);
		// if there was no match return a default value.
		return (index < 0) ? -1L : __Thresholds[index];
	}
}

package Common;

/**
 * Immutable range of sectors: first LBA and count.
 * Equality is on (LBA, LBCount) only, so the 2-argument and 3-argument forms are the same key.
 */
public class Block
{
    private final long __LBA;
    private final long __LBCount;
    /**
     * The tag takes no part in equals or hashCode.
     */
    private final int __Tag;

    public Block(long lba, long lbCount)
    {
        this(lba, lbCount, 0);
    }

    public Block(long lba, long lbCount, int tag)
    {
        this.__LBA = lba;
        this.__LBCount = lbCount;
        this.__Tag = tag;
    }

    public long LBA()
    {
        return this.__LBA;
    }

    public long LBCount()
    {
        return this.__LBCount;
    }

    public int LBCountAsInt()
    {
        // Truncates: a count of 2^32 + 5 gives 5.
        return (int) this.__LBCount;
    }

    /**
     * A BlockWithData equals a Block with the same range, because its data is ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Block))
        {
            return false;
        }
        Block other = (Block) obj;
        return this.__LBA == other.__LBA && this.__LBCount == other.__LBCount;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: LBA and count only.
        return 31 * Long.hashCode(this.__LBA) + Long.hashCode(this.__LBCount);
    }

    @Override
    public String toString()
    {
        return "LBA: " + this.__LBA + ", count: " + this.__LBCount;
    }
}

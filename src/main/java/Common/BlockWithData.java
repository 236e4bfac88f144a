package Common;

/**
 * Block with its data (the last read sector, for the hex viewer).
 */
public class BlockWithData extends Block
{
    private final byte[] __Data;

    public BlockWithData(long lba, long lbCount, byte[] data)
    {
        super(lba, lbCount);
        // The array is kept as passed; equality ignores it.
        this.__Data = data;
    }

    public byte[] Data()
    {
        return this.__Data;
    }
}

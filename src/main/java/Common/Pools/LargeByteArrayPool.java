package Common.Pools;

/**
 * Process-wide pool of byte arrays (sector data): Get gives an array of exactly the size asked,
 * Free takes back any array, also one that did not come from Get, and ignores null.
 */
public final class LargeByteArrayPool
{
    /**
     * One pool serves the whole process, and its methods are synchronized.
     */
    private static final ByteArrayPool __Pool = new ByteArrayPool();

    private LargeByteArrayPool()
    {
    }

    public static byte[] Get(int size)
    {
        return __Pool.Allocate(size);
    }

    public static void Free(byte[] array)
    {
        // Null is ignored, so callers can free without checking.
        if (array != null)
        {
            __Pool.Free(array);
        }
    }
}

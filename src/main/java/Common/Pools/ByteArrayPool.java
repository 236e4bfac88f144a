package Common.Pools;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Thread-safe pool of byte arrays by exact size: Allocate gives an array of exactly the size asked
 * (a freed one when there is one, with its old content), Free takes an array back.
 * At most MAX_FREE_ARRAYS free arrays of one size are kept; more are left to the garbage collector.
 */
public class ByteArrayPool
{
    private static final int MAX_FREE_ARRAYS = 8;

    private final HashMap<Integer, ArrayDeque<byte[]>> __FreeArrays;

    public ByteArrayPool()
    {
        this.__FreeArrays = new HashMap<Integer, ArrayDeque<byte[]>>();
    }

    public synchronized byte[] Allocate(int size)
    {
        // A size that was never freed has no deque yet, so that case and the empty case both
        // allocate a new array.
        ArrayDeque<byte[]> arrays = this.__FreeArrays.get(size);
        if (arrays == null || arrays.isEmpty())
        {
            return new byte[size];
        }
        // A reused array still holds its old content, so the caller must overwrite it before
        // reading from it.
        return arrays.pop();
    }

    public synchronized void Free(byte[] array)
    {
        ArrayDeque<byte[]> arrays = this.__FreeArrays.computeIfAbsent(array.length, k -> new ArrayDeque<byte[]>());
        // Past eight arrays of one size the extra array is dropped. Freeing the same array twice
        // stores it twice, so two later Allocate calls would share it.
        if (arrays.size() < MAX_FREE_ARRAYS)
        {
            arrays.push(array);
        }
    }
}

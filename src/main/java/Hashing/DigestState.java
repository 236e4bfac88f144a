package Hashing;

/**
 * Saved state of a ChecksumCalculator, Size() = DigestSize() + 16 bytes: the chaining value in the byte order
 * of the digest (MD5 little-endian words, SHA big-endian words), then the number of bytes hashed so far as a
 * little-endian 128-bit number.
 */
public class DigestState
{
    private final int __Size;
    private final byte[] __State;

    /**
     * The array is kept as given. The size is stored as given and not checked against
     * state.length.
     */
    public DigestState(int size, byte[] state)
    {
        this.__Size = size;
        this.__State = state;
    }

    public int Size()
    {
        return this.__Size;
    }

    public byte[] State()
    {
        return this.__State;
    }
}

/*
 * Hashes queued sector data with one Bouncy Castle digest on a worker thread, and converts the
 * digest's state to and from the compact DigestState form so a hash can be saved and resumed. The
 * Update methods only enqueue, either a CopyBuffer by reference or a copy of a byte array, and
 * return at once. run takes the head of the queue under __Lock, hashes it outside the lock, then
 * removes it and notifies. GetState and SetState wait under the same lock until the queue is
 * empty, so a state reflects every update queued before the call. Stop ends the worker and drops
 * whatever is still queued.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Hashes the sectors written to a disk, in the order given, on its own thread (one calculator per HashType).
 * The state (DigestState) is DigestSize() + 16 bytes: the chaining value in the byte order of the digest,
 * then the byte count as a little-endian 128-bit number. Updates are whole sectors, so a state is always
 * taken between two blocks of the algorithm and needs no buffered bytes.
 * Bouncy Castle's encoded state: GeneralDigest (MD5, SHA-1, SHA-256) = xBuf[4], xBufOff (int), byteCount (long),
 * then the H words (int) from offset 16, xOff, X[xOff], purpose; LongDigest (SHA-512) = xBuf[8], xBufOff (int),
 * byteCount1 (long, bytes), byteCount2 (long, units of 2^61 bytes), then the H words (long) from offset 28,
 * wOff, W[wOff], purpose. All big-endian.
 */
public class ChecksumCalculator extends Thread
{
    /**
     * Bytes copied out of a CopyBuffer per digest update; a 150000-byte update is hashed as 65536,
     * 65536 and 18928 bytes.
     */
    private static final int CHUNK_SIZE = 65536;

    private final HashType __HashType;
    private final int __DigestSize;
    private final Object __Lock;
    /**
     * Pending updates in call order; the head stays here while it is being hashed, so a non-empty
     * queue means work is either waiting or in progress.
     */
    private final ArrayDeque<PendingUpdate> __Updates;
    private final byte[] __Chunk;
    private volatile boolean __Stopped;
    /**
     * Not final because SetState swaps in a digest rebuilt from a saved state, which it does only
     * after the queue has drained.
     */
    private ExtendedDigest __Digest;

    public ChecksumCalculator(int index, HashType type)
    {
        super("ChecksumCalculator " + type + " - " + index);
        this.__HashType = type;
        this.__Digest = CreateDigest(type);
        this.__DigestSize = this.__Digest.getDigestSize();
        this.__Lock = new Object();
        this.__Updates = new ArrayDeque<PendingUpdate>();
        this.__Chunk = new byte[CHUNK_SIZE];
        this.__Stopped = false;
    }

    public HashType GetHashtype()
    {
        return this.__HashType;
    }

    public int DigestSize()
    {
        return this.__DigestSize;
    }

    /**
     * State after every queued update.
     */
    public DigestState GetState()
    {
        synchronized (this.__Lock)
        {
            // WaitForUpdates calls wait on __Lock, so it must run inside this block; wait releases
            // the lock so the worker can remove finished entries. State sizes: MD5 16+16=32, SHA-1
            // 36, SHA-256 48, SHA-512 80 bytes.
            WaitForUpdates();
            return new DigestState(this.__DigestSize + 16, EncodeState(this.__HashType, this.__Digest));
        }
    }

    public void SetState(DigestState state)
    {
        synchronized (this.__Lock)
        {
            // Draining first means updates queued before this call finish on the old digest, and
            // only later ones go to the restored digest.
            WaitForUpdates();
            this.__Digest = DecodeState(this.__HashType, state.State());
        }
    }

    /**
     * Hashes buffer[0, size) later, then frees the buffer once.
     */
    public void Update(CopyBuffer buffer, int size, long lba)
    {
        Queue(new PendingUpdate(buffer, null, size));
    }

    /**
     * Copies data[0, size) at once and hashes the copy later.
     */
    public void Update(byte[] data, int size)
    {
        // The copy lets the caller reuse data as soon as this returns.
        Queue(new PendingUpdate(null, Arrays.copyOf(data, size), size));
    }

    public void Stop()
    {
        // The flag is set before the lock is taken; notifyAll then wakes both the worker and any
        // GetState or SetState caller blocked in WaitForUpdates.
        this.__Stopped = true;
        synchronized (this.__Lock)
        {
            this.__Lock.notifyAll();
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            PendingUpdate update;
            synchronized (this.__Lock)
            {
                while (this.__Updates.isEmpty() && !this.__Stopped)
                {
                    try
                    {
                        this.__Lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                // Once stopped, entries still queued are dropped without being hashed.
                if (this.__Stopped)
                {
                    for (PendingUpdate queued : this.__Updates)
                    {
                        CopyBufferManager.Instance().Free(queued.__Buffer);
                    }
                    this.__Updates.clear();
                    return;
                }
                // peek rather than poll: the entry must stay queued until Hash returns, or
                // WaitForUpdates could see an empty queue while the digest is still changing.
                update = this.__Updates.peek();
            }
            try
            {
                Hash(update);
            }
            catch (Throwable e)
            {
                // A failed update is logged and the loop goes on; finally still frees and removes
                // the entry, so waiters are not left blocked.
                AtolaLogger.WriteError(e);
            }
            finally
            {
                if (update.__Buffer != null)
                {
                    CopyBufferManager.Instance().Free(update.__Buffer);
                }
                synchronized (this.__Lock)
                {
                    // Removing and notifying in one locked step is what wakes WaitForUpdates when
                    // the last entry finishes.
                    this.__Updates.remove();
                    this.__Lock.notifyAll();
                }
            }
        }
    }

    private void Queue(PendingUpdate update)
    {
        synchronized (this.__Lock)
        {
            this.__Updates.add(update);
            this.__Lock.notifyAll();
        }
    }

    /**
     * Caller must hold __Lock. Returns when the queue is empty or the calculator is stopped; an
     * interrupt does not cut the wait short but is re-asserted afterwards, so the caller still
     * gets a state that covers all queued updates.
     */
    private void WaitForUpdates()
    {
        boolean interrupted = false;
        while (!this.__Updates.isEmpty() && !this.__Stopped)
        {
            try
            {
                this.__Lock.wait();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void Hash(PendingUpdate update)
    {
        if (update.__Data != null)
        {
            this.__Digest.update(update.__Data, 0, update.__Size);
            return;
        }
        ByteBuffer source = update.__Buffer.Buffer();
        for (int offset = 0; offset < update.__Size; offset += CHUNK_SIZE)
        {
            int length = Math.min(CHUNK_SIZE, update.__Size - offset);
            // Absolute get: reads from index offset without moving the buffer's position.
            source.get(offset, this.__Chunk, 0, length);
            this.__Digest.update(this.__Chunk, 0, length);
        }
    }

    private static ExtendedDigest CreateDigest(HashType type)
    {
        switch (type)
        {
            case MD5:
                return new MD5Digest();
            case SHA1:
                return new SHA1Digest();
            case SHA256:
                return new SHA256Digest();
            default:
                // SHA512 and any other HashType both land here.
                return new SHA512Digest();
        }
    }

    private static ExtendedDigest CreateDigest(HashType type, byte[] encodedState)
    {
        switch (type)
        {
            case MD5:
                return new MD5Digest(encodedState);
            case SHA1:
                return new SHA1Digest(encodedState);
            case SHA256:
                return new SHA256Digest(encodedState);
            default:
                return new SHA512Digest(encodedState);
        }
    }

    private static int ChainingValueOffset(HashType type)
    {
        // Where the H words start in the encoded state: a 4+4+8+8+4 = 28-byte header for SHA-512
        // (xBuf, xBufOff, two counts), 4+4+8 = 16 for the others.
        return type == HashType.SHA512 ? 28 : 16;
    }

    private static void ReverseWords(byte[] array, int offset, int length)
    {
        ByteBuffer words = ByteBuffer.wrap(array);
        for (int i = offset; i < offset + length; i += 4)
        {
            // The wrapped buffer is big-endian, so each 4-byte group is reversed in place; 01 23
            // 45 67 becomes 67 45 23 01.
            words.putInt(i, Integer.reverseBytes(words.getInt(i)));
        }
    }

    /**
     * Bouncy Castle digest (between two blocks) to chaining value + little-endian 128-bit byte count.
     */
    static byte[] EncodeState(HashType type, ExtendedDigest digest)
    {
        byte[] encoded = ((EncodableDigest) digest).getEncodedState();
        ByteBuffer source = ByteBuffer.wrap(encoded);
        int size = digest.getDigestSize();
        byte[] state = new byte[size + 16];
        System.arraycopy(encoded, ChainingValueOffset(type), state, 0, size);
        if (type == HashType.MD5)
        {
            // The encoded state holds MD5's words big-endian, while MD5 emits them little-endian,
            // so they are turned into the digest's own order.
            ReverseWords(state, 0, size);
        }
        long low;
        long high;
        if (type == HashType.SHA512)
        {
            long count1 = source.getLong(12);
            long count2 = source.getLong(20);
            // count2 counts units of 2^61 bytes; shifting it left by 61 puts its low 3 bits at the
            // top of low, and its remaining bits go to high. With count1 = 1024 and count2 = 9,
            // low = 2^61 + 1024 and high = 1, which is 9·2^61 + 1024 in all.
            low = count1 + (count2 << 61);
            // Adds one to high when the sum wrapped past 2^64; an unsigned compare of low with
            // count1 detects the wrap.
            high = (count2 >>> 3) + (Long.compareUnsigned(low, count1) < 0 ? 1 : 0);
        }
        else
        {
            // The other digests keep a single 64-bit byte count at offset 8, so the upper half is
            // zero.
            low = source.getLong(8);
            high = 0;
        }
        ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).putLong(size, low).putLong(size + 8, high);
        return state;
    }

    /**
     * Chaining value + little-endian 128-bit byte count to a Bouncy Castle digest that goes on from there.
     */
    static ExtendedDigest DecodeState(HashType type, byte[] state)
    {
        ExtendedDigest initial = CreateDigest(type);
        int size = initial.getDigestSize();
        // A fresh digest's encoded state is the template, so every field other than the chaining
        // value and the count, such as the buffer offset, word offset and purpose, keeps its
        // start-of-block value.
        byte[] encoded = ((EncodableDigest) initial).getEncodedState();
        int offset = ChainingValueOffset(type);
        System.arraycopy(state, 0, encoded, offset, size);
        if (type == HashType.MD5)
        {
            ReverseWords(encoded, offset, size);
        }
        ByteBuffer count = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        long low = count.getLong(size);
        long high = count.getLong(size + 8);
        ByteBuffer target = ByteBuffer.wrap(encoded);
        if (type == HashType.SHA512)
        {
            // Inverse of EncodeState: the low 61 bits of low become count1 and the remaining bits
            // become count2; low = 2^61 + 1024 with high = 1 gives count1 = 1024 and count2 = (1
            // << 3) | 1 = 9.
            target.putLong(12, low & 0x1FFFFFFFFFFFFFFFL);
            target.putLong(20, (high << 3) | (low >>> 61));
        }
        else
        {
            // These digests store only 64 bits of count, so high is not written back.
            target.putLong(8, low);
        }
        return CreateDigest(type, encoded);
    }

    /**
     * Each Update method sets exactly one of __Buffer and __Data; Hash chooses its path by whether
     * __Data is null.
     */
    private static final class PendingUpdate
    {
        private final CopyBuffer __Buffer;
        private final byte[] __Data;
        private final int __Size;

        PendingUpdate(CopyBuffer buffer, byte[] data, int size)
        {
            this.__Buffer = buffer;
            this.__Data = data;
            this.__Size = size;
        }
    }
}

package DataMining;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks, on its own thread, for the host's signatures at the start of each sector of the blocks written to a
 * target, and keeps where it found them: absolute LBA of the sector -> index of the signature.
 * Signature tree (from the host): a sequence of entries [length: 1 byte, unsigned][length bytes of signature];
 * the index of a signature is its position in the sequence, from 0. A sector takes the first signature that
 * matches its first bytes.
 */
public class SignatureFinder extends Thread
{
    private final ArrayList<byte[]> __Signatures;
    private final Object __Monitor;
    private final HashMap<Long, Integer> __Results;
    private volatile boolean __Stopped;
    private CopyBuffer __Buffer;
    private long __LBA;

    public SignatureFinder(byte[] signatureTree, Object monitor)
    {
        super("SignatureFinder");
        this.__Signatures = new ArrayList<byte[]>();
        int position = 0;
        while (position < signatureTree.length)
        {
            // The length byte is read unsigned, so a signature is 0 to 255 bytes long. A length of
            // 0 gives an empty signature that matches every sector. A tree whose last entry runs
            // past the end makes arraycopy throw.
            int length = signatureTree[position] & 0xFF;
            byte[] signature = new byte[length];
            System.arraycopy(signatureTree, position + 1, signature, 0, length);
            this.__Signatures.add(signature);
            position += 1 + length;
        }
        this.__Monitor = monitor;
        this.__Results = new HashMap<Long, Integer>();
        this.__Stopped = false;
    }

    /**
     * Queues buffer (first LBA lba) for scanning and returns at once; the buffer is only read.
     */
    public void Find(CopyBuffer buffer, long lba)
    {
        synchronized (this.__Monitor)
        {
            // There is one slot. A second Find before the thread takes the first replaces it, so
            // call WaitWhileProcessing between two Finds to have each one scanned.
            this.__Buffer = buffer;
            this.__LBA = lba;
            this.__Monitor.notifyAll();
        }
    }

    /**
     * Waits until the queued buffer has been scanned.
     */
    public void WaitWhileProcessing()
    {
        synchronized (this.__Monitor)
        {
            // This also returns once Stop is called, so it never blocks on a stopped finder.
            while (this.__Buffer != null && !this.__Stopped)
            {
                try
                {
                    this.__Monitor.wait();
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored and the call returns before the scan is done.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Hits since the last flush (absolute LBA -> signature index); then forgets them.
     */
    public Map<Long, Integer> FlushResults()
    {
        synchronized (this.__Results)
        {
            // The hits are copied under the lock so that Scan can go on adding to the map while
            // the caller reads the copy.
            HashMap<Long, Integer> result = new HashMap<Long, Integer>(this.__Results);
            this.__Results.clear();
            return result;
        }
    }

    public void Stop()
    {
        // The flag is set before the notify, so woken waiters see it.
        this.__Stopped = true;
        synchronized (this.__Monitor)
        {
            this.__Monitor.notifyAll();
        }
    }

    @Override
    public void run()
    {
        while (!this.__Stopped)
        {
            CopyBuffer buffer;
            long lba;
            synchronized (this.__Monitor)
            {
                while (this.__Buffer == null && !this.__Stopped)
                {
                    try
                    {
                        this.__Monitor.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                // Stop wins over a queued buffer, which is then left unscanned.
                if (this.__Stopped)
                {
                    return;
                }
                buffer = this.__Buffer;
                lba = this.__LBA;
            }
            try
            {
                Scan(buffer, lba);
            }
            finally
            {
                synchronized (this.__Monitor)
                {
                    // This runs in finally, so WaitWhileProcessing is released even when Scan
                    // throws.
                    this.__Buffer = null;
                    this.__Monitor.notifyAll();
                }
            }
        }
    }

    private void Scan(CopyBuffer buffer, long lba)
    {
        ByteBuffer data = buffer.Buffer();
        int size = buffer.Size();
        // Sectors are 512 bytes. A trailing partial sector is scanned too, but a signature must
        // fit inside size. For example, size 1300 gives sectors 0, 1 and 2, the last with 276
        // bytes.
        for (int sector = 0; sector * 512 < size; sector++)
        {
            int start = sector * 512;
            for (int index = 0; index < this.__Signatures.size(); index++)
            {
                if (Matches(data, start, size, this.__Signatures.get(index)))
                {
                    synchronized (this.__Results)
                    {
                        // The key is the absolute LBA, so a rescanned sector overwrites its
                        // earlier hit.
                        this.__Results.put(lba + sector, index);
                    }
                    break;
                }
            }
        }
    }

    private static boolean Matches(ByteBuffer data, int start, int size, byte[] signature)
    {
        if (start + signature.length > size)
        {
            return false;
        }
        for (int i = 0; i < signature.length; i++)
        {
            // Absolute get: the position of the buffer is not moved.
            if (data.get(start + i) != signature[i])
            {
                return false;
            }
        }
        return true;
    }
}

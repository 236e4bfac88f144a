package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thread-safe pool of copy buffers.
 * Common buffers: direct, 2 MiB (4096 sectors), created on demand, free ones reused first.
 * Native buffers: the DMA buffers of the controllers, registered by their CopyBuffer constructor under their
 * index; port p uses the pair 2p, 2p+1 and an allocation waits while both are in use.
 * Owners are matched by identity.
 */
public final class CopyBufferManager
{
    /**
     * 2 MiB holds 4096 sectors of 512 bytes.
     */
    private static final int COMMON_BUFFER_SIZE = 2097152;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayList<CopyBuffer> __CommonBuffers;
    private final HashMap<Integer, CopyBuffer> __NativeBuffers;

    private CopyBufferManager()
    {
        this.__CommonBuffers = new ArrayList<CopyBuffer>();
        this.__NativeBuffers = new HashMap<Integer, CopyBuffer>();
    }

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    synchronized void RegisterNativeBuffer(CopyBuffer buffer)
    {
        this.__NativeBuffers.put(buffer.ExternalIndex(), buffer);
    }

    public synchronized CopyBuffer AllocateCommonBuffer(int allocationCount, Object owner)
            throws CopyBufferAllocationException
    {
        CopyBuffer result = null;
        for (CopyBuffer buffer : this.__CommonBuffers)
        {
            // The first free buffer in creation order is reused; this list is only ever added to,
            // so the pool never shrinks.
            if (buffer.IsFree())
            {
                result = buffer;
                break;
            }
        }
        if (result == null)
        {
            try
            {
                // Running out of direct memory raises OutOfMemoryError here; it is turned into the
                // checked exception.
                result = new CopyBuffer(COMMON_BUFFER_SIZE);
            }
            catch (OutOfMemoryError e)
            {
                throw new CopyBufferAllocationException("No memory for a common buffer: " + e.getMessage());
            }
            this.__CommonBuffers.add(result);
        }
        // Position and limit are reset for the new owner; the old content stays.
        result.EnsurePositionLimit();
        result.Allocate(allocationCount, owner);
        return result;
    }

    public synchronized CopyBuffer AllocateNativeBuffer(int allocationCount, Object owner, int portUniqueIndex)
            throws CopyBufferAllocationException
    {
        // Port p maps to native indexes 2p and 2p+1, so port 3 uses 6 and 7.
        CopyBuffer first = this.__NativeBuffers.get(2 * portUniqueIndex);
        CopyBuffer second = this.__NativeBuffers.get(2 * portUniqueIndex + 1);
        // Throws only when both are missing; if just one is registered, it serves the port alone.
        if (first == null && second == null)
        {
            throw new CopyBufferAllocationException("No native buffer for port " + portUniqueIndex);
        }
        while (true)
        {
            CopyBuffer result = null;
            // When both are free, the even index is taken.
            if (first != null && first.IsFree())
            {
                result = first;
            }
            else if (second != null && second.IsFree())
            {
                result = second;
            }
            if (result != null)
            {
                result.EnsurePositionLimit();
                result.Allocate(allocationCount, owner);
                return result;
            }
            try
            {
                // wait() releases the lock; Free and FreeAll wake it with notifyAll. Both buffers
                // are checked again after every wakeup, spurious ones included.
                wait();
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored before it becomes the checked exception.
                Thread.currentThread().interrupt();
                throw new CopyBufferAllocationException("Interrupted waiting for a native buffer of port " + portUniqueIndex);
            }
        }
    }

    public synchronized CopyBuffer NativeBuffer(int externalIndex)
    {
        return this.__NativeBuffers.get(externalIndex);
    }

    /**
     * Drops one reference; at zero the buffer is Free. Nothing for null, placeholders and free buffers.
     */
    public synchronized void Free(CopyBuffer buffer)
    {
        if (buffer != null && buffer.Release())
        {
            // Waiters are woken only when a buffer actually became Free, not on a mere decrement.
            notifyAll();
        }
    }

    /**
     * Frees every pooled buffer allocated to owner (the same object, not an equal one), whatever its count.
     */
    public synchronized void FreeAll(Object owner)
    {
        for (CopyBuffer buffer : this.__CommonBuffers)
        {
            if (!buffer.IsFree() && buffer.Owner() == owner)
            {
                buffer.ReleaseAll();
            }
        }
        for (CopyBuffer buffer : this.__NativeBuffers.values())
        {
            if (!buffer.IsFree() && buffer.Owner() == owner)
            {
                buffer.ReleaseAll();
            }
        }
        // Notifies even when nothing was freed.
        notifyAll();
    }
}

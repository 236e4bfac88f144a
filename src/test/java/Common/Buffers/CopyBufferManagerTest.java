/*
 * Exercises the process-wide CopyBufferManager. Common buffers are reference-counted per owner,
 * and FreeAll releases them in bulk. Native buffers are handed out from a fixed pair per port, and
 * a third request blocks until one of the pair is freed. Both tests share the singleton from
 * Instance(), so a buffer freed here can be handed to a later allocation in any test.
 */
package Common.Buffers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

public class CopyBufferManagerTest
{
    /** Equal to every other BlankDisk, as two ATADisks without model, firmware and serial are. */
    private static final class BlankDisk
    {
        @Override
        public boolean equals(Object other)
        {
            return other instanceof BlankDisk;
        }

        @Override
        public int hashCode()
        {
            return 0;
        }
    }

    @Test
    public void ReferencesAreCountedAndFreeAllTakesOnlyTheOwnersBuffers() throws Exception
    {
        CopyBufferManager manager = CopyBufferManager.Instance();
        BlankDisk disk = new BlankDisk();
        BlankDisk otherDisk = new BlankDisk();

        // The first argument is how many Free calls the buffer takes before it counts as free:
        // with 2, one Free leaves it held and the second releases it.
        CopyBuffer buffer = manager.AllocateCommonBuffer(2, disk);
        manager.Free(buffer);
        assertFalse(buffer.IsFree());
        manager.Free(buffer);
        assertTrue(buffer.IsFree());

        // A free buffer is handed out again, here to the same owner with a count of 3.
        assertSame(buffer, manager.AllocateCommonBuffer(3, disk));
        CopyBuffer otherBuffer = manager.AllocateCommonBuffer(1, otherDisk);
        // A request with count 1 gets a buffer of 2097152 bytes (2 MiB).
        assertEquals(2097152, otherBuffer.Buffer().capacity());
        // FreeAll releases buffer despite its count of 3 and leaves otherBuffer held. disk and
        // otherDisk are equal and hash alike, so owners are told apart by identity rather than by
        // equals.
        manager.FreeAll(disk);
        assertTrue(buffer.IsFree());
        assertFalse(otherBuffer.IsFree());
        // Count 1, so this single Free returns otherBuffer to the shared pool.
        manager.Free(otherBuffer);
    }

    @Test
    public void NativeBuffersComeFromThePortsPairAndAreWaitedFor() throws Exception
    {
        CopyBufferManager manager = CopyBufferManager.Instance();
        // Constructing a CopyBuffer with a number is enough to make it available to
        // AllocateNativeBuffer. The buffer built with 4 is kept in no variable, and the requests
        // for 1 below get only those built with 2 and 3.
        CopyBuffer port1First = new CopyBuffer(ByteBuffer.allocateDirect(4096), 2);
        CopyBuffer port1Second = new CopyBuffer(ByteBuffer.allocateDirect(4096), 3);
        new CopyBuffer(ByteBuffer.allocateDirect(4096), 4);
        Object channel = new Object();

        CopyBuffer first = manager.AllocateNativeBuffer(1, channel, 1);
        CopyBuffer second = manager.AllocateNativeBuffer(1, channel, 1);
        // Sets make the order in which the pair is handed out irrelevant.
        assertEquals(Set.of(port1First, port1Second), Set.of(first, second));

        // The third request for 1 runs on its own thread because, with both buffers taken, it
        // blocks; the 300 ms timeout shows it waits rather than fails.
        FutureTask<CopyBuffer> third = new FutureTask<CopyBuffer>(() -> manager.AllocateNativeBuffer(1, channel, 1));
        new Thread(third).start();
        assertThrows(TimeoutException.class, () -> third.get(300, TimeUnit.MILLISECONDS));
        manager.Free(second);
        // Freeing second wakes the waiting request, which receives that very buffer.
        assertSame(second, third.get(5, TimeUnit.SECONDS));

        // For 3 the manager throws CopyBufferAllocationException instead of blocking.
        assertThrows(CopyBufferAllocationException.class, () -> manager.AllocateNativeBuffer(1, channel, 3));
    }
}

/*
 * Tests the SignatureFinder worker thread. A buffer and a base LBA go in through Find, the caller
 * waits for the scan, and FlushResults returns each matching sector's LBA with its signature
 * index, then empties itself.
 */
package DataMining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Buffers.CopyBuffer;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class SignatureFinderTest
{
    @Test
    public void FindsSignaturesAtSectorStartsWithinTheValidSize()
    {
        // Signatures are listed as a length byte followed by that many bytes, so MZ gets index 0
        // and PK 3 4 gets index 1.
        byte[] tree = { 2, 'M', 'Z', 4, 'P', 'K', 3, 4 };
        byte[] data = new byte[8 * 512];
        System.arraycopy(new byte[] { 'M', 'Z' }, 0, data, 1 * 512, 2);
        System.arraycopy(new byte[] { 'M', 'Z' }, 0, data, 3 * 512 + 10, 2);
        System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, data, 5 * 512, 4);
        System.arraycopy(new byte[] { 'M', 'Z' }, 0, data, 7 * 512, 2);
        CopyBuffer buffer = new CopyBuffer(data.length);
        buffer.FillBuffer(data);
        // With a valid size of 7 sectors, the MZ in sector 7 is ignored. The MZ in sector 3 sits
        // at offset 10, not at the sector start.
        buffer.SetSize(7 * 512);

        Object monitor = new Object();
        SignatureFinder finder = new SignatureFinder(tree, monitor);
        finder.start();
        finder.Find(buffer, 1000L);
        finder.WaitWhileProcessing();

        // Base LBA 1000 plus sector 1 gives 1001 for MZ, and plus sector 5 gives 1005 for PK.
        assertEquals(Map.of(1001L, 0, 1005L, 1), finder.FlushResults());
        // A second flush is empty because the first one took every result.
        assertTrue(finder.FlushResults().isEmpty());
        finder.Stop();
        synchronized (monitor)
        {
            monitor.notifyAll();
        }
    }

    @Test
    public void StopEndsTheIdleWorker() throws Exception
    {
        SignatureFinder finder = new SignatureFinder(new byte[] { 2, 'M', 'Z' }, new Object());
        finder.start();
        // Waits until the worker is idle, so Stop is tested on a thread with nothing to do.
        while (finder.getState() != Thread.State.WAITING)
        {
            Thread.sleep(1);
        }
        finder.Stop();
        finder.join(2000);
        assertFalse(finder.isAlive());
    }
}

/*
 * Tests DiskThread through anonymous subclasses that override PerformAction. The test thread hands
 * the worker a block with NotifyToPerformAction, waits in WaitActionPerforming, then reads
 * ActionResult, and the same worker is reused for each later block. The second test checks that a
 * caller interrupted during WaitActionPerforming still has its interrupt flag set afterwards.
 */
package DalmeTix.Threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATADeviceException;
import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Emulators.EmulatedController;
import DalmeTix.Emulators.EmulatedDisk;
import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import Threading.DiskOperationResult;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiskThreadTest
{
    /** What a read action found: the block's first LBA and the disk's answer. */
    private static final class ReadResult extends DiskOperationResult
    {
        private final String __Text;

        /**
         * Joins the LBA and the SCSI result into one string, such as "0 scsiOk", so a single
         * assertEquals checks both.
         */
        private ReadResult(long lba, SCSIResult result)
        {
            this.__Text = lba + " " + result;
        }
    }

    @Test
    public void ASubclassReadsEachNotifiedBlockUntilStopped()
    {
        EmulatedController controller = new EmulatedController(0, "Emu", "Emu");
        EmulatedChannel channel = new EmulatedChannel(controller, (byte) 0);
        controller.Channels().add(channel);
        // The assertions below expect this disk to read the block at LBA 0 cleanly and to fail on
        // the block at LBA 96.
        EmulatedDisk disk = EmulatedDisk.CreateWithReadErrors(channel, 1000000L, 1, 100L);
        DiskThread worker = new DiskThread()
        {
            @Override
            protected void PerformAction()
            {
                try
                {
                    // Runs on the worker thread, where __CurrentBlock is the block given to the
                    // latest NotifyToPerformAction.
                    CopyBuffer buffer = disk.ReadSectors(__CurrentBlock, IOMode.DMA, 20000, false);
                    __ActionResult = new ReadResult(__CurrentBlock.LBA(), buffer.Result().SCSIResult());
                    // The result is copied into the text first, so the buffer can go back to the
                    // shared manager straight away.
                    CopyBufferManager.Instance().Free(buffer);
                }
                catch (ATADeviceException e)
                {
                    // PerformAction declares no checked exceptions, so the device exception is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            }
        };
        worker.start();

        worker.NotifyToPerformAction(new Block(0L, 8));
        worker.WaitActionPerforming();
        // WaitActionPerforming has returned, so ActionResult belongs to the block at LBA 0 and not
        // to an earlier one.
        assertEquals("0 scsiOk", ((ReadResult) worker.ActionResult()).__Text);
        worker.NotifyToPerformAction(new Block(96L, 8));
        worker.WaitActionPerforming();
        assertEquals("96 scsiError", ((ReadResult) worker.ActionResult()).__Text);

        worker.Stop();
        // This assertion comes straight after Stop, so it expects Stop to return only once the
        // worker thread has ended.
        assertFalse(worker.isAlive());
    }

    @Test
    public void ACallerInterruptedWhileWaitingForTheActionKeepsItsInterrupt() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        DiskThread worker = new DiskThread()
        {
            @Override
            protected void PerformAction()
            {
                try
                {
                    // The action stays unfinished until the latch opens, so the caller below is
                    // sure to wait.
                    release.await();
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
                __ActionResult = new DiskOperationResult();
            }
        };
        worker.start();
        worker.NotifyToPerformAction(new Block(0L, 8));

        AtomicBoolean interrupted = new AtomicBoolean();
        Thread caller = new Thread(() -> {
            // The caller sets its interrupt flag before it waits, so the wait starts already
            // interrupted.
            Thread.currentThread().interrupt();
            worker.WaitActionPerforming();
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        caller.start();
        // Polls until the caller is BLOCKED inside WaitActionPerforming, or has ended, so the
        // release comes only after the wait has begun.
        while (caller.isAlive() && caller.getState() != Thread.State.BLOCKED)
            Thread.sleep(1);
        release.countDown();
        caller.join();
        worker.Stop();
        assertTrue(interrupted.get());
    }
}

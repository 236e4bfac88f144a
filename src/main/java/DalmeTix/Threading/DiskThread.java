/*
 * Runs disk actions one at a time on a dedicated high-priority thread, handing each block over
 * from callers through two monitors. NotifyToPerformAction waits for any running action to end,
 * stores the block, sets __ActionStarted and wakes run. run then calls ProcessAction, which drives
 * the subclass's pre-action, action and post-action steps and records timings and a short history
 * of blocks with their results. start must come first: for disks not on an AHCI controller it
 * resets the channel, and if the disk does not become ready it marks the thread stopped without
 * starting it. Stop wakes the loop and joins the thread.
 */
package DalmeTix.Threading;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Block;
import Common.Enums.ATAResult;

import Threading.BlockWithResult;
import Threading.DiskOperationResult;

import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

public abstract class DiskThread extends Thread
{
    /**
     * Caps __BlockHistory; once 20 entries are held, the oldest one is dropped before the next is
     * added.
     */
    private static final int MAX_BLOCK_HISTORY_SIZE = 20;

    protected DiskOperationResult __ActionResult;

    protected Block __CurrentBlock;

    protected LinkedList<BlockWithResult> __BlockHistory;

    protected final ATADisk __Disk;

    protected final static Object __CommonMonitor = new Object();

    protected boolean __Stopped;

    protected ATAResult __WaitReadyResult;

    /**
     * run holds this monitor while ProcessAction executes and notifies it afterwards, so
     * WaitActionPerforming wakes when an action ends.
     */
    protected final Object __ActionPerformingMonitor;

    protected final Object __StartActionMonitor;
    /**
     * Set by NotifyToPerformAction or Stop to release run's wait, and cleared in ProcessAction's
     * finally block once the action ends.
     */
    protected boolean __ActionStarted;

    protected long __LastActionTime;

    /**
     * Shared by every DiskThread: the System.nanoTime reading at the most recent action end,
     * meaningful only as a difference from another nanoTime reading.
     */
    protected static long __AnyDiskActionTime = 0L;

    protected Exception __StopException;

    /**
     * Leaves __Disk null, which makes start skip the channel reset and the ready wait.
     */
    protected DiskThread()
    {
        super();
        __Disk = null;
        __BlockHistory = new LinkedList<>();
        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();

        setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                AtolaLogger.WriteError(e);
            }
        });
    }
    public DiskThread(ATADisk disk)
    {
        super();

        if (disk == null)
            throw new IllegalArgumentException("disk");

        __Disk = disk;
        __Stopped = false;
        __BlockHistory = new LinkedList<>();
        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();

        __ActionStarted = false;

        setPriority(Thread.MAX_PRIORITY);

        setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                AtolaLogger.WriteError(e);
            }
        });
    }

    protected void ProcessAction()
    {
        long startTime = System.nanoTime();
        try
        {
            // UpdateCurrentBlock must have stored a block first; without one, the action is logged
            // as unexpected and skipped.
            if (__CurrentBlock == null)
                throw new UnsupportedOperationException(Thread.currentThread().getName()
                        + " - ProcessAction() : __CurrentBlock == null");
            PerformPreActions();

            PerformAction();
            // A subclass must set __ActionResult unless the thread was stopped during the action;
            // otherwise the post-actions are skipped and the error is logged.
            if (!__Stopped && __ActionResult == null)
                throw new UnsupportedOperationException(Thread.currentThread().getName()
                        + " - ProcessAction() : __ActionResult == null");

            PerformPostActions();
        }
        catch (ClosedChannelException e)
        {
            // A ClosedChannelException is logged only as a warning; any other exception, including
            // the checks above, is logged as unexpected, and neither one ends the thread.
            AtolaLogger.WriteWarning(e);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteUnexpected(e);
        }
        finally
        {
            // Always runs, so __ActionStarted drops back to false and callers waiting in
            // WaitActionPerforming can go on even after a failure.
            __ActionStarted = false;
            __CurrentBlock = null;
            long endTime = System.nanoTime();
            __AnyDiskActionTime = endTime;
            // Converts nanoseconds to milliseconds with truncation, e.g. 2,750,000 ns gives 2 ms.
            __LastActionTime = (endTime - startTime)/1000000L;
        }
    }

    protected abstract void PerformAction() throws ClosedChannelException;

    protected void PerformPreActions() { }

    protected void HandleException(Exception e)
    {
        AtolaLogger.WriteCritical(e);
    }

    protected void PerformPostActions()
    {
        // No history entry is added for an action cut short by Stop.
        if (__Stopped)
            return;
        if (__BlockHistory.size() == MAX_BLOCK_HISTORY_SIZE)
            __BlockHistory.remove();
        BlockWithResult blockWithResult = new BlockWithResult(__CurrentBlock, __ActionResult);
        __BlockHistory.add(blockWithResult);
    }

    protected void OnFinishProcess()
    {
    }

    protected void UpdateCurrentBlock(Block block)
    {
        if (block == null)
            throw new IllegalArgumentException("block");
        if ((int) block.LBCount() < 0)
            throw new IllegalArgumentException("Integer value of block.LBCount() < 0");

        __CurrentBlock = block;
        __ActionResult = null;
    }

    public void Stop()
    {
        // Setting __Stopped before the notify lets run see it right after waking and return
        // without processing.
        __Stopped = true;
            synchronized (__StartActionMonitor)
            {
                // __ActionStarted is forced to true so that run's wait loop breaks even if run has
                // not started waiting yet.
                __ActionStarted = true;
                __StartActionMonitor.notify();
            }
            try
            {
                join();
            }
            catch (InterruptedException ex)
            {
                AtolaLogger.WriteError(ex);
            }
            finally
            {
                __ActionStarted = false;
            }
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                // Wait until NotifyToPerformAction() or Stop() signals the monitor
                synchronized (__StartActionMonitor)
                {
                    try
                    {
                        // The flag is checked before waiting, so a signal sent before run reaches
                        // wait is not lost.
                        while (true)
                        {
                            if (__ActionStarted)
                                break;
                            __StartActionMonitor.wait();
                            if (__Stopped)
                                break;
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    }

                    // The perform monitor is taken while the start monitor is still held, so
                    // NotifyToPerformAction cannot store a new block until this action is done.
                    synchronized (__ActionPerformingMonitor)
                    {
                        if (__Stopped)
                            return;
                        ProcessAction();
                        __ActionPerformingMonitor.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception that escapes the loop ends the thread; OnFinishProcess still runs
            // afterwards.
            HandleException(e);
        }
        finally
        {
            OnFinishProcess();
        }
    }

    public void NotifyToPerformAction(Block block)
    {
        if (block == null)
            throw new IllegalArgumentException("block");

        if (__Stopped)
            return;

        // Waits for any running action, so a new block never replaces __CurrentBlock in the middle
        // of an action.
        WaitActionPerforming();
        if (__Stopped)
            return;


        synchronized (__StartActionMonitor)
        {
            UpdateCurrentBlock(block);
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }
    }


    @Override
    public void start()
    {
        // AHCI controllers skip the reset and the ready wait; other controllers must report ataOk,
        // or the thread is marked stopped and never started.
        if (__Disk != null && !(__Disk.Channel().Controller() instanceof AHCIController))
        {
            __Disk.Channel().Reset(__Disk.Location());
            __WaitReadyResult = __Disk.WaitRDY(ATAConstants.READY_TIMEOUT);
            if (!__WaitReadyResult.equals(ATAResult.ataOk))
            {
                __Stopped = true;
                return;
            }
        }
        super.start();
        try {
            // The caller pauses 400 ms after starting the thread before returning.
            Thread.sleep(400);
        } catch (InterruptedException ex) {
            AtolaLogger.WriteWarning(ex);
        }
    }

    public void WaitActionPerforming()
    {
        // Loops while an action runs; wait(0, 100) waits about a millisecond per pass, and a stop
        // or an interrupt ends the loop early, with the interrupt flag restored.
        while (__ActionStarted)
            synchronized (__ActionPerformingMonitor)
            {
                try {
                    if (__Stopped)
                        break;
                    __ActionPerformingMonitor.wait(0, 100);
                } catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
    }

    public DiskOperationResult ActionResult()
    {
        return __ActionResult;
    }

    public long LastActionTime()
    {
        return __LastActionTime;
    }

    public ATAResult WaitReadyResult()
    {
        return __WaitReadyResult;
    }

    public final ATADisk Disk()
    {
        return __Disk;
    }

    public static long AnyDiskActionTime()
    {
        return __AnyDiskActionTime;
    }

    public Exception StopException()
    {
        return __StopException;
    }


    public final boolean Stopped()
    {
        return __Stopped;
    }

    public static void UpdateAnyDiskAction()
    {
        __AnyDiskActionTime = System.nanoTime();
    }


}

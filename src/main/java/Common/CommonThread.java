package Common;

/**
 * Runs the actions of one disk, one at a time.
 * The thread waits on the action monitor; after each action it stores the result, clears the allowed flag
 * and notifies the result monitor.
 */
public class CommonThread extends Thread
{
    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    /**
     * A non-null action is pending; run takes it and resets it to null under the action monitor.
     */
    private IMethodInvoker __Action;
    private Object[] __Params;
    /**
     * Result and the flags are volatile because callers read them without either monitor.
     */
    private volatile Object __Result;
    private volatile boolean __IsActionAllowed;
    private volatile boolean __Stopped;

    public CommonThread(Object actionMonitor, Object resultMonitor)
    {
        this.__ActionMonitor = actionMonitor;
        this.__ResultMonitor = resultMonitor;
    }

    public void SetThreadName(String name)
    {
        setName(name);
    }
    //
    // Stores the next action; the flag is set before returning.
    //
    public void SetAction(IMethodInvoker action, Object[] params)
    {
        // Does not wake the thread: it waits until Notify is called.
        synchronized (this.__ActionMonitor)
        {
            this.__Action = action;
            this.__Params = params;
            // Cleared so a caller cannot read the previous action's result.
            this.__Result = null;
            this.__IsActionAllowed = true;
        }
    }
    //
    // Wakes the thread to run the stored action with these parameters.
    //
    public void Notify(Object[] params)
    {
        synchronized (this.__ActionMonitor)
        {
            // These parameters replace the ones stored by SetAction.
            this.__Params = params;
            this.__ActionMonitor.notifyAll();
        }
    }

    public boolean IsActionAllowed()
    {
        return this.__IsActionAllowed;
    }

    public Object Result()
    {
        return this.__Result;
    }

    public void Stop()
    {
        this.__Stopped = true;
    }

    public boolean Stopped()
    {
        return this.__Stopped;
    }

    @Override
    public void run()
    {
        try
        {
            while (!this.__Stopped)
            {
                IMethodInvoker action;
                Object[] params;
                synchronized (this.__ActionMonitor)
                {
                    // The loop guards against spurious wakeups and against a Notify that arrives
                    // with no pending action.
                    while (!this.__Stopped && this.__Action == null)
                    {
                        this.__ActionMonitor.wait();
                    }
                    if (this.__Stopped)
                    {
                        break;
                    }
                    action = this.__Action;
                    params = this.__Params;
                    // Cleared under the monitor so each SetAction leads to one run.
                    this.__Action = null;
                }

                Object result = null;
                try
                {
                    // Runs outside the action monitor so SetAction and Notify do not block while
                    // it works.
                    result = action.Run(params);
                }
                catch (Exception e)
                {
                    // After an exception the result stays null, and the waiter is still notified.
                    AtolaLogger.WriteError(e);
                }

                synchronized (this.__ResultMonitor)
                {
                    // The result is written before the flag drops, so a caller that sees
                    // IsActionAllowed false also sees this result.
                    this.__Result = result;
                    this.__IsActionAllowed = false;
                    this.__ResultMonitor.notifyAll();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Interrupted while idle: the thread ends.
        }
        finally
        {
            // Set on every exit, interruption included, so Stopped() reports it.
            this.__Stopped = true;
        }
    }
}

package DalmeTix.Commands;

/**
 * Runnable whose run stores its outcome in __Result for callers to read afterwards.
 */
public abstract class CommandBase implements Runnable
{
    protected Object __Result = null;

    public Object Result(){
        return __Result;
    }

    public void run() {
        throw new UnsupportedOperationException("Implement in child classes.");
    }
}

package Common;

/**
 * An action run by a CommonThread.
 */
public interface IMethodInvoker
{
    /**
     * Arguments and result are untyped, so each implementation decides what it takes and returns.
     */
    Object Run(Object... params);
}

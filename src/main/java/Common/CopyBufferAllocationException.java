package Common;

/**
 * A copy buffer could not be allocated.
 */
public class CopyBufferAllocationException extends Exception
{
    public CopyBufferAllocationException(String message)
    {
        // This is a checked exception, so every caller of the Allocate methods must handle or
        // declare it.
        super(message);
    }
}

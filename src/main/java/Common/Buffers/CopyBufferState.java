package Common.Buffers;

/**
 * State of a CopyBuffer: Free (in its pool, or a placeholder) or Allocated (reference count above zero).
 */
public enum CopyBufferState
{
    Free,
    /**
     * Set by Allocate; it returns to Free when the last reference is released.
     */
    Allocated
}

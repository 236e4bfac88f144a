package Threading;

/**
 * Result of one action of a DalmeTix.Threading.DiskThread; the subclasses of DiskThread give it its content.
 */
public class DiskOperationResult
{
    /**
     * It holds no state of its own; the subclasses add the fields.
     */
    public DiskOperationResult()
    {
    }
}

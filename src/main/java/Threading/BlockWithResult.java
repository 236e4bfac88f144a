package Threading;

import Common.Block;

/**
 * Entry of the block history of a DalmeTix.Threading.DiskThread: a block and the result of its action
 * (null when the thread was stopped).
 */
public class BlockWithResult
{
    /**
     * Both fields are final, so an entry never changes once it is in the history.
     */
    private final Block __Block;
    private final DiskOperationResult __Result;

    public BlockWithResult(Block block, DiskOperationResult result)
    {
        this.__Block = block;
        this.__Result = result;
    }

    public Block Block()
    {
        return this.__Block;
    }

    public DiskOperationResult Result()
    {
        return this.__Result;
    }
}

package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;

/**
 * Receives the blocks read ahead in SourceToHost imaging mode; the listener owns the buffers it receives.
 */
public interface IBlockReceivedListener
{
    /**
     * Called for each block read ahead, together with the buffer holding it.
     */
    void Received(CopyBuffer buffer, Block block);
}

/*
 * Holds four pairs of direct 2 MiB copy buffers with ids 0 to 7 and exposes them through
 * NativeBuffers. The pairs are built in order, so pair n holds ids 2n and 2n+1.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAController;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

public class EmulatedController extends ATAController
{
    /**
     * The field initializer runs after the superclass constructor returns, so the list is not yet
     * set while that constructor runs.
     */
    private ImmutableList<CopyBuffer[]> __NativeBuffers = ImmutableList.of(
            new CopyBuffer[]{
                    CreateBuffer(0),
                    CreateBuffer(1)
            },
            new CopyBuffer[]{
                    CreateBuffer(2),
                    CreateBuffer(3)
            },
            new CopyBuffer[]{
                    CreateBuffer(4),
                    CreateBuffer(5)
            },
            new CopyBuffer[]{
                    CreateBuffer(6),
                    CreateBuffer(7)
            }
    );

    public EmulatedController(int uniqueIndexBase, String description, String friendlyName)
    {
        super(uniqueIndexBase, description, friendlyName);
    }

    private CopyBuffer CreateBuffer(int id)
    {
        // Each buffer takes 2,097,152 bytes of direct memory, outside the Java heap, which is 16
        // MiB for all eight.
        return new CopyBuffer(ByteBuffer.allocateDirect(2097152), id);
    }

    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        return __NativeBuffers;
    }
}

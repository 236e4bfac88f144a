package Common.Buffers;

/**
 * Marker of the objects that allocate copy buffers for themselves (ATADisk).
 */
public interface CopyBufferAllocatable
{
}

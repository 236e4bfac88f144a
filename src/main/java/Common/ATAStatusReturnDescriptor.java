/*
 * Scans SCSI sense data for the ATA Status Return descriptor and extracts the 48-bit LBA it
 * carries. The LBA stays 0 when the buffer is null, too short, not in descriptor format, or has no
 * such descriptor.
 */
package Common;

/**
 * The SAT ATA Status Return descriptor (code 09h) of descriptor-format sense data.
 */
public class ATAStatusReturnDescriptor
{
    private static final int DESCRIPTOR_CODE = 0x09;
    private static final int DESCRIPTOR_LENGTH = 14;
    private static final int FIRST_DESCRIPTOR_OFFSET = 8;

    private long __LBA;

    public ATAStatusReturnDescriptor(byte[] senseBuffer)
    {
        this.__LBA = 0;
        if (senseBuffer == null || senseBuffer.length < FIRST_DESCRIPTOR_OFFSET)
        {
            return;
        }
        // Response code 0x72 with the top bit masked out marks descriptor-format sense;
        // fixed-format sense data is ignored.
        if ((senseBuffer[0] & 0x7F) != 0x72)
        {
            return;
        }
        // Byte 7 holds the additional sense length, so descriptors end at 8 plus that value,
        // capped by the array length.
        int end = Math.min(senseBuffer.length, FIRST_DESCRIPTOR_OFFSET + (senseBuffer[7] & 0xFF));
        int offset = FIRST_DESCRIPTOR_OFFSET;
        while (offset + 1 < end)
        {
            int code = senseBuffer[offset] & 0xFF;
            // Each descriptor's length byte excludes its two header bytes, so the walk advances by
            // length byte + 2.
            int length = 2 + (senseBuffer[offset + 1] & 0xFF);
            if (code == DESCRIPTOR_CODE && offset + DESCRIPTOR_LENGTH <= senseBuffer.length)
            {
                // The LBA bytes are interleaved: bytes 7, 9 and 11 supply bits 0 to 23, and bytes
                // 6, 8 and 10 supply bits 24 to 47.
                this.__LBA = ((long) (senseBuffer[offset + 7] & 0xFF))
                        | ((long) (senseBuffer[offset + 9] & 0xFF) << 8)
                        | ((long) (senseBuffer[offset + 11] & 0xFF) << 16)
                        | ((long) (senseBuffer[offset + 6] & 0xFF) << 24)
                        | ((long) (senseBuffer[offset + 8] & 0xFF) << 32)
                        | ((long) (senseBuffer[offset + 10] & 0xFF) << 40);
                return;
            }
            offset += length;
        }
    }

    public long LBA()
    {
        return this.__LBA;
    }
}

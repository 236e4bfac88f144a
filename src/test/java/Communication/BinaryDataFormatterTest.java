/*
 * Serializes values into byte arrays little-endian and back to back, with no tags or length
 * prefixes, then reads them with a cursor. TakeIntegerBytes and TakeByte advance the cursor,
 * IncreaseDeserializationCursor skips it ahead, and Reinitialize resets it before the second array
 * is read.
 */
package Communication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class BinaryDataFormatterTest
{
    @Test
    public void PackedLittleEndianValuesReadBackWithTheCursor()
    {
        BinaryDataFormatter formatter = new BinaryDataFormatter();

        // SCT key sector (ATADisk.PrepareForSCT): short action, short function, long LBA.
        byte[] sector = new byte[512];
        formatter.SerializeToArray(sector, new Object[] { (short) 1, (short) 2, 0x0123456789ABCDEFL });
        // Shorts 1 and 2 become bytes 01 00 02 00, which read back as the int 0x00020001. The long
        // follows as its low half 0x89ABCDEF, then its high half.
        assertEquals(0x00020001, formatter.TakeIntegerBytes(sector));
        assertEquals(0x89ABCDEF, formatter.TakeIntegerBytes(sector));
        assertEquals(0x01234567, formatter.TakeIntegerBytes(sector));
        // Byte 12 is still zero: the three values took exactly 2 + 2 + 8 = 12 bytes.
        assertEquals(0, sector[12]);
        formatter.Reinitialize();

        // BOT CBW (MSCBOTDevice.BotCommand): 31 bytes, no tags or length prefixes.
        byte[] cb = new byte[16];
        cb[0] = 0x28;
        cb[15] = 0x77;
        byte[] packet = new byte[32];
        formatter.SerializeToArray(packet, 0x43425355, 7, 4096, (byte) 0x80, (byte) 1, (byte) 16, cb);
        // Low byte first: byte 0 of the packet is the first value's least significant byte, 0x55.
        assertEquals(0x55, packet[0]);
        assertEquals(0x43425355, formatter.TakeIntegerBytes(packet));
        assertEquals(7, formatter.TakeIntegerBytes(packet));
        assertEquals(4096, formatter.TakeIntegerBytes(packet));
        assertEquals((byte) 0x80, formatter.TakeByte(packet));
        assertEquals(1, formatter.TakeByte(packet));
        assertEquals(16, formatter.TakeByte(packet));
        assertEquals(0x28, formatter.TakeByte(packet));
        // After 4 + 4 + 4 + 1 + 1 + 1 + 1 = 16 bytes the cursor sits on cb[1]; skipping 14 lands
        // on cb[15] at offset 30.
        formatter.IncreaseDeserializationCursor(14);
        assertEquals(0x77, formatter.TakeByte(packet));
        // 4 + 4 + 4 + 1 + 1 + 1 + 16 = 31 bytes were written, so the 32nd byte is untouched.
        assertEquals(0, packet[31]);
    }
}

/*
 * Checks PatternBuffer on a four-sector buffer. Filling bytes 512 to 1023 with 0xA5 must leave the
 * rest zero, and Clear must zero all 2048 bytes. Freeing the buffer through CopyBufferManager must
 * mark it free.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;
import Common.Helper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class PatternBufferTest
{
    @Test
    public void FillAndClearABufferSmallerThan2MiB()
    {
        PatternBuffer pattern = new PatternBuffer(4 * 512, this);
        pattern.SetPatternType(FillType.Pattern, "A5");
        byte[] expected = new byte[4 * 512];
        Arrays.fill(expected, 512, 1024, (byte) 0xA5);
        // The first argument is a byte offset: 512 is the start of sector 1 of the four.
        pattern.Fill(512, Arrays.copyOfRange(expected, 512, 1024));
        assertArrayEquals(expected, Helper.GetBytesFromByteBuffer(pattern.Buffer().Buffer(), 4 * 512));

        pattern.Clear();
        assertArrayEquals(new byte[4 * 512], Helper.GetBytesFromByteBuffer(pattern.Buffer().Buffer(), 4 * 512));
        CopyBufferManager.Instance().Free(pattern.Buffer());
        assertTrue(pattern.Buffer().IsFree());
    }
}

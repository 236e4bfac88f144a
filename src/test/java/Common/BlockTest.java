/*
 * Checks that Block equality and hashing ignore the third constructor argument: a key built from
 * two arguments matches one with the same two plus 0 or 5, while changing the second or first
 * argument makes a different key.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class BlockTest
{
    @Test
    public void TwoAndThreeArgumentFormsAreTheSameKey()
    {
        Map<Block, Boolean> postponed = new HashMap<Block, Boolean>();
        postponed.put(new Block(2048L, 256), false);
        assertTrue(postponed.containsKey(new Block(2048L, 256, 0)));
        assertTrue(postponed.containsKey(new Block(2048L, 256, 5)));

        Map<Block, String> cache = new HashMap<Block, String>();
        cache.put(new Block(4096L, 128, 0), "read");
        assertEquals("read", cache.get(new Block(4096L, 128)));
        // Same start, 4096, but a different count, 256, is not the same key.
        assertFalse(cache.containsKey(new Block(4096L, 256)));
        assertFalse(cache.containsKey(new Block(4224L, 128)));
    }
}

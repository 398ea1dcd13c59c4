/*
 * Keeps a HashSet in step with a LongSet as the reference: a 60 by 60 grid of keys goes in, a
 * third comes out, and every grid key's membership must then agree. The second test checks addAll,
 * iteration and clear, with key 0 and a negative pixel among the keys.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The pixel sets that conquest and peace terms keep: packed x << 32 | y keys, 0 being pixel (0, 0). */
public class LongSetTest {

    private static long pixel(int x, int y) {
        // The mask stops a negative y from sign-extending over the x half, so pixel(-1, -1) is
        // 0xFFFFFFFF00000000 | 0xFFFFFFFF, that is -1L.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    @Test
    public void removalKeepsTheOtherKeysReachable() {
        LongSet set = new LongSet();
        Set<Long> expected = new HashSet<>();
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                set.add(pixel(x, y));
                expected.add(pixel(x, y));
            }
        }
        assertFalse(set.add(pixel(3, 4)));
        for (int x = 0; x < 60; x++) {
            // y starts at x % 3 and steps by 3, so each column loses 20 keys, 1200 of the 3600,
            // spread across the grid rather than in one block.
            for (int y = x % 3; y < 60; y += 3) {
                assertTrue(set.remove(pixel(x, y)));
                expected.remove(pixel(x, y));
            }
        }
        // Pixel (0, 0) was removed in the x = 0 pass, so a second removal must report false.
        assertFalse(set.remove(pixel(0, 0)));
        assertEquals(expected.size(), set.size);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                assertEquals(expected.contains(pixel(x, y)), set.contains(pixel(x, y)));
            }
        }
    }

    @Test
    public void iteratorYieldsEachKeyOnceIncludingPixelZero() {
        LongSet set = new LongSet();
        set.add(0L);
        set.add(pixel(5, 7));
        set.add(pixel(-1, -1));
        LongSet copy = new LongSet();
        copy.addAll(set);
        Set<Long> seen = new HashSet<>();
        for (LongSet.LongSetIterator it = copy.iterator(); it.hasNext; ) {
            assertTrue(seen.add(it.next()));
        }
        assertEquals(Set.of(0L, pixel(5, 7), pixel(-1, -1)), seen);
        copy.clear();
        assertTrue(copy.isEmpty());
        assertFalse(new LongSet.LongSetIterator(copy).hasNext);
    }
}

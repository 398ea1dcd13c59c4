/*
 * The mask rules region and scenario tools rest on: a bitmap pixel is in the mask when R+G+B is
 * over 400, and eroding keeps a cell only when its whole window, clipped to the map, is set.
 */
package app.cyrito;

import static org.junit.Assert.assertEquals;

import app.graphics.Bitmap2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.BeforeClass;
import org.junit.Test;

public class PixelMasksTest {
    @BeforeClass
    public static void loadNatives() {
        GdxNativesLoader.load();
    }

    private static boolean bit(long[] mask, int i) {
        return (mask[i >>> 6] & 1L << (i & 63)) != 0L;
    }

    @Test
    public void toBitMaskSetsPixelsBrighterThan400() {
        for (Pixmap.Format format : new Pixmap.Format[] {Pixmap.Format.RGBA8888, Pixmap.Format.RGB888}) {
            Bitmap2 bitmap = new Bitmap2(3, 2, format);
            bitmap.drawPixel(0, 0, 0xC8C804FF);  // 200+200+4 = 404: set
            bitmap.drawPixel(1, 0, 0xC8C800FF);  // exactly 400: clear
            bitmap.drawPixel(2, 1, 0xFFFFFFFF);  // white: set
            long[] mask = PixelMasks.toBitMask(bitmap);
            assertEquals(format.toString(), 1, mask.length);
            assertEquals(format.toString(), true, bit(mask, 0));
            assertEquals(format.toString(), false, bit(mask, 1));
            assertEquals(format.toString(), false, bit(mask, 3));
            assertEquals(format.toString(), true, bit(mask, 5));
            bitmap.dispose();
        }
    }

    @Test
    public void erodeKeepsCellsWhoseClippedWindowIsFull() {
        int w = 5, h = 5;
        long[] src = new long[1];
        for (int i = 0; i < w * h; i++) src[0] |= 1L << i;
        src[0] &= ~(1L << (2 * w + 4));  // hole at the right edge, (4, 2)
        long[] dst = new long[1];
        long[] tmp = new long[1];

        PixelMasks.dilateMask(src, dst, tmp, w, h, 1);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean nearHole = Math.abs(x - 4) <= 1 && Math.abs(y - 2) <= 1;
                assertEquals("cell " + x + "," + y, !nearHole, bit(dst, y * w + x));
            }
        }
    }
}

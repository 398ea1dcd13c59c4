/*
 * Packs pixel coordinates into one long: x in the high 32 bits, y in the low 32 bits.
 */
package app.editor;

/**
 * Point packing.
 */
public final class PointUtil {

    private PointUtil() {
    }

    public static long pack(int x, int y) { return ((long) x << 32) | (y & 0xFFFFFFFFL); }
}

/*
 * Turns a formable mask into a coarse coverage grid and, in the same pass, measures its overlap
 * with a packed bit set of the base map. build walks every pixel of the mask's bounding box and
 * counts covered pixels per cell. For covered pixels whose base bit is set, it adds one hit and
 * the grid value at that point. encodeCells then turns the counts into bytes. Results leave
 * through single-element arrays, so callers pass arrays of length 1 or null.
 */
package app.cyrito;

import com.badlogic.gdx.utils.Disposable;
import app.editor.LayoutMath;
import com.badlogic.gdx.graphics.Texture;
import ru.nortarex.david.cgs.game.FormableMask;
import ru.nortarex.david.cgs.game.MapAreas;

/**
 * Сеточное представление маски месторождения пула: маска {@link FormableMask}
 * сжимается в ячейки, каждая хранит покрытие 0..255.
 * <p>
 * {@link #build} заодно считает, сколько пикселей маски попадает в базовую
 * битовую маску, и суммирует по ним значения сетки.
 */
public final class DepositMask implements Disposable {

    /** Cells along the longer side of the mask; the cell size is derived from it. */
    private static final int DEPOSIT_MASK_CELL = 256;

    public final int offsetX, offsetY;
    public final int width, height;
    public final int cols, rows;
    public byte[] cells;
    public Texture texture;

    public DepositMask(int offsetX, int offsetY, int width, int height,
                        int cols, int rows, byte[] cells) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.cols = cols;
        this.rows = rows;
        this.cells = cells;
    }

    public static DepositMask build(FormableMask mask, long[] base, int baseW, int baseH,
                                     int[] outHits, MapAreas.MapGrid grid, double[] outBonus) {
        if (mask != null && mask.width > 0 && mask.height > 0) {
            // Cell size is the longer side divided by 256, rounded up: a 600-pixel side gives 3,
            // and anything up to 256 gives 1.
            int cell = Math.max(1, (Math.max(mask.width, mask.height) + DEPOSIT_MASK_CELL - 1)
                / DEPOSIT_MASK_CELL);
            int cols = LayoutMath.scaleIndex(mask.width, cell, 1, cell);
            int rows = LayoutMath.scaleIndex(mask.height, cell, 1, cell);
            int[] counts = new int[cols * rows];
            int hits = 0;
            double bonus = 0;
            for (int y = 0; y < mask.height; y++) {
                int gy = mask.originY + y;
                int row = (y / cell) * cols;
                // Rows outside the base are still counted into cells but never looked up in the
                // bit set.
                boolean inBase = base != null && gy >= 0 && gy < baseH;
                long off = (long) gy * baseW;
                for (int x = 0; x < mask.width; x++) {
                    int gx = mask.originX + x;
                    if (!mask.containsPoint(gx, gy)) continue;
                    counts[row + x / cell]++;
                    if (inBase && gx >= 0 && gx < baseW) {
                        long bit = off + gx;
                        // Bit index gy * baseW + gx is kept as a long: with baseW 100, gx 5 and gy
                        // 2 it is 205, which is word 3, bit 13.
                        if ((base[(int) (bit >>> 6)] & (1L << (bit & 63))) != 0L) {
                            hits++;
                            if (grid != null) bonus += grid.valueAt(gx, gy);
                        }
                    }
                }
            }
            if (outHits != null) outHits[0] = hits;
            if (outBonus != null) outBonus[0] = bonus;
            return new DepositMask(mask.originX, mask.originY, cols * cell, rows * cell,
                cols, rows, encodeCells(cell, counts));
        }
        // A null or empty mask still clears both outputs, so callers never read stale values.
        if (outHits != null) outHits[0] = 0;
        if (outBonus != null) outBonus[0] = 0;
        return null;
    }

    /** Scales per-cell pixel counts to rounded 0..255 coverage, saturating once half
     *  of the cell is covered. */
    public static byte[] encodeCells(int cell, int[] counts) {
        int cap = cell * cell;
        byte[] out = new byte[counts.length];
        for (int i = 0; i < counts.length; i++) {
            // With cell 3 (cap 9), 2 pixels give (1020 + 4) / 9 = 113, and 5 of 9 pixels already
            // reach 255. Values above 127 are stored as negative bytes.
            if (counts[i] != 0) out[i] = (byte) Math.min(255, (counts[i] * 510 + cap / 2) / cap);
        }
        return out;
    }

    @Override
    public void dispose() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        cells = null;
    }
}

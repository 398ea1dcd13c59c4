/*
 * The territory of a formable nation being edited: one bit per map cell (row-major), with a cell
 * count, a lazily recomputed bounding box and undo snapshots. Every drawing operation takes an
 * optional locked bit set (same layout): when adding, locked cells are left alone.
 */
package app.editing;

import app.cyrito.RunIndex;

import java.util.ArrayDeque;
import com.badlogic.gdx.utils.IntArray;

public class FormableMask {
    public final int width;
    public final int height;
    public final long[] bits;
    public int count;
    public int minX, minY, maxX = -1, maxY = -1;
    public boolean boundsDirty;
    public boolean active = true;
    public final ArrayDeque<long[]> undo = new ArrayDeque<long[]>();

    public FormableMask(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new long[(int) (((long) width * height + 63) >>> 6)];
    }

    /** True when bit index is set in the bit set. */
    public static boolean isMarked(int index, long[] set) {
        return set != null && (set[index >>> 6] & 1L << (index & 63)) != 0L;
    }

    public final boolean isSet(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && isMarked(y * width + x, bits);
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    /** Saves the current cells so an edit can be undone (at most 32 snapshots). */
    public final void pushUndo() {
        undo.push(bits.clone());
        while (undo.size() > 32) undo.removeLast();
    }

    private void setCell(int x, int y, boolean add, long[] locked) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        int i = y * width + x;
        boolean was = isMarked(i, bits);
        if (add && !was && !isMarked(i, locked)) {
            bits[i >>> 6] |= 1L << (i & 63);
            count++;
            boundsDirty = true;
        } else if (!add && was) {
            bits[i >>> 6] &= ~(1L << (i & 63));
            count--;
            boundsDirty = true;
        }
    }

    /** Sets or clears the cells of row y from x0 to x1 inclusive. */
    public final void fillSpan(int y, int x0, int x1, boolean add, long[] locked) {
        for (int x = Math.max(0, x0); x <= Math.min(width - 1, x1); x++) setCell(x, y, add, locked);
    }

    /** A round brush of the given radius centred on (cx, cy). */
    public final void paint(int cx, int cy, int radius, boolean add, long[] locked) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = (int) Math.sqrt((double) radius * radius - dy * dy);
            fillSpan(cy + dy, cx - half, cx + half, add, locked);
        }
    }

    /** The brush dragged along a straight line. */
    public final void drawLine(int x0, int y0, int x1, int y1, int radius, boolean add, long[] locked) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        while (true) {
            paint(x0, y0, radius, add, locked);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /** Adds or removes every cell of a province of the run index. */
    public final void applyProvince(RunIndex index, int province, boolean add) {
        for (int y = 0; y < Math.min(height, index.height); y++)
            for (int x = 0; x < Math.min(width, index.width); x++)
                if (index.find(x, y) == province) setCell(x, y, add, null);
    }

    /** Area of the set cells: per-row cell areas (by latitude) times scale. */
    public final double area(float[] cellAreas, float scale) {
        double sum = 0.0;
        for (int y = 0; y < height; y++) {
            int n = 0;
            for (int x = 0; x < width; x++) if (isMarked(y * width + x, bits)) n++;
            sum += n * (cellAreas != null && y < cellAreas.length ? cellAreas[y] : 1f);
        }
        return sum * scale;
    }

    public final void recomputeBounds() {
        minX = width;
        minY = height;
        maxX = -1;
        maxY = -1;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (isMarked(y * width + x, bits)) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
        boundsDirty = false;
    }

    /** The inclusive box (minX, minY, maxX, maxY) in out, or null when no cell is set. */
    public final int[] bounds(int[] out) {
        if (count == 0) return null;
        if (boundsDirty) recomputeBounds();
        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = maxY;
        return out;
    }

    /**
     * Flood-fill step over the box cols wide at (minX, minY): an empty cell not yet marked in
     * outside is marked and queued (as row * cols + col).
     */
    public final void visitOutside(int col, int row, int minX, int minY, int cols, long[] outside, IntArray queue) {
        int index = row * cols + col;
        if (isSet(minX + col, minY + row) || isMarked(index, outside)) return;
        outside[index >>> 6] |= 1L << (index & 63);
        queue.add(index);
    }
}

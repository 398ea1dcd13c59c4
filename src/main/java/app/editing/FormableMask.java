/*
 * The territory of the formable being edited in the formables editor: the editor's TileBitmap
 * (one bit per map cell, undo by recorded page deltas) under the names FormablesInputHandler uses.
 * pushUndo starts recording an edit; the editor ends it in commitEdit and keeps the delta.
 */
package app.editing;

import app.cyrito.RunIndex;
import app.cyrito.TileBitmap;
import com.badlogic.gdx.utils.IntArray;

public class FormableMask extends TileBitmap {
    /** Cleared while the editor has no formable to paint. */
    public boolean active = true;

    public FormableMask(int width, int height) {
        super(width, height);
    }

    /** True when bit index is set in the bit set; a null set has no bits. */
    public static boolean isMarked(int index, long[] set) {
        return set != null && TileBitmap.isSet(index, set);
    }

    public final boolean isSet(int x, int y) {
        return get(x, y);
    }

    /** Starts recording the cells an edit changes, so the edit can be undone. */
    public final void pushUndo() {
        startRecording();
    }

    public final void fillSpan(int y, int x0, int x1, boolean add, long[] locked) {
        fillRange(y, x0, x1, add, locked);
    }

    public final void paint(int cx, int cy, int radius, boolean add, long[] locked) {
        paintCircle(cx, cy, radius, add, locked);
    }

    public final void drawLine(int x0, int y0, int x1, int y1, int radius, boolean add, long[] locked) {
        paintLine(x0, y0, x1, y1, radius, add, locked);
    }

    /** Adds or removes every cell of one province (run value) of the index. */
    public final void applyProvince(RunIndex index, int province, boolean add) {
        fillRuns(index, province, add);
    }

    /** Area of the set cells: each row's cells weighted by that row's cell area, times scale. */
    public final double area(float[] cellAreas, float scale) {
        if (count == 0) return 0.0;
        if (boundsDirty) updateBounds();
        double sum = 0.0;
        for (int y = minY; y <= maxY; y++) {
            int n = 0;
            for (int x = minX; x <= maxX; x++) if (get(x, y)) n++;
            sum += n * (cellAreas != null && y < cellAreas.length ? cellAreas[y] : 1f);
        }
        return sum * scale;
    }

    public final void recomputeBounds() {
        updateBounds();
    }

    /** The inclusive box (minX, minY, maxX, maxY) in out, or null when no cell is set. */
    public final int[] bounds(int[] out) {
        return getBounds(out);
    }

    /** Flood step over the box cols wide at (minX, minY) marking empty cells reached from outside. */
    public final void visitOutside(int col, int row, int minX, int minY, int cols, long[] outside, IntArray queue) {
        floodStep(col, row, minX, minY, cols, outside, queue);
    }
}

/*
 * Holds a width-by-height grid of on/off cells packed 64 to a long in row-major order, along with
 * a running count of set cells, a bounding box that is recomputed lazily, and a changed rectangle
 * that builds up for redraws. Every edit goes through fillRange, which paintCircle, paintLine and
 * fillRuns build on; each edit updates count, grows the changed rectangle and marks the bounds
 * stale. Undo works in pages of PAGE_SIZE words. Between startRecording and endRecording,
 * fillRange snapshots each page before its first edit, and endRecording keeps only the pages whose
 * contents differ, as a PageDelta that applyDelta swaps back in. load resets all of this,
 * including any recording.
 */
package app.cyrito;

import app.editor.LayoutMath;

import java.util.ArrayList;
import java.util.Arrays;

import ru.nortarex.david.cgs.game.FormableMask;
import ru.nortarex.david.cgs.game.MapAreas;
import com.badlogic.gdx.utils.IntArray;

public class TileBitmap {
    public final int width;
    public final int height;
    /**
     * Cell (x, y) is bit index y * width + x, stored in word index >>> 6 at bit index & 63; with
     * width 100, cell (36, 1) is index 136, so word 2, bit 8.
     */
    public final long[] bits;
    /**
     * Number of set bits, kept in step by every write through the bitCount difference of the old
     * and new word.
     */
    public int count;

    /**
     * One flag per page of PAGE_SIZE words, true once that page has been snapshotted in the
     * current recording.
     */
    public final boolean[] pageDirty;
    public boolean recording;
    /**
     * Pages snapshotted in the current recording, matched by position with pageSnapshots.
     */
    public final IntArray pageIndices = new IntArray();
    /**
     * Copies of page contents taken before the first edit; each is PAGE_SIZE long even for the
     * shorter last page, and the unused tail stays zero.
     */
    public final ArrayList<long[]> pageSnapshots = new ArrayList<>();

    /** Number of bitmap words in one recorded page. */
    private static final int PAGE_SIZE = 256;

    /** Changed pages with the contents to swap in. Applying a delta stores
        the replaced contents back into it, so applying it again reverts it. */
    public static final class PageDelta {
        public final int[] pageIndices;
        public final long[][] pageData;

        public PageDelta(int[] pageIndices, long[][] pageData) {
            this.pageIndices = pageIndices;
            this.pageData = pageData;
        }
    }

    public TileBitmap(int width, int height) {
        // Sizes are clamped to at least 1, so the word array is never empty and divisions by width
        // cannot divide by zero.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // Word count rounded up, with the product taken in long; 100 by 3 is 300 cells, so (300 +
        // 63) >>> 6 gives 5 words.
        this.bits = new long[(int) (((long) this.width * this.height + 63) >>> 6)];
        this.pageDirty = new boolean[(bits.length + PAGE_SIZE - 1) / PAGE_SIZE];
    }

    public static boolean isSet(int index, long[] source) {
        return (source[index >>> 6] & (1L << (index & 63))) != 0;
    }

    /** Sets or clears every run of the given value; an index of another size is ignored. */
    public final void fillRuns(RunIndex runs, int value, boolean v) {
        // A value of -1 or an index of another size leaves the bitmap unchanged; the blocked mask
        // is null, so every matching run is filled completely.
        if (runs == null || value == -1) return;
        if (runs.width != width || runs.height != height) return;
        for (int y = 0; y < height; y++) {
            int[] rowStarts = runs.rowStarts;
            int end = rowStarts[y + 1];
            for (int run = rowStarts[y]; run < end; run++) {
                if (runs.runValues[run] != value) continue;
                int[] runX = runs.runStarts;
                int next = run + 1;
                // A run ends one cell before the next run's start, and a row's last run ends at
                // width - 1; with starts 0 and 30 and width 50, the runs cover 0..29 and 30..49.
                fillRange(y, runX[run], (next < rowStarts[y + 1] ? runX[next] : runs.width) - 1, v, null);
            }
        }
    }

    /** Bounding box of the set cells, recomputed lazily while boundsDirty is set. */
    public boolean boundsDirty = true;
    /**
     * Valid only after updateBounds; maxX below minX means no cell is set.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /** Rectangle changed since the last takeDirtyRect call. Coordinates are
        inclusive tile cells. A maximum below the minimum means nothing is pending. */
    public int dirtyMinX = Integer.MAX_VALUE;
    public int dirtyMinY = Integer.MAX_VALUE;
    public int dirtyMaxX = -1;
    public int dirtyMaxY = -1;

    public final boolean get(int x, int y) {
        // Coordinates off the grid read as unset, so neighbours past an edge count as empty.
        if (x < 0 || y < 0 || x >= width || y >= height) return false;
        int index = y * width + x;
        return (bits[index >>> 6] & (1L << (index & 63))) != 0;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final int[] getBounds(int[] bounds) {
        // Fills the caller's array with minX, minY, maxX, maxY as inclusive cells, or returns null
        // when no cell is set.
        if (count == 0) return null;
        if (boundsDirty) updateBounds();
        if (maxX < minX) return null;
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        return bounds;
    }

    /** Replaces the contents with the cells of the given mask. A missing mask or
        one of another size leaves the bitmap empty. */
    public final void load(FormableMask mask) {
        // Dropping the recording here means a later endRecording finds no pages and returns null.
        recording = false;
        clearPages();
        Arrays.fill(bits, 0L);
        count = 0;
        if (mask != null && mask.fullWidth == width && mask.fullHeight == height) {
            // The mask's own rectangle is clipped to the grid before scanning, so a negative
            // origin or an overhanging mask is handled.
            final int startY = Math.max(0, mask.originY);
            final int endY = Math.min(height, mask.originY + mask.height);
            final int startX = Math.max(0, mask.originX);
            final int endX = Math.min(width, mask.originX + mask.width);
            for (int y = startY; y < endY; y++) {
                final long row = (long) y * width;
                for (int x = startX; x < endX; x++) {
                    if (!mask.containsPoint(x, y)) continue;
                    final long bit = row + x;
                    bits[(int) (bit >>> 6)] |= 1L << (int) (bit & 63);
                    count++;
                }
            }
        }
        // No changed rectangle is left pending, so takeDirtyRect returns null right after a load
        // even though the contents changed.
        dirtyMinX = Integer.MAX_VALUE;
        dirtyMinY = Integer.MAX_VALUE;
        dirtyMaxX = -1;
        dirtyMaxY = -1;
        boundsDirty = true;
    }

    /**
     * Any earlier unfinished recording is discarded.
     */
    public final void startRecording() {
        recording = true;
        clearPages();
    }

    /**
     * The first pass counts the pages that really differ so the arrays can be sized exactly; pages
     * edited back to their original contents are dropped, and null means nothing changed. The
     * snapshot arrays go into the delta without being copied.
     */
    public final PageDelta endRecording() {
        recording = false;
        int changed = 0;
        for (int i = 0; i < pageIndices.size; i++) {
            if (!pageEquals(pageIndices.get(i), pageSnapshots.get(i))) changed++;
        }
        PageDelta delta = null;
        if (changed > 0) {
            int[] pages = new int[changed];
            long[][] data = new long[changed][];
            int write = 0;
            for (int i = 0; i < pageIndices.size; i++) {
                int page = pageIndices.get(i);
                long[] old = pageSnapshots.get(i);
                if (pageEquals(page, old)) continue;
                pages[write] = page;
                data[write] = old;
                write++;
            }
            delta = new PageDelta(pages, data);
        }
        clearPages();
        return delta;
    }

    /**
     * Each word is swapped: bits take the stored word and the delta receives the replaced one, so
     * applying the same delta alternately undoes and redoes. For width 100 and height 200 (313
     * words), page 1 covers words 256..312, cell indices 16384..19999, so full rows 163..199 are
     * marked changed.
     */
    public final void applyDelta(PageDelta delta) {
        for (int page = 0; page < delta.pageIndices.length; page++) {
            int start = delta.pageIndices[page] * PAGE_SIZE;
            long[] state = delta.pageData[page];
            // The last page may be shorter than PAGE_SIZE.
            int n = Math.min(PAGE_SIZE, bits.length - start);
            for (int i = 0; i < n; i++) {
                int bit = start + i;
                long old = bits[bit];
                long next = state[i];
                if (old == next) continue;
                count += Long.bitCount(next) - Long.bitCount(old);
                bits[bit] = next;
                state[i] = old;
            }
            long firstIndex = (long) start << 6;
            long lastIndex = Math.min((long) width * height - 1L, ((long) (start + n) << 6) - 1L);
            int firstRow = (int) (firstIndex / width);
            int lastRow = (int) (lastIndex / width);
            expandDirty(0, firstRow, width - 1, lastRow);
        }
        boundsDirty = true;
    }

    /** Copies and clears the rectangle changed since the previous call.
        A null return means nothing changed. */
    public final int[] takeDirtyRect(int[] out) {
        if (dirtyMaxX < dirtyMinX) return null;
        out[0] = dirtyMinX;
        out[1] = dirtyMinY;
        out[2] = dirtyMaxX;
        out[3] = dirtyMaxY;
        dirtyMinX = Integer.MAX_VALUE;
        dirtyMinY = Integer.MAX_VALUE;
        dirtyMaxX = -1;
        dirtyMaxY = -1;
        return out;
    }

    /**
     * Only the flags of recorded pages are reset, so the cost follows the number of pages touched
     * rather than the grid size.
     */
    public final void clearPages() {
        for (int i = 0; i < pageIndices.size; i++) pageDirty[pageIndices.get(i)] = false;
        pageIndices.size = 0;
        pageSnapshots.clear();
    }

    /**
     * Compares only the words that exist, so the zero tail of the last page's snapshot is ignored.
     */
    public final boolean pageEquals(int pageIndex, long[] state) {
        int start = pageIndex * PAGE_SIZE;
        int n = Math.min(PAGE_SIZE, bits.length - start);
        for (int i = 0; i < n; i++) if (bits[start + i] != state[i]) return false;
        return true;
    }

    /**
     * Grows the pending rectangle to include the given one; from the empty state, the first call
     * sets it exactly.
     */
    public final void expandDirty(int x0, int y0, int x1, int y1) {
        if (x0 < dirtyMinX) dirtyMinX = x0;
        if (y0 < dirtyMinY) dirtyMinY = y0;
        if (x1 > dirtyMaxX) dirtyMaxX = x1;
        if (y1 > dirtyMaxY) dirtyMaxY = y1;
    }

    /**
     * Sets or clears the cells x0..x1 inclusive on row y, clipped to the grid, and returns whether
     * any bit changed. When setting, cells whose bit is set in blocked (same word layout as bits)
     * are left alone; clearing ignores blocked.
     */
    public final boolean fillRange(int y, int x0, int x1, boolean v, long[] blocked) {
        if (y < 0 || y >= height) return false;
        if (x0 < 0) x0 = 0;
        if (x1 >= width) x1 = width - 1;
        if (x1 < x0) return false;

        final long start = (long) y * width + x0;
        final long end = (long) y * width + x1;
        final int first = (int) (start >>> 6);
        final int last = (int) (end >>> 6);
        if (recording) {
            // Every page touched by the row's words is copied before its first write in this
            // recording, even if nothing ends up changing; endRecording filters those pages out.
            for (int page = first / PAGE_SIZE; page <= last / PAGE_SIZE; page++) {
                if (pageDirty[page]) continue;
                pageDirty[page] = true;
                int copyStart = page * PAGE_SIZE;
                long[] state = new long[PAGE_SIZE];
                System.arraycopy(bits, copyStart, state, 0, Math.min(PAGE_SIZE, bits.length - copyStart));
                pageIndices.add(page);
                pageSnapshots.add(state);
            }
        }
        boolean changed = false;
        for (int word = first; word <= last; word++) {
            // For start bit 5 and end bit 9 in one word, -1L << 5 keeps bits 5..63 and -1L >>> 54
            // keeps bits 0..9, so their AND covers 5..9.
            long mask = -1L;
            if (word == first) mask &= -1L << (start & 63);
            if (word == last) mask &= -1L >>> (63 - (end & 63));

            long current = bits[word];
            long next = current;
            if (v) {
                if (blocked != null) mask &= ~blocked[word];
                next |= mask;
            } else next &= ~mask;
            // Unchanged words are skipped, so count and the changed rectangle reflect only real
            // changes.
            if (next == current) continue;
            count += Long.bitCount(next) - Long.bitCount(current);
            bits[word] = next;
            changed = true;
        }
        if (changed) {
            expandDirty(x0, y, x1, y);
            boundsDirty = true;
        }
        return changed;
    }

    /** Applies a circular brush. Returns whether any cell changed. */
    public final boolean paintCircle(int centerX, int centerY, int radius, boolean v, long[] blocked) {
        // A radius of zero or less paints a single cell.
        if (radius <= 0) return fillRange(centerY, centerX, centerX, v, blocked);
        boolean changed = false;
        // Using r * r + r instead of r * r widens the rows near the top and bottom; for radius 2
        // the limit is 6, giving half-widths 1, 2, 2, 2, 1 and row widths 3, 5, 5, 5, 3.
        long radiusSquared = (long) radius * radius + radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt(Math.max(0L, radiusSquared - (long) dy * dy));
            changed |= fillRange(centerY + dy, centerX - dx, centerX + dx, v, blocked);
        }
        return changed;
    }

    /** Paints circles along the line between two cells, spaced by half the
        radius, so that no gaps are left between the end points. */
    public final boolean paintLine(int fromX, int fromY, int toX, int toY, int radius, boolean v, long[] blocked) {
        // steps is the larger axis distance. Circles are placed at i = 0, stride, 2 * stride, ...
        // below steps, and one more at the end point. From (0,0) to (10,4) with radius 4 the
        // stride is 2, the circles fall at i = 0, 2, 4, 6, 8, and the y at i = 4 is round(1.6) =
        // 2.
        int dx = toX - fromX;
        int dy = toY - fromY;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int stride = Math.max(1, radius / 2);
        // Equal end points paint one circle.
        if (steps == 0) return paintCircle(fromX, fromY, radius, v, blocked);
        boolean changed = false;
        for (int i = 0; i < steps; i += stride) {
            float step = i;
            float total = steps;
            // x comes from LayoutMath.roundedQuotient on the same fraction, and y is rounded
            // directly.
            changed |= paintCircle(LayoutMath.roundedQuotient(dx * step, total, fromX),
                Math.round(dy * step / total) + fromY, radius, v, blocked);
        }
        return paintCircle(toX, toY, radius, v, blocked) | changed;
    }

    /** Marks and queues a cell of a flood region unless it was visited already
        or the bitmap cell at its map position is set. */
    public final void floodStep(int sx, int sy, int originX, int originY, int maximumWidth, long[] visited, IntArray cells) {
        // The visited grid is local with maximumWidth columns and is offset by the origin into map
        // coordinates. Set bitmap cells act as walls, while cells off the bitmap read as unset, so
        // sx and sy must be kept in range by the caller.
        int visitIndex = sy * maximumWidth + sx;
        if (isSet(visitIndex, visited)) return;
        if (get(originX + sx, originY + sy)) return;
        visited[visitIndex >>> 6] |= 1L << (visitIndex & 63);
        cells.add(visitIndex);
    }

    /**
     * Y extremes come from each word's lowest and highest set bits. X extremes come directly from
     * those bits only when both lie in one row; otherwise every bit is visited, since a word
     * spanning two rows can hold its smallest x anywhere (with width 100, word 1 covers indices
     * 64..127 across rows 0 and 1).
     */
    public final void updateBounds() {
        boundsDirty = false;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -1;
        maxY = -1;
        if (count == 0) return;
        final long cellCount = (long) width * height;
        for (int word = 0; word < bits.length; word++) {
            long value = bits[word];
            if (value == 0) continue;
            long base = (long) word << 6;
            long first = base + Long.numberOfTrailingZeros(value);
            // Clamped so that padding bits past the last cell are never taken as cells.
            long last = Math.min(cellCount - 1, base + 63 - Long.numberOfLeadingZeros(value));
            int firstY = (int) (first / width);
            int lastY = (int) (last / width);
            if (firstY < minY) minY = firstY;
            if (lastY > maxY) maxY = lastY;
            if (firstY == lastY) {
                int firstX = (int) (first % width);
                int lastX = (int) (last % width);
                if (firstX < minX) minX = firstX;
                if (lastX > maxX) maxX = lastX;
                continue;
            }
            while (value != 0) {
                int bit = Long.numberOfTrailingZeros(value);
                value &= value - 1;
                long index = base + bit;
                if (index >= cellCount) break;
                int x = (int) (index % width);
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
            }
        }
    }

    /** Counts the set cells that are also set in the given mask. */
    public final int countOverlap(long[] areaBits) {
        // Only the words covering the bounding rows are scanned, since no other word has set bits;
        // areaBits needs at least as many words as bits.
        if (count == 0 || areaBits == null) return 0;
        if (boundsDirty) updateBounds();
        if (maxX < minX) return 0;
        long start = (long) minY * width;
        long end = (long) maxY * width + width - 1;
        int startWord = (int) (start >>> 6);
        int endWord = (int) Math.min(bits.length - 1, end >>> 6);
        int total = 0;
        for (int word = startWord; word <= endWord; word++) {
            long value = bits[word];
            if (value != 0) total += Long.bitCount(value & areaBits[word]);
        }
        return total;
    }

    /** Sums the grid values of the cells set both here and in the given mask.
        A word lying within one row takes a single lookup when the grid has
        no regions; other words look up each set bit. */
    public final double sumWeighted(long[] areaBits, MapAreas.MapGrid conquest) {
        if (count == 0 || areaBits == null || conquest == null) return 0.0;
        if (boundsDirty) updateBounds();
        if (maxX < minX) return 0.0;
        final long start = (long) minY * width;
        final long end = (long) maxY * width + width - 1;
        final int startWord = (int) (start >>> 6);
        final int endWord = (int) Math.min(bits.length - 1, end >>> 6);
        double value = 0.0;
        for (int word = startWord; word <= endWord; word++) {
            // Cells set in both arrays.
            long assigned = bits[word] & areaBits[word];
            if (assigned == 0) continue;
            long wordBase = (long) word << 6;
            // A word lies in one row when its first and last indices share a row; with width 100,
            // word 2 covers 128..191, and both give row 1.
            if ((int) (wordBase / width) == (int) ((wordBase + 63) / width) && conquest.regionBounds.length <= 0) {
                int y = (int) (wordBase / width);
                value += Long.bitCount(assigned) * conquest.valueAt(0, y);
                continue;
            }
            while (assigned != 0) {
                int bit = Long.numberOfTrailingZeros(assigned);
                assigned &= assigned - 1;
                long index = wordBase + bit;
                int y = (int) (index / width);
                // Same as index % width, computed from the row already found.
                int x = (int) (index - y * (long) width);
                value += conquest.valueAt(x, y);
            }
        }
        return value;
    }

}

/*
 * Keeps two exclusive bits per cell of a row-major grid in lazily created long arrays. Writers are
 * synchronized: set and markCellsFromRegions each raise one flag and drop the other, and clear
 * discards both arrays. The readers answer false for a cell that is out of range or whose array is
 * missing.
 */
package app.editor;

/**
 * Dense bit grid holding two per-cell flags, "set" and "seen". Marking a
 * cell with one flag clears the other.
 *
 * Each flag is backed by a long array of size ceil(w*h/64), allocated
 * lazily; {@link #clear()} drops both arrays.
 */
public final class BitGrid {
    public final int width;
    public final int height;
    /**
     * A 100×10 grid has 1000 cells, so (1000 + 63) >> 6 gives 16 words.
     */
    public final int wordCount;

    public long[] setBits;
    public long[] seenBits;

    public BitGrid(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        // wordCount = ceil(w*h / 64). Use long to avoid int overflow on
        // huge grids (e.g. 5000×5000 = 25M bits → 390K longs).
        this.wordCount = (int) (((long) this.width * this.height + 63L) >> 6);
    }

    /**
     * No bounds check is made here; every caller checks the cell first.
     */
    public int index(int x, int y) {
        return y * width + x;
    }

    /** Drops both bit arrays; they are allocated again when next marked. */
    public synchronized void clear() {
        setBits = null;
        seenBits = null;
    }

    /**
     * Creates the requested array on first use, so arrays dropped by clear come back all zero.
     */
    public long[] bitsFor(boolean set) {
        int count = wordCount;
        if (set) {
            if (setBits == null) setBits = new long[count];
            return setBits;
        }
        if (seenBits == null) seenBits = new long[count];
        return seenBits;
    }

    public boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /** True if the cell's "seen" flag is set. */
    public boolean isSeenCell(int x, int y) {
        long[] bits = seenBits;
        if (bits == null || !inBounds(x, y)) return false;
        int idx = index(x, y);
        // Cell index 130 lives in word 130 >>> 6 = 2, at bit 130 & 63 = 2.
        return (bits[idx >>> 6] & (1L << (idx & 63))) != 0L;
    }

    /** True if the cell's "set" flag is set. */
    public boolean isSetCell(int x, int y) {
        long[] bits = setBits;
        if (bits == null || !inBounds(x, y)) return false;
        int idx = index(x, y);
        return (bits[idx >>> 6] & (1L << (idx & 63))) != 0L;
    }

    /**
     * Bulk-mark cells as "seen" and clear their "set" flag. Each run is
     * [y, x0, width] with end-exclusive x range. When {@code colors} is
     * given, cells outside it or whose {@code colors.get(x, y)} doesn't
     * match {@code expected} are skipped.
     * <p>The runs list's flat layout must end on a full triple; a trailing
     * partial entry (length not a multiple of 3) is silently skipped.
     */
    public synchronized void markCellsFromRegions(int[] regions,
                                            IntGrid colors,
                                            int expected) {
        if (regions == null || regions.length < 3) return;
        // The seen array is created even if no run ends up marking a cell.
        long[] bits = bitsFor(false);
        for (int r = 0; r + 2 < regions.length; r += 3) {
            int y      = regions[r];
            int x0     = regions[r + 1];
            int width  = regions[r + 2];
            if (y < 0 || y >= height || width <= 0) continue;
            if (colors != null && y >= colors.height) continue;
            // Runs are clipped to the grid on both sides: x0 = -5 with width 10 marks x = 0 to 4.
            int end = Math.min(this.width, x0 + width);
            for (int x = Math.max(0, x0); x < end; x++) {
                if (colors != null) {
                    if (x >= colors.width) continue;
                    if (colors.get(x, y) != expected) continue;
                }
                int idx = index(x, y);
                bits[idx >>> 6] |= 1L << (idx & 63);
                // Clearing the set bit never creates the set array; when it is missing, there is
                // nothing to clear.
                if (setBits != null) {
                    setBits[idx >>> 6] &= ~(1L << (idx & 63));
                }
            }
        }
    }

    /**
     * Mark a cell as "set" and clear the "seen" bit. Idempotent.
     */
    public synchronized void set(int x, int y) {
        if (!inBounds(x, y)) return;
        int idx = index(x, y);
        long[] bits = bitsFor(true);
        bits[idx >>> 6] |= 1L << (idx & 63);
        if (seenBits != null) seenBits[idx >>> 6] &= ~(1L << (idx & 63));
    }

}

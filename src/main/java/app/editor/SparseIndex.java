/*
 * Builds a compressed per-cell index over a width-by-height grid, listing for each cell the runs
 * of consecutive item indices (start and length) whose inclusive bounds cover it. build makes two
 * passes through BoundsSource, the first counting runs per cell and the second writing them, so
 * the source must report identical bounds both times. offsets holds cellCount+1 prefix sums, and
 * cell c's runs occupy indices and counts from offsets[c] up to offsets[c+1]-1.
 */
package app.editor;

import java.util.Arrays;

/**
 * Grid index that maps each cell to runs of consecutive item indices whose bounds cover it.
 */
public final class SparseIndex {

    public final int[] offsets;
    public final int[] indices;
    public final int[] counts;

    public SparseIndex(int[] offsets, int[] indices, int[] counts) {
        this.offsets = offsets;
        this.indices = indices;
        this.counts = counts;
    }

    public interface BoundsSource {
        /**
         * Writes minX, maxX, minY, maxY, all inclusive cell coordinates, into outBounds; returning
         * false skips the item. The bounds are used unclamped, so they must lie inside the grid.
         */
        boolean fillBounds(int itemIndex, int[] outBounds);
    }

    public static SparseIndex build(int itemCount, int width, int height, BoundsSource source) {
        int cellCount = width * height;
        int[] offsets = new int[cellCount + 1];
        int[] lastItem = new int[cellCount];
        int[] bounds = new int[4];
        // -2 rather than -1, so item 0, whose predecessor index is -1, always starts a new run.
        Arrays.fill(lastItem, -2);

        for (int i = 0; i < itemCount; i++) {
            if (!source.fillBounds(i, bounds)) continue;
            int minX = bounds[0];
            int maxX = bounds[1];
            int minY = bounds[2];
            int maxY = bounds[3];
            for (int y = minY; y <= maxY; y++) {
                int row = y * width;
                for (int x = minX; x <= maxX; x++) {
                    int idx = row + x;
                    // A run is counted only when the cell was not covered by the previous item;
                    // for example, items 0, 1 and 3 on one cell count two runs. Counts are stored
                    // one slot ahead so the prefix sum below yields start offsets.
                    if (lastItem[idx] != i - 1) offsets[idx + 1]++;
                    lastItem[idx] = i;
                }
            }
        }

        for (int i = 0; i < cellCount; i++) offsets[i + 1] += offsets[i];

        int entryCount = offsets[cellCount];
        int[] entryIndices = new int[entryCount];
        int[] entryCounts = new int[entryCount];
        // The scratch array now holds each cell's next write position.
        int[] writePointers = lastItem;
        // Each cell's write position starts at its own offset; the first pass counted exactly
        // these runs, so pos never reaches offsets[idx+1].
        System.arraycopy(offsets, 0, writePointers, 0, cellCount);

        for (int i = 0; i < itemCount; i++) {
            if (!source.fillBounds(i, bounds)) continue;
            int minX = bounds[0];
            int maxX = bounds[1];
            int minY = bounds[2];
            int maxY = bounds[3];
            for (int y = minY; y <= maxY; y++) {
                int row = y * width;
                for (int x = minX; x <= maxX; x++) {
                    int idx = row + x;
                    int pos = writePointers[idx];
                    // Extend the cell's previous run when this item directly follows it.
                    if (pos > offsets[idx] && entryIndices[pos - 1] + entryCounts[pos - 1] == i) {
                        entryCounts[pos - 1]++;
                        continue;
                    }
                    // Items 0, 1 and 3 on one cell end up as runs (0, 2) and (3, 1).
                    entryIndices[pos] = i;
                    entryCounts[pos] = 1;
                    writePointers[idx] = pos + 1;
                }
            }
        }

        return new SparseIndex(offsets, entryIndices, entryCounts);
    }
}

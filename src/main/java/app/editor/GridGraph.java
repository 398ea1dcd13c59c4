/*
 * Stores a width-by-height map of integer values compactly as per-row runs, plus a map of
 * single-cell overrides that valueAt reads before the runs. fromRuns builds the runs from a dense
 * array. buildAdjacency turns the runs and overrides into a map from each positive value to the
 * set of positive values it borders, and CellIndex re-expresses such a map with sorted int
 * positions. collectCells, countNeighbors and computeSpans scan the runs against another grid or a
 * value, then apply the override cells. assignValue is the only mutator, and it clears
 * adjacencyCache and sortedIndex after writing overrides.
 */
package app.editor;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.badlogic.gdx.utils.IntSet;

/**
 * Run-length encoded grid of cell values with a per-cell override layer.
 *
 * Each row is stored as (start, value) runs. {@link #buildAdjacency()} derives which
 * positive values touch each other, and {@link #assignValue(int, Set)} writes single
 * cells into the override layer.
 */
public final class GridGraph {
    /**
     * Within a row the starts ascend, and run i covers the columns from its start up to the next
     * start, or up to columns for the last run.
     */
    public final int[][] rowStarts;   // [row][runIndex] -> startX
    public final int[][] rowValues;   // [row][runIndex] -> value
    /**
     * Readers treat columns as the right edge of every row's last run, whatever the length of the
     * source row.
     */
    public final int columns;
    public final int rows;
    /** columns and rows under the names the map code reads. */
    public final int width;
    public final int height;

    // Cached adjacency map; cleared by assignValue().
    public volatile HashMap adjacencyCache;

    // Cached index over an adjacency map.
    public volatile CellIndex cellIndex;
    // Cached value set; cleared by assignValue().
    public volatile IntSet sortedIndex;

    // Per-cell overrides keyed by {@link MapScreen#packIntPair}; read before the
    // run-length rows.
    public final HashMap extraEdges = new HashMap();

    public final Object lock = new Object();

    public GridGraph(int[][] rowStarts, int[][] rowValues, int width, int height) {
        this.rowStarts = rowStarts;
        this.rowValues = rowValues;
        this.columns = width;
        this.rows = height;
        this.width = width;
        this.height = height;
    }

    /**
     * Build a GridGraph by run-length encoding per-row cell values.
     * Clamps each row to {@code width}; a null row becomes a single run of -1.
     *
     * @param runs {@code [height][]} per-row cell values, or null.
     * @return a populated {@link GridGraph}, or null if {@code runs} is null or
     *         the dimensions are non-positive.
     */
    public static GridGraph fromBitmap(int[][] runs, int width, int height) {
        return fromRuns(runs, width, height);
    }

    public static GridGraph fromRuns(int[][] runs, int width, int height) {
        // Every y below height reads runs[y], so runs needs at least height entries.
        if (runs == null || width <= 0 || height <= 0) return null;
        int[][] rowStarts = new int[height][];
        int[][] rowValues = new int[height][];
        // A row clamped to width cells yields at most width runs, so width + 1 scratch slots
        // suffice; the two buffers are reused for every row and copied out trimmed.
        int cap = width + 1;
        int[] sb = new int[cap];
        int[] vb = new int[cap];
        for (int y = 0; y < height; y++) {
            int[] row = runs[y];
            if (row == null) {
                // Missing row: treat whole row as one run of -1.
                rowStarts[y] = new int[]{0};
                rowValues[y] = new int[]{-1};
                continue;
            }
            // Clamp to width.
            int limit = Math.min(width, row.length);
            // Starting from Integer.MIN_VALUE makes cell 0 open run 0 at x = 0 for any other
            // value.
            int last = Integer.MIN_VALUE;
            int n = 0;
            // Row [3, 3, 5, 5, 5, 3] with width 6 gives starts [0, 2, 5] and values [3, 5, 3]; row
            // [2] with width 6 gives starts [0] and values [2], which readers extend across all
            // six columns.
            for (int x = 0; x < limit; x++) {
                int v = row[x];
                if (v == last) continue;
                sb[n] = x; vb[n] = v; last = v; n++;
            }
            // Reached for a zero-length row, which then gets the same single -1 run as a null row.
            if (n == 0) { sb[0] = 0; vb[0] = -1; n = 1; }   // empty row -> one run of -1
            int[] s = new int[n]; System.arraycopy(sb, 0, s, 0, n);
            int[] v = new int[n]; System.arraycopy(vb, 0, v, 0, n);
            rowStarts[y] = s;
            rowValues[y] = v;
        }
        return new GridGraph(rowStarts, rowValues, width, height);
    }

    /**
     * Records an edge between {@code p} and {@code q} in both directions in
     * {@code map}; non-positive values and self-edges are ignored.
     */
    public static void addEdge(HashMap map, int p, int q) {
        // Since -1 marks missing rows and cells outside the grid, filtering non-positive values
        // keeps those out of the graph.
        if (p <= 0 || q <= 0 || p == q) return; // skip non-positive / self
        Set setP = (Set) map.get(p);
        // Keys and set members are autoboxed Integer values.
        if (setP == null) { setP = new HashSet(8); map.put(p, setP); }
        setP.add(q);
        Set setQ = (Set) map.get(q);
        if (setQ == null) { setQ = new HashSet(8); map.put(q, setQ); }
        setQ.add(p);
    }

    /**
     * Builds the adjacency map: values of consecutive runs in a row, values of
     * overlapping runs in consecutive rows, and every override cell with its four
     * neighbours.
     */
    public final HashMap buildAdjacency() {
        HashMap graph = new HashMap();
        // Within a row consecutive runs touch; this row and the next are walked with a
        // two-pointer merge that pairs every overlapping run and advances whichever run
        // ends first.
        for (int y = 0; y < rows; y++) {
            int[] sa = rowStarts[y];
            int[] va = rowValues[y];
            // Runs built by fromRuns never repeat a value next to each other, so every pair here
            // is a border between different values.
            for (int i = 0; i + 1 < sa.length; i++) { // consecutive runs in the row
                addEdge(graph, va[i], va[i + 1]);
            }
            if (y + 1 >= rows) continue;
            int[] sb = rowStarts[y + 1];
            int[] vb = rowValues[y + 1];
            int i = 0, j = 0;
            // Row A has starts [0, 3] and values [1, 2]; row B has starts [0, 2, 5] and values [1,
            // 3, 2]; columns is 6. The pair (1,1) is skipped as a self-edge, and B ends first at
            // 2, so j moves. Pair (1,3) follows; A ends first at 3, so i moves. Pair (2,3)
            // follows; B ends first at 5, so j moves. Pair (2,2) is skipped, and both runs end at
            // 6. Vertical edges found: 1-3 and 2-3.
            while (i < sa.length && j < sb.length) {
                addEdge(graph, va[i], vb[j]);
                int endA = (i + 1 < sa.length) ? sa[i + 1] : columns;
                int endB = (j + 1 < sb.length) ? sb[j + 1] : columns;
                if (endA < endB) i++;
                else if (endB < endA) j++;
                else { i++; j++; }
            }
        }
        // Each positive override cell touches its four neighbours.
        if (!extraEdges.isEmpty()) {
            Iterator it = extraEdges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Integer val = (Integer) e.getValue();
                if (val == null || val <= 0) continue;
                long key = ((Long) e.getKey()).longValue();
                // Coordinates are unpacked with x in the high 32 bits and y in the low 32 bits.
                int px = (int) (key >> 32);
                int py = (int) (key & 0xFFFFFFFFL);
                // valueAt returns -1 past the edge, which addEdge ignores, and it prefers a
                // neighbouring override over that cell's run value.
                addEdge(graph, val.intValue(), valueAt(px - 1, py));
                addEdge(graph, val.intValue(), valueAt(px + 1, py));
                addEdge(graph, val.intValue(), valueAt(px, py - 1));
                addEdge(graph, val.intValue(), valueAt(px, py + 1));
            }
        }
        return graph;
    }

    /**
     * Adds to {@code outCoords} the packed coordinates of every cell whose value here
     * is {@code value1} and whose value in {@code clipFiller} is {@code value2}.
     * The set is not cleared first.
     */
    public final void collectCells(IntGrid clipFiller, int value2, int value1, AbstractSet outCoords) {
        // A null clipFiller leaves outCoords untouched.
        if (clipFiller == null) return;
        int gridW = clipFiller.width;
        int gridH = clipFiller.height;
        // Run-length rows.
        int maxY = Math.min(rows, gridH);
        // Only the rows and columns present in both grids are scanned; clipFiller is indexed
        // row-major as py * width + px.
        for (int py = 0; py < maxY; py++) {
            int rowBase = py * gridW;
            int[] sa = rowStarts[py];
            int[] va = rowValues[py];
            int maxX = Math.min(columns, gridW);
            for (int i = 0; i < sa.length; i++) {
                // Runs holding another value are skipped without visiting their cells, so the work
                // is proportional to the cells of value1 runs.
                if (va[i] != value1) continue;
                int xStart = sa[i];
                int xEnd = (i + 1 < sa.length) ? sa[i + 1] : maxX;
                if (xEnd > maxX) xEnd = maxX;
                for (int px = xStart; px < xEnd; px++) {
                    if (clipFiller.getFlat(rowBase + px) == value2
                            && !extraEdges.containsKey(MapScreen.packIntPair(px, py))) {
                        outCoords.add(MapScreen.packIntPair(px, py));
                    }
                }
            }
        }
        // Override cells.
        if (!extraEdges.isEmpty()) {
            Iterator it = extraEdges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // This pass tests only the override value, and a matching cell's key is added as
                // it is stored.
                if (((Integer) e.getValue()).intValue() != value1) continue;
                long key = ((Long) e.getKey()).longValue();
                int px = (int) (key >> 32);
                int py = (int) (key & 0xFFFFFFFFL);
                // Bounds are checked against clipFiller, because get is read there at (px, py).
                if (px < 0 || py < 0 || py >= gridH || px >= gridW) continue;
                if (clipFiller.get(px, py) == value2) {
                    outCoords.add(e.getKey());
                }
            }
        }
    }

    /**
     * Counts, per positive value other than {@code playerId}, the cells that hold that
     * value here while {@code clipFiller} holds {@code playerId} at the same position.
     * {@code outCounts} is cleared first.
     */
    public final void countNeighbors(IntGrid clipFiller, int playerId, HashMap outCounts) {
        // Clearing first makes the result reflect only this call.
        outCounts.clear();
        if (clipFiller == null) return;
        int gridW = clipFiller.width;
        int gridH = clipFiller.height;
        int maxY = Math.min(rows, gridH);
        for (int py = 0; py < maxY; py++) {
            int rowBase = py * gridW;
            int[] sa = rowStarts[py];
            int[] va = rowValues[py];
            int maxX = Math.min(columns, gridW);
            for (int i = 0; i < sa.length; i++) {
                int owner = va[i];
                if (owner == playerId || owner <= 0) continue;
                int xStart = sa[i];
                int xEnd = (i + 1 < sa.length) ? sa[i + 1] : maxX;
                if (xEnd > maxX) xEnd = maxX;
                int count = 0;
                // A run of value 4 starting at x 2, with the next run starting at 6, where
                // clipFiller holds playerId at x 3 and 4, counts 2; that is added to any count 4
                // already has.
                for (int px = xStart; px < xEnd; px++) {
                    if (clipFiller.getFlat(rowBase + px) == playerId
                            && !extraEdges.containsKey(MapScreen.packIntPair(px, py))) count++;
                }
                // Zero counts are never stored, so a value absent from outCounts had no matching
                // cell.
                if (count > 0) {
                    Integer previous = (Integer) outCounts.get(owner);
                    if (previous != null) count += previous.intValue();
                    outCounts.put(owner, count);
                }
            }
        }
        // Override cells, one count each.
        if (!extraEdges.isEmpty()) {
            Iterator it = extraEdges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Integer rawValue = (Integer) e.getValue();
                int value = rawValue.intValue();
                if (value == playerId || value <= 0) continue;
                long key = ((Long) e.getKey()).longValue();
                int px = (int) (key >> 32);
                int py = (int) (key & 0xFFFFFFFFL);
                if (px < 0 || py < 0 || py >= gridH || px >= gridW) continue;
                // Each qualifying override cell adds exactly one to its value's count.
                if (clipFiller.get(px, py) != playerId) continue;
                Integer count = (Integer) outCounts.get(rawValue);
                outCounts.put(rawValue, count == null ? 1 : count.intValue() + 1);
            }
        }
    }

    /** The release menu's name for assignValue: the cells go to the country id. */
    public final void addTileKey(int value, Set cells) {
        assignValue(value, cells);
    }

    /** Sets every cell in the given set to value in the override layer. */
    public final void assignValue(int value, Set cells) {
        // A null set changes nothing and leaves the caches in place.
        if (cells == null) return;
        Iterator it = cells.iterator();
        while (it.hasNext()) {
            // Entries must be Long packed coordinates; null entries are skipped.
            Long coord = (Long) it.next();
            if (coord != null) {
                // A later assignment to the same cell replaces the earlier override.
                extraEdges.put(coord, value);
            }
        }
        // Invalidate the cached adjacency map and value set.
        adjacencyCache = null;
        sortedIndex = null;
    }

    /**
     * Compute the per-row half-open span [outMinX, outMaxX) of `value`, given
     * pre-sized row buffers; rows without the value get an empty span.
     */
    public final void computeSpans(int[] outMinX, int[] outMaxX, int value) {
        // Rows past either array's length or past rows are not written, so those entries keep
        // their previous contents.
        int limit = Math.min(outMinX.length, outMaxX.length);
        int rh = Math.min(rows, limit);
        for (int py = 0; py < rh; py++) {
            int[] sa = rowStarts[py];
            int[] va = rowValues[py];
            int minX = 0, maxX = 0;
            boolean found = false;
            for (int i = 0; i < sa.length; i++) {
                if (va[i] != value) continue;
                if (!found) {
                    minX = sa[i];
                    found = true;
                }
                // The span runs from the first matching run's start to the last matching run's
                // end, so gaps of other values inside it are included: starts [0, 2, 5], values
                // [7, 1, 7], columns 8 and value 7 give [0, 8).
                maxX = (i + 1 < sa.length) ? sa[i + 1] : columns;
            }
            outMinX[py] = found ? minX : 0;
            outMaxX[py] = found ? maxX : 0;
        }
        if (!extraEdges.isEmpty()) {
            Iterator it = extraEdges.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Integer mapped = (Integer) e.getValue();
                if (mapped == null || mapped.intValue() != value) continue;
                long key = ((Long) e.getKey()).longValue();
                int px = (int) (key >> 32);
                int py = (int) (key & 0xFFFFFFFFL);
                if (px < 0 || py < 0 || px >= columns || py >= rh) continue;
                // minX >= maxX detects the empty [0, 0) span, which the first override replaces
                // with [px, px + 1); later overrides only widen it.
                if (outMinX[py] >= outMaxX[py]) {
                    outMinX[py] = px;
                    outMaxX[py] = px + 1;
                } else {
                    if (px < outMinX[py]) outMinX[py] = px;
                    if (px + 1 > outMaxX[py]) outMaxX[py] = px + 1;
                }
            }
        }
    }

    public final int get(int px, int py) {
        return valueAt(px, py);
    }

    /** Value at a single coordinate, override first; -1 outside the grid. */
    public final int valueAt(int px, int py) {
        if (px < 0 || py < 0 || px >= columns || py >= rows) return -1;
        if (!extraEdges.isEmpty()) {
            Integer extra = (Integer) extraEdges.get(MapScreen.packIntPair(px, py));
            if (extra != null) return extra.intValue();
        }
        int[] sa = rowStarts[py];
        // Binary search for the last run whose start is at most px: with starts [0, 3, 7] and px 5
        // it ends with idx 1. idx starts at 0, so a px before every start falls back to run 0.
        int lo = 0, hi = sa.length - 1, idx = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (sa[mid] <= px) { idx = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return rowValues[py][idx];
    }

    /** Run values of row {@code py}, or null outside the grid. */
    public final int[] getValueRow(int py) {
        if (py < 0 || py >= rows) return null;
        // The stored array itself is returned, so writes by the caller change the grid.
        return rowValues[py];
    }

    /** Run starts of row {@code py}, or null outside the grid. */
    public final int[] getStartRow(int py) {
        if (py < 0 || py >= rows) return null;
        // Also the stored array, not a copy.
        return rowStarts[py];
    }

    /**
     * Index over an adjacency map. {@code keys} is the sorted set of every key and
     * neighbour value in the map; {@code cellIndices[i]} holds the positions in
     * {@code keys} of the neighbours of {@code keys[i]}.
     */
    public static final class CellIndex {
        public final int[] keys;
        public final int[][] cellIndices; // neighbour positions in keys, per key
        public final HashMap keyToCells; // the adjacency map the index was built from

        /**
         * The map is kept as keyToCells, so later changes to it show there but not in keys or
         * cellIndices.
         */
        public CellIndex(HashMap classic) {
            this.keyToCells = classic;
            // Collect every key and neighbour value without duplicates.
            IntSet seen = new IntSet();
            Iterator it = classic.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // Null keys and null neighbour sets are skipped.
                if (e.getKey() != null) seen.add(((Integer) e.getKey()).intValue());
                if (e.getValue() == null) continue;
                Iterator values = ((Set) e.getValue()).iterator();
                while (values.hasNext()) {
                    Integer value = (Integer) values.next();
                    if (value != null) seen.add(value.intValue());
                }
            }
            IntSet.IntSetIterator iter = seen.iterator();
            int[] dyn = new int[seen.size]; int n = 0;
            while (iter.hasNext) {
                int k = iter.next();
                if (n == dyn.length) {
                    // When full the array grows to 1.75 times n, at least 8: n = 0 gives 8, n = 8
                    // gives 14.
                    int newLen = Math.max(8, (int) (n * 1.75f));
                    int[] next = new int[newLen];
                    System.arraycopy(dyn, 0, next, 0, Math.min(n, newLen));
                    dyn = next;
                }
                dyn[n++] = k;
            }
            int[] trimmed = new int[n]; System.arraycopy(dyn, 0, trimmed, 0, n);
            // Sorting is what lets the binarySearch calls below turn a value into its position.
            keys = trimmed; Arrays.sort(keys);
            // Map each key's neighbours to their positions in keys.
            cellIndices = new int[keys.length][];
            for (int i = 0; i < keys.length; i++) {
                Set set = (Set) classic.get(Integer.valueOf(keys[i]));
                // A value seen only as a neighbour has no entry of its own and gets an empty
                // array.
                if (set == null) { cellIndices[i] = new int[0]; continue; }
                int[] indices = new int[set.size()]; int[] fill = {0};
                Iterator inner = set.iterator();
                while (inner.hasNext()) {
                    Integer value = (Integer) inner.next();
                    if (value == null) continue;
                    // Every neighbour value was added to keys above, so the search finds it and
                    // stores a non-negative position.
                    indices[fill[0]++] = Arrays.binarySearch(keys, value.intValue());
                }
                // Trim when null entries were skipped.
                cellIndices[i] = (fill[0] == indices.length) ? indices : Arrays.copyOf(indices, fill[0]);
            }
        }
    }
}

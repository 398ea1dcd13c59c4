/*
 * Turns grid regions into horizontal runs, stored as flat [row, start, end) int triples in
 * ascending row order, and indexes those runs by row. fromMask walks a GridGraph's run-length rows
 * and keeps each run whose value the ColonizationMap owns. fromSampling scales a FormableMask's
 * box onto the target grid and keeps the cells whose mask bit is set and that pass a graph or
 * land-mask test when one is available. Both factories merge touching runs by the same rule and
 * pass the trimmed array to the constructor, which derives totals, bounds and the row index in one
 * pass.
 */
package ru.nortarex.david.cgs.game;

import ru.nortarex.david.cgs.game.ColonizationMap;
import app.editor.GridGraph;
import com.badlogic.gdx.utils.IntSet;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpanMask {

    /**
     * Shared zero-length array used by every empty mask, so an empty result allocates no data
     * array.
     */
    public static final int[] EMPTY = new int[0];

    /**
     * Process-wide counter; each constructor call takes the next value, so serials are unique and
     * rise in creation order.
     */
    public static final AtomicInteger serialCounter = new AtomicInteger();

    public final int width;

    public final int height;

    /**
     * Flat triples [row, start, end) with an exclusive end, sorted by row; the constructor keeps
     * the passed array as is.
     */
    public final int[] spans;

    public final int serial;

    /**
     * Sum of end minus start over all triples.
     */
    public final int totalLength;

    public final int maxStart;

    /**
     * Largest inclusive end column (end - 1) over all triples, or -1 when empty.
     */
    public final int maxEnd;

    /**
     * Holds the row of the first triple, and maxStart holds the row of the last triple; both are
     * -1 when there are no spans.
     */
    public final int minStart;

    /**
     * Smallest start column over all triples, or -1 when empty.
     */
    public final int minValue;

    /**
     * Offsets into spans by row: the triples of row minStart + r lie from spans[rowIndex[r]] up
     * to, but not including, spans[rowIndex[r + 1]].
     */
    public final int[] rowIndex;

    public volatile double cachedValue = -1.0;

    public volatile int cachedIndex;

    public SpanMask(int width, int height, int[] spans) {
        this.width = width;
        this.height = height;
        this.spans = spans;
        this.serial = serialCounter.incrementAndGet();
        int total = 0;
        int min = Integer.MAX_VALUE;
        int maxEnd = -1;
        // Spans are parameterized as [y, start, end) tuples.
        for (int i = 0; i < spans.length; i += 3) {
            int start = spans[i + 1];
            int end = spans[i + 2];
            total += end - start;
            if (start < min) min = start;
            if (end - 1 > maxEnd) maxEnd = end - 1;
        }
        this.totalLength = total;
        // An empty mask gets -1 for every bound and shares EMPTY as its index, so there is no row
        // range to look up.
        if (spans.length == 0) {
            this.minStart = -1;
            this.maxStart = -1;
            this.minValue = -1;
            this.maxEnd = -1;
            this.rowIndex = EMPTY;
        } else {
            this.minValue = min;
            this.maxEnd = maxEnd;
            // Taking the rows of the first and last triple as the row range relies on the spans
            // being sorted by row.
            this.minStart = spans[0];
            this.maxStart = spans[spans.length - 3];
            int span = maxStart - minStart;
            // Has one slot per row in the range plus a final sentinel, so rowIndex[r + 1] always
            // exists as the end offset of the last row.
            this.rowIndex = new int[span + 2];
            int idx = 0;
            // Example: spans [2,0,5, 2,7,9, 4,1,3] give minStart 2, maxStart 4 and rowIndex [0, 6,
            // 6, 9]. Row 3 has the empty range 6..6, and row 4 covers 6..9.
            for (int y = 0; y <= span + 1; y++) {
                int target = minStart + y;
                while (idx < spans.length && spans[idx] < target) idx += 3;
                rowIndex[y] = idx;
            }
        }
        this.minRow = minStart;
        this.maxRow = maxStart;
        this.minCol = minValue;
        this.maxCol = this.maxEnd;
    }

    /** The row and column bounds under the names the formables panel reads (inclusive; -1 when empty). */
    public final int minRow, maxRow, minCol, maxCol;

    public static SpanMask fromMask(GridGraph graph, IntSet cmap, int width, int height) {
        // A null graph, no owned bits, or a non-positive size gives an empty mask.
        if (graph == null || cmap.size == 0 || width <= 0 || height <= 0) {
            return new SpanMask(width, height, EMPTY);
        }

        // Clipping to the smaller of the requested size and the graph's size means cells beyond
        // either are never emitted.
        int maxWidth = Math.min(width, graph.columns);
        int maxHeight = Math.min(height, graph.rows);
        // Starts with room for 64 triples and doubles whenever full.
        int[] spans = new int[64 * 3];
        int count = 0;

        for (int y = 0; y < maxHeight; y++) {
            int[] starts = graph.getStartRow(y);
            int[] values = graph.getValueRow(y);
            // A row with no graph data contributes nothing.
            if (starts == null || values == null) {
                continue;
            }
            for (int i = 0; i < starts.length; i++) {
                if (!cmap.contains(values[i])) {
                    continue;
                }
                int startX = starts[i];
                // Each run reaches the start of the next run, and the last run reaches the clipped
                // width.
                int endX = (i + 1 < starts.length) ? starts[i + 1] : maxWidth;
                if (endX > maxWidth) {
                    endX = maxWidth;
                }
                // A run that starts at or past the clipped width is empty after clipping and is
                // skipped.
                if (endX <= startX) {
                    continue;
                }
                // Two owned runs that touch on the same row merge; for example, starts [0, 4] with
                // both values owned give a single triple [y, 0, 4 or width] instead of two.
                if (count >= 3
                        && spans[count - 3] == y
                        && spans[count - 1] == startX) {
                    spans[count - 1] = endX;
                    continue;
                }
                int newLen = count + 3;
                if (newLen > spans.length) {
                    spans = Arrays.copyOf(spans, spans.length * 2);
                }
                spans[count++] = y;
                spans[count++] = startX;
                spans[count++] = endX;
            }
        }

        // Trims the buffer to the ints actually used.
        int[] data = count == 0 ? EMPTY : Arrays.copyOf(spans, count);
        return new SpanMask(width, height, data);
    }

    public static SpanMask fromSampling(FormableMask mask, int width, int height, GridGraph graph, ColonizationMap landMask, int originProvinceX, int originProvinceY) {
        if (width <= 0 || height <= 0 || mask.bitCount == 0) {
            return new SpanMask(width, height, EMPTY);
        }

        // The source space is the mask's full size, falling back to the target size when that is
        // unset.
        int srcW = (mask.fullWidth > 0) ? mask.fullWidth : width;
        int srcH = (mask.fullHeight > 0) ? mask.fullHeight : height;
        int startX = mask.originX;
        int endX = mask.originX + mask.width;
        int startY = mask.originY;
        int endY = mask.originY + mask.height;

        // Example: with srcW 200, width 100, originX 30 and mask width 40, the box maps to columns
        // ceil(3000/200) = 15 up to ceil(7000/200) = 35.
        int projectedStartX = ceilDiv((long) startX * width, srcW);
        int projectedEndX = ceilDiv((long) endX * width, srcW);
        int projectedStartY = ceilDiv((long) startY * height, srcH);
        int projectedEndY = ceilDiv((long) endY * height, srcH);
        projectedStartX = clamp(projectedStartX, width);
        projectedEndX = clamp(projectedEndX, width);
        projectedStartY = clamp(projectedStartY, height);
        projectedEndY = clamp(projectedEndY, height);

        // If clamping leaves no width or height, the mask is empty.
        if (projectedEndX <= projectedStartX || projectedEndY <= projectedStartY) {
            return new SpanMask(width, height, EMPTY);
        }

        int spanWidth = projectedEndX - projectedStartX;

        // For each target column, stores the mask-local source column (scaled back with flooring,
        // minus the box origin). In the example above, px 0 is world column 15, which gives
        // 15*200/100 - 30 = 0.
        int[] bitCache = new int[spanWidth];
        for (int px = 0; px < spanWidth; px++) {
            int worldX = projectedStartX + px;
            int srcX = (int) ((long) worldX * srcW / width) - startX;
            bitCache[px] = srcX;
        }

        // The graph is used only when its size equals the target size, so that its run starts are
        // in target columns.
        boolean useGraph = graph != null
                && graph.columns == width
                && graph.rows == height;
        boolean useLandMask = landMask != null && landMask.landMask != null;
        // When neither a graph nor a land mask is available, the mask bit alone decides.
        boolean combined = !useGraph && !useLandMask;

        // Collects the spans row by row.
        SpanBuilder builder = new SpanBuilder();
        // Initial room for 64 spans; SpanBuilder doubles the buffer when needed.
        builder.spanData = new int[16 * 3 * 4];

        for (int py = projectedStartY; py < projectedEndY; py++) {
            int srcY = (int) ((long) py * srcH / height) - startY;
            // A target row that maps outside the mask's rows adds nothing.
            if (srcY < 0 || srcY >= mask.height) {
                continue;
            }

            int[] starts = useGraph ? graph.getStartRow(py) : null;
            int[] values = useGraph ? graph.getValueRow(py) : null;
            int runStart = -1;
            // After the search, startIndex is the last run starting at or before projectedStartX,
            // or 0 if there is none.
            int startIndex = 0;
            if (starts != null) {
                // Binary search for the starting index based on projectedStartX
                int low = 0;
                int high = starts.length - 1;
                startIndex = 0;
                while (low <= high) {
                    int mid = (low + high) >>> 1;
                    if (starts[mid] <= projectedStartX) {
                        startIndex = mid;
                        low = mid + 1;
                    } else {
                        high = mid - 1;
                    }
                }
            }

            for (int px = projectedStartX; px < projectedEndX; px++) {
                int srcX = bitCache[px - projectedStartX];
                // A source column outside the mask counts as unset.
                boolean land = srcX >= 0 && srcX < mask.width && mask.getBit(srcX, srcY);
                if (land && !combined) {
                    boolean hasMask = false;
                    if (starts != null) {
                        // Advance startIndex as needed
                        while (startIndex + 1 < starts.length && starts[startIndex + 1] <= px) {
                            startIndex++;
                        }
                        // A non-negative graph value keeps the cell; a negative value falls
                        // through to the land mask when there is one.
                        hasMask = values[startIndex] >= 0;
                    }
                    // With no graph row, including when the graph is not used, the land mask
                    // decides alone; without a land mask, the graph result stands.
                    if (!hasMask && useLandMask) {
                        land = landMask.isLand(px, py);
                    } else {
                        land = hasMask;
                    }
                }
                if (land) {
                    // Opens a run at the first accepted cell and closes it at the first rejected
                    // cell, with the end exclusive.
                    if (runStart < 0) {
                        runStart = px;
                    }
                } else if (runStart >= 0) {
                    builder.addSpan(py, runStart, px);
                    runStart = -1;
                }
            }

            // A run still open at the end of the row is closed at projectedEndX.
            if (runStart >= 0) {
                builder.addSpan(py, runStart, projectedEndX);
            }
        }

        if (originProvinceX >= 0 && originProvinceY >= 0) {
            long expectedWidth = (long) originProvinceX * width / srcW;
            long expectedHeight = (long) originProvinceY * height / srcH;
        }
        // spanCount counts ints, three per span, so it is already the length of the data.
        int len = builder.spanCount;
        int[] data = len == 0 ? EMPTY : Arrays.copyOf(builder.spanData, len);
        return new SpanMask(width, height, data);
    }

    /**
     * Rounds up for non-negative values, for example ceilDiv(7, 2) = 4; a non-positive divisor
     * yields 0.
     */
    public static int ceilDiv(long value, long denom) {
        if (denom <= 0) return 0;
        return (int) ((value + denom - 1) / denom);
    }

    /**
     * Limits value to 0..max inclusive; callers pass the grid size, which then acts as an
     * exclusive end.
     */
    public static int clamp(int value, int max) {
        if (value < 0) return 0;
        if (value > max) return max;
        return value;
    }

    /**
     * Growable span buffer that uses the same merge rule as fromMask; spanData must be assigned
     * before the first addSpan call.
     */
    public static final class SpanBuilder {
        public int[] spanData;
        public int spanCount;

        public void addSpan(int py, int start, int end) {
            // Empty or inverted runs are ignored.
            if (end <= start) {
                return;
            }
            // A run that starts where the previous run on the same row ended extends that run:
            // adding (5, 0, 3) and then (5, 3, 8) leaves one triple, [5, 0, 8].
            if (spanCount >= 3
                    && spanData[spanCount - 3] == py
                    && spanData[spanCount - 1] == start) {
                spanData[spanCount - 1] = end;
                return;
            }
            int newLen = spanCount + 3;
            if (newLen > spanData.length) {
                spanData = Arrays.copyOf(spanData, spanData.length * 2);
            }
            spanData[spanCount++] = py;
            spanData[spanCount++] = start;
            spanData[spanCount++] = end;
        }
    }
}

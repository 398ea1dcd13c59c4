/*
 * Converts one line segment into the rectangle of grid cells it may touch. fillBounds reads the
 * segment's end points, pads their bounding box, rejects boxes outside the visible extent and maps
 * the rest to column and row ranges clamped to the grid.
 */
package app.editor;

/**
 * Bounds source for {@link SparseIndex}: gives the range of grid cells a
 * segment may touch.
 */
public final class TileHitTester implements SparseIndex.BoundsSource {

    private static final float OVERLAY_TILE_SIZE = 5.0F;

    public final float[]  bounds;

    public final int minX, maxX, minY, maxY, columns, rows;

    public final float originX, originY;

    /**
     * @param bounds  segment end points, four floats per segment (x1, y1, x2, y2)
     * @param minX,maxX,minY,maxY  visible extent; segments outside it are skipped
     * @param originX,originY  world position of the grid's origin
     * @param columns,rows  grid dimensions; cells are 5 world units
     */
    public TileHitTester(
            final float[] bounds,
            final int minX, final int maxX, final int minY, final int maxY,
            final float originX, final int columns, final float originY, final int rows) {
        this.bounds = bounds;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.originX = originX;
        this.columns = columns;
        this.originY = originY;
        this.rows = rows;
    }

    @Override
    public boolean fillBounds(final int index, final int[] out) {
        // Segment index i starts at offset 4i, so index 2 reads bounds[8] to bounds[11].
        final int o = index * 4;
        final float tx = bounds[o], ty = bounds[o + 1];
        final float ox = bounds[o + 2], oy = bounds[o + 3];

        // Pad the segment's box by 20 world units on every side.
        final float margin = 20f;
        final float wminX = Math.min(tx, ox) - margin, wmaxX = Math.max(tx, ox) + margin;
        final float wminY = Math.min(ty, oy) - margin, wmaxY = Math.max(ty, oy) + margin;

        // Integer extents are compared with float edges; a box only touching an edge is kept.
        if (wmaxX < minX || wminX > maxX || wmaxY < minY || wminY > maxY) {
            return false;
        }

        // Out holds minimum column, maximum column, minimum row and maximum row. With origin 0 and
        // a padded box from 12 to 37, the columns are 12/5 truncated to 2 and 37/5 truncated to 7.
        out[0] = Math.max(0, (int)((wminX - originX) / OVERLAY_TILE_SIZE));
        out[1] = Math.min(columns - 1, (int)Math.floor((wmaxX - originX) / OVERLAY_TILE_SIZE));
        out[2] = Math.max(0, (int)((wminY - originY) / OVERLAY_TILE_SIZE));
        out[3] = Math.min(rows - 1, (int)Math.floor((wmaxY - originY) / OVERLAY_TILE_SIZE));
        // Fails when the upper column or row falls below the grid, for example when the box lies
        // entirely before the origin or the grid has zero columns or rows.
        return out[1] >= 0 && out[3] >= 0;
    }
}

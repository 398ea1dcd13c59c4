/*
 * Army units sorted into square cells of a grid for neighbour lookups: the units of cell c are
 * units[cellStart[c]] up to units[cellStart[c + 1]] (exclusive); cells are row-major, cols wide.
 */
package campaign.units;

public final class UnitBuckets {
    public final int cols;
    public final int rows;
    public final int[] cellStart;
    public final ArmyUnit[] units;
    public final int count;

    /** Buckets units (at their x, y) into cells cellSize pixels wide over a width by height map. */
    public UnitBuckets(Iterable<ArmyUnit> all, int width, int height, int cellSize) {
        cols = Math.max(1, (width + cellSize - 1) / cellSize);
        rows = Math.max(1, (height + cellSize - 1) / cellSize);
        cellStart = new int[cols * rows + 1];
        int n = 0;
        for (ArmyUnit u : all) {
            cellStart[cellOf(u, cellSize) + 1]++;
            n++;
        }
        for (int c = 0; c < cols * rows; c++) cellStart[c + 1] += cellStart[c];
        int[] fill = cellStart.clone();
        units = new ArmyUnit[n];
        for (ArmyUnit u : all) units[fill[cellOf(u, cellSize)]++] = u;
        count = n;
    }

    private int cellOf(ArmyUnit u, int cellSize) {
        int cx = Math.max(0, Math.min(cols - 1, (int) u.x / cellSize));
        int cy = Math.max(0, Math.min(rows - 1, (int) u.y / cellSize));
        return cy * cols + cx;
    }
}

/*
 * What a visibility cache asks whether a map cell is allowed: the rule and the cell and grid data
 * it reads.
 */
package app.editor;

public final class VisibilityContext {

    /** Decides one cell from the cell and grid data. */
    public interface CellRule {
        boolean isCellAllowed(int gx, int gy, Object cells, Object grid);
    }

    public final CellRule owner;
    public final Object cells;
    public final Object grid;

    public VisibilityContext(CellRule owner, Object cells, Object grid) {
        this.owner = owner;
        this.cells = cells;
        this.grid = grid;
    }
}

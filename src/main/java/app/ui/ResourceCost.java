/*
 * The level picker of a panel style: the levels its buttons offer and the one picked; refresh
 * re-applies the picked level.
 */
package app.ui;

public class ResourceCost {
    public static final int[] levels = {0, 1, 2, 3};
    public int levelIndex;
    /** Level applied by the last refresh. */
    public int appliedLevel = -1;

    public void refresh() {
        appliedLevel = levelIndex;
    }
}

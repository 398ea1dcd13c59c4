/*
 * The level picker of a panel style: the levels its buttons offer and the one picked; refresh
 * re-applies the picked level.
 */
package app.ui;

public class ResourceCost {
    /** One level per button of the picker; PanelStyle bands a level back to its button (1, 10, 100 and up). */
    public static final int[] levels = {1, 10, 100};
    public int levelIndex;
    /** Level applied by the last refresh. */
    public int appliedLevel = -1;

    public void refresh() {
        appliedLevel = levelIndex;
    }
}

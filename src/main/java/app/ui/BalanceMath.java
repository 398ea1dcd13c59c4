/*
 * The balance-of-power view's shared state: one instance, created on first use, that the
 * diplomacy actions show and hide. needsRefresh asks the view to recompute when it is next drawn.
 */
package app.ui;

/**
 * Balance view state.
 */
public final class BalanceMath {
    public static BalanceMath instance;
    public boolean shown;
    public boolean needsRefresh;

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}

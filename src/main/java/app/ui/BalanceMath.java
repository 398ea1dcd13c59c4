/*
 * The formable-nations view's shared state, as the diplomacy panel's formables button (its task
 * 16) reaches it: one instance, created on first use, whose shown state is the map's formables
 * panel's (FormablesPanel.instance). needsRefresh asks for a recompute when next shown; the panel
 * recomputes its list whenever it opens.
 */
package app.ui;

/**
 * Formables view state.
 */
public final class BalanceMath {
    public static BalanceMath instance;
    public boolean shown;
    public boolean needsRefresh;

    public void setShown(boolean shown) {
        this.shown = shown;
        FormablesPanel panel = FormablesPanel.instance;
        if (panel != null) panel.setVisible(shown);
        needsRefresh = false;
    }
}

/*
 * A Runnable for a CountryStatsPanel that acts by mode: mode 0 collapses the panel by clearing
 * expanded, and every other mode flips compareEnabled each time it runs.
 */
package app.ui;

public final class ToggleAction implements Runnable {

    public final int mode;
    public final CountryStatsPanel owner;

    public ToggleAction(CountryStatsPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int style = mode;
        switch (style) {
            case 0:
                owner.expanded = false;
                return;
            default:
                CountryStatsPanel panel = owner;
                boolean value = panel.compareEnabled;
                value = !value;
                panel.compareEnabled = value;
        }
    }
}

/*
 * Sets a technology's baseScienceCost from the trimmed typed text.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.Technology;

public final class ScienceCostListener implements NumberInputDialog.Listener2 {

    public final Technology config;

    public ScienceCostListener(Technology config) { this.config = config; }

    @Override
    public void onText(String text) {
        // Text that is not a float leaves the previous cost in place, and no range is enforced.
        try { config.baseScienceCost = Float.parseFloat(text.trim()); }
        catch (NumberFormatException ignored) {}
    }

    @Override public void onCancel() { }
}

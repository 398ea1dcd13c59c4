/*
 * Sets a technology's epoch from typed text and asks the upgrades screen to recompute tech
 * positions.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.Technology;

public final class EpochListener implements NumberInputDialog.Listener2 {

    public final UpgradesEditorScreen owner;

    public final Technology    config;

    public EpochListener(UpgradesEditorScreen owner, Technology config) {
        this.owner = owner; this.config = config;
    }

    @Override
    public void onText(String text) {
        try {
            int val = Integer.parseInt(text.trim());
            // Only 0 to 5 are accepted, so "6" or "-1" is ignored, and positions are rebuilt only
            // when the epoch was actually set.
            if (val >= 0 && val < 6) {
                config.epoch = val;
                owner.rebuildTechPositions();
            }
        } catch (NumberFormatException ignored) {}
    }

    @Override public void onCancel() { }
}

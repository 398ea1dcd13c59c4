/*
 * Confirm handler that calls MapScreen.launchNukes with the country state, index and NationInfo
 * panel captured at construction; cancelling launches nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;
import ru.nortarex.david.cgs.game.CountryState;

public final class DeferredCallListener implements ConfirmDialog.ConfirmListener {

    public final MapScreen owner;
    public final CountryState game;
    /**
     * Passed through unchanged, with no range check here.
     */
    public final int index;
    public final NationInfo panel;

    public DeferredCallListener(MapScreen owner, CountryState game,
                                  int index, NationInfo panel) {
        this.owner = owner; this.game = game;
        this.index = index; this.panel = panel;
    }

    @Override
    public void onConfirm() { owner.launchNukes(game, index, panel); }

    @Override public void onCancel() {}
}

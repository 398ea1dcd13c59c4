/*
 * Selection callback that resets the map screen's drag state for the stored War on a reset and on
 * every selection change, ignoring the new paths; a reset with the war's demand still open refuses it.
 */
package app.editor;

import java.util.AbstractSet;

public final class SetUpdateListener implements MapScreen.SelectionCallback {
    public final MapScreen owner;
    public final WarManager.War model;

    public SetUpdateListener(MapScreen owner, WarManager.War model) {
        this.owner = owner;
        this.model = model;
    }

    @Override
    public void onReset() {
        // Back with no cession queued (CedeTask starts the cooldown before it ends the painting)
        // refuses the demand, as the prompt's refuse does.
        if (this.model.hasDemand && this.model.cooldown == 0f) this.owner.sendAction(new ru.nortarex.david.cgs.game.actions.PeaceAction(0, this.model.from.id, this.model.to.id, false));
        MapScreen.resetDragState(this.owner, this.model);
    }

    @Override
    public void onSelectionChanged(AbstractSet paths) {
        MapScreen.resetDragState(this.owner, this.model);
    }
}

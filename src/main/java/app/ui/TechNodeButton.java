/*
 * Handles a click on one row of the LandIntegrationScreen by toggling the owning map screen's
 * selection of every tile that belongs to the row's id. When all those tiles are already selected,
 * it clears them; otherwise it adds them and removes them from the pending set. It then asks the
 * map screen to refresh its layout and snapshot.
 */
package app.ui;

import app.game.SoundManager;

import ui.cell.BaseActor;

import app.editor.MapScreen;

import java.util.HashSet;

public final class TechNodeButton extends BaseActor {
    public final LandIntegrationScreen owner;
    public final int index;

    public TechNodeButton(LandIntegrationScreen owner, int x, int y, int width, int height, int index) {
        super(x, y, width, height, true, true);
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void act() {
        int techId = owner.rowRegionIds[index];
        // A row id of -1 marks an empty row: the click does nothing and plays no sound.
        if (techId == -1) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);

        MapScreen w = owner.context != null ? owner.context.outer : null;
        if (w == null) return;
        // If the id owns no tiles, the click plays the sound but changes nothing.
        HashSet<Long> owned = w.getTilesOwnedBy(techId);
        if (owned.isEmpty()) return;

        // A partly selected group counts as unselected, so the next click completes the selection
        // instead of clearing it.
        if (w.selectedCells.containsAll(owned)) {
            w.selectedCells.removeAll(owned);
        } else {
            w.selectedCells.addAll(owned);
            if (!w.pendingTiles.isEmpty()) w.pendingTiles.removeAll(owned);
        }
        // The refresh runs only after the selection has changed; an early return above skips it.
        w.cityLayout.refresh();
        w.autoProgress = true;
        w.refreshSnapshot(true);
    }
}

/*
 * Colony menu button that discards the current selection: it plays a click, clears the selected
 * cells, pending tiles and overlay, resets both path endpoints to -1 and refreshes the path, the
 * same reset ConfirmTradeButton runs after a successful start.
 */
package app.ui;

import app.editor.MapScreen;
import app.game.SoundManager;
import ui.cell.BaseActor;

public final class ClearTradeButton extends BaseActor {
    public ClearTradeButton(ColonyMenu owner, int x, int y, int w, int h) {
        super(x, y, w, h, true, true);
        this.menu = owner;
    }

    public final ColonyMenu menu;

    @Override
    public final void act() {
        // The click plays even when there is no parent screen and nothing is cleared.
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        final ColonyMenu owner = this.menu;
        if (owner.parentScreen != null) {
            final MapScreen screen = owner.parentScreen.mapScreen;
            screen.selectedCells.clear();
            screen.pendingTiles.clear();
            screen.selectionOverlay.reset();
            screen.pathEnd = -1;
            screen.pathStart = -1;
            screen.pathDirty = true;
            screen.refreshColonyPath();
        }
    }
}

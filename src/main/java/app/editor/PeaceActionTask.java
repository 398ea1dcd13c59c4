/*
 * Runs one peace request: sends a PeaceAction built from target's from and to ids and the player
 * id, then updates war state if a world exists, and finally hides the dialog.
 */
package app.editor;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.actions.PeaceAction;

/** Sends a PeaceAction for a war, drops the first listed war and hides the peace dialog. */
public final class PeaceActionTask implements Runnable {
    public final MapScreen.R owner;
    public final WarManager.War target;
    public final int playerId;

    public PeaceActionTask(MapScreen.R owner, WarManager.War target, int playerId) {
        this.owner = owner;
        this.target = target;
        this.playerId = playerId;
    }

    @Override
    public final void run() {
        MapScreen outer = owner.outer;
        outer.sendAction(new PeaceAction(0, target.from.id, target.to.id, true, playerId));
        // Remove the first listed war, clear its flags and reset the timer of the
        // target war; only when a world exists.
        WarManager world = outer.world;
        if (world != null) {
            ArrayList wars = world.activeWars;
            if (!wars.isEmpty()) {
                // The removed entry is whichever war is listed first, which need not be target; an
                // empty list is left alone.
                WarManager.War existing = (WarManager.War) wars.remove(0);
                existing.active = false;
                existing.shown = false;
            }
            target.timer = 30.0F;
        }
        // Runs whether or not a world exists, so the dialog closes even when only the action is
        // sent.
        outer.peaceDialog.setVisible(false);
    }
}

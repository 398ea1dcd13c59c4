/*
 * Sends the capitulation terms for a war as an action, then removes the war from the world, sets
 * its cooldown to 30 and confirms the pending step.
 */
package app.editor;

import java.util.AbstractSet;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.actions.CedeCapitulationTermsAction;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;

public final class CedeTask implements Runnable {
    private final MapScreen owner;
    private final WarManager.War player;
    private final PixelSet terms;
    private final int cedeAmount;
    private final int cedeDuration;

    public CedeTask(MapScreen owner, WarManager.War player, PixelSet terms, int cedeAmount, int cedeDuration) {
        this.owner = owner;
        this.player = player;
        this.terms = terms;
        this.cedeAmount = cedeAmount;
        this.cedeDuration = cedeDuration;
    }

    @Override
    public void run() {
        // Does nothing if the war is already resolved or another conference is now active, so a
        // late or repeated run has no effect.
        if (player.ended || owner.activeConference != player) {
            return;
        }
        MultiplayerManager multiplayer = owner.camera.multiplayer;
        // In multiplayer the action gets a plain HashSet copy of the tiles. Otherwise the PixelSet
        // itself is passed.
        AbstractSet network = multiplayer != null && multiplayer.isMultiplayer() ? new HashSet<>(terms) : terms;
        owner.sendAction(new CedeCapitulationTermsAction(0, cedeAmount, cedeDuration, network));
        if (owner.world != null) {
            owner.world.removeCountry(player);
        }
        player.cooldown = 30f;
        owner.confirmPending();
    }
}

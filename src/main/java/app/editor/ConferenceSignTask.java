/*
 * Sends the signed peace conference as a SignConferencePeaceAction built from the plan, the
 * screen's reparation counters and the per-city targets. It then removes the war from the world
 * and clears the selection. It runs when the confirmation dialog from ConferenceConfirmListener is
 * accepted.
 */
package app.editor;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.actions.SignConferencePeaceAction;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;

public final class ConferenceSignTask implements Runnable {
    public final MapScreen screen;
    public final AbstractSet selection;
    public final ConquestPlan conference;
    public final HashMap targets;
    public final WarManager.War leader;

    public ConferenceSignTask(MapScreen screen, AbstractSet selection, ConquestPlan conference, HashMap targets, WarManager.War leader) {
        this.screen = screen;
        this.selection = selection;
        this.conference = conference;
        this.targets = targets;
        this.leader = leader;
    }

    @Override
    public final void run() {
        MapScreen screen = this.screen;
        MultiplayerManager multiplayer = screen.camera.multiplayer;
        AbstractSet defenders = this.selection;
        // Multiplayer sends its own copy of the selection
        if (multiplayer != null && multiplayer.isMultiplayer()) {
            defenders = new HashSet(defenders);
        }

        int attackerId = screen.playerColorKey;
        ConquestPlan conference = this.conference;
        int claimant = conference.anchor.id;
        int severance = conference.level;
        int monetary = screen.clickCount;
        int repar = screen.clickCount2;
        // The war and reduction flags use the same conditions that added the vassal and alliance
        // lines to the confirmation text, so the terms signed match the terms shown.
        boolean war = conference.hasBonus && !conference.scoreHistory.isEmpty();
        int defaultTerm = conference.lastIndex;
        boolean reduction = conference.hasBonusFlag && conference.defaultTerm == null;
        HashMap provinceTargets = this.targets;
        screen.sendAction(new SignConferencePeaceAction(0, attackerId, claimant, defenders, severance, provinceTargets, monetary, repar, war, defaultTerm, reduction));
        WarManager world = screen.world;
        if (world != null) {
            // The war is removed only after the action has been sent, and this step is skipped
            // when the screen has no world.
            world.removeCountry(this.leader);
        }

        screen.resetSelection2();
    }
}

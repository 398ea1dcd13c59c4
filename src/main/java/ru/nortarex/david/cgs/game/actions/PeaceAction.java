/*
 * Resolves a pending peace offer between two powers identified by color keys. execute finds their
 * war in the game's WarManager. Acceptance signs either the winner's demand or a peace using
 * peaceOption. Rejection closes the offer and starts a cooldown on the war. Each outcome is logged
 * through AppSupport.platformConfig.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.WarManager;


import app.game.HapticManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

public class PeaceAction extends InputAction {
    public int attackerColorKey;
    public int defenderColorKey;
    public boolean accept; // true = accept peace offer, false = reject
    /**
     * Option handed to signPeace on acceptance. The four-argument constructor leaves it at 0, and
     * it is ignored when rejecting or when signing a demand.
     */
    public int peaceOption = 0;

    public PeaceAction() {}

    public PeaceAction(int playerId, int attackerColorKey, int defenderColorKey, boolean accept, int peaceOption) {
        this.playerId = playerId;
        this.attackerColorKey = attackerColorKey;
        this.defenderColorKey = defenderColorKey;
        this.accept = accept;
        this.peaceOption = peaceOption;
    }
    public PeaceAction(int playerId, int attackerColorKey, int defenderColorKey, boolean accept) {
        this(playerId, attackerColorKey, defenderColorKey, accept, 0);
    }
    @Override public String describe() {
        return "Peace(" + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(defenderColorKey) +
               ", " + (accept ? "ACCEPT (opt:" + peaceOption + ")" : "REJECT") + ")";
    }
    @Override public void execute(GameState s) {
        WarManager wm = s.warManager;
        if (wm == null) return;
        // Find the war between these two powers, in either direction.
        WarManager.War war = null;
        // Takes the first war whose two ends match the keys in either order, so which side was
        // given as attacker does not matter.
        for (WarManager.War w : wm.wars) {
            if ((w.from.id == attackerColorKey && w.to.id == defenderColorKey) ||
                (w.from.id == defenderColorKey && w.to.id == attackerColorKey)) {
                war = w;
                break;
            }
        }
        if (war == null) {
            AppSupport.platformConfig.log("PeaceAction", "War not found for peace offer resolution: "
                    + Integer.toHexString(attackerColorKey) + " vs " + Integer.toHexString(defenderColorKey));
            return;
        }
        if (accept) {
            // Read before any signing, so the ally check below uses the flag as it was when the
            // offer was answered.
            boolean wasAlly = war.wasAlly;
            // Accepted by the demand's winner: sign the demand instead of a peace option.
            if (war.hasDemand) {
                CountryState attacker = resolveSourceCountry(s);
                int accepterId = attacker != null ? wm.findNameId(attacker.getName()) : -1;
                // Falls back to sourceColorKey when the source country cannot be resolved or its
                // name is unknown to the WarManager.
                if (accepterId == -1) accepterId = sourceColorKey;
                // The demand's winner is the war's to side when demandReversed is set, otherwise
                // its from side. Any other accepter falls through to an ordinary peace.
                if (accepterId == (war.demandReversed ? war.to : war.from).id) {
                    wm.signDemand(war);
                    if (!wasAlly) wm.handleAllyLeavesWar(war);
                    HapticManager.getInstance().vibrate(3);
                    AppSupport.platformConfig.log("InputAction", describe() + " -> the winner's demand");
                    // Returning here skips the shared log at the end, which is why this branch
                    // logs on its own.
                    return;
                }
            }
            wm.signPeace(war, peaceOption);
            if (!wasAlly) wm.handleAllyLeavesWar(war);
            HapticManager.getInstance().vibrate(3);
        } else {
            // Reject: count a pending rejection, close the offer and start a cooldown.
            if (war.hasDemand) {
                // A pending rejection is counted once and then cleared, so a second reject without
                // a new pending flag leaves rejections unchanged.
                if (war.rejectionPending) {
                    war.rejections++;
                    war.rejectionPending = false;
                }
                WarManager.resetPlayer(war);
            }
            war.offerOpen = false;
            war.offerSent = false;
            war.cooldown = 30f;
            wm.removeCountry(war);
            AppSupport.platformConfig.log("WarManager", "PEACE REJECTED: "
                    + war.from.name + " vs " + war.to.name);
        }
        AppSupport.platformConfig.log("InputAction", describe());
    }
}

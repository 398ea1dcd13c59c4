/*
 * Drops the acting country's war goal and any justification in progress, and tells the local
 * player with a toast.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.MapScreen;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Abandon the justification currently in progress and clear any standing war goal.
 */
public class CancelJustificationAction extends InputAction {

    /**
     * Used only by describe, where it prints in hex; execute finds the country through
     * resolveSourceCountry instead.
     */
    public int playerColorKey;

    public CancelJustificationAction() {}

    public CancelJustificationAction(int playerId, int playerColorKey) {
        this.playerId = playerId;
        this.playerColorKey = playerColorKey;
    }

    @Override
    public String describe() {
        return "CancelJustification(player=" + Integer.toHexString(playerColorKey) + ")";
    }

    @Override
    public void execute(GameState gs) {
        CountryState cs = resolveSourceCountry(gs);
        if (cs == null) return;
        cs.clearWarGoal();
        cs.cancelJustification();
        // The toast appears only when the acting country is the local player and a MapScreen
        // instance exists.
        if (cs == gs.playerCountry) {
            MapScreen ms = MapScreen.instance;
            if (ms != null) ms.showToast(LanguageManager.translate("dip_justify_cancelled_toast"));
        }
        AppSupport.platformConfig.log("InputAction", describe() + " -> Cancelled");
    }
}

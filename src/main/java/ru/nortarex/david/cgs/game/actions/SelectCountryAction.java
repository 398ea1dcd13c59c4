package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.NationInfo;
import app.editor.WarManager;


import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * InputAction sent when a player selects their country.
 * In single-player mode, sets up the local player. In multiplayer, this action's
 * player session is registered with the selected country.
 */
public class SelectCountryAction extends InputAction {
    public int colorKey; // color key of the selected country

    public SelectCountryAction() { }

    public SelectCountryAction(int playerId, int colorKey) {
        this.playerId = playerId;
        this.colorKey = colorKey;
    }

    @Override
    public String describe() {
        return "SelectCountry(colorKey=" + Integer.toHexString(colorKey) + ")";
    }

    @Override
    public void execute(GameState state) {
        WarManager warManager = state.warManager;
        if (warManager == null) return;

        NationInfo info = warManager.findNationByColor(colorKey);
        if (info == null) return;

        if (state.multiplayer) {
            // MP: check if country is taken
            if (warManager.isColorTaken(colorKey)) {
                AppSupport.app.log("InputAction",
                    "SelectCountryAction rejected: " + info.name + " is already taken!");
                return;
            }
            // Register MP player
            state.registerMultiplayerPlayer(info.name);
            warManager.markColorTaken(colorKey);
            AppSupport.app.log("InputAction",
                "Registered MP player: " + info.name + " (playerId=" + playerId + ", colorKey=#" +
                Integer.toHexString(colorKey) + ")");
        } else {
            // SP: just set player country
            state.setPlayerCountry(info.name);
        }

        AppSupport.app.log("InputAction", describe());
    }
}

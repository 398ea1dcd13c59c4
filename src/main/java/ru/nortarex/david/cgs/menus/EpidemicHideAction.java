/*
 * Follows the same steps as EpidemicResetAction. Only when the player's country has an epidemic,
 * it hides the map screen's panels if a screen exists and opens the shared state if one is set.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.GameState;

public final class EpidemicHideAction implements Runnable {

    @Override
    public void run() {
        var playerCountry = GameState.current().playerCountry;
        if (playerCountry != null && playerCountry.hasEpidemic) {
            var mapScreen = MapScreen.instance;
            if (mapScreen != null) {
                mapScreen.hidePanels();
            }

            var sharedState = MapScreen.sharedState;
            if (sharedState != null) {
                sharedState.open();
            }
        }
    }

}

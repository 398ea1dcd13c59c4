/*
 * Looks up the map screen's attack-target war. When one is found, it hides the panels before
 * starting a conference for that war; with no screen or no war nothing happens.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.WarManager;
import app.editor.MapScreen;

public final class RestoreSelectionAction implements Runnable {

    @Override
    public void run() {
        var mapScreen = MapScreen.instance;
        if (mapScreen == null) {
            return;
        }

        WarManager.War activeWar = mapScreen.findAttackTarget();
        if (activeWar != null) {
            mapScreen.hidePanels();
            mapScreen.startConference(activeWar);
        }
    }

}

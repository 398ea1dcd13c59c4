/*
 * Calls startLandIntegration with -1 for both arguments on the map screen, if one exists.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;

public final class ClearSelectionAction implements Runnable {

    @Override
    public void run() {
        var mapScreen = MapScreen.instance;
        if (mapScreen == null) {
            return;
        }

        mapScreen.startLandIntegration(-1, -1);
    }

}

/*
 * Asks the map screen to refresh its selection stats, and does nothing when no map screen instance
 * exists.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;

public final class ScreenRefreshAction implements Runnable {

    @Override
    public void run() {
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null) {
            return;
        }
        mapScreen.refreshSelectionStats();
    }

}

/*
 * Reads MapScreen.instance and translates the text when run, not when built, so it targets
 * whatever screen is open then.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;

/**
 * Shows the "save failed" toast on the map screen, if one is open.
 */
public final class SaveFailedNotifier implements Runnable {

    @Override
    public final void run() {
        MapScreen screen = MapScreen.instance;
        if (screen != null) screen.showToast(LanguageManager.translate("save_failed_toast"));
    }
}

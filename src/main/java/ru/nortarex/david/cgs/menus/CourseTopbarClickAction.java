/*
 * Handles the course top-bar click. It hides the map screen's panels with -1 when a map screen
 * exists, and always reports a topbar_course UI click to the tutorial manager.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class CourseTopbarClickAction implements Runnable {

    @Override
    public void run() {
        final MapScreen mapScreen = MapScreen.instance;
        if (mapScreen != null) {
            mapScreen.hidePanels(-1);
        }
        TutorialManager.getInstance().onClickEvent("topbar_course", Analytics.EventCategory.CLICK_UI);
    }

}

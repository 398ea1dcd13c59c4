/*
 * Moves the map screen into military mode. It sets the menu's build mode, hides the panels,
 * reveals the build queue, switches the shared palette to the military view, and requests the
 * TERRITORY_CAPTURE tutorial.
 */
package app.editor;

import app.ui.BuildMode;
import app.ui.Panel;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.menus.MainMenu;

public final class MilitaryCaptureTask implements Runnable {
    public final MapScreen screen;

    public MilitaryCaptureTask(MapScreen mapScreen) {
        this.screen = mapScreen;
    }

    @Override
    public final void run() {
        MapScreen mapScreen = this.screen;
        MainMenu mainMenu = mapScreen.menu;
        if (mainMenu != null) {
            mainMenu.setBuildMode(BuildMode.eMILITARY);
        }
        // The queue is made visible only after hidePanels, so it ends up shown whatever hidePanels
        // does to it.
        mapScreen.hidePanels();
        Panel panel = mapScreen.buildQueue;
        if (panel != null) {
            panel.setVisible(true);
        }
        Navigator.get().setMode(Navigator.ViewMode.MILITARY);
        TutorialManager instance = TutorialManager.getInstance();
        instance.requestTutorial("TERRITORY_CAPTURE");
    }
}

/*
 * Shows the active map panel for the player's justification target, which the war manager finds by
 * colour key. A key of -1 means no target. Any missing link (country, target, screen or panel)
 * makes the action do nothing.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.GameState;

public final class JustificationTargetAction implements Runnable {

    @Override
    public void run() {
        var gs = GameState.current();
        var cs = gs.playerCountry;
        if (cs == null || cs.justificationTargetColorKey == -1) return;
        var target = gs.warManager.getPlayerByColor(cs.justificationTargetColorKey);
        if (target == null) return;
        var mapScreen = MapScreen.instance;
        if (mapScreen == null) return;
        var panel = mapScreen.activePanel;
        if (panel == null) return;
        panel.setSelectedNation(target);
        mapScreen.activePanel.setVisible(true);
    }

}

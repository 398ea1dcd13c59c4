/*
 * Shows the active map panel for the current country's nation. The war manager turns the country's
 * name into a colour code, then turns that code into the nation. The action returns without effect
 * at the first null: country, nation, map screen or panel.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.GameState;

public final class SelectCurrentItemAction implements Runnable {

    @Override
    public void run() {
        var gs = GameState.current();
        var country = gs.playerCountry;
        if (country == null) {
            return;
        }
        var warManager = gs.warManager;
        var colorCode = warManager.findNameId(country.getName());
        var nation = warManager.getPlayerByColor(colorCode);
        if (nation == null) {
            return;
        }
        var mapScreen = MapScreen.instance;
        if (mapScreen == null) {
            return;
        }
        var panel = mapScreen.activePanel;
        if (panel == null) {
            return;
        }
        panel.setSelectedNation(nation);
        mapScreen.activePanel.setVisible(true);
    }

}

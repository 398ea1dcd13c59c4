/*
 * Switches the given upgrades menu to its PRODUCTION tab each time it runs, and tells the tutorial
 * of the tab's click.
 */
package ru.nortarex.david.cgs.menus;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public final class ShowProductionTabAction implements Runnable {

    public ShowProductionTabAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    public final CGSUpgradesMenu menu;

    @Override
    public void run() {
        menu.showTab(CGSUpgradesMenu.Tab.PRODUCTION);
        TutorialManager.getInstance().onClickEvent("tab_production", Analytics.EventCategory.CLICK_UI);
    }

}

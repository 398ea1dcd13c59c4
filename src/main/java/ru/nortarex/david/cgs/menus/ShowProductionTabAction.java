/*
 * Switches the given upgrades menu to its PRODUCTION tab each time it runs.
 */
package ru.nortarex.david.cgs.menus;

public final class ShowProductionTabAction implements Runnable {

    public ShowProductionTabAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    public final CGSUpgradesMenu menu;

    @Override
    public void run() {
        menu.showTab(CGSUpgradesMenu.Tab.PRODUCTION);
    }

}

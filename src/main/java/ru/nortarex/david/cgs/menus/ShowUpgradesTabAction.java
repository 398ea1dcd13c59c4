/*
 * Switches the given upgrades menu to its UPGRADES tab each time it runs.
 */
package ru.nortarex.david.cgs.menus;

public final class ShowUpgradesTabAction implements Runnable {

    public ShowUpgradesTabAction(CGSUpgradesMenu menu) {
        this.menu = menu;
    }

    public final CGSUpgradesMenu menu;

    @Override
    public void run() {
        menu.showTab(CGSUpgradesMenu.Tab.UPGRADES);
    }

}

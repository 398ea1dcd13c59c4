/*
 * Tells the menu's listener, if one is set, about the current selection and this upgrade type,
 * passing null for the name. It is the counterpart of NotifyUpgradeNameAction.
 */
package ru.nortarex.david.cgs.menus;

public final class NotifyUpgradeTypeAction implements Runnable {

    public final CGSUpgradesMenu menu;
    public final CGSUpgradesMenu.UpgradeType upgradeType;

    public NotifyUpgradeTypeAction(CGSUpgradesMenu menu, CGSUpgradesMenu.UpgradeType upgradeType) {
        this.menu = menu;
        this.upgradeType = upgradeType;
    }

    @Override
    public void run() {
        if (menu.listener != null) {
            menu.listener.notify(menu.selected, upgradeType, null);
        }
    }

}

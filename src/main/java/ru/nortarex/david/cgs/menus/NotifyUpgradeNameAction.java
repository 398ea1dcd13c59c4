/*
 * Tells the menu's listener, if one is set, about the current selection and this entry's name,
 * passing null for the upgrade type.
 */
package ru.nortarex.david.cgs.menus;

public final class NotifyUpgradeNameAction implements Runnable {

    public final CGSUpgradesMenu menu;
    public final CGSUpgradesMenu.UpgradeEntry entry;

    public NotifyUpgradeNameAction(CGSUpgradesMenu menu, CGSUpgradesMenu.UpgradeEntry entry) {
        this.menu = menu;
        this.entry = entry;
    }

    @Override
    public void run() {
        if (menu.listener != null) {
            menu.listener.notify(menu.selected, null, entry.name);
        }
    }

}

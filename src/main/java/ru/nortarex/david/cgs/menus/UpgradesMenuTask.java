/*
 * The HUD settings panel's reset: the shown tab's gauges go back to their defaults.
 */
package ru.nortarex.david.cgs.menus;

import app.game.SoundManager;
public final class UpgradesMenuTask implements Runnable {
    public final HudModPanel panel;

    public UpgradesMenuTask(HudModPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        HudModPanel.HudTab tab = panel.currentTab();
        if (tab == null) return;
        tab.getItems().saveSetting(null);
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        panel.refreshItems(true);
        MainMenu menu = HudModPanel.getActiveMenu();
        if (menu != null) menu.rebuildLayout();
    }
}

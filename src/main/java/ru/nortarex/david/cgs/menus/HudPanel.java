/*
 * The map's HUD panel with the cancel button of a pick mode: while the player picks a site for a
 * new city, cancelVisible shows the button and cancelAction is what it runs (TaskRunner code 6
 * sets both, WorldMapTask code 0 clears them).
 */
package ru.nortarex.david.cgs.menus;

import app.ui.Panel;

public class HudPanel extends Panel {
    public boolean cancelVisible;
    public Runnable cancelAction;
}

/*
 * The HUD menu as the release menu sees it: it can focus a country by name.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.Panel;

public abstract class GameMenu extends Panel {
    public abstract void focusCountry(String name);
}

/*
 * The HUD menu as the release menu sees it: it can focus a country by name, and it holds the flag
 * editor released countries get their flags from.
 */
package ru.nortarex.david.cgs.menus;

import app.editor2.FlagEditor;
import app.ui.Panel;

public abstract class GameMenu extends Panel {
    public FlagEditor flagEditor = new FlagEditor();

    public abstract void focusCountry(String name);
}

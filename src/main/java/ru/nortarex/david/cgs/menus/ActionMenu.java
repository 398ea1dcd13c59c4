/*
 * A menu panel of actions; TaskRunner code 4 hides it.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.Panel;

public class ActionMenu extends Panel {
}

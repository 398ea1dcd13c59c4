/*
 * A map screen window: a panel the map screen shows over the map (its alert panel).
 */
package app.editor;

import app.ui.Panel;

public class Window extends Panel {
}

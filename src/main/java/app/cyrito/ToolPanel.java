/*
 * The map tools panel (the editor's and the sandbox's): hidden while a painting selection runs.
 */
package app.cyrito;

import app.ui.Panel;

public class ToolPanel extends Panel {
}

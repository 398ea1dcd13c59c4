/*
 * Option listener that ignores every selection.
 */
package app.editor;

import app.ui.OptionDialog;
import events.EventOption;

public final class NullListener implements OptionDialog.OptionListener {
    @Override public void onSelect(EventOption o) {}
}

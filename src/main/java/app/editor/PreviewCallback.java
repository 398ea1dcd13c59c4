/*
 * Option listener of the event editor's preview window: the preview only shows the event, so
 * picking one of its options changes nothing.
 */
package app.editor;

import app.ui.OptionDialog;
import events.EventOption;

public final class PreviewCallback implements OptionDialog.OptionListener {
    @Override
    public final void onSelect(EventOption option) {
    }
}

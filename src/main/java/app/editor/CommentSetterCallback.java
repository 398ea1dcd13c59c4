/*
 * Replaces the event's comment with the confirmed text, then marks the editor modified.
 */
package app.editor;

import app.editor2.TextInputDialog;
import events.Event;

/** Callback: user entered text for an event comment. */
public final class CommentSetterCallback implements TextInputDialog.ConfirmListener {
    public final EventEditor editor;
    public final Event event;
    public CommentSetterCallback(EventEditor editor, Event event) {
        this.editor = editor; this.event = event;
    }
    @Override public void onConfirm(String s) {
        event.comment = s;
        editor.markModified();
    }
}

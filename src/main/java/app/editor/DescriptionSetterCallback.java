/*
 * Stores confirmed text as the event description for one language key, then marks the editor
 * modified.
 */
package app.editor;

import app.editor2.TextInputDialog;
import events.Event;

/** Callback: user entered text for an event description (specific lang key). */
public final class DescriptionSetterCallback implements TextInputDialog.ConfirmListener {
    public final EventEditor editor;
    public final Event event;
    public final String key;
    public DescriptionSetterCallback(EventEditor editor, Event event, String key) {
        this.editor = editor; this.event = event; this.key = key;
    }
    @Override public void onConfirm(String s) {
        event.description.set(key, s);
        editor.markModified();
    }
}

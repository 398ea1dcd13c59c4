/*
 * Stores confirmed text as the event title for one language key, then marks the editor modified.
 */
package app.editor;

import app.editor2.TextInputDialog;
import events.Event;

/** Callback: user entered text for an event title (specific lang key). */
public final class TitleSetterCallback implements TextInputDialog.ConfirmListener {
    public final EventEditor editor;
    public final Event event;
    public final String key;
    public TitleSetterCallback(EventEditor editor, Event event, String key) {
        this.editor = editor; this.event = event; this.key = key;
    }
    @Override public void onConfirm(String s) {
        event.title.set(key, s);
        editor.markModified();
    }
}

/*
 * Renames an event after the user submits a new ID. The ID is sanitized, and an unchanged result
 * is ignored. Otherwise a free variant is picked if the ID is taken, the document renames the
 * event and relinks references, and the user sees a message before the editor is marked modified.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import events.Event;
import events.EventStore;
import ru.nortarex.david.cgs.game.LanguageManager;

/** Callback: user entered a new custom event ID -> sanitize & apply, dedup against existing, relink. */
public final class EventIdRenameCallback implements NumberInputDialog.Listener2 {
    public final EventEditor editor;
    public final Event event;
    public EventIdRenameCallback(EventEditor editor, Event event) {
        this.editor = editor; this.event = event;
    }
    @Override public void onCancel() {}
    @Override public void onSubmit(String result) {
        String sanitized = EventStore.sanitizeId(result);
        if (sanitized.equals(event.id)) return; // unchanged
        String oldId = event.id;
        event.id = ""; // temporarily clear so hasId/freeId don't conflict with self
        // freeId is only consulted when the sanitized ID is already taken by another event.
        String finalId = editor.document.hasId(sanitized) ? editor.document.freeId(sanitized) : sanitized;
        event.id = oldId; // restore for renameEvent
        int relinked = editor.document.renameEvent(event, finalId);
        boolean deduped = !finalId.equals(sanitized);
        // The taken-ID message wins over the relink count, so a deduplicated rename never reports
        // how many links changed.
        if (deduped) {
            editor.showMessage(LanguageManager.get("eved_id_taken"));
        } else if (relinked > 0) {
            editor.showMessage(LanguageManager.format("eved_id_relinked", String.valueOf(relinked)));
        }
        editor.markModified();
    }
}

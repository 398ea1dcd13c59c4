/*
 * Handles a submitted government name. An empty or unchanged sanitized name is ignored. A taken
 * name posts DispatchTask 14. A name for an entry with population posts a confirmation request
 * (ActionRunnable 6), and otherwise the rename happens at once.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;

public final class RenameCallback implements NumberInputDialog.Listener2 {
    public final GameSession session;
    public final GameSession.FormEntry entry;
    /** The editor that shows the id-taken notice (DispatchTask kind 14). */
    public final GameSession owner;
    public RenameCallback(GameSession session, GameSession.FormEntry entry) { this.session = session; this.entry = entry; this.owner = session; }
    @Override public void onCancel() {}

    @Override public void onSubmit(String name) {
        name = GameSession.sanitizeName(name);
        if (name.isEmpty()) return;
        // Compared after sanitizing, so input that only differs by characters sanitizeName removes
        // counts as unchanged.
        if (name.equals(entry.form.name())) return;
        if (session.isNameTaken(name, entry)) {
            AppSupport.platformConfig.postRunnable(new DispatchTask(this, 14, name));
            return;
        }
        if (entry.userCount > 0) {
            // Entry has population: ask for confirmation first
            AppSupport.platformConfig.postRunnable(new ActionRunnable(this, entry, name, 6));
        } else {
            GameSession.rename(session, entry, name);
        }
    }
}

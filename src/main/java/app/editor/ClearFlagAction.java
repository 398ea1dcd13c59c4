/*
 * On confirmation, clears the government entry's flag, rebuilds the session index and refreshes
 * the map in that order; cancel does nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

/** Clears the entry's flag on confirm. */
public final class ClearFlagAction implements ConfirmDialog.ConfirmListener {
    public final GameSession session;
    public final GameSession.FormEntry entry;
    public ClearFlagAction(GameSession session, GameSession.FormEntry entry) { this.session = session; this.entry = entry; }
    @Override public void onConfirm() {
        entry.enabled = false;
        session.rebuildIndex();
        session.refreshMap();
    }
    @Override public void onCancel() {}
}

/*
 * On confirmation, removes a government entry and picks the entry now at the same visible
 * position. The session's index and visible list are rebuilt, scrolling is reset and the map
 * refreshed before the selection is applied.
 */
package app.editor;

import app.editor2.ConfirmDialog;
import java.util.ArrayList;

/** Confirm remove government. */
public final class RemoveItemAction implements ConfirmDialog.ConfirmListener {
    public final GameSession session;
    public final GameSession.FormEntry entry;
    public RemoveItemAction(GameSession session, GameSession.FormEntry entry) { this.session = session; this.entry = entry; }
    @Override public void onConfirm() {
        // Taken before removal so the replacement can sit at the same position.
        int fIdx = session.visibleEntries.indexOf(entry);
        session.entries.remove(entry);
        session.rebuildIndex();
        session.selectedForm = null;
        session.rebuildVisibleList();
        // Auto-select the nearest remaining entry
        ArrayList govList = session.visibleEntries;
        if (!govList.isEmpty()) {
            // Removing index 4 of 5 visible entries leaves 4, so min(3, 4) selects the new last
            // entry. An index of -1 from an entry that was not visible clamps to 0.
            int safeIdx = Math.max(0, Math.min(govList.size() - 1, fIdx));
            session.selectedForm = (GameSession.FormEntry) govList.get(safeIdx);
        }
        session.listScroll = 0f;
        session.refreshMap();
        if (session.selectedForm != null) session.select(session.selectedForm);
    }
    @Override public void onCancel() {}
}

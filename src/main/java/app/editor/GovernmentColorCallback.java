/*
 * On confirmation, stores the picked hex on the entry's government, reapplies session colors and
 * marks the session modified; cancel changes nothing.
 */
package app.editor;

import app.editor2.ColorPicker;

/** Applies the picked color to a government entry on confirm. */
public final class GovernmentColorCallback implements ColorPicker.ColorPickerListener {
    public final GameSession session;
    public final GameSession.FormEntry entry;
    public GovernmentColorCallback(GameSession session, GameSession.FormEntry entry) { this.session = session; this.entry = entry; }
    @Override public void onConfirm(String hex) {
        entry.form.colorHex = hex;
        session.applyColors();
        session.markModified();
    }
    @Override public void onCancel() {}
}

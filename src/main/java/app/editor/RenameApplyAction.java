/*
 * On confirmation, applies the pending government rename through the session of the RenameCallback
 * that created it; cancel does nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

/** Confirmation: apply government rename. */
public final class RenameApplyAction implements ConfirmDialog.ConfirmListener {
    public final RenameCallback owner;
    public final GameSession.FormEntry entry;
    public final String name;
    public RenameApplyAction(RenameCallback owner, GameSession.FormEntry entry, String name) { this.owner = owner; this.entry = entry; this.name = name; }
    @Override public void onConfirm() { GameSession.rename(owner.session, entry, name); }
    @Override public void onCancel() {}
}

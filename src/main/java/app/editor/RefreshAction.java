/*
 * On confirmation, leaves the map editor screen with goBack; cancel stays.
 */
package app.editor;

import app.editor2.ConfirmDialog;

/** Confirmation: goes back from the map editor on confirm. */
public final class RefreshAction implements ConfirmDialog.ConfirmListener {
    public final MapEditor screen;
    public RefreshAction(MapEditor s) { screen = s; }
    @Override public void onConfirm() { screen.game.goBack(); }
    @Override public void onCancel() {}
}

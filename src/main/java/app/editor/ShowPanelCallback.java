/*
 * On confirmation, submits MainThreadTask 5 to the map editor; cancel leaves the screen through
 * goBack.
 */
package app.editor;

import app.editor2.ConfirmDialog;

/** Confirmation: submits a MainThreadTask to the map editor; cancel goes back. */
public final class ShowPanelCallback implements ConfirmDialog.ConfirmListener {
    public final MapEditor screen;
    public ShowPanelCallback(MapEditor s) { screen = s; }
    @Override public void onConfirm() {
        MainThreadTask task = new MainThreadTask(5, this);
        screen.submitTask(task);
    }
    @Override public void onCancel() { screen.game.goBack(); }
}

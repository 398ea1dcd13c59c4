/*
 * Confirmation handler that, once the dialog is accepted, asks the save-list screen to save first
 * and then run a dispatch task for the chosen session group; cancelling does nothing.
 */
package app.ui;

import app.editor.DispatchTask;
import app.editor2.ConfirmDialog;

public final class DeferredActionCallback implements ConfirmDialog.ConfirmListener {
    public final SaveListScreen parent;
    public final SaveListScreen.SessionGroup entry;

    public DeferredActionCallback(SaveListScreen parent, SaveListScreen.SessionGroup entry) {
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public final void onConfirm() {
        SaveListScreen.saveThen(this.parent, new DispatchTask(new SaveDeleteTask(this.parent, null, null), 23, this.entry));
    }

    @Override
    public final void onCancel() {
    }
}

/*
 * Confirm listener that ignores both confirm and cancel, for dialogs whose answer needs no action.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class EmptyListener implements ConfirmDialog.ConfirmListener {

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
    }
}

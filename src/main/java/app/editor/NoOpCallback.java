/*
 * Confirmation listener that ignores both confirm and cancel.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class NoOpCallback implements ConfirmDialog.ConfirmListener {
    @Override
    public final void onConfirm() {
    }

    @Override
    public final void onCancel() {
    }
}

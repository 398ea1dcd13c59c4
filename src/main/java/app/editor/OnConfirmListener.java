/*
 * On confirm it calls goBack on the FormableEditor's host; cancelling does nothing and leaves the
 * editor as it was.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class OnConfirmListener implements ConfirmDialog.ConfirmListener {
    public final FormableEditor editor;

    public OnConfirmListener(FormableEditor editor) {
        this.editor = editor;
    }

    @Override // app.editor2.ConfirmDialog.ConfirmListener
    public final void onConfirm() {
        this.editor.host.goBack();
    }

    @Override // app.editor2.ConfirmDialog.ConfirmListener
    public final void onCancel() {
    }
}

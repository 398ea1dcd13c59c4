/*
 * Closes its notice dialog; nothing else follows the notice.
 */
package app.editor;

import app.editor2.ConfirmDialog;

public final class ExportNoticeListener implements ConfirmDialog.ConfirmListener {
    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
    }
}

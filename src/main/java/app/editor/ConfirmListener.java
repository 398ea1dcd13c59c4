/*
 * Told whether a question was confirmed or cancelled.
 */
package app.editor;

public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}

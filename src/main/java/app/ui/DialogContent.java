/*
 * Content drawn inside a confirm dialog: ConfirmDialog.DialogContent under its other name.
 */
package app.ui;

public interface DialogContent extends ConfirmDialog.DialogContent {
}

/*
 * Touches a dialog hands on to its content: ConfirmDialog.PointerListener under its other name.
 */
package app.dialog;

import app.ui.ConfirmDialog;

public interface DialogTouchHandler extends ConfirmDialog.PointerListener {
}

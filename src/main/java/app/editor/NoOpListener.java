/*
 * Gives ConfirmDialog a listener whose confirm and cancel both do nothing.
 */
package app.editor;

import app.editor2.ConfirmDialog;

/**
 * Confirm listener that does nothing on either answer.
 */
public final class NoOpListener implements ConfirmDialog.ConfirmListener {
  @Override public final void onCancel() {
  }

  @Override public final void onConfirm() {
  }

}

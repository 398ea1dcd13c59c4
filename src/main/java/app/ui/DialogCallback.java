/*
 * Forwards the JPEG bytes of a confirmed flag edit to a BytesCallback; cancelling does nothing,
 * and a confirm with null bytes never reaches the callback.
 */
package app.ui;

import app.editor2.FlagEditor;
import app.editor2.GovernmentDesignScreen;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Flag editor listener that passes the edited image bytes to the supplied
 * callback.
 */
public final class DialogCallback implements FlagEditor.Listener2 {

  public final GovernmentDesignScreen.BytesCallback callback;

  public DialogCallback(GovernmentDesignScreen.BytesCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onCancel() {
    // Nothing to do on cancel.
  }

  @Override
  public void onConfirm(Pixmap image, byte[] jpeg, String flagName) {
    // The bitmap is disposed whether or not bytes arrive, because only the bytes are passed on.
    if (image != null) image.dispose();
    if (jpeg != null) {
      callback.onBytes(jpeg);
    }
  }
}

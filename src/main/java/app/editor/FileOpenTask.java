/*
 * Runs one of two actions for the owning AndroidFileChooser, chosen by mode. Mode 0 hands argument
 * to the pending callback's onUnreadable. Any other mode opens an ACTION_OPEN_DOCUMENT picker for
 * the MIME type in argument, using request code 9003 through the owner's launcher.
 */
package app.editor;

import app.core.AppSupport;
import android.content.Intent;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Runnable posted by `AndroidFileChooser`. Mode 0 passes `argument` to the pending chooser
 * callback as unreadable; any other mode launches the document opener for the MIME type in
 * `argument`.
 */
public final class FileOpenTask implements Runnable {
  @Override public final void run() {
    if (mode == 0) {
      // The callback is read once and cleared after use, so it fires at most once per pending
      // choice; with none pending, nothing happens.
      PlatformFileChooser.FileChooserCallback cb = owner.fileChooserCallback;
      if (cb != null) {
        cb.onUnreadable(argument);
        owner.fileChooserCallback = null;
      }
    } else {
      String mime = argument;
      AndroidFileChooser outer = owner;
      try {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        // Any MIME string containing zip also gets three alternative types through
        // EXTRA_MIME_TYPES, widening what the picker offers beyond the single setType value.
        if (mime.contains("zip")) {
          intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/zip", "application/x-zip-compressed", "application/octet-stream" });
        }
        outer.launcher.startActivityForResult(intent, 9003);
      } catch (Exception e) {
        AppSupport.platformConfig.error("AndroidFileChooser", "Failed to launch document opener", e);
        // A failed launch reaches a pending import callback through an ErrorCallbackTask, which is
        // then cleared; with none pending, nothing further is done.
        if (outer.importCallback != null) {
          AppSupport.platformConfig.postRunnable(new ErrorCallbackTask(outer, e, 0));
          outer.importCallback = null;
        }
      }
    }
  }

  /** Outer chooser instance. */
  public final AndroidFileChooser owner;
  /** MIME type to open, or the value reported to the unreadable callback. */
  public final String argument;
  /**
   * Branch selector: 0 dispatches the unreadable callback, anything else
   * launches the document opener for `argument`.
   */
  public final int mode;

  public FileOpenTask(AndroidFileChooser outer, String arg, int m) {
    mode = m;
    owner = outer;
    argument = arg;
  }

}

/*
 * Confirm handler for the editor select screen: on confirm it builds a MainThreadTask of kind 4
 * around itself and hands it to AppSupport.platformConfig.o, and cancelling does nothing.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.ConfirmDialog;

/** Confirm listener that posts a main-thread task for the editor select screen. */
public final class ActionCallback implements ConfirmDialog.ConfirmListener {

    public final EditorSelectScreen host;

    public ActionCallback(EditorSelectScreen host) { this.host = host; }

    @Override
    public void onConfirm() {
        AppSupport.platformConfig.postRunnable(new MainThreadTask(4, this));
    }

    @Override
    public void onCancel() { }
}

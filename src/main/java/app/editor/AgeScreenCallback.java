/*
 * Confirm-dialog listener that, on confirm, posts a DispatchTask built from itself, code 8 and the
 * chosen file to the GL thread; cancel does nothing.
 */
package app.editor;

import app.core.Budget;
import app.editor2.ConfirmDialog;
import com.badlogic.gdx.files.FileHandle;

public final class AgeScreenCallback implements ConfirmDialog.ConfirmListener {
    public final FileHandle file;
    public final EditorSelectScreen screen;

    public AgeScreenCallback(EditorSelectScreen editorSelectScreen, FileHandle fileEntry) {
        this.screen = editorSelectScreen;
        this.file = fileEntry;
    }

    @Override
    public final void onConfirm() {
        // The dialog's choice is handed on to run on the GL thread.
        Budget.platformConfig.postRunnable(new DispatchTask(this, 8, this.file));
    }

    @Override
    public final void onCancel() {
    }
}

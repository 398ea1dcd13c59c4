/*
 * On confirm, posts an ActionRunnable to the platform carrying this listener, the scenario data,
 * the file handle and code 3; cancel does nothing.
 */
package app.editor;

import app.core.Budget;
import app.editor2.ConfirmDialog;
import com.badlogic.gdx.files.FileHandle;

public final class NavigateListener implements ConfirmDialog.ConfirmListener {
    public final EditorSelectScreen owner;
    public final ScenarioData screenArg;
    public final FileHandle callback;

    public NavigateListener(EditorSelectScreen owner, ScenarioData screen, FileHandle callback) {
        this.owner = owner;
        this.screenArg = screen;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        // The runnable receives this listener rather than owner, which this class only stores.
        Budget.platformConfig.postRunnable(new ActionRunnable(this, this.screenArg, this.callback, 3));
    }

    @Override
    public void onCancel() {
    }
}

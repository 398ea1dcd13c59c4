/*
 * Handles the outcome of picking a scenario archive by posting DispatchTask kinds. An error is
 * logged at once and posted as kind 10 for the error message, a picked file is posted as kind 11
 * for the staged import, and a cancellation does nothing.
 */
package app.editor;

import app.core.Budget;

import com.badlogic.gdx.files.FileHandle;

import ru.nortarex.david.cgs.platform.PlatformFileChooser;

/**
 * Receives the picked scenario archive: errors are logged and shown, an
 * imported file is handed on to the editor on the render thread.
 */
public final class ImportHandler implements PlatformFileChooser.ImportCallback {

    public final EditorSelectScreen editor;

    public ImportHandler(EditorSelectScreen editor){
        this.editor =editor;
    }

    @Override
    public void onError(Throwable e) {
        Budget.platformConfig.error("EditorSelectScreen", "Import error", e);
        // Logging happens right away, while showing the error is deferred to the posted kind 10
        // step.
        Budget.platformConfig.postRunnable(new DispatchTask(this, 10, e));
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFileImported(FileHandle file) {
        Budget.platformConfig.postRunnable(new DispatchTask(this, 11, file));
    }

}

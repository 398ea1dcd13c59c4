/*
 * On confirmation, posts the prepared scenario import task to the platform's runnable queue
 * instead of running it on the calling thread.
 */
package app.editor;

import app.core.AppSupport;
import app.cyrito.ScenarioImportTask;
import app.editor2.ConfirmDialog;

/** Confirmation: posts the import task to the main thread. */
public final class ShowDialogCallback implements ConfirmDialog.ConfirmListener {
    public final ScenarioImportTask task;
    public ShowDialogCallback(ScenarioImportTask t) { task = t; }
    @Override public void onCancel() {}
    @Override public void onConfirm() { AppSupport.platformConfig.postRunnable(task); }
}

/*
 * On confirm, posts a DispatchTask through AppSupport.platformConfig carrying this listener, the
 * code 7 and the target scenario. Cancelling changes nothing.
 */
package app.editor;

import app.core.Budget;
import app.editor2.ConfirmDialog;

// Posts a dispatch task when the dialog is confirmed.
public final class PostLoadListener implements ConfirmDialog.ConfirmListener {
    private final EditorSelectScreen owner;
    private final ScenarioData target;
    /** The screen that reloads once the mod is disabled (DispatchTask kind 7). */
    public final EditorSelectScreen screen;

    public PostLoadListener(EditorSelectScreen owner, ScenarioData target) {
        this.owner = owner;
        this.target = target;
        this.screen = owner;
    }

    @Override
    public void onConfirm() {
        Budget.platformConfig.postRunnable(new DispatchTask(this, 7, target));
    }

    @Override
    public void onCancel() {
    }
}

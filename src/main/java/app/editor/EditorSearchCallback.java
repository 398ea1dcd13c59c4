/*
 * Takes the text submitted from a number input dialog on the editor select screen and posts it,
 * trimmed, as a DispatchTask through AppSupport.platformConfig; cancelling does nothing.
 */
package app.editor;

import app.core.Budget;
import app.editor2.NumberInputDialog;

public final class EditorSearchCallback implements NumberInputDialog.Listener2 {
    public final EditorSelectScreen screen;

    @Override
    public final void onCancel() {
    }

    public EditorSearchCallback(EditorSelectScreen editorSelectScreen) {
        this.screen = editorSelectScreen;
    }

    @Override
    public final void onSubmit(String text) {
        // Null becomes an empty string so that trim() cannot throw.
        if (text == null) {
            text = "";
        }
        Budget.platformConfig.postRunnable(new DispatchTask(this, 12, text.trim()));
    }
}

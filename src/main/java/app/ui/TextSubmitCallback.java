/*
 * Handles text from an input dialog: it trims the entry and ignores it if blank, and otherwise
 * posts a dispatch task carrying the save object and the text; cancelling does nothing.
 */
package app.ui;

import app.core.Budget;
import app.editor.DispatchTask;
import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.GameSave;

public final class TextSubmitCallback implements NumberInputDialog.Listener2 {
    public final GameSave screen;

    public TextSubmitCallback(GameSave screen) {
        this.screen = screen;
    }

    @Override
    public final void onConfirm(String text) {
        text = text.trim();
        if (text.isEmpty()) {
            return;
        }
        Budget.platformConfig.postRunnable(new DispatchTask(this.screen, 24, text));
    }

    @Override
    public final void onCancel() {
    }
}

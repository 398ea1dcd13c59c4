/*
 * Stores dialog text, trimmed and parsed as an int, into the target Technology's r field;
 * cancelling does nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.Technology;

public final class IntInputListener implements NumberInputDialog.Listener2 {
    public final Technology target;

    public IntInputListener(Technology technology) {
        this.target = technology;
    }

    @Override // app.editor2.NumberInputDialog.Listener2
    public final void onSubmit(String text) {
        try {
            // Non-integer input such as "1.5" or empty text is ignored, and r keeps its value.
            this.target.r = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
        }
    }

    @Override // app.editor2.NumberInputDialog.Listener2
    public final void onCancel() {
    }
}

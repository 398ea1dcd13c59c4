/*
 * Sets the captured growth type's value from typed text and marks the editor state modified.
 */
package app.editor;

import app.editor2.NumberInputDialog;

public final class FieldFloatListener implements NumberInputDialog.Listener2 {

    public final EditorScreen2 state;
    public final EditorScreen2.GrowthType               field;

    public FieldFloatListener(EditorScreen2 state, EditorScreen2.GrowthType field) {
        this.state = state; this.field = field;
    }

    @Override
    public void onText(String text) {
        try {
            field.value = Float.parseFloat(text.trim());
            // Skipped when parsing throws, so bad input leaves both the value and the modified
            // flag unchanged.
            state.modified = true;
        } catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}

/*
 * Sets the captured terrain type's captureSpeed from typed text and marks the editor state
 * modified.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import deposits.TerrainType;

public final class FloatFieldListener implements NumberInputDialog.Listener2 {

    public final EditorScreen2 state;
    public final TerrainType           field;

    public FloatFieldListener(EditorScreen2 state, TerrainType field) {
        this.state = state; this.field = field;
    }

    @Override
    public void onText(String text) {
        try {
            this.field.captureSpeed = Float.parseFloat(text.trim());
            // This runs only after a successful parse, so text like "abc" or "1,5" changes nothing
            // and leaves the modified flag as it was.
            this.state.modified = true;
        } catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}

/*
 * Sets the captured terrain type's movementSpeed from typed text and flags the editor state as
 * modified.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import deposits.TerrainType;

public final class ValueFieldListener implements NumberInputDialog.Listener2 {

    public final EditorScreen2 state;
    public final TerrainType field;

    public ValueFieldListener(EditorScreen2 state, TerrainType field) {
        this.state = state; this.field = field;
    }

    @Override
    public void onText(String text) {
        try {
            this.field.movementSpeed = Float.parseFloat(text.trim());
            // This is reached only when parsing succeeds, so text such as "fast" or a comma
            // decimal leaves both the field and the flag untouched.
            this.state.modified = true;
        } catch (Exception ignored) {}
    }

    @Override public void onCancel() { }
}

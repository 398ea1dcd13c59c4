/*
 * Connects NumberInputDialog to a FloatConsumer: the text is trimmed and parsed as a float before
 * it reaches the target, any exception means the target gets no value, and cancelling does
 * nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import deposits.TerrainType;

/**
 * Callback NumberInputDialog -> apply float.
 */
final class FloatFieldListener implements NumberInputDialog.Listener2 {

    private LayoutEditorScreen.FloatConsumer target;

    FloatFieldListener(LayoutEditorScreen.FloatConsumer target) {
        this.target = target;
    }

    @Override
    public void onText(String value) {
        try {
            // Локаль-безопасный парсер: принимает и "0.5", и "0,5".
            float parsed = Float.parseFloat(value.trim().replace(',', '.'));
            if (target != null) {
                target.accept(parsed);
            } else {
                field.captureSpeed = parsed;
                state.modified = true;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCancel() {
    }

    /*
     * Sets the captured terrain type's captureSpeed from typed text and marks the editor state
     * modified.
     */

    public EditorScreen2 state;
    public TerrainType           field;

    public FloatFieldListener(EditorScreen2 state, TerrainType field) {
        this.state = state; this.field = field;
    }
}

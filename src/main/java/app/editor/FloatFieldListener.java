/*
 * Connects NumberInputDialog to a FloatConsumer: the text is trimmed and parsed as a float before
 * it reaches the target, any exception means the target gets no value, and cancelling does
 * nothing.
 */
package app.editor;

import app.editor2.NumberInputDialog;

/**
 * Callback NumberInputDialog -> apply float.
 */
final class FloatFieldListener implements NumberInputDialog.Listener2 {

    private final LayoutEditorScreen.FloatConsumer target;

    FloatFieldListener(LayoutEditorScreen.FloatConsumer target) {
        this.target = target;
    }

    @Override
    public void onText(String value) {
        try {
            // Локаль-безопасный парсер: принимает и "0.5", и "0,5".
            target.accept(Float.parseFloat(value.trim().replace(',', '.')));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCancel() {
    }
}

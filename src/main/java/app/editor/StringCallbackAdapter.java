/*
 * Adapts a LayoutEditorScreen.StringConsumer to the color picker's listener interface, passing the
 * confirmed string straight through.
 */
package app.editor;

import app.editor2.ColorPicker;

/**
 * Однонаправленный делегат — оборачивает
 * {@link LayoutEditorScreen.StringConsumer}. onConfirm пробрасывает
 * подтверждённую строку; onCancel — пустой.
 */
public final class StringCallbackAdapter implements ColorPicker.ColorPickerListener {

    public final LayoutEditorScreen.StringConsumer listener;

    public StringCallbackAdapter(LayoutEditorScreen.StringConsumer listener) {
        this.listener = listener;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String color) {
        // The string goes through unchanged, with no null or format check, so the consumer
        // receives whatever the picker supplies.
        this.listener.accept(color);
    }
}

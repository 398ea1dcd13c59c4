/*
 * Writes the text confirmed in a NumberInputDialog into the owning FormableEditor and ignores
 * cancellation.
 */
package app.editor;

import app.editor2.NumberInputDialog;

/**
 * Однонаправленный слушатель диалога ввода. onConfirm заменяет null на
 * {@code ""} и обрезает пробелы; чистое значение записывается в поле
 * владельца и сбрасывает прокрутку.
 */
public final class TrimmedTextCallback implements NumberInputDialog.Listener2 {

    public final FormableEditor owner;

    public TrimmedTextCallback(FormableEditor owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onConfirm(String input) {
        // For example, the input "  Rome " becomes "Rome", and null becomes an empty string, so
        // owner.text is never set to null here.
        String trimmed = input == null ? "" : input.trim();
        FormableEditor owner = this.owner;
        owner.searchQuery = trimmed;
        owner.listScroll = 0.0F;
    }
}

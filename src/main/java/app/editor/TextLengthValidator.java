/*
 * Rename step: a rejected name yields a RenameErrorPoster of kind 0 or 1, and a valid one yields
 * an ActionRunnable of kind 5, each handed to AppSupport.platformConfig.o.
 */
package app.editor;

import app.core.AppSupport;
import app.editor2.NumberInputDialog;

/**
 * Rejects empty names and names longer than 64 characters, then posts the rename.
 */
public final class TextLengthValidator implements NumberInputDialog.Listener2 {

    public final EditorSelectScreen owner;
    public final ScenarioData list;

    public TextLengthValidator(EditorSelectScreen owner, ScenarioData list) {
        this.owner = owner; this.list = list;
    }

    @Override
    public void onText(String text) {
        // Line breaks become spaces before trimming, so " a\nb " turns into "a b" of length 3.
        // Null counts as empty.
        String trimmed = text == null ? "" : text.replace("\r", " ").replace("\n", " ").trim();
        if (trimmed.isEmpty()) {
            AppSupport.platformConfig.postRunnable(new RenameErrorPoster(this, 0));
            return;
        }
        // Length is counted after trimming, so 64 characters with surrounding spaces still pass.
        if (trimmed.length() > 64) {
            AppSupport.platformConfig.postRunnable(new RenameErrorPoster(this, 1));
            return;
        }

        AppSupport.platformConfig.postRunnable(new ActionRunnable(this, list, trimmed, 5));
    }

    @Override public void onCancel() { }
}

/*
 * Shows a rename error on the EditorSelectScreen held by a TextLengthValidator. Kind 0 shows the
 * empty-name message, and every other kind shows the too-long message.
 */
package app.editor;

import ru.nortarex.david.cgs.game.LanguageManager;

/** Runnable that surfaces the supplied validation error on the main thread. */
public final class RenameErrorPoster implements Runnable {

    public final int kind;

    public final TextLengthValidator owner;

    public RenameErrorPoster(TextLengthValidator owner, int kind) {
        this.kind    = kind;
        this.owner   = owner;
    }

    @Override
    public void run() {
        TextLengthValidator owner = this.owner;
        switch (kind) {
            case 0: {
                String message = LanguageManager.get("editor_rename_empty");
                owner.owner.showError(message);
                return;
            }
            default: {
                // 64 is passed as the format argument, matching the length limit that
                // TextLengthValidator enforces.
                String message = LanguageManager.format("editor_rename_too_long", String.valueOf(64));
                owner.owner.showError(message);
                return;
            }
        }
    }
}

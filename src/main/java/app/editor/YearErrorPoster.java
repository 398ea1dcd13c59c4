/*
 * Shows the invalid-year message, with bounds 1 and 3000, on the screen held by the owning
 * IntegerInputCallback. The kind 0 branch and every other kind produce the same text.
 */
package app.editor;

import ru.nortarex.david.cgs.game.LanguageManager;

/** Runnable that surfaces invalid-year validation errors on the main thread. */
public final class YearErrorPoster implements Runnable {

    public final int kind;

    public final IntegerInputCallback owner;

    public YearErrorPoster(IntegerInputCallback owner, int kind) {
        this.kind  = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        IntegerInputCallback owner = this.owner;
        switch (kind) {
            case 0: {
                String message = LanguageManager.format("editor_year_invalid", String.valueOf(1),
                        String.valueOf(3000));
                // owner.owner is the screen whose showError displays the formatted text.
                owner.owner.showError(message);
                return;
            }
            default: {
                String message = LanguageManager.format("editor_year_invalid", String.valueOf(1),
                        String.valueOf(3000));
                owner.owner.showError(message);
                return;
            }
        }
    }
}

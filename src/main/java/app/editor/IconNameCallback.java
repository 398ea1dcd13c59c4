/*
 * Sets a GovernmentForm's iconName from dialog text: trimmed text is stored, while null or blank
 * text clears it to null.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.GovernmentForm;

public final class IconNameCallback implements NumberInputDialog.Listener2 {
    public final GameSession screen;
    public final GovernmentForm government;

    public IconNameCallback(GameSession screen, GovernmentForm government) {
        this.screen = screen;
        this.government = government;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onEntered(String rawFileName) {
        String name;
        if (rawFileName != null) {
            name = rawFileName.trim();
        } else {
            name = "";
        }
        String trimmed = name;
        String fn = trimmed.isEmpty() ? null : trimmed;
        this.government.iconName = fn;
        // The reset happens before refresh, so the refresh already sees the form after
        // resetResolvedIcon.
        this.government.resetResolvedIcon();
        this.screen.refresh();
    }
}

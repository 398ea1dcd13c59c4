/*
 * Stores a sanitized design name typed by the user and then calls the screen's reset().
 */
package app.editor2;

import ru.nortarex.david.cgs.game.PlayerFormUtils;

public final class NameInputListener implements GovernmentDesignScreen.TextCallback {
    public final GovernmentDesignScreen owner;

    public NameInputListener(GovernmentDesignScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onTextEntered(String name) {
        // sanitizeLabel runs before the value is stored, so the raw input is never kept.
        owner.design.name = PlayerFormUtils.sanitizeLabel(name);
        owner.reset();
    }
}

/*
 * Stores a sanitized country name typed by the user in the design and then calls the screen's
 * reset().
 */
package app.editor2;

import ru.nortarex.david.cgs.game.PlayerFormUtils;

public final class CountryNameListener implements GovernmentDesignScreen.TextCallback {
    public final GovernmentDesignScreen owner;

    public CountryNameListener(GovernmentDesignScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onTextEntered(String country) {
        owner.design.countryName = PlayerFormUtils.sanitizeLabel(country);
        owner.reset();
    }
}

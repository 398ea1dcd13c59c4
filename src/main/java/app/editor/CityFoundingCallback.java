/*
 * Validates a city-founding request after the player names the city. The name is trimmed and cut
 * down, then the action is queued with a success toast and sound when the tile has no city, the
 * player owns it or no war manager exists, and gold covers the founding cost. Every other case
 * gets the invalid toast and the denied sound.
 */
package app.editor;

import dialogs.NameInputDialog;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.Texts;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.actions.FoundCityAction;

import app.audio.SoundPlayer;

/**
 * Receives the name typed into the city-founding dialog and founds the city
 * when the tile is free, may be settled by the player and is affordable.
 */
public final class CityFoundingCallback implements NameInputDialog.CityNameListener {

    public final MapScreen view;
    public final CityManager   tile;
    public final int                      x;
    public final int                      y;
    public final CountryState               player;

    public CityFoundingCallback(
        final MapScreen view,
        final CityManager tileGrid,
        final int x, final int y,
        final CountryState player) {
        this.view = view;
        this.tile = tileGrid;
        this.x =x;
        this.y =y;
        this.player = player;
    }

    @Override
    public void onStart() {}

    @Override
    public void onNameEntered(final String name) {
        // A null name becomes an empty string. A name longer than 32 characters keeps only its
        // first 32, so a 40-character name loses its last 8.
        final String trimmed = name != null ? name.trim() : "";
        final String safeName = trimmed.length() > 32
            ? trimmed.substring(0, 32) : trimmed;

        // A negative result from cityAt means the tile has no city.
        final boolean free = tile.cityAt(x, y) < 0;
        if (free) {
            final WarManager manager = view.warManager;
            // Without a war manager the ownership check is skipped. The cost is looked up for the
            // player's country.
            if ((manager == null || manager.ownerAt(x, y) == view.playerCountry)
                    && player.getGold() >= tile.nextCityCost(view.playerCountry)) {
                // The action is only queued here, and the return skips the failure feedback below.
                view.queueAction(new FoundCityAction(0, x, y, safeName));
                SoundPlayer.getInstance().play(SoundPlayer.Sound.PURCHASE);
                view.showToast(Texts.get("city_founded"));
                return;
            }
        }
        view.showToast(Texts.get("city_found_invalid"));
        SoundPlayer.getInstance().play(SoundPlayer.Sound.DENIED);
    }
}

/*
 * What follows a change of government: budget targets move into the new form's limits and
 * the map redraws the country.
 */
package ru.nortarex.david.cgs.game;

public final class GovernmentChangeHandler {

    public static void onChanged(CountryState country) {
        if (country == null) return;
        CountryRules.refresh(country);
        country.initSupportFormsIfNeeded();
        GameState.markDirty();
    }
}

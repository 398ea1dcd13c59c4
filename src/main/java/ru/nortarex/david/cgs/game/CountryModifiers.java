/*
 * A country's modifier for one government aspect (see Modifiers).
 */
package ru.nortarex.david.cgs.game;

public final class CountryModifiers {

    public static float get(int aspect, CountryState country) {
        return Modifiers.multiplier(aspect, country);
    }
}

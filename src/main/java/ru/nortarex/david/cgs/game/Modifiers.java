/*
 * Government aspect modifiers of a country: the aspect level of its form turned into a multiplier
 * of an effect (more at higher levels) or of a cost (less at higher levels).
 */
package ru.nortarex.david.cgs.game;

public final class Modifiers {

    static float level(int aspect, CountryState country) {
        if (country == null || country.currentForm == null) return 0f;
        GovernmentAspects.GovernmentProfile p = GovernmentAspects.profileFor(country.currentForm);
        return p == null || aspect < 0 || aspect >= p.aspectLevels.length ? 0f : p.aspectLevels[aspect];
    }

    /** 1 plus a tenth per aspect level. */
    public static float multiplier(int aspect, CountryState country) {
        return Math.max(0.1f, 1f + level(aspect, country) * 0.1f);
    }

    public static float costMultiplier(int aspect, CountryState country) {
        return 1f / multiplier(aspect, country);
    }
}

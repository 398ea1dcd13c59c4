/*
 * Keeps a country's budget settings inside what its government form allows after the form
 * changed, and nudges its relations toward a calmer state.
 */
package ru.nortarex.david.cgs.game;

public final class CountryRules {

    /** Clamps every budget target into the current form's ranges. */
    public static void refresh(CountryState country) {
        GovernmentForm f = country != null ? country.currentForm : null;
        if (f == null) return;
        country.targetTaxation = (int) Math.max(f.minTaxes, Math.min(f.maxTaxes, country.targetTaxation));
        country.targetMilitarySpending = (int) Math.max(f.minMilitarySpending, Math.min(f.maxMilitarySpending, country.targetMilitarySpending));
        country.targetConscription = (int) Math.max(f.minConscription, Math.min(f.maxConscription, country.targetConscription));
    }

    /** A new regime starts with some public support and less revolution risk. */
    public static void adjust(CountryState country, int support, int calm) {
        if (country == null) return;
        country.publicPressure = Math.max(0f, country.publicPressure - calm / 100f);
        country.revolutionRisk = Math.max(0f, country.revolutionRisk - calm / 100f);
        country.allianceCohesion = Math.min(100, country.allianceCohesion + support);
    }
}

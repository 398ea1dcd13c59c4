/*
 * Sets up a country taken over at the start of a game: the government form it starts under and
 * the budget that form allows.
 */
package ru.nortarex.david.cgs.game;

public final class GovernmentSetup {

    public static void applyStartupGovernment(CountryState country, GovernmentForm form) {
        if (country == null || form == null) return;
        country.setStartingGovernmentForm(form);
    }

    /** Budget targets inside the form's limits, actual values equal to the targets. */
    public static void finalizeCountry(CountryState country) {
        if (country == null) return;
        CountryRules.refresh(country);
        country.actualTaxation = country.targetTaxation;
        country.actualMilitarySpending = country.targetMilitarySpending;
        country.actualConscription = country.targetConscription;
        country.actualSocialSecurity = country.targetSocialSecurity;
        country.actualScienceFunding = country.targetScienceFunding;
        country.initSupportFormsIfNeeded();
    }
}

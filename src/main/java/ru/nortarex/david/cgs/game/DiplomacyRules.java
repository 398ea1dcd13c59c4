/*
 * Influence a country needs over another before it can pull it into its orbit.
 */
package ru.nortarex.david.cgs.game;

public final class DiplomacyRules {

    public static int requiredInfluence(CountryState actor, CountryState target) {
        if (target == null) return 100;
        float ratio = WarBalance.territoryRatio(actor, target);
        return Math.max(25, Math.min(100, Math.round(40f + ratio * 30f + target.getInfamy() / 2f)));
    }
}

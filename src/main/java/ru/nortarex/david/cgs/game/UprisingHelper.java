/*
 * The diplomacy panel's view of uprisings: a pending uprising against a country, why one cannot
 * be sponsored, its cost and the tooltip details.
 */
package ru.nortarex.david.cgs.game;

public final class UprisingHelper {

    /** The rebels already fighting the target, or null. */
    public static CountryState getUprisingStatus(GameState state, CountryState source, CountryState target) {
        return UpriRules.findFundTarget(state, source, target);
    }

    public static String getUprisingBlockReason(GameState state, CountryState source, CountryState target) {
        return UpriRules.checkBlock(state, source, target);
    }

    public static long getUprisingCost(CountryState target) {
        return UpriRules.minFunding(target);
    }

    public static String getUprisingTooltipDetail(GameState state, CountryState source, CountryState target, String block) {
        if (block != null) return UpriRules.describeBlock(state, source, target, block);
        return LanguageManager.format("dip_uprising_chance", Math.round(UpriRules.successChance(getUprisingCost(target), target) * 100f));
    }
}

/*
 * Numbers of the diplomacy panel's gifts: what a gift costs, what resources are worth in gold,
 * and how much relation and influence a gift of a value buys with a country.
 */
package ru.nortarex.david.cgs.game;

public final class DiplomacyMath {

    /** Least gold a gift must be worth to matter: two days of the target's gross income. */
    public static long giftCost(CountryState from, CountryState to) {
        if (to == null) return 0L;
        return Math.max(100L, to.getLastGrossGold() * 2L);
    }

    /** Gold worth of an amount of a resource at market prices. */
    public static long giftValue(String resource, long amount, ResourceMarket market) {
        if (resource == null || "gold".equalsIgnoreCase(resource)) return amount;
        int price = market != null ? market.getBasePrice(resource) : 1;
        return amount * Math.max(1, price);
    }

    /** Relation points a gift of a value buys: one per 1% of the target's monthly income, at most 40. */
    public static int relationGain(long value, CountryState to) {
        if (to == null || value <= 0L) return 0;
        long monthly = Math.max(1L, to.getLastGrossGold() * 30L);
        return (int) Math.max(1L, Math.min(40L, value * 100L / monthly));
    }

    /** Influence a gift buys; less when influence is already high. */
    public static int influenceGain(int influence, long value, CountryState to) {
        int gain = relationGain(value, to) / 4;
        return Math.max(0, Math.min(100 - influence, influence >= 75 ? gain / 2 : gain));
    }
}

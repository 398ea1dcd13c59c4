/*
 * Numbers of the diplomacy panel's gifts: what a gift costs, what resources are worth in gold,
 * and how much relation and influence a gift of a value buys with a country.
 */
package ru.nortarex.david.cgs.game;

public final class DiplomacyMath {

    /** Diplomacy points a gift costs, as the gift's send and SendGiftAction charge them. */
    public static long giftCost(CountryState from, CountryState to) {
        return WarBalance.giftDiplomacyCost(from, to);
    }

    /** Gold worth of an amount of a resource at market prices. */
    public static long giftValue(String resource, long amount, ResourceMarket market) {
        return WarBalance.giftMarketValue(resource, amount, market);
    }

    /** Relation points a gift of a value buys (SendGiftAction's rule). */
    public static int relationGain(long value, CountryState to) {
        return WarBalance.giftRelationGain(value, to);
    }

    /** Influence a gift buys (SendGiftAction's rule). */
    public static int influenceGain(int influence, long value, CountryState to) {
        return WarBalance.giftInfluenceGain(influence, value, to);
    }
}

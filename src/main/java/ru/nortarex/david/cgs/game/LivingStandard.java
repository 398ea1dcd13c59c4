/*
 * The living standard a country's settings lead to: a breakdown of its parts (development,
 * happiness, social spending, goods, war and the economic cycle) that adds up to a 0..100 total,
 * and the tier (0..4) of a value.
 */
package ru.nortarex.david.cgs.game;

public final class LivingStandard {

    /** The parts of a projected living standard; target is the total it moves toward. */
    public static final class Breakdown {
        public float development;
        public float happiness;
        public float socialSecurity;
        public float socialWages;
        public float consumerGoods;
        public float goodsCoverage;
        public float warPenalty;
        public float economicCycle;
        public float government = 1f;
        public float total;
        public float target;
    }

    public static Breakdown compute(float development01, float happiness01, int spending, int[] socialShares,
                                    float goodsCoverage, float warExhaustion, boolean atWar, float cycleValue) {
        Breakdown b = new Breakdown();
        b.development = development01 * 30f;
        b.happiness = happiness01 * 20f;
        b.socialSecurity = Math.min(10f, spending / 5f);
        int wages = SocialBudget.normalize(socialShares)[0];
        b.socialWages = Math.min(5f, wages / 200f);
        b.goodsCoverage = Math.max(0f, Math.min(1f, goodsCoverage));
        b.consumerGoods = b.goodsCoverage * 25f;
        b.warPenalty = atWar ? -Math.min(20f, 5f + warExhaustion * 15f) : 0f;
        b.economicCycle = (cycleValue - 50f) / 5f;
        b.total = clamp(b.development + b.happiness + b.socialSecurity + b.socialWages + b.consumerGoods
                + b.warPenalty + b.economicCycle);
        b.target = b.total;
        return b;
    }

    /** A government form lifts or lowers the whole standard. */
    public static void applyForm(Breakdown b, float factor) {
        b.government = factor;
        b.total = clamp(b.total * factor);
        b.target = b.total;
    }

    public static int tierOf(float value) { return LivingStandardLevels.levelOf(value); }

    private static float clamp(float v) { return Math.max(0f, Math.min(100f, v)); }
}

/*
 * The living standard a country's settings lead to: a breakdown of its parts (development,
 * happiness, social spending, goods, war and the economic cycle) that adds up to a 0..100 total,
 * and the tier (0..4) of a value.
 */
package ru.nortarex.david.cgs.game;

public final class LivingStandard {

    /** The parts of a projected living standard. */
    public static final class Breakdown {
        public float development;
        public float happiness;
        public float social;
        public float goods;
        public float war;
        public float cycle;
        public float form = 1f;
        public float total;
    }

    public static Breakdown compute(float development01, float happiness01, int spending, int[] socialShares,
                                    float goodsCoverage, float warExhaustion, boolean atWar, float cycleValue) {
        Breakdown b = new Breakdown();
        b.development = development01 * 30f;
        b.happiness = happiness01 * 20f;
        int social = 0;
        if (socialShares != null) for (int s : socialShares) social += s;
        b.social = Math.min(15f, social / 10f + spending / 20f);
        b.goods = Math.max(0f, Math.min(1f, goodsCoverage)) * 25f;
        b.war = atWar ? -Math.min(20f, 5f + warExhaustion * 15f) : 0f;
        b.cycle = (cycleValue - 50f) / 5f;
        b.total = clamp(b.development + b.happiness + b.social + b.goods + b.war + b.cycle);
        return b;
    }

    /** A government form lifts or lowers the whole standard. */
    public static void applyForm(Breakdown b, float factor) {
        b.form = factor;
        b.total = clamp(b.total * factor);
    }

    public static int tierOf(float value) { return MathUtil2.levelOf(value); }

    private static float clamp(float v) { return Math.max(0f, Math.min(100f, v)); }
}

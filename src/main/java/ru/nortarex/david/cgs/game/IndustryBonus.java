/*
 * Turns an industrial share into a boosted share using a rank-based multiplier and an optional mix
 * bonus, and keeps a fixed table of per-building bonus weights. computeBonus clamps its inputs
 * with clamp01 and indexes MULTIPLIERS by the clamped rank.
 */
package ru.nortarex.david.cgs.game;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IndustryBonus {

    public static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Indexed by rank 0 to 4; higher ranks give larger multipliers.
     */
    public static final float[] MULTIPLIERS = { 0.10f, 0.16f, 0.24f, 0.34f, 0.45f };

    public static final Map<String, Float> BUILDING_BONUSES;
    static {
        Map<String, Float> bonuses = new LinkedHashMap<>();
        bonuses.put("railroad", 4.0f);
        bonuses.put("finance", 1.5f);
        bonuses.put("university", 1.5f);
        bonuses.put("taxoffice", 1.0f);
        bonuses.put("tradepost", 1.0f);
        bonuses.put("steelmill", 1.0f);
        bonuses.put("oilrefinery", 1.0f);
        bonuses.put("partsworkshop", 1.0f);
        bonuses.put("lightindustry", 1.0f);
        bonuses.put("electronicsplant", 1.0f);
        bonuses.put("autoplant", 1.0f);
        bonuses.put("sawmill", 0.8f);
        bonuses.put("ironmine", 0.8f);
        bonuses.put("coalmine", 0.8f);
        bonuses.put("oilwell", 0.8f);
        bonuses.put("rubberplantation", 0.8f);
        bonuses.put("aluminummine", 0.8f);
        bonuses.put("uraniummine", 0.8f);
        bonuses.put("coppermine", 0.8f);
        // Read-only view that keeps insertion order.
        BUILDING_BONUSES = Collections.unmodifiableMap(bonuses);
    }

    /** Доля с бонусом: множитель ранга (ранг ограничен 0..4) × (1 + mix), не больше 0.6,
     *  применяется к оставшейся до 1 доле с весом sqrt(доли). */
    public static float computeBonus(float industrialShare, float strategicMix, int rank) {
        float share = clamp01(industrialShare);
        float mix   = Math.max(0f, strategicMix);

        // Out-of-range ranks are clamped, so rank 7 uses 0.45 and rank -1 uses 0.10.
        int idx = (rank < 0) ? 0 : (rank >= 5) ? 4 : rank;
        float base = MULTIPLIERS[idx];

        float bonus = base * (1f + mix);
        if (bonus > 0.60f) bonus = 0.60f;

        // The gain shrinks as the share nears 0 or 1. Example: share 0.25, mix 0.5, rank 2 gives
        // bonus 0.36 and impact 0.75 * 0.36 * 0.5 = 0.135, so the result is 0.385.
        float impact = (1f - share) * bonus * (float) Math.sqrt(clamp01(share));
        return clamp01(share + impact);
    }
}

/*
 * Living-standard scales: the level (0..4) and finer bucket (0..9) of a 0..100 living standard,
 * their translation keys, and a multiplier that moves linearly between two bounds with it.
 */
package ru.nortarex.david.cgs.game;

public final class LivingStandardLevels {

    private static final String[] LEVEL_KEYS = {"ls_level_poverty", "ls_level_low", "ls_level_mid", "ls_level_good", "ls_level_high"};

    /** Level 0..4 of a living standard: one per 20 points. */
    public static int levelOf(float livingStandard) {
        return Math.max(0, Math.min(4, (int) (livingStandard / 20f)));
    }

    public static String levelKey(int level) {
        return LEVEL_KEYS[Math.max(0, Math.min(4, level))];
    }

    public static String levelName(int level) { return levelKey(level); }

    public static int livingStandardTier(float livingStandard) { return levelOf(livingStandard); }

    public static String livingStandardKey(int tier) { return levelKey(tier); }

    /** Bucket 0..9 of a living standard: one per 10 points. */
    public static int bucketOf(float livingStandard) {
        return Math.max(0, Math.min(9, (int) (livingStandard / 10f)));
    }

    public static String bucketKey(int bucket) { return "ls_bucket_" + Math.max(0, Math.min(9, bucket)); }

    /** low at living standard 0, high at 100, linear between. */
    public static float multiplier(float livingStandard, float low, float high) {
        float t = Math.max(0f, Math.min(100f, livingStandard)) / 100f;
        return low + (high - low) * t;
    }
}

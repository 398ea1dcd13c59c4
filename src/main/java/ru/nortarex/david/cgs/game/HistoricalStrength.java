/*
 * Historical strength (0..1) of well-known countries by tag, which sets how developed their
 * cities start (WarBalance.assignCityStartLevels); -1 for any other tag, whose strength then comes
 * from its population.
 */
package ru.nortarex.david.cgs.game;

public final class HistoricalStrength {

    private static final java.util.HashMap<String, Float> STRENGTH = new java.util.HashMap<>();

    static {
        String[] tags = {"ger", "sov", "usa", "eng", "fra", "ita", "jap", "chi"};
        float[] values = {0.89f, 1.0f, 0.67f, 0.61f, 0.67f, 0.5f, 0.72f, 0.56f};
        for (int i = 0; i < tags.length; i++) STRENGTH.put(tags[i], values[i]);
    }

    public static float forTag(String tag) {
        Float v = tag != null ? STRENGTH.get(tag) : null;
        return v != null ? v : -1f;
    }
}

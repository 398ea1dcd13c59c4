/*
 * Historical army strength of well-known countries at the scenario's start, by tag, scaling the
 * AI's starting army; -1 for any other tag.
 */
package ru.nortarex.david.cgs.game;

public final class HistoricalStrength {

    private static final java.util.HashMap<String, Float> STRENGTH = new java.util.HashMap<>();

    static {
        String[] tags = {"ger", "sov", "usa", "eng", "fra", "ita", "jap", "chi"};
        float[] values = {1.6f, 1.8f, 1.2f, 1.1f, 1.2f, 0.9f, 1.3f, 1.0f};
        for (int i = 0; i < tags.length; i++) STRENGTH.put(tags[i], values[i]);
    }

    public static float forTag(String tag) {
        Float v = tag != null ? STRENGTH.get(tag) : null;
        return v != null ? v : -1f;
    }
}

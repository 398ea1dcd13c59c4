/*
 * Stateless helpers for the game logic: message building, logging and small scalings.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.Application;

/**
 * Message and scaling helpers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static StringBuilder build(String a, String b, String c) { return new StringBuilder(a).append(b).append(c); }
    public static String formatRange(long a, String prefix, long b, String separator) { return prefix + a + separator + b; }
    public static String formatWithValue(Object value, String prefix) { return prefix + value; }
    public static void log(StringBuilder sb, String suffix, Application app, String tag) { app.log(tag, sb.append(suffix).toString()); }
    /** The part above a base scaled by a weight, then added back: round(value * weight) + base. */
    public static int scaleCapped(float value, float weight, int base) { return Math.round(value * weight) + base; }
    /** A step of length step along the direction d / dist: pos + d / dist * step. */
    public static float stepAlong(float d, float dist, float step, float pos) { return d / dist * step + pos; }
}

/*
 * Short text helpers of the editor screens: a translation, a translation with one argument, and
 * joining pieces of text.
 */
package ru.nortarex.david.cgs.game;

public final class Texts {

    public static String get(String key) {
        return LanguageManager.translate(key);
    }

    public static String format(String key, String arg) {
        return LanguageManager.format(key, arg);
    }

    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) sb.append(p);
        return sb.toString();
    }
}

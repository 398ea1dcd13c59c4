/*
 * Short names for translating and formatting keys through LanguageManager.
 */
package ru.nortarex.david.cgs.game;

/**
 * Text lookup.
 */
public final class AppText {

    private AppText() {
    }

    public static String tr(String key) { return LanguageManager.translate(key); }
    public static String format(String key, Object arg) { return LanguageManager.format(key, arg); }
}

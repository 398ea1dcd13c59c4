/*
 * Stores one text per language code in insertion order and resolves it for the configured game
 * language through fallbacks. Codes are trimmed and upper-cased, with null meaning EN. Blank text
 * passed to set removes the language instead of being stored.
 */
package events;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

public class LocalizedText {
    public LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private static String norm(String lang) { return lang == null ? "EN" : lang.trim().toUpperCase(Locale.ROOT); }
    public static LocalizedText of(String lang, String text) { LocalizedText lt = new LocalizedText(); lt.set(lang, text); return lt; }
    public void set(String lang, String text) {
        if (values == null) values = new LinkedHashMap<>();
        String l = norm(lang);
        if (text == null || text.trim().isEmpty()) values.remove(l);
        else values.put(l, text);
    }
    public String getRaw(String lang) {
        if (values == null) return null;
        String l = norm(lang);
        String v = values.get(l);
        // Empty strings count as missing so callers' fallback chains move on.
        return (v == null || v.isEmpty()) ? null : v;
    }
    /** First non-empty text: EN, then RU, then any language in insertion order. */
    public String any() {
        String v = getRaw("EN"); if (v != null) return v;
        v = getRaw("RU"); if (v != null) return v;
        // Returns an empty string when no language has text.
        if (values != null) for (Map.Entry<String,String> e : values.entrySet()) if (e.getValue() != null && !e.getValue().isEmpty()) return e.getValue();
        return "";
    }
    /**
     * The copy gets its own map, so later set calls on either object do not affect the other.
     */
    public LocalizedText copy() { LocalizedText lt = new LocalizedText(); if (values != null) lt.values = new LinkedHashMap<>(values); return lt; }
    /** Number of languages with non-blank text. */
    public int filledCount() {
        if (values == null) return 0;
        int n = 0;
        for (String v : values.values()) if (v != null && !v.trim().isEmpty()) n++;
        return n;
    }
    public String get() { LanguageManager languageManager = LanguageManager.instance; return get(GameSettings.getInstance().language); }
    public String get(String lang) {
        String v = getRaw(lang);
        if (v != null) return v;
        // Traditional Chinese tries ZH before the EN and RU defaults; get("zh_tw") with only ZH
        // and EN set returns the ZH text.
        if ("ZH_TW".equals(norm(lang))) { v = getRaw("ZH"); if (v != null) return v; }
        v = getRaw("EN"); if (v != null) return v;
        v = getRaw("RU"); if (v != null) return v;
        if (values != null) for (Map.Entry<String,String> e : values.entrySet()) if (e.getValue() != null && !e.getValue().isEmpty()) return e.getValue();
        return "";
    }
    /**
     * Empty only when no language, fallbacks included, has text.
     */
    public boolean isEmpty() { return get().isEmpty(); }
}

/*
 * Parses a localization JSON into two shared static maps, resource names and building names, keyed
 * by ids lower-cased with underscores removed. lookup normalizes ids the same way and checks
 * resources before buildings. load clears both maps first, so each call replaces all earlier
 * names, and empty or unparsable input leaves the maps empty.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Locale;

public final class LocalizationTable {
    public static final HashMap RESOURCE_NAMES = new HashMap();
    public static final HashMap BUILDING_NAMES = new HashMap();

    public static void load(String json, String preferredLang) {
        RESOURCE_NAMES.clear();
        BUILDING_NAMES.clear();
        // The maps are cleared before this check, so empty input wipes any names loaded earlier.
        if (json == null || json.trim().isEmpty()) return;

        JsonReader parser = new JsonReader();
        char[] data = json.toCharArray();
        JsonValue root = parser.parse(data, 0, data.length);
        if (root == null) return;

        collectEntries(root.get("RESOURCES"), preferredLang, RESOURCE_NAMES);
        collectEntries(root.get("BUILDINGS"), preferredLang, BUILDING_NAMES);
    }

    /**
     * Each entry is either a plain string or an object of translations; for the
     * latter the preferred language wins, then "en", then the first string child.
     */
    public static void collectEntries(JsonValue categoryObject, String preferredLang, HashMap target) {
        if (categoryObject == null) return;
        for (JsonValue entry = categoryObject.child; entry != null; entry = entry.next) {
            // Normalization matches lookup, so "Iron_Mine" is stored as "ironmine". Unnamed
            // entries get an empty key and are skipped.
            String key = entry.name != null ? entry.name.replace("_", "").toLowerCase(Locale.ROOT) : "";
            if (key.isEmpty()) continue;
            String translatedName = null;
            if (entry.isString()) {
                translatedName = entry.asString();
            } else if (entry.isObject()) {
                if (preferredLang != null) {
                    // Tries the language code in lower case, then in upper case, so "ru" and "RU"
                    // keys are both found.
                    JsonValue value = entry.get(preferredLang.toLowerCase(Locale.ROOT));
                    if (value == null) value = entry.get(preferredLang.toUpperCase(Locale.ROOT));
                    if (value != null && value.isString()) {
                        translatedName = value.asString();
                    }
                }
                if (translatedName == null) {
                    JsonValue fallback = entry.get("en");
                    if (fallback != null && fallback.isString()) {
                        translatedName = fallback.asString();
                    } else {
                        // The first string child is taken in document order.
                        for (JsonValue child = entry.child; child != null; child = child.next) {
                            if (child.isString()) {
                                translatedName = child.asString();
                                break;
                            }
                        }
                    }
                }
            }
            // Empty translations are not stored, so lookup returns null rather than a blank.
            if (translatedName != null && !translatedName.isEmpty()) {
                target.put(key, translatedName);
            }
        }
    }

    public static String lookup(String id) {
        if (id == null) return null;
        String key = id.replace("_", "").toLowerCase(Locale.ROOT);
        // An id present in both categories resolves to the resource name.
        String value = (String) RESOURCE_NAMES.get(key);
        if (value != null) return value;
        return (String) BUILDING_NAMES.get(key);
    }
}

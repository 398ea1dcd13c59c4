/*
 * Loads and saves formable definitions (TerritoryInfo) as JSON text. Reading goes through
 * readText, which drops a leading byte-order mark, and then parseFormables, which deserializes a
 * list and passes each entry through normalize so that tags, colors, lists and paths take one
 * canonical form. Failures are logged and returned as null. Writing goes through toJson, which
 * builds the text by hand with JsonObjectWriter and appendJsonString in a fixed key order and
 * leaves out empty optional fields.
 */
package ru.nortarex.david.cgs.game;

import app.core.AppSupport;
import com.badlogic.gdx.utils.Json;
import app.core.StringUtil;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.Locale;
import com.badlogic.gdx.utils.JsonReader;

/**
 * Reads and writes formable definitions as JSON.
 */
public final class FormableJsonIO {

    /**
     * Parses the formables JSON text, ignoring unknown fields.
     *
     * @return the entries, or {@code null} when parsing fails.
     */
    public static ArrayList<TerritoryInfo> parseFormables(String text, String source) {
        try {
            Json json = new Json();
            json.setIgnoreUnknownFields(true);
            GovernmentForm.registerSerializer(json);

            char[] chars = text.toCharArray();
            // Parses the chars into a tree first, then maps that tree to a list of TerritoryInfo.
            ArrayList<?> parsed = json.readValue(ArrayList.class, TerritoryInfo.class, new JsonReader().parse(chars, 0, chars.length));
            if (parsed == null) return null;

            ArrayList<TerritoryInfo> result = new ArrayList<>(parsed.size());
            for (Object item : parsed) {
                // Items of any other type are skipped.
                if (!(item instanceof TerritoryInfo)) continue;
                TerritoryInfo f = (TerritoryInfo) item;
                normalize(f);
                // Entries with a missing or blank tag after normalize are dropped, so every
                // returned entry has a non-empty upper-case tag.
                if (f.tag != null && !f.tag.isEmpty()) {
                    result.add(f);
                }
            }
            return result;
        } catch (Throwable t) {
            AppSupport.app.error("FormablesIO",
                    "Failed to parse " + source + ": " + t);
            return null;
        }
    }

    /** The formables.json text of a scenario folder, or null when it has none. */
    public static String readJson(FileHandle folder) {
        return folder == null ? null : readText(folder.child("formables.json"));
    }

    public static ArrayList<TerritoryInfo> parse(String text, String source) {
        return parseFormables(text, source);
    }

    /** Reads a file's text, or {@code null} when missing/unreadable. */
    public static String readText(FileHandle file) {
        try {
            if (file == null || !file.exists()) return null;
            String text = file.readString("UTF-8");
            // A leading U+FEFF byte-order mark is removed so that the JSON starts with its first
            // real character.
            if (text != null && !text.isEmpty() && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (Throwable t) {
            AppSupport.app.error("FormablesIO",
                    "Failed to read " + file.path() + ": " + t);
            return null;
        }
    }

    /** Tidies hand-edited entries: trims strings, drops blank list entries. */
    public static void normalize(TerritoryInfo f) {
        // Locale.ROOT keeps the case change independent of the default locale; for example, " rus
        // " becomes "RUS".
        if (f.tag != null) f.tag = f.tag.trim().toUpperCase(Locale.ROOT);
        if (f.colorHex != null) {
            f.colorHex = f.colorHex.trim();
            // A leading hash is removed, so "#FF8800 " becomes "FF8800".
            if (f.colorHex.startsWith("#")) f.colorHex = f.colorHex.substring(1);
        }
        // Each list is replaced by a new list and is never null afterwards.
        f.claimants = trimNonEmpty(f.claimants);
        f.required = trimNonEmpty(f.required);
        f.requiredGovernments = trimNonEmpty(f.requiredGovernments);
        if (f.requiredProvinces == null) {
            f.requiredProvinces = new ArrayList<>();
        } else {
            // Iterates backwards so that a removal does not shift elements not yet checked.
            for (int i = f.requiredProvinces.size() - 1; i >= 0; i--) {
                if (!(f.requiredProvinces.get(i) instanceof Integer)) {
                    f.requiredProvinces.remove(i);
                }
            }
        }
        if (f.territory != null) {
            // Backslashes become forward slashes, so "maps\a.png" becomes "maps/a.png"; a blank
            // path becomes null.
            f.territory = f.territory.trim().replace('\\', '/');
            if (f.territory.isEmpty()) f.territory = null;
        }
    }

    /**
     * Always returns a new list, empty for null input. Items are converted with String.valueOf,
     * trimmed, and kept only if non-empty: [" a ", null, "  "] gives ["a"].
     */
    public static ArrayList<String> trimNonEmpty(ArrayList<String> in) {
        ArrayList<String> out = new ArrayList<>();
        if (in == null) return out;
        for (Object raw : in) {
            if (raw == null) continue;
            String s = String.valueOf(raw).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Renders a list of definitions as a pretty-printed JSON array, one
     * field per line.
     */
    public static String toJson(ArrayList<TerritoryInfo> formables) {
        StringBuilder sb = StringUtil.newBuilder(4096, '[');
        boolean first = true;
        if (formables != null) {
            for (TerritoryInfo f : formables) {
                if (f == null) continue;

                // Objects after the first are preceded by a comma, and each object starts on a new
                // line.
                sb.append(first ? "\n" : ",\n");
                first = false;
                sb.append("  {\n");
                // A new writer for each entry resets written, so the first key in each object has
                // no leading comma.
                JsonObjectWriter json = new JsonObjectWriter(sb);
                json.writeString("tag", f.tag);
                json.writeString("nameEN", f.nameEN);
                json.writeString("nameRU", f.nameRU);
                json.writeString("colorHex", f.colorHex);
                json.writeStringArray("claimants", f.claimants);
                json.writeStringArray("requiredGovernments", f.requiredGovernments);
                // A non-finite share is written as 0.8.
                {
                    float formShare = f.formShare;
                    if (Float.isNaN(formShare) || Float.isInfinite(formShare)) {
                        formShare = 0.8F;
                    }
                    // Float.toString renders 0.8 as 0.8 and small values in exponent form such as
                    // 1.0E-5, which is also valid JSON.
                    String formShareJson = Float.toString(formShare);
                    json.writeKey("formShare");
                    sb.append(formShareJson);
                }
                if (f.territory != null && !f.territory.isEmpty()) {
                    json.writeString("territory", f.territory);
                }
                // Map size and box origin are written whenever a territory is set, even if they
                // are zeros, or when either size is positive.
                if (f.territory != null || f.mapW > 0 || f.mapH > 0) {
                    json.writeIntPair(f.mapW, "mapW", f.mapH, "mapH");
                    json.writeIntPair(f.bx, "bx", f.by, "by");
                }
                // The capital is written only when both coordinates are non-negative.
                if (f.capitalX >= 0 && f.capitalY >= 0) {
                    json.writeIntPair(f.capitalX, "capitalX", f.capitalY, "capitalY");
                }
                if (f.achievement != null && !f.achievement.isEmpty()) {
                    json.writeString("achievement", f.achievement);
                }
                if (f.source != null && !f.source.isEmpty()) {
                    json.writeString("source", f.source);
                }
                // write "required" if exists
                if (f.required != null && !f.required.isEmpty()) {
                    json.writeStringArray("required", f.required);
                }
                if (f.requiredProvinces != null && !f.requiredProvinces.isEmpty()) {
                    StringBuilder provinces = new StringBuilder("[");
                    boolean firstProv = true;
                    for (Integer p : f.requiredProvinces) {
                        // Null items are skipped, so [3, null, 17] is written as [3, 17].
                        if (p == null) continue;
                        if (!firstProv) provinces.append(", ");
                        provinces.append((int) p);
                        firstProv = false;
                    }
                    String provincesJson = provinces.append(']').toString();
                    json.writeKey("requiredProvinces");
                    // json.out is the same builder as sb, so the array follows its key directly.
                    json.out.append(provincesJson);
                }
                sb.append("\n  }");
            }
        }
        // A null or empty list gives "[]" and a newline; otherwise the closing bracket goes on its
        // own line.
        sb.append(first ? "]\n" : "\n]\n");
        return sb.toString();
    }

    /**
     * Writes the members of one JSON object into a shared builder, each key on its own indented
     * line; written records whether a comma must come before the next key.
     */
    public static final class JsonObjectWriter {
        public final StringBuilder out;
        public boolean written;

        public JsonObjectWriter(StringBuilder out) {
            this.out = out;
        }

        public void writeString(String key, String value) {
            // A null value leaves out the key as well.
            if (value == null) return;
            writeKey(key);
            appendJsonString(value, out);
        }

        public void writeStringArray(String key, ArrayList values) {
            // The key is always written; a null list becomes [] and null items are skipped. Items
            // are cast to String.
            writeKey(key);
            out.append('[');
            if (values != null) {
                boolean firstItem = true;
                for (Object item : values) {
                    String value = (String) item;
                    if (value == null) continue;
                    if (!firstItem) out.append(", ");
                    appendJsonString(value, out);
                    firstItem = false;
                }
            }
            out.append(']');
        }

        public void writeIntPair(int firstValue, String firstKey,
                                  int secondValue, String secondKey) {
            // Puts two members on one line; for example, (10, "mapW", 20, "mapH") gives "mapW":
            // 10, "mapH": 20, and only the first key goes through writeKey.
            writeKey(firstKey);
            out.append(firstValue);
            out.append(", ");
            appendJsonString(secondKey, out);
            out.append(": ").append(secondValue);
        }

        public void writeKey(String key) {
            // Every key after the first is preceded by a comma and a newline, and all keys are
            // indented by four spaces.
            out.append(written ? ",\n    " : "    ");
            written = true;
            appendJsonString(key, out);
            out.append(": ");
        }
    }

    /**
     * Appends {@code s} to {@code b} as a quoted, escaped JSON string.
     */
    public static void appendJsonString(String s, StringBuilder b) {
        b.append('"');
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }
}

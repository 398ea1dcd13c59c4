/*
 * Lists every translatable text in an event store, writes them out as one JSON document with a
 * column per language, and reads that document back into the same texts. collectRows walks events,
 * their options and the text elements of layouts, building one TranslationRow per text; exportJson
 * and countTranslated both work from that list. On import, findText turns each key back into the
 * live LocalizedText by splitting on dots, so the key shapes built in collectRows and parsed in
 * findText must stay in step. Import only adds non-blank values and never removes text.
 */
package events;

import app.core.AppSupport;
import app.core.Closeables;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import ru.nortarex.david.cgs.game.GameSettings;

/**
 * Bulk translation I/O. The format is deliberately plain:
 *
 * <pre>
 * {
 *   "format": 1,
 *   "languages": [...],
 *   "strings": {
 *     "event.x.title": { "_": "Default text", "&lt;lang&gt;": "..." },
 *     "event.x.option.0.text": { "_": "...", "&lt;lang&gt;": "..." }
 *   }
 * }
 * </pre>
 *
 * {@code _} stores the default text for context but is not imported back
 * into structured event records.
 */
public final class EventTranslations {

    // ----------------------------------------------------------------
    // Key enumeration
    // ----------------------------------------------------------------

    public static final class TranslationRow {
        /**
         * Dotted path such as "event.flood.option.2.text", which findText can resolve back to the
         * same object.
         */
        public String key;           // stable key path
        /**
         * Context text written under "_" on export; import never reads it back.
         */
        public String value;         // default-language text
        /**
         * The live object, so getRaw on export reads the current text and set on import writes
         * into the store.
         */
        public LocalizedText text;   // the translatable text
    }

    /**
     * Null texts are dropped here, so every row in the list has a non-null text and callers can
     * call getRaw on it without a check.
     */
    public static void addRow(ArrayList rows, String key,
                              String defaultValue, LocalizedText text) {
        if (text == null) return;
        TranslationRow row = new TranslationRow();
        row.key = key;
        row.value = defaultValue;
        row.text = text;
        rows.add(row);
    }

    /**
     * Walk the live store and emit one row per translatable field.
     */
    public static void collectRows(EventStore store, ArrayList rows) {
        for (int i = 0; i < store.events.size(); i++) {
            Event e = store.events.get(i);
            // Events without an id get no rows, because findText could not look them up again by
            // key.
            if (e == null || e.id == null || e.id.isEmpty()) continue;
            String prefix = "event." + e.id;
            // Label shown for context: the id, plus " — " and the title when one exists. For
            // example, id "flood" with title "Great Flood" gives "flood — Great Flood"; with no
            // title it is just "flood".
            String ownerLabel = e.id + (e.title != null && !e.title.any().isEmpty()
                ? " — " + e.title.any() : "");
            addRow(rows, prefix + ".title",       ownerLabel, e.title);
            addRow(rows, prefix + ".description", ownerLabel, e.description);
            if (e.options != null) {
                // The key uses the option's position in the list, and null slots still use up an
                // index. Option 2 stays option 2 even after a null at index 1, which matches the
                // index lookup in findText.
                for (int o = 0; o < e.options.size(); o++) {
                    EventOption opt = e.options.get(o);
                    if (opt == null) continue;
                    addRow(rows, prefix + ".option." + o + ".text",    ownerLabel, opt.text);
                    addRow(rows, prefix + ".option." + o + ".tooltip", ownerLabel, opt.tooltip);
                }
            }
        }
        if (store.layouts != null) {
            for (int i = 0; i < store.layouts.size(); i++) {
                EventLayout layout = store.layouts.get(i);
                if (layout == null || layout.id == null || layout.id.isEmpty()
                        || layout.elements == null) continue;
                for (int e = 0; e < layout.elements.size(); e++) {
                    EventElement element = layout.elements.get(e);
                    // Only elements of kind "text" carry a translatable string. They take the
                    // layout's name as context, not an event label.
                    if (element != null && "text".equals(element.kind)) {
                        addRow(rows, "layout." + layout.id + ".element." + e + ".text",
                                layout.name, element.text);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Export
    // ----------------------------------------------------------------

    public static String exportJson(EventStore store) {
        ArrayList rows = new ArrayList();
        if (store != null) collectRows(store, rows);
        StringBuilder b = new StringBuilder();
        // The JSON is built by hand so rows stay in collection order, one per line.
        b.append("{\n  \"format\": 1,\n  \"languages\": ");
        // Serialize the language list through the JSON serializer.
        Json serializer = new Json(JsonWriter.OutputType.json);
        String[] languages = GameSettings.languageCodes;
        Class languagesClass = languages.getClass();
        StringWriter writer = new StringWriter();
        serializer.setWriter(writer);
        // The serializer needs a writer, so one is attached to a StringWriter for this single
        // call. In finally it is closed and cleared, so the serializer never keeps the buffer,
        // even when writing throws.
        serializer.getWriter().setOutputType(JsonWriter.OutputType.json);
        try {
            serializer.writeValue(languages, languagesClass, null);
        } finally {
            Closeables.closeQuietly(serializer.getWriter());
            serializer.setWriter(null);
        }
        b.append(writer.toString());
        b.append(",\n  \"strings\": {\n");
        for (int i = 0; i < rows.size(); i++) {
            TranslationRow row = (TranslationRow) rows.get(i);
            b.append("    ").append(quoteJson(row.key)).append(": {\"_\": ").append(quoteJson(row.value));
            // Writes one cell for each of the first 13 codes, in list order. A missing translation
            // is written as "", so every row has the same set of language keys.
            for (int l = 0; l < 13; l++) {
                String lang = languages[l];
                String v = row.text.getRaw(lang);
                b.append(", ").append(quoteJson(lang)).append(": ").append(quoteJson(v == null ? "" : v));
            }
            b.append("}");
            // Adds a comma after every row but the last, so the JSON stays valid with no trailing
            // comma.
            if (i < rows.size() - 1) b.append(",");
            b.append("\n");
        }
        b.append("  }\n}\n");
        return b.toString();
    }

    public static String quoteJson(String s) {
        if (s == null) s = "";
        StringBuilder b = new StringBuilder();
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n");  break;
                case '\r': b.append("\\r");  break;
                case '\t': b.append("\\t");  break;
                default:
                    if (c < 0x20) {
                        b.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
        return b.toString();
    }

    // ----------------------------------------------------------------
    // Import
    // ----------------------------------------------------------------

    public static final class ImportResult {
        /**
         * Keys for which at least one language value was written.
         */
        public int imported;
        /**
         * Keys that findText could not resolve. A key that resolves but has only blank values is
         * counted in neither field.
         */
        public int skipped;
        /**
         * Set only when parsing and the whole loop finish. It stays false for null input, for a
         * document with no "strings" entry, and when an exception is caught.
         */
        public boolean done;
    }

    /**
     * Parse the JSON export and write translations into the matching
     * LocalizedText slots. Keys that don't resolve to live objects are
     * skipped (counted in {@code skipped}). Entries whose language key
     * starts with {@code _} are ignored.
     */
    public static ImportResult importTranslations(EventStore store, String json) {
        ImportResult r = new ImportResult();
        if (store == null || json == null) return r;
        try {
            JsonValue root = new JsonReader().parse(json.toCharArray(), 0, json.length());
            JsonValue strings = root == null ? null : root.get("strings");
            if (strings == null) return r;
            // The children of "strings" are the key objects, and each of their children is one
            // language cell.
            for (JsonValue keyEntry = strings.child; keyEntry != null; keyEntry = keyEntry.next) {
                String key = keyEntry.name;
                LocalizedText lt = findText(store, key);
                if (lt == null) { r.skipped++; continue; }
                boolean any = false;
                for (JsonValue leaf = keyEntry.child; leaf != null; leaf = leaf.next) {
                    String langCode = leaf.name;
                    if (langCode == null) continue;
                    if (langCode.startsWith("_")) continue; // skip default hint
                    String v = leaf.asString();
                    // Blank cells, which export writes for missing translations, are skipped.
                    // Re-importing an untouched export therefore never clears existing text.
                    if (v == null || v.trim().isEmpty()) continue;
                    lt.set(leaf.name, v);
                    any = true;
                }
                if (any) r.imported++;
            }
            r.done = true;
            if (AppSupport.platformConfig != null) {
                AppSupport.platformConfig.log("EventTranslations",
                        "Imported " + r.imported + " string(s), skipped " + r.skipped);
            }
        } catch (Exception ex) {
            if (AppSupport.platformConfig != null) {
                AppSupport.platformConfig.error("EventTranslations", "Import failed", ex);
            }
        }
        return r;
    }

    public static LocalizedText findText(EventStore store, String key) {
        if (key == null) return null;
        // For example, "event.flood.option.2.tooltip" splits into [event, flood, option, 2,
        // tooltip]: five parts, index 2, field tooltip.
        String[] parts = key.split("\\.");
        // "event.<id>.title|description|option.<n>.text|tooltip"
        // "layout.<id>.element.<n>.text"
        if (parts.length < 3) return null;
        if ("event".equals(parts[0])) {
            Event e = store.byId(parts[1]);
            if (e == null) return null;
            if (parts.length == 3) {
                if ("title".equals(parts[2])) return e.title;
                if ("description".equals(parts[2])) return e.description;
                return null;
            }
            if (parts.length == 5 && "option".equals(parts[2])) {
                int idx = -1;
                String raw = parts[3];
                // A part that is not a number leaves idx at -1, and the range check below then
                // returns null.
                try { idx = Integer.parseInt(raw.trim()); } catch (Exception ignored) { }
                if (idx < 0 || e.options == null || idx >= e.options.size()) return null;
                EventOption opt = e.options.get(idx);
                if (opt == null) return null;
                if ("text".equals(parts[4])) return opt.text;
                if ("tooltip".equals(parts[4])) return opt.tooltip;
                return null;
            }
            return null;
        }
        // Layout keys always have five parts. Element indexes are positions in the list, as in
        // collectRows.
        if ("layout".equals(parts[0]) && parts.length == 5
                && "element".equals(parts[2])) {
            EventLayout layout = store.layoutById(parts[1]);
            if (layout == null || layout.elements == null) return null;
            int idx = -1;
            String raw = parts[3];
            try { idx = Integer.parseInt(raw.trim()); } catch (Exception ignored) { }
            if (idx < 0 || idx >= layout.elements.size()) return null;
            EventElement element = layout.elements.get(idx);
            if (element == null) return null;
            return "text".equals(parts[4])
                ? element.text : null;
        }
        return null;
    }

    // ----------------------------------------------------------------
    // Counters
    // ----------------------------------------------------------------

    /** Number of fields for which {@code lang} has non-blank text and the
     *  total number of fields. */
    public static int[] countTranslated(EventStore store, String lang) {
        // Uses the same row list as export, so the total matches the number of rows exported. An
        // empty or null store gives {0, 0}.
        ArrayList rows = new ArrayList();
        if (store != null) collectRows(store, rows);
        int total = rows.size();
        int translated = 0;
        for (int i = 0; i < rows.size(); i++) {
            TranslationRow r = (TranslationRow) rows.get(i);
            String v = r.text.getRaw(lang);
            // A value made only of whitespace counts as untranslated, the same test import uses to
            // skip a cell.
            if (v != null && !v.trim().isEmpty()) translated++;
        }
        return new int[] { translated, total };
    }
}

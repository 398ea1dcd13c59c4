/*
 * Keeps every event of one scenario and the reusable layouts they point to by id, loaded from and
 * saved to a single JSON file in the scenario folder. Lookups, free-id generation and reference
 * scans all walk the two public lists linearly, so any code that edits those lists directly is
 * seen at once. Links between events live only as text: event_fired conditions and trigger_event
 * effects name a target id, which deleteEvent and renameEvent find and drop or rewrite. importFrom
 * copies chosen events from another store, together with their images and layouts, under fresh ids
 * so that nothing already here is overwritten.
 */
package events;

import app.core.AppSupport;
import app.editor.ScenarioData;
import app.editor.ScenarioFileResolver;
import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.badlogic.gdx.utils.JsonReader;

/**
 * L'EVENT STORE - storage degli events di uno scenario.
 *
 * Una classe, un file: {scenario}/events.json.
 *
 * Lo store ospita anche gli event-layout: ogni event ne referenzia uno (o
 * nessuno). I layout vivono nello stesso events.json e si copiano con
 * l'event, referenziati PER ID.
 *
 * LETTURA TOLLERANTE: i file assenti o malformati ricadono su uno store
 * vuoto, con un log.
 */
public class EventStore {

    /**
     * Tag passed to every logger call in this class.
     */
    private static final String LOG = "ScenarioEvents";

    /** File dello store, dentro la cartella scenario. */
    public static final String FILE_NAME = "events.json";

    /** Cartella, dentro lo scenario, delle immagini degli event */
    public static final String IMAGE_DIR = "events";

    /** Versione di formato */
    public int version = 1;

    /** Tutti gli event dello scenario */
    public ArrayList<Event> events = new ArrayList<Event>();

    /** I layout riusabili. Gli event vi si referenziano per ID */
    public ArrayList<EventLayout> layouts = new ArrayList<EventLayout>();

    /** Un riferimento a un event altrui (dalla sua condition o dal suo effect) */
    public static final class EventReference {
        public Event event;        //L'event che lo contiene
        public boolean fromEffect; //True = effect trigger_event; false = condition
    }

    /**
     * Scansiona una lista di condition (di un event o di un'opzione)
     * registrando i riferimenti event_fired verso id
     */
    private void collectConditionRefs(Event of, List<Condition> conditions, int optionIndex, String id, List<EventReference> dst) {

        // A missing list contributes no references rather than failing.
        if (conditions == null) return;

        for (int i=0; i<conditions.size(); i++) {
            Condition condition = conditions.get(i);

            if (condition == null) continue;
            if (!"event_fired".equals(condition.var)) continue;
            // The id is compared with only the name part of the condition value, so a value that
            // also carries a number still counts as a reference to this event.
            if (!id.equals(VariableRegistry.namePart(condition.textValue))) continue;

            EventReference reference = new EventReference();

            reference.event = of;
            reference.fromEffect = false;
            dst.add(reference);
        }
    }

    //REGION COPIA IMMAGINE
    /**
     * Copia un'immagine d'event da uno scenario nella cartella immagini
     * dello scenario di destinazione e ne restituisce il percorso relativo.
     * I riferimenti in libreria restano invariati; un'immagine che non si
     * trova dà stringa vuota.
     * Un nome già occupato da un file di dimensione diversa ottiene un
     * numero in coda.
     */
    private String copyImage(String fromRoot, String toRoot, String name) {

        // Null, empty or blank names all give the empty path, the same result as an image that
        // cannot be found.
        if (name == null || name.trim().isEmpty()) return "";
        if (name.startsWith("library:")) return name;//Un event può referenziare una immagine in libreria: non la si copia, si tiene il riferimento

        try {
            // Roots and name are joined with no separator, so fromRoot and toRoot must already end
            // with a slash.
            FileHandle source = ScenarioFileResolver.resolveFile(fromRoot + name);

            if (!source.exists()) return "";//Il riferimento non risolve

            String base = source.file().getName();
            FileHandle backgroundDir = ScenarioFileResolver.getFileHandle(toRoot + IMAGE_DIR + "/");
            backgroundDir.mkdirs();//Crea la cartella se manca
            FileHandle dst = backgroundDir.child(base);

            // A file with the same name and the same length counts as the same image: it is not
            // copied again and its existing path is returned. Example: if events/bg.png exists
            // with a different size and bg_2.png is free, the copy goes to bg_2.png and the method
            // returns events/bg_2.png.
            if (dst.exists() && dst.length() != source.length()) {//Stesso nome, dimensione diversa: niente sovrascrittura, numero in coda
                // The extension is split at the last dot, so "a.b.png" gives stem "a.b" and
                // extension ".png"; a name with no dot gets its suffix at the very end.
                String stem = base.contains(".") ? base.substring(0, base.lastIndexOf('.')) : base;
                String extension = base.contains(".") ? base.substring(base.lastIndexOf('.')) : "";

                for (int i=2; i<1000; i++) {
                    FileHandle candidate = backgroundDir.child(stem + "_" + i + extension);
                    if (!candidate.exists()) { dst = candidate; break; }
                }
            }

            // Copies only when the chosen target is absent; after a same-size match this is
            // skipped.
            if (!dst.exists()) source.copyTo(dst);
            return IMAGE_DIR + "/" + dst.file().getName();

        } catch (Exception e) {
            AppSupport.logger.error(LOG, "Failed to copy event image " + name, e);
            return "";
        }
    }

    /**
     * Cancella dalle condition i riferimenti all'event id. Torna i
     * riferimenti tolti
     */
    private int dropConditionRefs(List<Condition> conditions, String id) {

        int dropped = 0;
        // A missing list counts as zero references dropped.
        if (conditions == null) return 0;

        // Walks backwards so that remove(i) does not shift entries that have not been checked yet.
        for (int i=conditions.size()-1; i>=0; i--) {
            Condition condition = conditions.get(i);

            if (condition == null) continue;
            if (!"event_fired".equals(condition.var)) continue;
            if (!id.equals(VariableRegistry.namePart(condition.textValue))) continue;

            conditions.remove(i);
            dropped++;
        }

        return dropped;
    }

    //REGION QUERY E ACCESSORS

    /** Esiste l'events.json nella cartella dello scenario? */
    public static boolean exists(String scenarioDir) {
        // Null or empty folders short-circuit before any file lookup.
        return scenarioDir != null && !scenarioDir.isEmpty() && ScenarioFileResolver.resolveLocalizedFile(scenarioDir, FILE_NAME).exists();
    }

    /** Trova un layout per id. Null se vuoto o ignoto */
    public EventLayout layoutById(String id) {

        // Also guards against a null list, which a load from JSON can leave in place before it is
        // repaired.
        if (id == null || id.isEmpty() || layouts == null) return null;

        for (int i=0; i<layouts.size(); i++) {
            if (id.equals(layouts.get(i).id)) return layouts.get(i);
        }

        return null;
    }

    /** Il layout referenziato da event, o null */
    public EventLayout layoutFor(Event event) {
        return event == null ? null : layoutById(event.layoutId);
    }

    /**
     * Riduce un testo a un id: minuscole, cifre e underscore; spazi,
     * trattini e punti diventano underscore; niente underscore in testa o
     * in coda. Null o vuoto danno "event"
     */
    public static String sanitizeId(String raw) {

        // Null takes the fallback at once; a string that becomes empty after filtering reaches the
        // same fallback at the return.
        if (raw == null) return "event";

        StringBuilder sb = new StringBuilder();
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);

        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);

            // Every other character, accented letters included, is dropped and not replaced.
            // Example: "  My Event-2.v " becomes "my_event_2_v", while "!!!" becomes empty and
            // then "event".
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_') sb.append(c);
            else if (c == ' ' || c == '-' || c == '.') sb.append('_');
        }

        // Leading and trailing underscores are stripped only after filtering, so "-intro-" gives
        // "intro".
        String out = sb.toString();
        while (out.startsWith("_")) out = out.substring(1);
        while (out.endsWith("_")) out = out.substring(0, out.length() - 1);

        return out.isEmpty() ? "event" : out;
    }

    /** Cerca un event per ID, o null */
    public Event byId(String id) {

        if (id == null) return null;

        for (int i=0; i<events.size(); i++) {
            if (id.equals(events.get(i).id)) return events.get(i);
        }

        return null;
    }

    //REGION OPERAZIONI

    /**
     * Deep copy: ogni event e layout viene copiato
     */
    public EventStore copy() {

        // Null entries in either list are left out of the copy, so the copy can be shorter than
        // the original.
        EventStore store = new EventStore();

        store.version = version;
        store.events = new ArrayList<Event>();
        if (events != null) {
            for (int i=0; i<events.size(); i++) {
                Event event = events.get(i);
                if (event != null) store.events.add(event.copy());
            }
        }

        store.layouts = new ArrayList<EventLayout>();
        if (layouts != null) {
            for (int i=0; i<layouts.size(); i++) {
                EventLayout layout = layouts.get(i);
                if (layout != null) store.layouts.add(layout.copy());
            }
        }

        return store;
    }

    /**
     * Un id nuovo: base sanificata e suffisso numerico se occupato
     */
    public String freeId(String name) {

        // Example: with "intro" and "intro_2" already taken, freeId("Intro") returns "intro_3".
        String base = sanitizeId(name);

        if (!hasId(base)) return base;

        // After 9998 taken suffixes, the current time in milliseconds is used as the suffix.
        for (int i=2; i<10000; i++) {
            String candidate = base + "_" + i;
            if (!hasId(candidate)) return candidate;
        }

        return base + "_" + System.currentTimeMillis();
    }

    /**
     * Un id di layout nuovo: base sanificata e suffisso numerico se occupato
     */
    public String freeLayoutId(String seed) {

        // Same scheme as freeId, but checked against layout ids, which form a separate namespace
        // from event ids.
        String base = sanitizeId(seed);

        if (layoutById(base) == null) return base;

        for (int i=2; i<10000; i++) {
            String candidate = base + "_" + i;
            if (layoutById(candidate) == null) return candidate;
        }

        return base + "_" + System.currentTimeMillis();
    }

    /** Esiste già un event con questo id? */
    public boolean hasId(String id) {
        return byId(id) != null;
    }

    //REGION COPIA/INCOLLA TRA SCENARI
    /**
     * Importa events (per id) da un altro scenario. Gli event arrivano
     * copiati con id libero e layout copiati (dedupe per id). Torna il
     * numero di event importati.
     */
    public int importFrom(ScenarioData from, EventStore src, Set<String> eventIds, String toRoot) {

        if (from == null || src == null || eventIds == null) return 0;

        // Maps a source layout id to the id of the copy made here; it lives for one call only, so
        // separate imports of the same layout produce separate copies.
        HashMap<String, String> remappedLayouts = new HashMap<String, String>();
        HashMap<String, String> remappedIds = new HashMap<String, String>();
        ArrayList<Event> pasted = new ArrayList<Event>();
        int created = 0;

        for (int i=0; i<src.events.size(); i++) {
            Event event = src.events.get(i);
            // Only events whose id is in eventIds are copied; ids that match nothing are ignored
            // without notice.
            if (event == null || !eventIds.contains(event.id)) continue;

            Event paste = event.copy();
            // freeId checks against this store's list, which already holds earlier pastes, so two
            // imports that share an id get distinct ids such as "intro" and "intro_2".
            paste.id = freeId(event.id);
            // The image path is rebuilt from the source event, not the copy, and points into this
            // scenario's events folder, or stays empty when the copy fails.
            paste.image = copyImage(from.directory, toRoot, event.image);
            paste.layoutId = importLayout(from, src, event.layoutId, toRoot, remappedLayouts);
            // sanitize runs only after id, image and layout have been replaced.
            paste.sanitize();
            events.add(paste);
            remappedIds.put(event.id, paste.id);
            pasted.add(paste);
            created++;
        }

        // Links between imported events follow them to their new ids.
        for (int i=0; i<pasted.size(); i++) remapReferences(pasted.get(i), remappedIds);

        return created;
    }

    /** Riscrive i riferimenti di un event importato secondo la mappa degli id */
    private void remapReferences(Event event, Map<String, String> ids) {
        remapConditions(event.conditions, ids);
        if (event.options == null) return;

        for (int j=0; j<event.options.size(); j++) {
            EventOption option = event.options.get(j);
            if (option == null) continue;

            remapConditions(option.visibleIf, ids);
            if (option.effects == null) continue;

            for (int k=0; k<option.effects.size(); k++) {
                Effect effect = option.effects.get(k);
                if (effect == null || !"trigger_event".equals(effect.type)) continue;

                String target = ids.get(effect.textArg == null ? "" : effect.textArg.trim());
                if (target != null) effect.textArg = target;
            }
        }
    }

    /** Riscrive le condition event_fired secondo la mappa degli id */
    private void remapConditions(List<Condition> conditions, Map<String, String> ids) {
        if (conditions == null) return;

        for (int i=0; i<conditions.size(); i++) {
            Condition condition = conditions.get(i);
            if (condition == null || !"event_fired".equals(condition.var)) continue;

            String target = ids.get(VariableRegistry.namePart(condition.textValue));
            if (target == null) continue;

            int o = VariableRegistry.numberPart(condition.textValue);
            condition.textValue = o < 0 ? target : target + ":" + o;
        }
    }

    /**
     * Importa un layout (con un id libero) copiando pure le sue immagini.
     * Un layout riusato da più event arriva una volta sola: al secondo uso
     * il remap lo riporta alla copia già creata
     */
    private String importLayout(ScenarioData fromScenario, EventStore fromScenarioStore, String id, String toRoot, Map<String, String> remap) {

        // An event with no layout keeps none, stored as the empty string.
        if (id == null || id.isEmpty()) return "";

        String done = remap.get(id);
        if (done != null) return done;//Già importato da un event precedente: riuso

        EventLayout originalLayout = fromScenarioStore.layoutById(id);
        // A layout id that does not resolve in the source store gives the pasted event no layout.
        if (originalLayout == null) return "";//Referenza rotta: si perde

        EventLayout layout = originalLayout.copy();
        layout.id = freeLayoutId(originalLayout.id);

        for (int i=0; i<layout.elements.size(); i++) {
            EventElement element = layout.elements.get(i);
            // Only non-empty element image overrides are copied; each one is rewritten to its path
            // in the target scenario, or to empty on failure.
            if (element.imageOverride != null && !element.imageOverride.isEmpty()) element.imageOverride = copyImage(fromScenario.directory, toRoot, element.imageOverride);
        }

        layout.sanitize();

        // Rebuilds the list if it is null so that add cannot fail.
        if (layouts == null) layouts = new ArrayList<EventLayout>();

        layouts.add(layout);
        // The mapping is keyed by the source id, so a second event that uses the same layout in
        // this import gets the same new id.
        remap.put(id, layout.id);

        return layout.id;
    }

    /**
     * Le immagini (png, jpg, jpeg) sotto la cartella events/ dello
     * scenario: percorsi relativi con '/', senza doppioni, in ordine
     */
    public static ArrayList<String> listScenarioImages(String scenarioFolder) {

        ArrayList<String> out = new ArrayList<String>();
        HashSet<String> dwSet = new HashSet<String>();

        try {
            // Only the keys of the map are used; the values are ignored.
            Map<String, ?> all = ScenarioFileResolver.listFiles(scenarioFolder);

            for (String key : all.keySet()) {
                // Backslashes are normalized before the prefix test and the duplicate check, so
                // "events\a.png" and "events/a.png" count as one entry.
                String rel = key.replace('\\', '/');

                if (!rel.startsWith(IMAGE_DIR + "/")) continue;

                String lower = rel.toLowerCase(java.util.Locale.ROOT);
                if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) continue;

                // The set keeps only the first occurrence of each path; the list is then sorted
                // lexically, independent of the map's order.
                if (dwSet.add(rel)) out.add(rel);
            }
        } catch (Exception e) {
            AppSupport.logger.error(LOG, "Failed to list event images of " + scenarioFolder, e);
        }

        Collections.sort(out);
        return out;
    }
    //ENDREGION

    /**
     * Carica lo store. Assente o illeggibile → uno store vuoto, loggato
     * ma non fatale
     */
    public static EventStore load(String scenarioFolder) {

        // This empty store is the fallback for every early return.
        EventStore store = new EventStore();

        if (scenarioFolder == null || scenarioFolder.isEmpty()) return store;

        // Stays pointed at the empty store until parsing succeeds, so the catch returns the empty
        // store for read or parse failures and the parsed store for failures after that.
        EventStore loaded = store;

        try {
            FileHandle file = ScenarioFileResolver.resolveLocalizedFile(scenarioFolder, FILE_NAME);
            // A missing file is a normal case, not an error, and it is not logged.
            if (!file.exists()) return store;

            Json json = new Json();
            // Fields in the JSON that this class lacks are skipped instead of failing the read.
            json.setIgnoreUnknownFields(true);
            char[] text = file.readString("UTF-8").toCharArray();
            loaded = json.readValue(EventStore.class, null, new JsonReader().parse(text, 0, text.length));

            if (loaded == null) return store;
            // Null lists from the JSON are replaced with empty ones, so callers can always iterate
            // both lists.
            if (loaded.events == null) loaded.events = new ArrayList<Event>();
            if (loaded.layouts == null) loaded.layouts = new ArrayList<EventLayout>();

            for (int i=0; i<loaded.events.size(); i++) loaded.events.get(i).sanitize();
            for (int i=0; i<loaded.layouts.size(); i++) loaded.layouts.get(i).sanitize();

            return loaded;
        } catch (Exception e) {
            AppSupport.logger.error(LOG, "Failed to read events of " + scenarioFolder, e);
            return loaded;//Se la lettura era riuscita si tiene quanto letto
        }
    }

    /**
     * I riferimenti all'event id: via condition (event_fired) o via
     * effect (trigger_event)
     */
    public List<EventReference> referencesTo(String id) {

        ArrayList<EventReference> out = new ArrayList<EventReference>();
        // An empty id gives an empty list, not null.
        if (id == null || id.isEmpty()) return out;

        for (int i=0; i<events.size(); i++) {
            Event event = events.get(i);
            if (event == null) continue;

            // -1 marks conditions on the event itself; option conditions pass the option index j.
            collectConditionRefs(event, event.conditions, -1, id, out);
            // An event with no options can still contribute references through its own conditions.
            if (event.options == null) continue;

            for (int j=0; j<event.options.size(); j++) {
                EventOption option = event.options.get(j);
                if (option == null) continue;

                collectConditionRefs(event, option.visibleIf, j, id, out);
                if (option.effects == null) continue;

                for (int k=0; k<option.effects.size(); k++) {
                    Effect effect = option.effects.get(k);
                    if (effect == null) continue;
                    if (!"trigger_event".equals(effect.type)) continue;

                    // The effect's argument is trimmed before comparing, so " intro " matches id
                    // "intro"; a null argument matches nothing.
                    String target = effect.textArg == null ? "" : effect.textArg.trim();
                    if (id.equals(target)) {
                        EventReference reference = new EventReference();
                        reference.event = event;
                        reference.fromEffect = true;
                        out.add(reference);
                    }
                }
            }
        }

        return out;
    }

    //REGION CANCELLAZIONE E RINOMINA

    /**
     * Cancella l'event all'indice dato e toglie dagli altri event i
     * riferimenti a lui (condition event_fired, effect trigger_event).
     * Torna i riferimenti tolti
     */
    public int deleteEvent(int index) {

        // An index out of range deletes nothing and returns 0.
        if (index < 0 || index >= events.size()) return 0;

        // The event is removed before the scan, so its references to itself are not counted.
        Event removed = events.remove(index);
        if (removed == null) return 0;

        String id = removed.id;
        // An event with no id is still removed, but no references are cleaned up.
        if (id == null || id.isEmpty()) return 0;

        int dropped = 0;

        for (int i=0; i<events.size(); i++) {
            Event from = events.get(i);
            if (from == null) continue;

            // Removes whole condition entries, so an event or option loses that requirement
            // instead of keeping a test that points to nothing.
            dropped += dropConditionRefs(from.conditions, id);
            if (from.options == null) continue;

            for (int j=0; j<from.options.size(); j++) {
                EventOption option = from.options.get(j);
                if (option == null) continue;

                dropped += dropConditionRefs(option.visibleIf, id);
                if (option.effects == null) continue;

                // Counts downwards for the same reason as in dropConditionRefs: removal is safe
                // during the loop.
                for (int k=option.effects.size()-1; k>=0; k--) {
                    Effect effect = option.effects.get(k);
                    if (effect == null) continue;
                    if (!"trigger_event".equals(effect.type)) continue;

                    String target = effect.textArg == null ? "" : effect.textArg.trim();
                    if (id.equals(target)) {
                        option.effects.remove(k);
                        dropped++;
                    }
                }
            }
        }

        return dropped;
    }

    /**
     * Rinomina un id ovunque sia riferito: oltre all'event stesso aggiorna
     * anche tutti gli `event_fired` e i `trigger_event` altrui. Torna
     * i riferimenti riscritti
     */
    public int renameEvent(Event event, String newId) {

        // Refuses a null new id but does not check whether newId is already taken; freeId or hasId
        // must be checked by the caller.
        if (event == null || newId == null) return 0;

        String oldId = event.id;
        // A missing old id or an unchanged id only sets the field; there are no references to
        // rewrite.
        if (oldId == null || oldId.equals(newId)) {
            event.id = newId;
            return 0;
        }

        int rewritten = 0;

        // The scan includes the event being renamed, so its references to itself move to the new
        // id as well.
        for (int i=0; i<events.size(); i++) {
            Event from = events.get(i);
            if (from == null) continue;

            rewritten += renameInConditions(from.conditions, oldId, newId);
            if (from.options == null) continue;

            for (int j=0; j<from.options.size(); j++) {
                EventOption option = from.options.get(j);
                if (option == null) continue;

                rewritten += renameInConditions(option.visibleIf, oldId, newId);
                if (option.effects == null) continue;

                for (int k=0; k<option.effects.size(); k++) {
                    Effect effect = option.effects.get(k);
                    if (effect == null) continue;
                    if (!"trigger_event".equals(effect.type)) continue;

                    String target = effect.textArg == null ? "" : effect.textArg.trim();
                    if (oldId.equals(target)) {
                        // The trimmed match is replaced by newId itself, so any spaces around the
                        // old value are lost.
                        effect.textArg = newId;
                        rewritten++;
                    }
                }
            }
        }

        // The id is changed last, after every reference has been rewritten.
        event.id = newId;
        return rewritten;
    }

    /**
     * Sanifica events e layout e scrive lo store in events.json
     */
    public boolean save(String scenarioFolder) {

        if (scenarioFolder == null || scenarioFolder.isEmpty()) return false;

        try {
            // sanitize changes the in-memory events and layouts too, not only what gets written.
            for (int i=0; i<events.size(); i++) events.get(i).sanitize();

            // Rebuilds a null layouts list so that an empty array is written instead of failing.
            if (layouts == null) layouts = new ArrayList<EventLayout>();
            for (int i=0; i<layouts.size(); i++) layouts.get(i).sanitize();

            FileHandle file = ScenarioFileResolver.resolveLocalizedHandle(scenarioFolder, FILE_NAME);

            com.badlogic.gdx.utils.JsonWriter.OutputType outputMode = com.badlogic.gdx.utils.JsonWriter.OutputType.json;
            Json json = new Json(outputMode);
            json.setUsePrototypes(false);
            // Creates the scenario folder first in case the file is the first one written there.
            file.parent().mkdirs();
            // Any failure from serializing or writing is logged and reported as false; the
            // in-memory store stays as it was after sanitize.
            file.writeString(json.toJson(this), false, "UTF-8");

            AppSupport.logger.log(LOG, "Saved " + events.size() + " event(s) to " + file.path());
            return true;
        } catch (Exception e) {
            AppSupport.logger.error(LOG, "Failed to save events of " + scenarioFolder, e);
            return false;
        }
    }

    /**
     * Rinomina nelle condition di un event/opzione i riferimenti a oldId
     */
    private int renameInConditions(List<Condition> conditions, String oldId, String newId) {

        int rewritten = 0;
        if (conditions == null) return 0;

        for (int i=0; i<conditions.size(); i++) {
            Condition condition = conditions.get(i);
            if (condition == null) continue;
            if (!"event_fired".equals(condition.var)) continue;

            // Matched like the other scans, using only the name part of the value.
            if (!oldId.equals(VariableRegistry.namePart(condition.textValue))) continue;

            int o = VariableRegistry.numberPart(condition.textValue);
            // A negative numberPart means the value had no number, so it becomes just newId;
            // otherwise the number is kept, for example old value with number 2 becomes newId +
            // ":2".
            condition.textValue = o < 0 ? newId : newId + ":" + o;
            rewritten++;
        }

        return rewritten;
    }
    //ENDREGION
}

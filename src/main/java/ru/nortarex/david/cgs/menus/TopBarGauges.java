/*
 * Keeps a user-chosen, ordered subset of candidate keys, stored as a comma list in the HUD
 * settings under the given name. visible() parses the saved list and caches the result until
 * version changes. saveSetting and saveList write the list and increment version, so the next
 * visible() rebuilds. hidden() is the candidates minus the visible keys.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.backends.android.o_2;
import com.badlogic.gdx.Preferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import app.core.Budget;
import ru.nortarex.david.cgs.game.GameSettings;

public final class TopBarGauges {
    public final String name;
    public final int capacity;
    public final String[] defaults;
    public final GaugeSource source;
    /**
     * version starts at 0, cacheVersion at -1 and cachedList at null, so the first visible()
     * always builds the list.
     */
    public int version = 0;
    public int cacheVersion = -1;
    public List<String> cachedList;

    public TopBarGauges(String name, int capacity, String[] defaults, GaugeSource source) {
        this.name = name;
        this.capacity = capacity;
        this.defaults = defaults;
        this.source = source;
    }

    public interface GaugeSource {
        ArrayList candidates();

        /** The candidates under the name the HUD editor asks for them by. */
        default ArrayList available() {
            return candidates();
        }
    }

    /** The shown keys: the saved comma list (or the defaults when none is saved),
     *  filtered to known candidates, without duplicates, up to the capacity. */
    public final List<String> visible() {
        if (cachedList != null && cacheVersion == version) return cachedList;
        final ArrayList<String> cands = source.candidates();
        final ArrayList<String> out = new ArrayList<>(capacity);
        final String raw = GameSettings.getInstance().getHudValue(name);
        final String[] keys;
        // A null setting uses the defaults, while an empty one yields no gauges at all. Example: "
        // infamy, nukes,infamy,bogus" trims to four keys and gives [infamy, nukes] when bogus is
        // not a candidate.
        if (raw == null) {
            keys = defaults;
        } else if (raw.isEmpty()) {
            keys = new String[0];
        } else {
            keys = raw.split(",");
            for (int i = 0; i < keys.length; i++) keys[i] = keys[i].trim();
        }
        for (int i = 0; i < keys.length && out.size() < capacity; i++) {
            final String k = keys[i];
            if (k != null && !k.isEmpty() && cands.contains(k) && !out.contains(k)) out.add(k);
        }
        cachedList = Collections.unmodifiableList(out);
        cacheVersion = version;
        return cachedList;
    }

    /** The candidates that are not shown. */
    public final ArrayList hidden() {
        // Keeps candidate order and compares by equals, so each candidate is either visible or
        // hidden, never both.
        final List<String> on = visible();
        final ArrayList all = source.candidates();
        final ArrayList<String> out = new ArrayList<>(Math.max(0, all.size() - on.size()));
        for (int i = 0; i < all.size(); i++) {
            if (!on.contains(all.get(i))) out.add((String) all.get(i));
        }
        return out;
    }

    /** Stores the value (null removes it) in the settings and the preferences. */
    public final void saveSetting(final String value) {
        final GameSettings gs = GameSettings.getInstance();
        // getHudValue is called, with its result discarded, whenever hudValuesLoaded is false, so
        // the map below is edited only after that call.
        if (!gs.hudValuesLoaded) gs.getHudValue(name);
        final HashMap<String, String> values = gs.hudValues;
        if (value == null) values.remove(name); else values.put(name, value);
        // Any exception from the store is ignored. version is still incremented, so the cached
        // list is rebuilt from the in-memory values.
        try {
            final Preferences store = Budget.config.getPreferences("CGS_Settings");
            if (value == null) {
                final String key = "hud_".concat(name);
                final o_2 p = (o_2) store;
                p.a();
                p.remove(key);
            } else {
                final String key = "hud_".concat(name);
                store.putString(key, value);
            }
            store.flush();
        } catch (Exception ignored) {
        }
        version++;
    }

    /**
     * Joins the keys with commas and no spaces. An empty list saves "", which visible() reads as
     * no gauges rather than the defaults.
     */
    public final void saveList(final ArrayList keys) {
        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append((String) keys.get(i));
        }
        saveSetting(sb.toString());
    }
}

/*
 * Keeps a string-keyed map that holds at most eight entries, dropping the eldest on insertion.
 * With lruOrder true, the eldest entry is the one accessed least recently.
 */
package app.editor2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that drops its eldest entry once it holds more than
 * {@link #MAX_ENTRIES} entries.
 */
public final class LruMap extends LinkedHashMap<String, Object> {

    private static final int MAX_ENTRIES = 8;

    public LruMap(int initialCapacity, float loadFactor, boolean lruOrder) {
        super(initialCapacity, loadFactor, lruOrder);
    }

    @Override
    public boolean removeEldestEntry(final Map.Entry<String, Object> e) {
        // LinkedHashMap calls this after each insert, so the ninth put removes one entry and the
        // size stays at 8.
        return size() > MAX_ENTRIES;
    }
}

/*
 * Plain lookup of a per-key int table; the key must have an entry.
 */
package editor;

import java.util.HashMap;

public final class MapValues {
    private MapValues() {
    }

    public static Object lookup(HashMap<String, Integer> table, String key) {
        return table.get(key);
    }
}

/*
 * Looks up map entries, defaulting to integer 1 or float 1.0 when the key is absent.
 */
package app.editor;

import java.util.HashMap;

public final class MapDefaults {

    public static Object getIntOrOne(HashMap map, Integer key) {
        return map.getOrDefault(key, 1);
    }

    public static Object getFloatOrOne(HashMap map, String key) {
        return map.getOrDefault(key, 1.0f);
    }
}

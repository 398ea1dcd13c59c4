/*
 * Returns float settings from a shared cache by lowercased, trimmed name, with -1 meaning a null
 * name, an empty cache or an unknown key.
 */
package ru.nortarex.david.cgs.game;

import java.util.HashMap;
import java.util.Locale;

public final class FloatSettings {

	public static final HashMap cache = new HashMap();
	public static String lastKey = null;

	public static float getFloat(String varName) {
		if (varName == null || cache.isEmpty()) {
			return -1.0f;
		}
		String key = varName.toLowerCase(Locale.ROOT).trim();
		Float val = (Float) cache.get(key);
		return val != null ? val : -1.0f;
	}
}

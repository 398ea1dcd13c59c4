/*
 * Numbers and strings are looked up by exact key and read back as 0 or as an empty string when
 * missing. Flags are matched through VariableRegistry's canonical name and parameter index.
 */
package events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Изменяемое хранилище переменных страны: числовые и строковые значения
 * и переключаемые флаги.
 */
public final class VariableStore {

	public final LinkedHashMap<String, Float> floats = new LinkedHashMap<String, Float>();
	public final LinkedHashMap<String, String> strings = new LinkedHashMap<String, String>();
	/** The string values under the name the event editor's value setter writes them by. */
	public final LinkedHashMap<String, String> values = strings;
	/** Включённые флаги, обрезанные и в нижнем регистре. */
	public final LinkedHashSet<String> toggles = new LinkedHashSet<String>();

	/** Переключает флаг: добавляет, если отсутствует, иначе убирает. */
	public void toggle(String name) {
		// Names are stored trimmed and lower-cased, so " Foo " and "foo" toggle the same flag;
		// null or blank names are ignored.
		String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty()) return;
		if (!toggles.remove(key)) toggles.add(key);
	}

	/** Включён ли флаг. Если в имени нет индекса, подходит флаг с любым индексом. */
	public boolean isToggled(String name) {
		String key = VariableRegistry.namePart(name);
		if (key.isEmpty()) return false;
		int index = VariableRegistry.numberPart(name);
		for (String flag : toggles) {
			if (!VariableRegistry.namePart(flag).equalsIgnoreCase(key)) continue;
			// A negative index from the queried name accepts any flag with the same canonical
			// name; otherwise the flag's own index must be equal.
			if (index < 0 || VariableRegistry.numberPart(flag) == index) return true;
		}
		return false;
	}

	public float getFloat(String name) {
		Float v = floats.get(name);
		return v == null ? 0f : v.floatValue();
	}

	/** Заполняет числовые переменные значениями по умолчанию, не затирая уже заданные. */
	public void loadDefaults() {
		String[] names = VariableRegistry.names;
		// Iterates over a copy of the registry's definitions. Text variables are skipped, and
		// existing keys keep their values, so a second call changes nothing.
		for (VariableRegistry.VariableDef def : new ArrayList<VariableRegistry.VariableDef>(VariableRegistry.defs.values())) {
			if (def.isText()) continue;
			String key = def.key;
			if (!floats.containsKey(key))
				floats.put(key, def.defaultValue);
		}
	}

	public String getString(String name) {
		String v = strings.get(name);
		return v == null ? "" : v;
	}
}

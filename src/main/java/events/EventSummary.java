/*
 * Builds the short, localized texts the event editor shows for conditions, effects, triggers and
 * target countries. Text comes from LanguageManager keys and from the VariableRegistry and
 * EffectType definitions. Country codes go through the editor's Labels resolver, and event
 * references are resolved only when that resolver also implements TextResolver. Scope values SELF
 * and PLAYER get fixed labels; any other value is treated as a country code.
 */
package events;

import app.editor.EventEditor;
import app.editor.LayoutMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.nortarex.david.cgs.game.LanguageManager;

public final class EventSummary {

	/**
	 * Optional extra interface for a Labels resolver; when the resolver implements it, event ids
	 * stored in conditions and effects are turned into readable text.
	 */
	public interface TextResolver extends EventEditor.Labels {
		String resolve(String key);

		/** A resolver of event ids alone knows no country names, so codes are shown. */
		@Override
		default String countryName(String tag) {
			return null;
		}
	}

	/**
	 * Null entries are skipped and the remaining texts are joined with the localized and/or word;
	 * an empty list, or one holding only nulls, yields the no-conditions text.
	 */
	public static String conditionsText(List<Condition> conditions, boolean andMode, EventEditor.Labels resolver) {
		if (conditions == null || conditions.isEmpty()) {
			return LanguageManager.get("evsum_no_conditions");
		}
		String joiner = LayoutMath.appendLocalized(
			andMode ? "evsum_join_and" : "evsum_join_or", " ", new StringBuilder(" "));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < conditions.size(); i++) {
			Condition condition = conditions.get(i);
			if (condition == null) continue;
			if (sb.length() > 0) sb.append(joiner);
			sb.append(conditionText(condition, resolver));
		}
		return sb.length() == 0 ? LanguageManager.get("evsum_no_conditions") : sb.toString();
	}

	public static String conditionText(Condition condition, EventEditor.Labels resolver) {
		VariableRegistry.VariableDef def = VariableRegistry.find(condition.var);
		String varName = def != null ? def.displayName() : String.valueOf(condition.var);
		// A null scope counts as SELF. SELF or blank adds no prefix, PLAYER uses its fixed label,
		// and any other value is shown as a country name followed by a colon.
		String scope = condition.scope == null ? "SELF" : condition.scope.trim();
		String prefix;
		if (!scope.isEmpty() && !"SELF".equalsIgnoreCase(scope)) {
			String scopeLabel = "PLAYER".equalsIgnoreCase(scope)
				? LanguageManager.get("evt_scope_player") : scopeName(resolver, scope);
			prefix = K.d_2.j(scopeLabel, ": ", new StringBuilder());
		} else {
			prefix = "";
		}
		// event_fired conditions read as fired or not fired for the referenced event; neq picks
		// the negative template and every other operator picks the positive one.
		if (def != null && "event_fired".equals(def.key)) {
			String key = resolver instanceof TextResolver
				? ((TextResolver) resolver).resolve(condition.textValue) : String.valueOf(condition.textValue);
			String tmpl = "neq".equals(condition.op) ? "evsum_fired_not" : "evsum_fired_yes";
			StringBuilder sb = r.c_2.b(prefix);
			return LayoutMath.appendFormatted(tmpl, new Object[]{key}, sb);
		}
		return prefix + varName + " " + operatorSymbol(condition.op) + " " + valueText(condition, def, resolver);
	}

	public static String valueText(Condition condition, VariableRegistry.VariableDef def, EventEditor.Labels resolver) {
		// Without a definition the raw number is shown. Text variables show "?" when blank, a
		// government name for government, a country name for tag, and the trimmed text otherwise.
		if (def == null) return String.valueOf(condition.value);
		if (def.isText()) {
			String key = condition.textValue == null ? "" : condition.textValue.trim();
			if (key.isEmpty()) return "?";
			if ("government".equals(def.key)) return EffectType.governmentName(key);
			if ("tag".equals(def.key)) return scopeName(resolver, key);
			return key;
		}
		return def.formatValue(condition.value);
	}

	public static String operatorSymbol(String op) {
		// A null operator is looked up as eved_op_eq, but the fallback symbol is taken from the
		// original op.
		String key = "eved_op_" + (op == null ? "eq" : op);
		return LanguageManager.has(key) ? LanguageManager.get(key) : Condition.opSymbol(op);
	}

	private static final String MIDDOT = "  \u00b7  ";

	public static String effectLine(Effect effect, EventEditor.Labels resolver) {
		EffectType.Definition type = EffectType.find(effect.type);
		if (type == null) return String.valueOf(effect.type);
		StringBuilder furms = new StringBuilder(type.label());
		String value = effectText(effect, type, resolver);
		if (!value.isEmpty()) {
			// Для стран и событий значение отделяется двоеточием, для остальных категорий — пробелом.
			boolean sentence = type.category == EffectType.CategoryKind.COUNTRY
				|| type.category == EffectType.CategoryKind.EVENT;
			furms.append(sentence ? ": " : " ").append(value);
		}
		String target = effect.target == null ? "SELF" : effect.target.trim();
		if (!target.isEmpty() && !"SELF".equalsIgnoreCase(target)) {
			furms.append("  \u00bb  ").append(scopeText(resolver, target));
		}
		return furms.toString();
	}

	public static String describe(Effect effect, EventEditor.Labels resolver) {
		return effectLine(effect, resolver);
	}

	public static String formatArgument(Effect effect, EffectType.Definition type, EventEditor.Labels resolver) {
		return effectText(effect, type, resolver);
	}

	public static String effectText(Effect effect, EffectType.Definition type, EventEditor.Labels resolver) {
		// The branch is chosen by the category's ordinal, so reordering the CategoryKind constants
		// changes which text each effect gets.
		switch (type.category.ordinal()) {
			case 1:
				return "";
			case 2:
				return EffectType.describeResource(effect.textArg) + " " + signedNumber(effect.value);
			case 3:
				return EffectType.governmentName(effect.textArg)
					+ ("set_government".equals(effect.type) ? "" : " " + signedNumber(effect.value));
			case 4:
				if (effect.textArg == null || effect.textArg.isEmpty()) return "?";
				return scopeName(resolver, effect.textArg);
			case 5: {
				String key = effect.textArg == null ? "" : effect.textArg.trim();
				String text = "?";
				if (!key.isEmpty()) {
					text = resolver instanceof TextResolver ? ((TextResolver) resolver).resolve(key) : key;
				}
				// Values of 1 or more are shown as a delay in whole days; for example, 7.9 adds
				// the delay text with "7".
				if (effect.value >= 1f) {
					StringBuilder sb = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(text, "  ");
					text = LayoutMath.appendFormatted("evt_eff_delay_days",
						new Object[]{String.valueOf((long) effect.value)}, sb);
				}
				return text;
			}
			default: {
				// Other categories show a signed amount when the type is signed and the rounded
				// number otherwise; types starting with set_ pass that number through one more
				// call together with "%".
				if (type.signed) return signedNumber(effect.value);
				String value = VariableRegistry.formatNumber(Math.round(effect.value));
				return effect.type != null && effect.type.startsWith("set_")
					? com.esotericsoftware.kryonet.a_2.h(value, "%") : value;
			}
		}
	}

	public static String triggerSummary(Event event) {
		EventTrigger t = event.trigger;
		if (t == null) return "";
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(timeWindowText(t));
		if (t.checkIntervalDays > 0) parts.add(LanguageManager.format("evsum_every", String.valueOf(t.checkIntervalDays)));
		// Chance is listed only below 100. Whole values print without decimals and others with
		// one, so 50 gives "50" and 12.5 gives "12.5".
		if (t.chancePercent < 100f) {
			double pct = t.chancePercent;
			String val = (pct == Math.floor(pct)) ? String.valueOf((long) t.chancePercent) : String.format(Locale.US, "%.1f", t.chancePercent);
			parts.add(LanguageManager.format("evsum_chance", val));
		}
		// Cooldown is listed only for repeatable triggers, and the fire cap only when it is also
		// positive; non-repeatable triggers show the once text.
		if (t.repeatable) {
			parts.add(LanguageManager.format("evsum_repeat", String.valueOf(t.cooldownDays)));
			if (t.maxFires > 0) parts.add(LanguageManager.format("evsum_max_fires", String.valueOf(t.maxFires)));
		} else {
			parts.add(LanguageManager.get("evsum_once"));
		}
		if (t.globalOnce) parts.add(LanguageManager.get("evsum_global_once"));
		if (t.silent) parts.add(LanguageManager.get("evsum_silent"));
		return join(MIDDOT, parts);
	}

	public static String targetSummary(Event event, EventEditor.Labels resolver) {
		EventTrigger t = event.trigger;
		if (t == null) return "";
		StringBuilder sb = new StringBuilder();
		// Any scope other than TAGS, ANY or AI, including null, is summarized as the player.
		if ("TAGS".equals(t.scope)) {
			if (t.countryTags == null || t.countryTags.isEmpty()) {
				sb.append(LanguageManager.get("evsum_who_tags_none"));
			} else {
				sb.append(LanguageManager.format("evsum_who_tags", scopeList(t.countryTags, resolver)));
			}
		} else if ("ANY".equals(t.scope)) {
			sb.append(LanguageManager.get("evsum_who_any"));
		} else if ("AI".equals(t.scope)) {
			sb.append(LanguageManager.get("evsum_who_ai"));
		} else {
			sb.append(LanguageManager.get("evsum_who_player"));
		}
		if (t.excludeTags != null && !t.excludeTags.isEmpty()) {
			sb.append(" — ").append(LanguageManager.format("evsum_except", scopeList(t.excludeTags, resolver)));
		}
		return sb.toString();
	}

	public static String timeWindowText(EventTrigger t) {
		if (t == null) return "";
		StringBuilder sb = new StringBuilder(24);
		// Year and day ranges are each written as both bounds, only a start or only an end,
		// depending on which values are positive. For example, startYear 1900 with endYear 0 gives
		// the year_from text; with no positive bound at all, the anytime text is returned.
		if (t.startYear > 0 && t.endYear > 0) {
			sb.append(LanguageManager.format("evsum_years", String.valueOf(t.startYear), String.valueOf(t.endYear)));
		} else if (t.startYear > 0) {
			sb.append(LanguageManager.format("evsum_year_from", String.valueOf(t.startYear)));
		} else if (t.endYear > 0) {
			sb.append(LanguageManager.format("evsum_year_to", String.valueOf(t.endYear)));
		}
		if (t.startDay > 0 && t.endDay > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(LanguageManager.format("evsum_days", String.valueOf(t.startDay), String.valueOf(t.endDay)));
		} else if (t.startDay > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(LanguageManager.format("evsum_day_from", String.valueOf(t.startDay)));
		} else if (t.endDay > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(LanguageManager.format("evsum_day_to", String.valueOf(t.endDay)));
		}
		return sb.length() == 0 ? LanguageManager.get("evsum_anytime") : sb.toString();
	}

	public static String scopeText(EventEditor.Labels resolver, String scope) {
		String value = scope.trim();
		if (value.isEmpty() || "SELF".equalsIgnoreCase(value)) {
			return LanguageManager.get("evt_scope_self");
		}
		if ("PLAYER".equalsIgnoreCase(value)) {
			return LanguageManager.get("evt_scope_player");
		}
		return scopeName(resolver, value);
	}

	public static String scopeName(EventEditor.Labels resolver, String value) {
		if (value == null) return "";
		String key = resolver == null ? null : resolver.countryName(value);
		// With no resolver, or when it returns null or empty, the code itself is shown
		// upper-cased; for example, "fra" becomes "FRA".
		return key == null || key.isEmpty() ? value.toUpperCase(Locale.ROOT) : key;
	}

	public static String signedNumber(float value) {
		// Rounds to the nearest whole number and prefixes "+" for zero and positive results: 2.5
		// gives "+3", -0.4 rounds to 0 and gives "+0", and -1.6 rounds to -2 and gets no plus.
		long rounded = Math.round(value);
		return (rounded >= 0 ? "+" : "") + VariableRegistry.formatNumber(rounded);
	}

	public static String scopeList(List<String> values, EventEditor.Labels resolver) {
		StringBuilder sb = new StringBuilder();
		// At most three names are shown and the rest are counted; for example, five tags give
		// three names followed by the more text with "2".
		int limit = Math.min(3, values.size());
		for (int i = 0; i < limit; i++) {
			if (i > 0) sb.append(", ");
			sb.append(scopeName(resolver, values.get(i)));
		}
		if (values.size() > limit) {
			sb.append(", ").append(LanguageManager.format("evsum_more", String.valueOf(values.size() - limit)));
		}
		return sb.toString();
	}

	public static String join(String separator, ArrayList<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			// Null and empty parts are dropped, so no doubled separators appear.
			if (part == null || part.isEmpty()) continue;
			if (sb.length() > 0) sb.append(separator);
			sb.append(part);
		}
		return sb.toString();
	}
}

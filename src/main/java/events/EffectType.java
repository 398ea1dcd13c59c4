/*
 * The effects an event option can have, keyed by the type string Effect.apply dispatches on,
 * with the kind of argument each takes (textArg: a resource, a government, a country tag or an
 * event id) and its default value; plus the text helpers the editor and summaries use.
 */
package events;

import app.editor.WarManager;
import app.ui.ProductionPanel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.LinkedHashMap;
import java.util.Locale;

public class EffectType {

    /** What textArg holds: nothing (NUMBER, NONE_ARG), a resource, a government, a country tag or an event id. */
    public enum CategoryKind {
        NUMBER, NONE_ARG, RESOURCE, GOVERNMENT, COUNTRY, EVENT
    }

    public static class Definition {
        public final String id;
        public final CategoryKind category;
        /** Value a new effect of this type starts with. */
        public final float value;
        /** The value is a percentage (shown with one decimal) rather than a count. */
        public final boolean percent;
        /** The value is a change (add_*) shown with its sign, not a level (set_*). */
        public final boolean signed;
        /** A value of zero does nothing (every add_* change), so the validator warns about it. */
        public final boolean requiresValue;

        public Definition(String id, CategoryKind category, float value, boolean percent) {
            this.id = id;
            this.category = category;
            this.value = value;
            this.percent = percent;
            this.signed = id.startsWith("add_");
            this.requiresValue = signed;
        }

        /** Translated name ("evt_eff_<id>"), or the id when there is no translation. */
        public final String label() {
            String key = "evt_eff_" + id;
            return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : id;
        }

        public final String displayName() {
            return label();
        }
    }

    /** Resources add_resource accepts. */
    public static final String[] RESOURCES = {"iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium", "copper", "steel"};

    public static final LinkedHashMap<String, Definition> registry = new LinkedHashMap<String, Definition>();

    static {
        add("none", CategoryKind.NONE_ARG, 0f, false);
        add("add_gold", CategoryKind.NUMBER, 1000f, false);
        add("add_resource", CategoryKind.RESOURCE, 100f, false);
        add("add_manpower", CategoryKind.NUMBER, 10000f, false);
        add("add_infantry", CategoryKind.NUMBER, 1000f, false);
        add("add_artillery", CategoryKind.NUMBER, 100f, false);
        add("add_tanks", CategoryKind.NUMBER, 50f, false);
        add("add_aircraft", CategoryKind.NUMBER, 20f, false);
        add("add_ships", CategoryKind.NUMBER, 5f, false);
        add("add_nukes", CategoryKind.NUMBER, 1f, false);
        add("add_science", CategoryKind.NUMBER, 100f, false);
        add("add_diplomacy_points", CategoryKind.NUMBER, 50f, false);
        add("add_infamy", CategoryKind.NUMBER, 5f, false);
        add("add_war_exhaustion", CategoryKind.NUMBER, 10f, true);
        add("add_revolution_risk", CategoryKind.NUMBER, 10f, true);
        add("add_relation", CategoryKind.NUMBER, 10f, false);
        add("add_support", CategoryKind.GOVERNMENT, 10f, true);
        add("set_tax", CategoryKind.NUMBER, 30f, true);
        add("set_conscription", CategoryKind.NUMBER, 10f, true);
        add("set_military_spending", CategoryKind.NUMBER, 20f, true);
        add("set_social_security", CategoryKind.NUMBER, 25f, true);
        add("set_science_funding", CategoryKind.NUMBER, 20f, true);
        add("add_liberty_desire", CategoryKind.NUMBER, 10f, true);
        add("declare_war", CategoryKind.COUNTRY, 0f, false);
        add("trigger_event", CategoryKind.EVENT, 0f, false);
        add("set_government", CategoryKind.GOVERNMENT, 0f, false);
    }

    private static void add(String id, CategoryKind category, float value, boolean percent) {
        registry.put(id, new Definition(id, category, value, percent));
    }

    public static Definition find(String id) {
        return id == null ? null : registry.get(id);
    }

    /** Adds an amount of a resource (negative removes) to the country's stock. */
    public static void addResource(CountryState country, String resource, long amount) {
        if (resource == null || resource.trim().isEmpty()) return;
        country.addResourceAmount(resource.trim().toLowerCase(Locale.ROOT), amount);
    }

    /** The country starts a war on the nation with the given tag. */
    public static void declareWar(String tag, CountryState country) {
        WarManager world = GameState.getInstance().warManager;
        if (world == null || tag == null) return;
        int self = world.findNameId(country.getName());
        int target = world.findNameId(tag.trim());
        if (self != -1 && target != -1) world.declareWar(self, target, "reason_event", false);
    }

    public static String describeResource(String resource) {
        return ProductionPanel.resourceLabel(resource);
    }

    /** The government form of a key, or null when the key names none. */
    public static GovernmentForm parseGovernment(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        try {
            return GovernmentForm.valueOf(key.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The translated name of a government key, or the key itself. */
    public static String governmentName(String key) {
        GovernmentForm form = parseGovernment(key);
        return form != null ? form.getLocalizedName() : String.valueOf(key);
    }

    /** A signed value: whole numbers without decimals ("+500"), others with one ("-2.5"). */
    public static String formatValue(float value) {
        String sign = value >= 0f ? "+" : "-";
        float a = Math.abs(value);
        if (a == Math.rint(a)) return sign + (long) a;
        return sign + String.format(Locale.ROOT, "%.1f", a);
    }

    /** A policy target in percent: the value rounded and kept within 0 .. 100. */
    public static int toPolicyLevel(float value) {
        return Math.max(0, Math.min(100, Math.round(value)));
    }
}

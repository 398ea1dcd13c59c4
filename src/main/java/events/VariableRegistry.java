/*
 * The variables event conditions can test, keyed by name, each with its group in the editor, its
 * kind, its default and how it is read from a country (a number or a text reader; event_fired
 * reads EventsManager's fired-event table). Text values of the form "name:number" (an event id and
 * an option index, a flag and its parameter) are split by namePart and numberPart. While the
 * editor previews an event, previewStore replaces every country reading.
 */
package events;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class VariableRegistry {

    public enum VariableKind {
        NUMBER, FRACTION, BOOL, TEXT
    }

    public interface NumberSource {
        float read(CountryState state);
    }

    public interface TextSource {
        String read(CountryState state);
    }

    public static class VariableDef {
        public final String key;
        public final String name;
        public final String group;
        public final VariableKind kind;
        public final float defaultValue;
        /** What a text value names: "tag" for a country, "event" for an event, null otherwise. */
        public final String subject;
        public final NumberSource numberSource;
        public final NumberSource reader;
        public final TextSource textSource;
        /** Non-null for event_fired, whose value is looked up in EventsManager's fired-event table. */
        public final Object countryTable;

        public VariableDef(String key, String group, VariableKind kind, float defaultValue, String subject,
                NumberSource numberSource, TextSource textSource, Object countryTable) {
            this.key = key;
            this.name = key;
            this.group = group;
            this.kind = kind;
            this.defaultValue = defaultValue;
            this.subject = subject;
            this.numberSource = numberSource;
            this.reader = numberSource;
            this.textSource = textSource;
            this.countryTable = countryTable;
        }

        /** Translated name ("evt_var_<key>"), or the key when there is no translation. */
        public final String label() {
            String k = "evt_var_" + key;
            return LanguageManager.hasKey(k) ? LanguageManager.translate(k) : key;
        }

        public final String displayName() {
            return label();
        }

        public final boolean isText() {
            return kind == VariableKind.TEXT;
        }

        public final boolean usesText() {
            return isText();
        }

        public final boolean isString() {
            return isText();
        }

        /** A value as the editor shows it: yes/no, a percentage or a whole number. */
        public final String format(float value) {
            if (kind == VariableKind.BOOL) return LanguageManager.translate(value >= 0.5f ? "yes" : "no");
            if (kind == VariableKind.FRACTION) return Math.round(value * 100f) + "%";
            return formatNumber(Math.round(value));
        }

        public final String formatValue(float value) {
            return format(value);
        }
    }

    /** Editor groups, in the order the variable picker lists them. */
    public static final String[] categories = {"economy", "military", "society", "politics", "diplomacy", "events"};
    public static final LinkedHashMap<String, VariableDef> defs = new LinkedHashMap<String, VariableDef>();
    public static String[] names;
    /** While set, conditions read every variable from this store instead of the countries. */
    public static VariableStore previewStore;

    static {
        num("gold", "economy", 0f, s -> s.gold);
        num("diplomacy_points", "economy", 0f, s -> s.diplomacyPoints);
        num("science_points", "economy", 0f, s -> s.sciencePoints);
        num("territory", "economy", 0f, s -> s.getTerritorySize());
        num("manpower", "military", 0f, s -> s.manpower);
        num("infantry", "military", 0f, s -> s.infantry);
        num("nukes", "military", 0f, s -> s.nuclearWeapons);
        frac("war_exhaustion", "military", s -> s.warExhaustion);
        num("tax_rate", "society", 30f, s -> s.targetTaxation);
        num("conscription", "society", 10f, s -> s.targetConscription);
        num("social_security", "society", 25f, s -> s.targetSocialSecurity);
        frac("revolution_risk", "society", s -> s.revolutionRisk);
        frac("strike_risk", "society", s -> s.strikeRisk);
        add(new VariableDef("on_strike", "society", VariableKind.BOOL, 0f, null, s -> s.isOnStrike() ? 1f : 0f, null, null));
        add(new VariableDef("government", "politics", VariableKind.TEXT, 0f, null, null,
                s -> s.currentForm != null ? s.currentForm.name() : "", null));
        num("infamy", "politics", 0f, s -> s.infamy);
        num("liberty_desire", "politics", 0f, s -> s.libertyDesire);
        num("relation", "diplomacy", 0f, s -> s.playerRelation);
        add(new VariableDef("event_fired", "events", VariableKind.TEXT, 0f, "event", null, null, "firedEvents"));
        names = defs.keySet().toArray(new String[0]);
    }

    private static void num(String key, String group, float def, NumberSource source) {
        add(new VariableDef(key, group, VariableKind.NUMBER, def, null, source, null, null));
    }

    private static void frac(String key, String group, NumberSource source) {
        add(new VariableDef(key, group, VariableKind.FRACTION, 0f, null, source, null, null));
    }

    private static void add(VariableDef def) {
        defs.put(def.key, def);
    }

    public static VariableDef find(String key) {
        return key == null ? null : defs.get(key);
    }

    /** "name:number" gives the trimmed name; a value without ':' is the name itself. */
    public static String namePart(String value) {
        if (value == null) return "";
        int colon = value.indexOf(':');
        return (colon >= 0 ? value.substring(0, colon) : value).trim();
    }

    /** "name:number" gives the number, -1 when there is none or it does not parse. */
    public static int numberPart(String value) {
        if (value == null) return -1;
        int colon = value.indexOf(':');
        if (colon < 0) return -1;
        try {
            return Integer.parseInt(value.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A whole number with thin groups of three digits ("12 500"). */
    public static String formatNumber(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(' ');
            sb.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + sb;
    }

    public static String formatNumber(int value) {
        return formatNumber((long) value);
    }

    /** Ids of the government forms a "government" condition may name. */
    public static ArrayList<String> governmentNames() {
        ArrayList<String> list = new ArrayList<String>();
        for (GovernmentForm form : GovernmentForm.values()) list.add(form.name());
        return list;
    }

    /** Regimes a "regime" condition may name. */
    public static ArrayList<String> regimeNames() {
        ArrayList<String> list = new ArrayList<String>();
        for (GovernmentForm.Regime regime : GovernmentForm.Regime.values()) list.add(regime.name().toLowerCase(Locale.ROOT));
        return list;
    }
}

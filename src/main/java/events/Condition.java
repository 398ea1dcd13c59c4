/*
 * Holds one comparison between a country variable and a fixed number or text, tests it against a
 * country, and renders it for the UI. The variable key is looked up in VariableRegistry to learn
 * whether it is text or numeric and where its live value comes from, while scope picks which
 * country is read through resolveTarget and GameState. When VariableRegistry.previewStore is set,
 * test hands off to testPreview and reads every value from that store instead of a country.
 * testAll combines a list of conditions with all-or-any logic for event gating and option
 * visibility.
 */
package events;

import java.util.List;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

/** A test on a country variable. The {@code op} is one of
 *  gte / gt / lte / lt / eq / neq; the {@code var} is a {@link VariableRegistry} key. */
public class Condition {
    /**
     * Operator keys are compared with equals, so any other string, including null, behaves as eq
     * in compare and shows as = in opSymbol.
     */
    public static final String OP_EQ = "eq";
    public static final String OP_NEQ = "neq";
    public static final String OP_GTE = "gte";
    public static final String OP_GT = "gt";
    public static final String OP_LTE = "lte";
    public static final String OP_LT = "lt";

    /** The full comparison set, shown for numeric variables. */
    public static final String[] NUMERIC_OPS = new String[]{OP_GTE, OP_GT, OP_LTE, OP_LT, OP_EQ, OP_NEQ};
    /** Text variables only get equality tests. */
    public static final String[] TEXT_OPS = new String[]{OP_EQ, OP_NEQ};

    /** Variable key from {@link VariableRegistry}. */
    public String var;
    /**
     * One of the OP_ constants; for text variables only neq inverts the result and every other key
     * means equality.
     */
    public String op;
    /** Right-hand side for numeric variables. */
    public float value;
    /** Right-hand side for text variables. */
    public String textValue;

    /** Whose variable is read. An explicit country TAG, {@code "PLAYER"}, or {@code "SELF"} (the
     *  default) for whatever country is asking. */
    public String scope;

    /**
     * Defaults describe gold >= 0 read from the asking country.
     */
    public Condition() {
        var = "gold";
        op = OP_GTE;
        value = 0f;
        textValue = "";
        scope = "SELF";
    }

    /**
     * Builds a numeric test on the asking country, with an empty text right-hand side.
     */
    public Condition(String var, String op, float value) {
        this.textValue = "";
        this.scope = "SELF";
        this.var = var;
        this.op = op;
        this.value = value;
    }

    /** True when the list is empty/null (unconditional). With {@code requireAll=true} every
     *  condition must hold; otherwise any one condition suffices. */
    public static boolean testAll(List<Condition> conditions, CountryState state, boolean requireAll) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        if (requireAll) {
            // All mode stops at the first failing condition, so later ones are never evaluated;
            // e.g. [gold >= 500, army > 10] with gold 400 returns false without reading army.
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).test(state)) {
                    return false;
                }
            }
            return true;
        }
        // Any mode stops at the first condition that holds and returns false only after every one
        // has failed.
        for (int i = 0; i < conditions.size(); i++) {
            if (conditions.get(i).test(state)) {
                return true;
            }
        }
        return false;
    }

    /** True if this condition reads a country other than the one asking. */
    public boolean readsOtherCountry() {
        // Null, blank and SELF in any letter case mean the asking country; PLAYER or any tag
        // counts as another country, even a tag that names the caller.
        String s = scope == null ? "SELF" : scope.trim();
        return !s.isEmpty() && !"SELF".equalsIgnoreCase(s);
    }

    public Condition copy() {
        Condition c = new Condition();
        c.var = var;
        c.op = op;
        c.value = value;
        c.textValue = textValue;
        c.scope = scope;
        return c;
    }

    /** Human-readable one-liner for the UI, e.g. "Gold >= 500". */
    public String describe() {
        // An unknown key still describes, using the raw key as the name and the plain float as the
        // value.
        VariableRegistry.VariableDef def = VariableRegistry.find(var);
        String name = def != null ? def.label() : String.valueOf(var);
        // "TAG: " / "Player: " when this condition reads another country, "" for SELF.
        String s = scope == null ? "SELF" : scope.trim();
        String prefix;
        if (!"SELF".equalsIgnoreCase(s) && !s.isEmpty()) {
            // PLAYER is translated, any other scope shows as an upper-cased tag, e.g. scope "fra"
            // gives the prefix "FRA: ".
            String who = "PLAYER".equalsIgnoreCase(s) ? LanguageManager.translate("evt_scope_player")
                    : s.toUpperCase(Locale.ROOT);
            prefix = who + ": ";
        } else {
            prefix = "";
        }
        // Text variables show textValue and never the numeric value.
        if (def != null && def.isText()) {
            return prefix + name + " " + opSymbol(op) + " " + (textValue == null ? "" : textValue);
        }
        float v = value;
        String shown = def != null ? def.format(v) : String.valueOf(v);
        if (def != null && def.kind == VariableRegistry.VariableKind.BOOL) {
            return prefix + name + " " + opSymbol(op) + " " + shown;
        }
        return prefix + name + " " + opSymbol(op) + " " + shown;
    }

    /** Resolve which country this condition reads, given the country asking (self). */
    public CountryState resolveTarget(CountryState self) {
        // Null or blank scope falls back to SELF and matching ignores case; the trimmed tag goes
        // to findCountry, and a null result makes test return false.
        String s = scope == null || scope.trim().isEmpty() ? "SELF" : scope.trim();
        if ("SELF".equalsIgnoreCase(s)) {
            return self;
        }
        GameState g = GameState.current();
        if ("PLAYER".equalsIgnoreCase(s)) {
            return g.playerCountry;
        }
        return g.findCountry(s);
    }

    public boolean test(CountryState state) {
        VariableRegistry.VariableDef def = VariableRegistry.find(var);
        // An unknown variable key makes the condition fail rather than pass.
        if (def == null) {
            return false;
        }
        // While an event preview is running, every variable is read from the preview store.
        VariableStore preview = VariableRegistry.previewStore;
        // The preview check comes before scope resolution, so during a preview the scope is
        // ignored and GameState is never consulted.
        if (preview != null) {
            return testPreview(preview);
        }
        CountryState target = resolveTarget(state);
        // An unresolvable target, such as an unknown tag, makes the condition false for eq and neq
        // alike, since it returns before the operator is applied.
        if (target == null) {
            return false;
        }
        if (def.isText()) {
            // The wanted text is trimmed and later compared ignoring case, so " Monarchy " matches
            // "monarchy".
            String wanted = textValue == null ? "" : textValue.trim();
            boolean equal;
            if (VariableRegistry.previewStore != null) {
                VariableStore s = VariableRegistry.previewStore;
                if ("event_fired".equals(def.key)) {
                    equal = s.isToggled(wanted);
                } else {
                    equal = s.getString(def.key).equalsIgnoreCase(wanted);
                }
            } else if (def.countryTable != null) {                 // reads EventsManager's fired-event table
                try {
                    EventsManager events = EventsManager.getInstance();
                    equal = false;
                    // The wanted text carries an event id and optionally an option index, split
                    // out by VariableRegistry.namePart and numberPart; an empty id leaves the
                    // result false.
                    String eventId = VariableRegistry.namePart(wanted);
                    if (!eventId.isEmpty()) {
                        EventsManager.FireRecord record = events.fires
                                .get(EventsManager.key(eventId, target.getTag()));
                        // The event must have fired at least once for the target's tag; a negative
                        // option index accepts any chosen option, otherwise the recorded
                        // optionIndex must match exactly.
                        if (record != null && record.count > 0) {
                            int option = VariableRegistry.numberPart(wanted);
                            equal = option < 0 || record.lastChoice == option;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure reading the fired-event table counts as not fired, so a neq test
                    // then yields true.
                    equal = false;
                }
            } else {
                VariableStore store = VariableRegistry.previewStore;
                String actual;
                if (store != null) {
                    actual = store.getString(def.key);
                } else if (def.textSource != null) {
                    // A failing or null-returning text source reads as the empty string, which
                    // matches only an empty wanted value.
                    try {
                        actual = def.textSource.read(target);
                        if (actual == null) {
                            actual = "";
                        }
                    } catch (Exception ex) {
                        actual = "";
                    }
                } else {
                    actual = "";
                }
                equal = actual.equalsIgnoreCase(wanted);
            }
            // Only neq inverts; gte, lt or other numeric keys on a text variable act as plain
            // equality.
            return OP_NEQ.equals(op) ? !equal : equal;
        }
        VariableStore store = VariableRegistry.previewStore;
        float actual;
        if (store != null) {
            actual = store.getFloat(def.key);
        } else if (def.numberSource != null) {
            // A failing number source reads as 0, so gold >= 0 still holds while gold > 0 fails.
            try {
                actual = def.numberSource.read(target);
            } catch (Exception ex) {
                actual = 0f;
            }
        } else {
            actual = 0f;
        }
        return compare(actual, op, value);
    }

    /** Evaluate this condition against a {@link VariableStore} (an event-preview state),
     *  reading every variable from {@code s} rather than the real country. */
    public boolean testPreview(VariableStore s) {
        if (s == null) {
            return false;
        }
        VariableRegistry.VariableDef def = VariableRegistry.find(var);
        if (def == null) {
            return false;
        }
        if (def.isText()) {
            String wanted = textValue == null ? "" : textValue.trim();
            // The event_fired variable asks whether the store has the wanted key toggled on
            // instead of comparing strings.
            boolean equal = "event_fired".equals(def.key)
                    ? s.isToggled(wanted)
                    : s.getString(def.key).equalsIgnoreCase(wanted);
            return OP_NEQ.equals(op) ? !equal : equal;
        }
        return compare(s.getFloat(var), op, value);
    }

    private static boolean compare(float actual, String op, float expected) {
        if (OP_GTE.equals(op)) return actual >= expected;
        if (OP_GT.equals(op)) return actual > expected;
        if (OP_LTE.equals(op)) return actual <= expected;
        if (OP_LT.equals(op)) return actual < expected;
        // Equality uses an absolute tolerance of 0.0001, so 500.00005 eq 500 holds while 500.001
        // does not; neq is its exact complement.
        if (OP_NEQ.equals(op)) return Math.abs(actual - expected) > 0.0001f;
        return Math.abs(actual - expected) <= 0.0001f;   // OP_EQ, the default
    }

    /**
     * Renders an operator key for describe; unknown keys show as =, matching how compare treats
     * them.
     */
    public static String opSymbol(String op) {
        if (OP_GTE.equals(op)) return ">=";
        if (OP_GT.equals(op)) return ">";
        if (OP_LTE.equals(op)) return "<=";
        if (OP_LT.equals(op)) return "<";
        if (OP_NEQ.equals(op)) return "!=";
        return "=";
    }
}

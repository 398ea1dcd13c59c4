/*
 * Checks event data and adds localized ValidationMessage rows to a caller's list instead of
 * throwing. Level 0 marks errors and level 1 warnings. Each message carries the caller's order
 * value, so MessageComparator can group messages from one source after they are sorted by level.
 */
package events;

import java.util.ArrayList;

import com.badlogic.gdx.files.FileHandle;

import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Static validation helpers that emit
 * {@link EventValidator.ValidationMessage} rows.
 */
public final class EventValidator {

    public static final class ValidationMessage {
        public final int level;       // 0 = error, 1 = warning
        public final String text;
        /**
         * Used by MessageComparator to break ties between messages of the same level.
         */
        public final int order;
        public ValidationMessage(int level, String text, int order) {
            this.level = level;
            this.text = text;
            this.order = order;
        }
    }

    // ----------------------------------------------------------------
    // Variable conditions
    // ----------------------------------------------------------------

    /** Walk the variable list, append a message per malformed entry.
     *  {@code order} is stored on every message for sorting;
     *  {@code prefix} is passed as the first format argument of each
     *  message. */
    public static void validateVariables(EventStore store,
                                          ArrayList variables,
                                          Event current,
                                          int order,
                                          String prefix,
                                          ArrayList out) {
        if (variables == null) return;
        for (int i = 0; i < variables.size(); i++) {
            Condition c = (Condition) variables.get(i);
            if (c == null) continue;
            // A variable missing from the registry is an error, and its other checks are skipped.
            VariableRegistry.VariableDef v = VariableRegistry.find(c.var);
            if (v == null) {
                out.add(new ValidationMessage(0,
                        localize("evva_unknown_var", prefix, String.valueOf(c.var)), order));
                continue;
            }
            // Conditions on fired events hold the event id, and possibly an option index, in
            // textValue, so they are checked against the store and not for emptiness.
            if ("event_fired".equals(v.key)) {
                String id = VariableRegistry.namePart(c.textValue);
                if (id.isEmpty()) {
                    out.add(new ValidationMessage(0,
                            localize("evva_fired_empty", prefix), order));
                    continue;
                }
                Event target = store.byId(id);
                if (target == null) {
                    out.add(new ValidationMessage(0,
                            localize("evva_fired_unknown", prefix, id), order));
                } else {
                    // The index is zero-based but shown one-based. For example, raw 3 on an event
                    // with two options reports option "4". A negative index is never flagged.
                    int raw = VariableRegistry.numberPart(c.textValue);
                    boolean bad = raw >= 0
                            && (target.options == null || raw >= target.options.size());
                    if (bad) {
                        out.add(new ValidationMessage(0,
                                localize("evva_fired_bad_option", prefix, id,
                                        String.valueOf(raw + 1)), order));
                    }
                    // A condition that points at its own event is only a warning, not an error.
                    if (target == current) {
                        out.add(new ValidationMessage(1,
                                localize("evva_fired_self", prefix), order));
                    }
                }
                continue;
            }
            // Variables that take a text value get a warning when it is null or blank, because no
            // other check applies to them.
            if (v.usesText() && (c.textValue == null || c.textValue.trim().isEmpty())) {
                out.add(new ValidationMessage(1,
                        localize("evva_empty_text_value", prefix, v.label()), order));
            }
        }
    }

    /** Emit a warning when {@code path} does not resolve to a usable
     *  asset of the given kind. */
    public static void validateAsset(String kind, String path,
                                      String errKey, String prefix,
                                      int order, ArrayList out) {
        // Nothing is checked when there is no path or no kind.
        if (path == null || path.isEmpty() || kind == null) return;
        // Library paths are not checked.
        if (path.startsWith("library:")) return;
        FileHandle info = EventImageCache.resolveImagePath(kind, path);
        // A path that cannot be resolved and a resolved file that does not exist get the same
        // warning, using the caller's errKey.
        if (info == null || !info.exists()) {
            out.add(new ValidationMessage(1,
                    localize(errKey, prefix, path), order));
        }
    }

    /**
     * With no arguments the key is only translated. With arguments they fill the format, so prefix
     * comes first in every validator message.
     */
    public static String localize(String key, Object... args) {
        return args.length == 0 ? LanguageManager.translate(key)
                : LanguageManager.format(key, args);
    }
}

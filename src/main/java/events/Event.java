/*
 * Models one authored event: localized title and text, up to two portrait keys, a trigger, gating
 * conditions and a list of options with their effects. conditionsHold passes the conditions to
 * Condition.testAll with conditionsAll choosing all-or-any, and visibleOptions filters options
 * through each option's own visibility test. sanitize repairs nulls so later code can rely on
 * non-null fields and at least one option, and copy builds an independent deep copy.
 */
package events;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.CountryState;

/** One event. */
public class Event {
    /** Stable slug identifying the event. */
    public String id = "";

    /**
     * Title and description are deep-copied by copy and replaced by empty texts when null.
     */
    public LocalizedText title = new LocalizedText();
    public LocalizedText description = new LocalizedText();

    /** Portrait asset key for the first card slot. */
    public String image = "";
    /** Portrait asset key for the second card slot. When empty, slot 1 falls back to
     *  {@link #image} (see {@link #imageForSlot}). */
    public String image2 = "";

    /** Accent colour for this card as a colour string; may be empty. */
    public String accentColor = "";

    /** Id of the layout template this event is drawn with; may be empty. */
    public String layoutId = "";

    /** When and where this event may fire. See {@link EventTrigger}. */
    public EventTrigger trigger = new EventTrigger();

    /** Extra conditions checked by {@link #conditionsHold}. */
    public ArrayList<Condition> conditions = new ArrayList<Condition>();
    /** true: every condition must hold. false: any one of them is enough. */
    public boolean conditionsAll = true;

    /**
     * Order is preserved by copy and visibleOptions; sanitize guarantees at least one entry.
     */
    public ArrayList<EventOption> options = new ArrayList<EventOption>();

    public boolean enabled = true;
    /** Free-form designer note. */
    public String comment = "";

    /** A fresh event with one option whose only effect does nothing. */
    public static Event createNew(String id) {
        // The id is stored as given, with no check for emptiness or uniqueness.
        Event e = new Event();
        e.id = id;
        EventOption o = new EventOption();
        o.effects.add(new Effect("none", 0f));
        e.options.add(o);
        return e;
    }

    /** True when the {@link #conditions} hold for {@code state} (or there are none).
     *  When {@link #conditionsAll} is false, any one of them is enough. */
    public boolean conditionsHold(CountryState state) {
        return Condition.testAll(conditions, state, conditionsAll);
    }

    /** Deep copy. */
    public Event copy() {
        Event e = new Event();
        e.id = id;
        // Null nested objects become fresh defaults rather than nulls, so the copy is also partly
        // repaired.
        e.title = title == null ? new LocalizedText() : title.copy();
        e.description = description == null ? new LocalizedText() : description.copy();
        e.image = image;
        e.image2 = image2;
        e.accentColor = accentColor;
        e.layoutId = layoutId;
        e.enabled = enabled;
        e.comment = comment;
        e.conditionsAll = conditionsAll;
        e.trigger = trigger == null ? new EventTrigger() : trigger.copy();
        // Conditions and options are cloned one by one, so editing the copy never changes the
        // original's lists or their items; strings are shared because they are immutable.
        e.conditions = new ArrayList<Condition>();
        if (conditions != null) {
            for (int i = 0; i < conditions.size(); i++) {
                e.conditions.add(conditions.get(i).copy());
            }
        }
        e.options = new ArrayList<EventOption>();
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                e.options.add(options.get(i).copy());
            }
        }
        return e;
    }

    /** The asset key to draw for card {@code slot} (0 = left/only, 1 = right). Slot 1 falls
     *  back to {@link #image} when no second portrait is set. */
    public String imageForSlot(int slot) {
        // Slot 1 uses image2 only when it is non-empty; any other slot, including negatives or 2,
        // falls through to image, e.g. slot 1 with image2 "" returns image.
        if (slot == 1 && image2 != null && !image2.isEmpty()) {
            return image2;
        }
        String base = image == null ? "" : image;
        return base;
    }

    /** A short label for the event list: the title when set, otherwise the id. */
    public String listLabel() {
        // A null from title.get() is treated like an empty title.
        String t = title == null ? "" : title.get();
        if (t != null && !t.isEmpty()) {
            return t;
        }
        // A null or empty id shows a placeholder, so a list row is never blank.
        String idv = id == null || id.isEmpty() ? "(no id)" : id;
        return idv;
    }

    /** Replace null fields and lists with their defaults. */
    public void sanitize() {
        if (id == null) id = "";
        if (title == null) title = new LocalizedText();
        if (description == null) description = new LocalizedText();
        if (image == null) image = "";
        if (image2 == null) image2 = "";
        if (accentColor == null) accentColor = "";
        if (layoutId == null) layoutId = "";
        if (comment == null) comment = "";
        if (trigger == null) trigger = new EventTrigger();
        // Trigger lists and scope are repaired too, and a check interval below 1, such as 0 or -5,
        // becomes 30 days.
        if (trigger.countryTags == null) trigger.countryTags = new ArrayList<String>();
        if (trigger.excludeTags == null) trigger.excludeTags = new ArrayList<String>();
        if (trigger.scope == null) trigger.scope = "PLAYER";
        if (trigger.checkIntervalDays < 1) trigger.checkIntervalDays = 30;
        if (conditions == null) conditions = new ArrayList<Condition>();
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            // Each condition gets the constructor defaults for op, scope and textValue; var and
            // value are left as they are.
            if (c.op == null) c.op = Condition.OP_GTE;
            if (c.scope == null) c.scope = "SELF";
            if (c.textValue == null) c.textValue = "";
        }
        if (options == null) options = new ArrayList<EventOption>();
        for (int i = 0; i < options.size(); i++) {
            EventOption o = options.get(i);
            if (o.text == null) o.text = new LocalizedText();
            if (o.tooltip == null) o.tooltip = new LocalizedText();
            if (o.effects == null) o.effects = new ArrayList<Effect>();
            for (int j = 0; j < o.effects.size(); j++) {
                // Effects with no type become none, and missing target or text argument get SELF
                // and the empty string.
                Effect ef = o.effects.get(j);
                if (ef.type == null) ef.type = "none";
                if (ef.target == null) ef.target = "SELF";
                if (ef.textArg == null) ef.textArg = "";
            }
            // Option visibility conditions receive the same repairs as the event's own conditions.
            if (o.visibleIf == null) o.visibleIf = new ArrayList<Condition>();
            for (int k = 0; k < o.visibleIf.size(); k++) {
                Condition vc = o.visibleIf.get(k);
                if (vc.op == null) vc.op = Condition.OP_GTE;
                if (vc.scope == null) vc.scope = "SELF";
                if (vc.textValue == null) vc.textValue = "";
            }
        }
        // An event with no options after repair gets one default option.
        if (options.isEmpty()) {
            options.add(new EventOption());
        }
    }

    /** The options to show for {@code state}: every option whose visibleIf conditions hold. */
    public ArrayList<EventOption> visibleOptions(CountryState state) {
        // Builds a new list, leaving the event's own options untouched, and skips null entries.
        ArrayList<EventOption> shown = new ArrayList<EventOption>();
        if (options == null) {
            return shown;
        }
        for (int i = 0; i < options.size(); i++) {
            EventOption o = options.get(i);
            if (o != null && o.isVisible(state)) {
                shown.add(o);
            }
        }
        return shown;
    }
}

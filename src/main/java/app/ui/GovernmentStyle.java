/*
 * The icon and colour of a government form in the diplomacy panel's government tooltip. The icon
 * (FactionColors.emblemTextureFor) is kept per form in entries and looked up again when the map
 * label or the form's design changes; the colour is FactionColors' readable form colour.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.GovernmentForm;

import java.util.HashMap;
import java.util.Objects;

public final class GovernmentStyle {
    private GovernmentStyle() {
    }

    /** A form's icon as last looked up, with the map label and design stamp it was looked up for. */
    public static final class Entry {
        public String label;
        public int stamp = -1;
        public int iconId = -1;
    }

    public static final HashMap<GovernmentForm, Entry> entries = new HashMap<>();

    /** The form's icon for the map label (the war manager's label, or null). */
    public static int iconFor(String label, GovernmentForm form) {
        if (form == null) return FactionColors.emblemTextureFor(label, null);
        Entry entry = entries.get(form);
        if (entry == null) {
            entry = new Entry();
            entries.put(form, entry);
        }
        if (entry.iconId < 0 || entry.stamp != form.designStamp || !Objects.equals(entry.label, label)) {
            entry.iconId = FactionColors.emblemTextureFor(label, form);
            entry.stamp = form.designStamp;
            entry.label = label;
        }
        return entry.iconId;
    }

    /** The form's colour made readable on the current theme. */
    public static Color colorFor(GovernmentForm form) {
        return FactionColors.readableFormColor(form);
    }
}

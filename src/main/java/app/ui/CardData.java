/*
 * A notice card built by the game's rules (formables, courses, coups): a Notice with its kind
 * and the countries, source flag and meter those rules fill in.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public class CardData extends Notice {

    public enum CardKind { PLAIN, REGIME_CHANGE, COURSE_MOMENTUM, COURSE_IDLE, FORMABLE_READY, FORMABLE_FORMED }

    public final CardKind kind;
    public Color accentColor;
    public int icon = -1;
    public int badgeId = -1;
    public String focusCountry;
    public String tag;
    public String title;
    public String cellKey;
    public String dedupKey;
    public String noticeId;
    public String ownerName;
    public String actionTarget;
    public float lifetime;

    public CardData(CardKind kind) {
        super(typeOf(kind));
        this.kind = kind;
    }

    private static NoticeType typeOf(CardKind kind) {
        if (kind == null) return NoticeType.PLAIN;
        switch (kind) {
            case REGIME_CHANGE: return NoticeType.REGIME_CHANGE;
            case COURSE_MOMENTUM: case COURSE_IDLE: return NoticeType.COURSE;
            case FORMABLE_READY: case FORMABLE_FORMED: return NoticeType.COALITION;
            default: return NoticeType.PLAIN;
        }
    }

    public void setText(String text) { setMessage(text); }

    /** The card's icon, with a chip of that icon, colour and text when a text is given. */
    public void setIcon(int icon, Color color, String text) {
        this.icon = icon;
        if (text != null) addChip(icon, color, text);
    }

    public void addCountry(String name) { addFlag(name, null); }

    /** The source country's flag (tag and colour). */
    public void setSource(String tag, String colorHex) {
        this.tag = tag;
        addFlag(tag, colorHex);
    }

    public void setTag(String tag, String colorHex) { setSource(tag, colorHex); }

    public void setMeter(float fill, float marker) { setGauge(fill, marker); }

    public void setProgress(float owned, float needed) { setGauge(owned, needed); }

    /** The flag shown in an image slot of the card, or "". */
    public String imageForSlot(int slot) {
        return slot >= 0 && slot < slotCount && flagNames[slot] != null ? flagNames[slot] : "";
    }
}

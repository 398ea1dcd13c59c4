/*
 * One card of the map's notice tray: a kind, a short kicker and text, an optional gauge and up to
 * four chips (icon, colour, text), the flags of the countries it concerns, and the keys the tray
 * uses to group, replace and act on cards.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public class Notice {

    public enum NoticeType { PLAIN, COURSE, REGIME_CHANGE, COALITION, THREAT, THREAT_SELF }

    public static final int MAX_LINES = 4;

    public NoticeType type;
    public String id;
    /** Cards with the same key replace each other. */
    public String key;
    /** Cards of a group stack. */
    public String group;
    public String kicker;
    public String header;
    public String message;
    public String subject;
    public String targetName;
    public String nation;
    public String actionId;
    /** The map action a tap on the card runs ("course:N", "formables:TAG", "land"), and the place it focuses. */
    public String action;
    public String nameKey;
    public Color color;
    public Color tint;
    public int iconId = -1;
    public int badgeIcon = -1;
    public int badgeCount;
    public float priority;
    public boolean urgent;
    public boolean hasLook;
    public int points;
    public int memberCount;
    /** Gauge: filled share and progress marker (-1 for none). */
    public float fillRatio = -1f;
    public float progress = -1f;
    public int segments = 1;
    public int lineCount;
    public final int[] lineIcons = new int[MAX_LINES];
    public final Color[] lineColors = new Color[MAX_LINES];
    public final String[] lineTexts = new String[MAX_LINES];
    public int slotCount;
    public final String[] flagNames = new String[MAX_LINES];
    public final String[] flagColors = new String[MAX_LINES];
    public final String[] slotNames = new String[MAX_LINES];

    public Notice(NoticeType type) {
        this.type = type != null ? type : NoticeType.PLAIN;
    }

    public void setBody(String text) { message = text; }

    public void setMessage(String text) { message = text; }

    public void setSubject(String name) { subject = name; }

    /** The country (or region) the card is about. */
    public void setTarget(String name) { targetName = name; }

    public void setGauge(float fill, float marker) {
        fillRatio = fill;
        progress = marker;
    }

    /** Adds a chip line; a card holds at most four. */
    public void addChip(int icon, Color color, String text) {
        if (lineCount >= MAX_LINES) return;
        lineIcons[lineCount] = icon;
        lineColors[lineCount] = color;
        lineTexts[lineCount] = text;
        lineCount++;
    }

    /** Adds a country flag (tag and colour) shown on the card. */
    protected void addFlag(String tag, String colorHex) {
        if (slotCount >= MAX_LINES) return;
        flagNames[slotCount] = tag;
        flagColors[slotCount] = colorHex;
        slotNames[slotCount] = tag;
        slotCount++;
    }
}

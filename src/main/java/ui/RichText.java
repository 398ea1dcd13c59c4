/*
 * Rich-text pieces of the land panels: a coloured stat icon, a value coloured by how high its
 * percent is, and a highlighted heading.
 */
package ui;

import com.badlogic.gdx.graphics.Color;

import app.editor.UiDraw;
import app.ui.Tooltip;

public final class RichText {
    private RichText() {
    }

    /** The icon tag of the stat, tinted with the colour (its default tint when null). */
    public static String colorTag(Color c, int iconId) {
        return Tooltip.coloredIconTag(c, iconId);
    }

    /** Good from two thirds up, bad up to one third, plain between. */
    public static String tintByPercent(String text, int percent) {
        if (percent >= 66) return Tooltip.colorize(text, true);
        if (percent <= 33) return Tooltip.colorize(text, false);
        return text;
    }

    /** The text in the highlight colour, or in the good colour. */
    public static String highlight(String text, boolean good) {
        return UiDraw.colorTag(good ? UiDraw.palette7 : UiDraw.highlightColor) + text + "[]";
    }
}

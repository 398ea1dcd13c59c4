/*
 * Tooltip rich-text helpers: Tooltip's own members (iconTag,
 * coloredIconTag, drawIcon, link ...) plus the other spellings of them that panels use, and the
 * overlay area a popup publishes so that its tooltip is placed over it.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class TooltipHelpers extends Tooltip {
    /** The open popup's area, set each frame it draws; the next drawTooltip places its tooltip there. */
    public static boolean overlayActive;
    public static int overlayLeft, overlayTop, overlayWidth, overlayHeight;

    private TooltipHelpers() {
    }

    /** Shows the tooltip over the published overlay area, or at the pointer for its owner. */
    public static void drawTooltip(SpriteBatch batch, String text, Object owner) {
        if (overlayActive) {
            overlayActive = false;
            showAt(batch, text, overlayLeft + overlayWidth / 2, overlayTop);
        } else {
            show(batch, text, owner);
        }
    }

    public static String icon(int iconIndex) {
        return iconTag(iconIndex);
    }

    public static String iconPrefix(int iconIndex) {
        return iconTag(iconIndex);
    }

    public static String iconTag(Color c, int iconIndex) {
        return coloredIconTag(c, iconIndex);
    }

    public static String coloredIcon(Color c, int iconIndex) {
        return coloredIconTag(c, iconIndex);
    }

    public static String tintedIcon(Color c, int iconIndex) {
        return coloredIconTag(c, iconIndex);
    }

    public static String tintedIconTag(Color c, int iconIndex) {
        return coloredIconTag(c, iconIndex);
    }

    public static String iconPrefixColored(Color c, int iconIndex) {
        return coloredIconTag(c, iconIndex);
    }

    public static String colorizeValue(String text, boolean good) {
        return colorize(text, good);
    }

    public static String emphasize(String text, boolean good) {
        return colorize(text, good);
    }

    /** Coloured by the sign of value: good above zero, bad below, plain at zero. */
    public static String signColored(String text, int value) {
        return colorBySign(text, value);
    }

    /** A number with its sign shown, coloured good or bad. */
    public static String withSign(String text, boolean good) {
        String signed = text.startsWith("+") || text.startsWith("-") || !good ? text : "+" + text;
        return colorize(signed, good);
    }
}

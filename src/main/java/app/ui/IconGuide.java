/*
 * Tooltip markup pieces under the name the course view's guide tips use: icon tags and a
 * highlighted (or good) text span.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import ui.RichText;

public final class IconGuide extends Tooltip {
    public static String icon(int iconId) {
        return iconTag(iconId);
    }

    public static String coloredIcon(Color c, int iconId) {
        return coloredIconTag(c, iconId);
    }

    public static String highlight(String text, boolean good) {
        return RichText.highlight(text, good);
    }
}

/*
 * Tooltip markup pieces under the name the course view's track tooltips use: icon tags and a
 * condition line coloured by whether it is met.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public final class Markup extends Tooltip {
    public static String icon(int iconId) {
        return iconTag(iconId);
    }

    public static String colorIcon(Color c, int iconId) {
        return coloredIconTag(c, iconId);
    }

    public static String condition(String line, boolean met) {
        return colorize(line, met);
    }
}

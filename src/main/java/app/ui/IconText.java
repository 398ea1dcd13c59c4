/*
 * Tooltip markup pieces under the name the course view's goal lines use (Tooltip's own tags).
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public final class IconText extends Tooltip {
    public static String icon(int iconId) {
        return iconTag(iconId);
    }

    public static String coloredIcon(Color c, int iconId) {
        return coloredIconTag(c, iconId);
    }
}

/*
 * Tooltip markup pieces under the name the diplomacy panel uses (Tooltip's own tags).
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public final class Tooltips extends Tooltip {
    public static String icon(int iconId) {
        return iconTag(iconId);
    }

    public static String coloredIcon(Color c, int iconId) {
        return coloredIconTag(c, iconId);
    }
}

/*
 * Draws a government form's emblem and gives its colour, under the names the diplomacy panel's
 * title row calls them by; FactionColors does the work.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.GovernmentForm;

public final class GovernmentIcons {
    private GovernmentIcons() {
    }

    /** The form's emblem in a size-by-size box at (x, y), tinted with color (FactionColors.drawDefaultEmblem). */
    public static void draw(SpriteBatch batch, GovernmentForm form, float x, float y, float size, Color color) {
        FactionColors.drawDefaultEmblem(batch, form, x, y, size, color);
    }

    /** The form's colour made readable on the current theme. */
    public static Color colorOf(GovernmentForm form) {
        return FactionColors.readableFormColor(form);
    }
}

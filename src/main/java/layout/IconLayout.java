/*
 * Stateless layout helpers for the screens; spacing arguments named gap are unscaled and go through
 * UiDraw.dp.
 */
package layout;

import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * Layout arithmetic shared by the screens.
 */
public final class IconLayout {

    private IconLayout() {
    }

    public static int centerY(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /** Resets the batch colour after an icon and steps past it and dp(gap). */
    public static int afterIcon(int gap, int size, int pos, Color color, Batch batch) { batch.setColor(color); return UiDraw.dp(gap) + size + pos; }
}

/*
 * Draws one non-interactive line of text, centred vertically in its height and fitted to a width
 * derived from width and textOffset.
 */
package ui.settings;

import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

public final class LabelWidget extends BaseActor {
    public int textOffset = 0;
    public final String text3;

    public LabelWidget(int x, String text, int y, int width, int height) {
        super(x, y, width, height, false, true);
        this.text3 = text;
    }

    @Override
    public final void draw(SpriteBatch batch, int xOffset, int yOffset) {
        // Nothing is drawn without text or a loaded font.
        if (!visible || text3 == null || UiDraw.font == null) return;
        WidgetUtils.drawText(x + UiDraw.scaled(10), y + yOffset, height, MathUtil.availableWidth(10, width, this.textOffset), UiDraw.textColor, batch, text3);
    }
}

/*
 * A button laid in a panel's header at an offset from the panel origin: draw(batch, panelX,
 * panelY) places it at the panel origin plus the offset and draws it there.
 */
package widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ui.cell.Button;

public class HeaderBar extends Button {
    public int offsetX, offsetY;

    public HeaderBar(int x, int y, int w, int h, Color fillColor, String title) {
        super(x, y, w, h, fillColor, title);
        offsetX = x;
        offsetY = y;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public void draw(SpriteBatch batch, int panelX, int panelY) {
        x = panelX + offsetX;
        y = panelY + offsetY;
        super.draw(batch, 0, 0);
    }
}

/*
 * The market panel of the trade view: a grid of the tradable goods (ResourceMarket.RESOURCES),
 * columns wide, scrolled by scrollX/scrollY. goodId and buying preselect a good and a side when a
 * link opens the panel; a tap on a cell selects that good.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.Arrays;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.ResourceMarket;

public final class DiplomacyPanelBase extends TitledPanel {
    public final MapScreen screen;
    public final ArrayList<String> goods = new ArrayList<>(Arrays.asList(ResourceMarket.RESOURCES));
    public String goodId;
    public boolean buying;
    /** Set while the grid is being rebuilt (its cells are not where they will be). */
    public boolean busy;
    public float scrollX, scrollY;
    public int columns = 3;
    public int cellWidth, cellHeight;
    public int originY;

    public DiplomacyPanelBase(MapScreen screen) {
        super("trade_market_title");
        this.screen = screen;
    }

    public int originX() {
        return x + padding - (int) scrollX;
    }

    private void layoutGrid() {
        cellWidth = (width - padding * 2) / Math.max(1, columns);
        cellHeight = UiDraw.dp(64);
        originY = y + padding * 2 + UiDraw.lineHeight(UiDraw.bodyFont) - (int) scrollY;
    }

    /** The good under the point, or -1. */
    public int cellAt(int px, int py) {
        layoutGrid();
        if (cellWidth <= 0 || px < originX() || py < originY) return -1;
        int col = (px - originX()) / cellWidth;
        int row = (py - originY) / cellHeight;
        int i = row * columns + col;
        return col < columns && i < goods.size() ? i : -1;
    }

    @Override
    public boolean pressAt(int px, int py) {
        int i = cellAt(px, py);
        if (i < 0) return containsPoint(px, py);
        goodId = goods.get(i);
        return true;
    }

    @Override
    public void drawContent(k_2 batch) {
        super.drawContent(batch);
        layoutGrid();
        for (int i = 0; i < goods.size(); i++) {
            int cx = originX() + (i % columns) * cellWidth;
            int cy = originY + (i / columns) * cellHeight;
            String id = goods.get(i);
            Color fill = id.equals(goodId) ? (buying ? UiDraw.accentColor : UiDraw.highlightColor) : UiDraw.buttonColor;
            UiDraw.fillRect(batch, cx + 2, cy + 2, cellWidth - 4, cellHeight - 4, fill);
            UiDraw.drawText(cx + UiDraw.dp(8), cy + UiDraw.dp(8), Color.WHITE, batch, DeleteConfirmCallback.labelFor(id));
        }
    }
}

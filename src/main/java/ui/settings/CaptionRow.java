/*
 * Draws a section caption: a background panel, optional horizontal rules, and a header with an
 * optional coloured icon, the title cut to fit with "...", and a divider filling the rest of the
 * header row. The row is built with height 0 and draws nothing until its height is set;
 * dividers and dividerCount are likewise filled in from outside.
 */
package ui.settings;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

public final class CaptionRow extends BaseActor {

    public final String title2;
    public final int iconIndex;

    /**
     * Holds up to 8 rule offsets, each added to drawY; dividerCount must not go beyond the array
     * length.
     */
    public int[] dividers = new int[8];
    public int dividerCount = 0;

    public CaptionRow(int x, String title, int y, int width, int iconIndex) {
        super(x, y, width, 0, false, true);

        // Strip leading and trailing dashes from the title
        String cleaned = "";
        // Three kinds of dash are removed from both ends, with a trim after each one, so "— Audio
        // —" becomes "Audio" and "--x-" becomes "x". A null title becomes empty, which skips the
        // header.
        if (title != null) {
            cleaned = title.trim();
            while (cleaned.startsWith("—") || cleaned.startsWith("-") || cleaned.startsWith("–")) {
                cleaned = cleaned.substring(1).trim();
            }
            while (cleaned.endsWith("—") || cleaned.endsWith("-") || cleaned.endsWith("–")) {
                cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
            }
        }
        this.title2 = cleaned;
        this.iconIndex = iconIndex;
    }

    @Override
    public final void draw(SpriteBatch batch, int xOffset, int yOffset) {
        if (!visible) return;

        int drawX = x;
        int drawY = y + yOffset;
        int drawW = width;
        int drawH = height;
        if (drawH <= 0) return;

        UiDraw.drawPanel(batch, drawX, drawY, drawW, drawH, UiDraw.panelColor, UiDraw.dividerColor, UiDraw.scaled(1));

        final int px = UiDraw.scaled(10) + UiDraw.scaled(6);
        int lineX = drawX + px;
        int lineW = drawW - 2 * px;
        int lineT = Math.max(1, UiDraw.scaled(1));

        batch.setColor(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, 0.6f);
        for (int i = 0; i < dividerCount; i++) {
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, lineX, drawY + dividers[i], lineW, lineT);
        }

        batch.setColor(Color.WHITE);

        String titleStr = title2;
        if (titleStr.isEmpty() || UiDraw.font == null) return;

        int hh = MathUtil.paddedSize(14, WidgetUtils.getLineHeight(), UiDraw.scaled(32));
        int hPad = UiDraw.scaled(6);
        int px2 = hPad + UiDraw.scaled(10);
        int ty = UiDraw.centerTextY(UiDraw.font, drawY, hh);
        int tx = drawX + px2;
        if (iconIndex >= 0) {
            // The icon is square: 2.4 times the font's cap height, never under 16 scaled pixels,
            // and centred in the header height hh.
            int ih = Math.max(UiDraw.scaled(16), Math.round(UiDraw.font.getCapHeight() * 2.4f));
            int iy = Align.centerOffset(hh, ih, 2, drawY);
            batch.setColor(UiDraw.indexedColor(UiDraw.captionIconColors, iconIndex));
            ImageManager.getImage(iconIndex).draw(batch, tx, iy, ih, ih);

            int iconWidth = 8;
            tx = Align.drawIconAndAdvance(iconWidth, ih, tx, Color.WHITE, batch);
        }
        int maxTx = (drawX + drawW) - px2 - tx;
        String txt = UiDraw.truncateWithSuffix(UiDraw.font, titleStr, maxTx, "...");
        UiDraw.drawLabel(tx, ty, UiDraw.highlightColor, batch, txt);

        // Divider line after the title text, if there is room for it
        int ly = ty + Math.round(UiDraw.font.getCapHeight() / 2f);
        int lc = (drawX + drawW) - px2;
        int lx1 = tx + UiDraw.textWidth(UiDraw.font, txt) + UiDraw.scaled(10);
        // The trailing divider starts 10 scaled pixels past the title and is drawn only when more
        // than 8 scaled pixels remain, so a long title gets no stub line.
        if (lc - lx1 > UiDraw.scaled(8)) {
            batch.setColor(UiDraw.dividerColor.r, UiDraw.dividerColor.g, UiDraw.dividerColor.b, 0.9f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, lx1, ly, lc - lx1, Math.max(1, UiDraw.scaled(1)));
            batch.setColor(Color.WHITE);
        }
    }
}

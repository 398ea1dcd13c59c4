/*
 * Sizes, places, draws and hit-tests a key panel that appears only on the deposits screen.
 * layout() must run first: it measures every translated label the panel can show, derives
 * legendWidth and legendHeight, and anchors the box to the left edge above the HUD. drawContent
 * and containsPoint then read those fields. Drawing switches on Navigator.current().showLegend:
 * when set, it draws a two-column grid of resource tints. Otherwise it draws the trade key (sell,
 * buy, an optional blocked-route row and a tip line).
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.Navigator;
import app.editor.RouteRenderer;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import deposits.MapOverlayRenderer;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Compact color key shown on deposit and trade maps.
 */
public final class MapLegend extends Panel {
    public static final Color SELL_COLOR = UiDraw.sellColor;
    public static final Color BUY_COLOR = UiDraw.buyColor;
    public static final Color BACKGROUND_COLOR = UiDraw.colorOf("f5efe0e6", "2a2a2ee6");
    public static final Color TEXT_COLOR = UiDraw.textColor;
    public static final Color EMPTY_COLOR = UiDraw.emptyColor;
    /**
     * This holds the same array object as MapOverlayRenderer.drawOrder, not a copy. Its order sets
     * the order of the swatches, and each entry indexes GameState.resourceNames.
     */
    public static final int[] resourceIndices = MapOverlayRenderer.drawOrder;

    /**
     * These are all zero until layout() runs. drawContent and containsPoint use them without
     * recomputing.
     */
    public int legendX, legendY, legendWidth, legendHeight;
    public int swatchSize;
    public int availableWidth;

    /**
     * When no font is loaded this falls back to a scaled 14, so layout still gets a nonzero row
     * height.
     */
    public static int lineHeight() {
        return UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.scale(14);
    }

    /**
     * This returns 0 for null text or a missing font. It reuses the shared UiDraw.glyphLayout, so
     * the width must be read before any other measurement, and it is rounded up.
     */
    public static int measureText(String text) {
        if (text == null || UiDraw.font == null) return 0;
        GlyphLayout glyphLayout = UiDraw.glyphLayout;
        glyphLayout.setText(UiDraw.font, text);
        return (int) Math.ceil(glyphLayout.width);
    }

    public final void layout() {
        int sidebarWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        swatchSize = UiDraw.scale(18);
        int padding = UiDraw.scale(10);
        int itemGap = UiDraw.scale(6);
        int minWidth = UiDraw.scale(200);

        // The width covers the widest title or tip of either view, so one width fits both modes.
        int headerW = Math.max(measureText(LanguageManager.translate("trade_map_legend_title")),
                Math.max(measureText(LanguageManager.translate("deposit_map_legend_title")),
                Math.max(measureText(LanguageManager.translate("trade_map_legend_width")),
                        measureText(LanguageManager.translate("trade_map_legend_empty")))));
        int rowTextOffset = swatchSize + UiDraw.scale(8);
        // The row offset is added only to the widest of the sell, buy and blocked labels, because
        // those rows start after a swatch. Header lines start at the padding.
        int rowContentW = Math.max(headerW, Math.max(measureText(LanguageManager.translate("trade_map_legend_sell")),
                Math.max(measureText(LanguageManager.translate("trade_map_legend_buy")),
                        measureText(LanguageManager.translate("trade_map_legend_blocked")))) + rowTextOffset);
        String[] names = GameState.resourceNames.clone();
        int wantedW = rowContentW;
        int resourceLabelW = 0;
        for (int i = 0; i < resourceIndices.length; i++) {
            int idx = resourceIndices[i];
            // Indices outside resourceNames are skipped, so a bad draw-order entry cannot break
            // measuring.
            if (idx >= 0 && idx < names.length) {
                resourceLabelW = Math.max(resourceLabelW, measureText(LanguageManager.translate("res_" + names[idx])));
            }
        }
        wantedW = Math.max(wantedW, (rowTextOffset + resourceLabelW) * 2); // two columns of resource swatches

        // The upper cap of screenWidth/3 is applied last, so it wins over minWidth. For example,
        // with scale 1 and a screen 540 wide, the width is 180 even though minWidth is 200.
        legendWidth = Math.min(Math.max(minWidth, wantedW + padding * 2), UiDraw.screenWidth / 3);
        // This rounds up to two per row: 7 resources give 4 rows.
        int rows = (resourceIndices.length + 1) / 2;
        // The minimums of 5 lines and 4 gaps fit the trade view: title, sell, buy, blocked and
        // tip. With scale 1, line height 14 and 4 rows, the height is 20 + 14*5 + 6*4 = 114.
        legendHeight = padding * 2 + lineHeight() * Math.max(5, rows + 1) + itemGap * Math.max(4, rows);

        legendX = UiDraw.scale(12);

        int hudTop;
        // A positive availableWidth is used as the y the panel sits above. Otherwise a fixed
        // scaled 130 is kept free at the bottom.
        if (availableWidth > 0) {
            hudTop = availableWidth - UiDraw.scale(8);
        } else {
            hudTop = screenHeight - UiDraw.scale(130);
        }

        // This clamps to a scaled 4 so a tall panel on a short screen is not pushed above the top.
        legendY = Math.max(UiDraw.scale(4), hudTop - legendHeight);
        open(0, 0, sidebarWidth, screenHeight, new ArrayList<>());
    }

    public final void drawEntry(int x, int y, Color color, SpriteBatch spriteBatch, String text) {
        spriteBatch.setColor(color);
        // The swatch is taller in the resource view (9) than in the trade view (4).
        int h = UiDraw.scale(Navigator.current().showLegend ? 9 : 4);
        ImageManager.getImage(ImageAssets.pixelImage).draw(spriteBatch, x, y + UiDraw.scale(2), swatchSize, h);
        spriteBatch.setColor(Color.WHITE);
        UiDraw.drawText(x + swatchSize + UiDraw.scale(8), y, TEXT_COLOR, spriteBatch, text);
    }

    @Override
    public final void drawContent(SpriteBatch spriteBatch) {
        if (!visible) return;
        // This check matches containsPoint, so the panel is never drawn where it cannot be hit, or
        // hit where it is not drawn.
        if (Navigator.current().screenType != Navigator.ScreenType.DEPOSITS) return;

        UiDraw.drawBox(spriteBatch, legendX, legendY, legendWidth, legendHeight, BACKGROUND_COLOR, UiDraw.borderColor, UiDraw.scale(1));

        if (Navigator.current().showLegend) {
            int padding = UiDraw.scale(10);
            int itemGap = UiDraw.scale(6);

            int row = legendY + padding;
            UiDraw.drawText(legendX + padding, row, TEXT_COLOR, spriteBatch, LanguageManager.translate("deposit_map_legend_title"));
            row += lineHeight() + itemGap;

            String[] names = GameState.resourceNames.clone();
            int colWidth = LayoutMath.solveLinearDivide(padding, 2, legendWidth, 2);

            // Entries are laid out two per row, left to right. The inner break stops the last row
            // after one entry when the count is odd.
            for (int i = 0; i < resourceIndices.length; i += 2) {
                for (int col = 0; col < 2; col++) {
                    int idx = i + col;
                    if (idx >= resourceIndices.length) break;
                    int res = resourceIndices[idx];
                    Color c = MapOverlayRenderer.tintFor(res);
                    // Only the upper bound is checked here. A resource past the name table gets an
                    // empty label, and a null tint falls back to TEXT_COLOR.
                    String name = res < names.length ? LanguageManager.translate("res_" + names[res]) : "";
                    drawEntry(legendX + padding + col * colWidth, row, c != null ? c : TEXT_COLOR, spriteBatch, name);
                }
                row += lineHeight() + itemGap;
            }
            return;
        }

        int padding = UiDraw.scale(10);
        int itemGap = UiDraw.scale(6);

        int row = legendY + padding;
        UiDraw.drawText(legendX + padding, row, TEXT_COLOR, spriteBatch, LanguageManager.translate("trade_map_legend_title"));
        row += lineHeight() + itemGap;

        drawEntry(legendX + padding, row, SELL_COLOR, spriteBatch, LanguageManager.translate("trade_map_legend_sell"));
        row += lineHeight() + itemGap;

        drawEntry(legendX + padding, row, BUY_COLOR, spriteBatch, LanguageManager.translate("trade_map_legend_buy"));
        row += lineHeight() + itemGap;

        // Blocked route sample: dashed grey swatch.
        boolean hasBlocked = false;
        // The blocked row appears only if at least one of the player's contracts has a nonzero
        // routeStatus. Missing state, a missing player or a null list all leave it hidden.
        GameState state = GameState.instance;
        CountryState player = state != null ? state.playerCountry : null;
        if (player != null && player.tradeContracts != null) {
            for (int i = 0; i < player.tradeContracts.size(); i++) {
                CountryState.TradeContract contract = player.tradeContracts.get(i);
                if (contract != null && contract.routeStatus != 0) {
                    hasBlocked = true;
                    break;
                }
            }
        }
        if (hasBlocked) {
            int swatchX = legendX + padding;
            Color color = RouteRenderer.GREY_COLOR;
            String text = LanguageManager.translate("trade_map_legend_blocked");
            spriteBatch.setColor(color);
            // Three dashes are fitted into one swatch width. With swatchSize 18 the dashes are 4
            // wide with a gap of (18 - 12) / 2 = 3.
            int dashW = Math.max(2, swatchSize / 4);
            int dashGap = Math.max(1, (swatchSize - dashW * 3) / 2);
            for (int d = 0; d < 3; d++) {
                ImageManager.getImage(ImageAssets.pixelImage).draw(spriteBatch, MathUtil.spacedX(dashW, dashGap, d, swatchX), row + UiDraw.scale(2), dashW, UiDraw.scale(4));
            }
            spriteBatch.setColor(Color.WHITE);
            UiDraw.drawText(swatchX + swatchSize + UiDraw.scale(8), row, TEXT_COLOR, spriteBatch, text);
            row += lineHeight() + itemGap;
        }

        GameState latestState = GameState.instance;
        CountryState latestPlayer = latestState != null ? latestState.playerCountry : null;
        // Any contract at all, whether blocked or not, selects the width tip. An empty or missing
        // list selects the empty-map tip.
        boolean hasOutgoing = latestPlayer != null && latestPlayer.tradeContracts != null
                && !latestPlayer.tradeContracts.isEmpty();
        String widthTip = hasOutgoing
                ? LanguageManager.translate("trade_map_legend_width")
                : LanguageManager.translate("trade_map_legend_empty");
        UiDraw.drawText(legendX + padding, row, EMPTY_COLOR, spriteBatch, widthTip);
    }

    @Override
    public final boolean containsPoint(int screenX, int screenY) {
        if (!visible) return false;
        if (Navigator.current().screenType != Navigator.ScreenType.DEPOSITS) return false;
        // The bounds are inclusive on both edges, so the pixel at legendX + legendWidth still
        // counts as inside.
        return screenX >= legendX && screenX <= legendX + legendWidth
                && screenY >= legendY && screenY <= legendY + legendHeight;
    }
}

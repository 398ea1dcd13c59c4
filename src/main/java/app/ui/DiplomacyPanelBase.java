/*
 * The market panel of the trade view: automatic trading and market loans on top, then a grid of
 * the tradable goods (ResourceMarket.RESOURCES), columns wide, scrolled by scrollX/scrollY. goodId
 * and buying preselect a good and a side when a link opens the panel; a tap on a cell selects that
 * good.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Arrays;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.actions.RepayMarketLoanAction;
import ru.nortarex.david.cgs.game.actions.SetTradeAutomationAction;
import ru.nortarex.david.cgs.game.actions.TakeMarketLoanAction;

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
        originY = y + padding * 2 + UiDraw.lineHeight(UiDraw.bodyFont) + children.size() * (rowHeight + padding / 2)
                - (int) scrollY;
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

    /**
     * The market's standing choices above the grid: automatic trading on or off (buying and
     * selling for half the budget) and a market loan taken or repaid.
     */
    @Override
    public void layoutRows() {
        final CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return;
        final int me = GameState.getInstance().localPlayerId;
        shownAuto = player.tradeAutoOn;
        shownDebt = player.marketDebt;
        addRow(LanguageManager.translate(player.tradeAutoOn ? "trade_auto_off" : "trade_auto_on"), UiDraw.accentColor, new Runnable() {
            @Override
            public void run() {
                boolean on = !player.tradeAutoOn;
                act(new SetTradeAutomationAction(me, on, on, on, 50));
            }
        });
        addRow(LanguageManager.format("market_loan_take", player.getMaxMarketLoan()), null, new Runnable() {
            @Override
            public void run() {
                act(new TakeMarketLoanAction(me, player.getMaxMarketLoan(), 60));
            }
        });
        if (player.marketDebt > 0) {
            addRow(LanguageManager.format("market_loan_repay", player.marketDebt), null, new Runnable() {
                @Override
                public void run() {
                    act(new RepayMarketLoanAction(me, Math.min(player.getGold(), player.marketDebt)));
                }
            });
        }
    }

    /** The automation switch and the debt the rows were laid out for. */
    private boolean shownAuto;
    private long shownDebt;

    /** Sends the market action; the rows follow once it has run (drawContent). */
    private void act(InputAction action) {
        screen.sendAction(action);
    }

    @Override
    public boolean pressAt(int px, int py) {
        if (super.pressAt(px, py)) return true;
        int i = cellAt(px, py);
        if (i < 0) return containsPoint(px, py);
        goodId = goods.get(i);
        return true;
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        CountryState player = GameState.getInstance().playerCountry;
        if (player != null && (player.tradeAutoOn != shownAuto || player.marketDebt != shownDebt)) {
            children.clear();
            layoutRows();
        }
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

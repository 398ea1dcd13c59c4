/*
 * Job 19: trade, market and loans from the trade view. Its market panel turns automatic trade on
 * (a contract for a resource the player lacks is opened with a nation that holds it, delivers
 * over the days, shows in the trade summary and as a route on the map) and takes and repays a
 * market loan.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class TradeMarketTest {

    @Test
    public void autoTradeAndMarketLoan() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        CountryState germany = m.state().countries.get(m.nation("ger").name);
        // steel mills that need iron, and a neighbour with iron to spare
        me.steelMillLevel = 5;
        germany.iron = 100_000L;

        m.tap(map.menu.findWidget("nav_trade"));
        DiplomacyPanelBase market = map.hud2;
        assertTrue(market.visible);
        assertTrue(map.tradePanel.visible);
        m.tap((TextButton) market.children.get(0));
        m.days(2);
        assertTrue(me.tradeAutoOn);
        assertEquals(1, me.tradeContracts.size());
        assertEquals(germany.getName(), me.tradeContracts.get(0).counterpartyName);
        assertTrue(me.iron > 0);
        assertEquals(1, map.tradePanel.ledger.entries.size());
        // the trade view draws the contract's route from our city to the partner's
        m.app.frames(2);
        assertEquals(1, map.routes.trackCount);
        assertTrue(map.routes.tracks.get(0).pointCount >= 2);
        assertTrue(map.routes.tracks.get(0).totalLength > 0f);

        me.gold = 1_000_000L;
        long loan = me.getMaxMarketLoan();
        long gold = me.gold;
        m.tap((TextButton) market.children.get(1));
        m.app.frames(2);
        assertEquals(gold + loan, me.gold);
        // a 60-day loan costs interest, far less than the loan itself
        assertTrue(me.marketDebt > loan && me.marketDebt < loan * 11 / 10);
        m.tap((TextButton) market.children.get(2));
        m.app.frames(2);
        assertEquals(0L, me.marketDebt);
    }
}

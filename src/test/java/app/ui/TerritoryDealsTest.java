/*
 * Job 18: territory deals from a nation's diplomacy panel. The agreements button opens the land
 * deals: land painted on the map is leased to that nation, leased from it or bought from it; an
 * ally is given land through the cede button, a vassal's land taken through its take button. Each
 * deal moves the painted land.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class TerritoryDealsTest {

    private static void press(MatchHarness m, TerritoryScreen deals, int row) {
        m.tap((TextButton) deals.children.get(row));
    }

    /** Taps the paint bar's apply (its action row's fourth button) where it is drawn. */
    private static void apply(MatchHarness m) {
        int[] b = m.map.paintBar[11];
        m.app.run("tap " + (b[0] + b[2] / 2) + " " + (b[1] + b[3] / 2));
    }

    @Test
    public void leasePurchaseAndCede() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        NationInfo pol = m.nation("pol");
        me.gold = 10_000_000L;
        me.diplomacyPoints = 1000;

        // lease: our land by Germany, painted, then offered
        m.tap(ger);
        m.tap(map.activePanel.agreementsButton);
        TerritoryScreen deals = map.territoryScreen;
        assertTrue(deals.visible);
        press(m, deals, 1);
        m.tap(fra, ger);
        int painted = map.selectedCells.size();
        assertTrue(painted > 0);
        apply(m);
        assertTrue(deals.leaseDailyRent > 0);
        int ours = fra.pixels;
        press(m, deals, 2);
        m.app.frames(2);
        assertEquals(ours - painted, fra.pixels);
        assertEquals(1, me.territoryLeases.size());

        // purchase: German land, painted, then bought for the appraised price
        press(m, deals, deals.children.size() - 2);
        m.tap(ger, fra);
        painted = map.selectedCells.size();
        apply(m);
        long price = deals.purchaseCost;
        assertTrue(price > 0);
        ours = fra.pixels;
        long gold = me.gold;
        press(m, deals, deals.children.size() - 2);
        m.app.frames(2);
        assertEquals(ours + painted, fra.pixels);
        assertEquals(gold - price, me.gold);

        // cede: Poland in our alliance gets the land painted after its cede button
        press(m, deals, deals.children.size() - 1);
        assertTrue(!deals.visible);
        CountryState poland = m.state().countries.get(pol.name);
        me.isAlly = poland.isAlly = true;
        poland.allyOfCountryName = me.getName();
        m.tap(pol);
        assertEquals(pol, map.activePanel.selectedNation);
        m.tap(map.activePanel.cedeLandButton);
        assertEquals("ally_cede", map.mode);
        map.ensureVisible(fra.id);
        m.app.frames(30);
        m.tap(fra);
        painted = map.selectedCells.size();
        assertTrue(painted > 0);
        ours = fra.pixels;
        int theirs = pol.pixels;
        apply(m);
        m.app.frames(1);
        app.editor.OptionDialog ok = map.optionDialog;
        assertTrue(ok.active);
        m.app.run("tap " + (ok.okX + ok.buttonWidth / 2) + " " + (ok.okY + ok.buttonHeight / 2));
        m.app.frames(2);
        assertEquals(ours - painted, fra.pixels);
        assertEquals(theirs + painted, pol.pixels);
    }

    @Test
    public void leaseRequestedFromNeighbour() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        me.gold = 10_000_000L;

        // German land by ours, painted after the request row, then asked for at the appraised rent
        m.tap(ger);
        m.tap(map.activePanel.agreementsButton);
        TerritoryScreen deals = map.territoryScreen;
        press(m, deals, 2);
        map.ensureVisible(ger.id);
        m.app.frames(30);
        m.tap(ger, fra);
        int painted = map.selectedCells.size();
        assertTrue(painted > 0);
        apply(m);
        assertTrue(deals.visible);
        assertTrue(deals.leaseRequest.dailyRent > 0);
        int ours = fra.pixels, theirs = ger.pixels;
        press(m, deals, 3);
        m.app.frames(2);
        assertEquals(ours + painted, fra.pixels);
        assertEquals(theirs - painted, ger.pixels);
    }

    @Test
    public void vassalLandTakenOrRevolt() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo pol = m.nation("pol");
        CountryState poland = m.state().countries.get(pol.name);
        me.diplomacyPoints = 1000;
        poland.setPuppet(true, me.getName());
        poland.setLibertyDesire(0f);

        // take land: the Polish land painted after the panel's take button becomes ours
        m.tap(pol);
        DiplomacyPanel3 panel = map.activePanel;
        DiplomacyActionsTest.scrollTo(m, panel, () -> panel.vassalTakeButton.y);
        m.tap(panel.vassalTakeButton);
        assertEquals("vassal_take", map.mode);
        m.tap(pol);
        int painted = map.selectedCells.size();
        assertTrue(painted > 0);
        int ours = fra.pixels, theirs = pol.pixels;
        apply(m);
        m.app.frames(2);
        assertEquals(ours + painted, fra.pixels);
        assertEquals(theirs - painted, pol.pixels);
        assertEquals(LanguageManager.translate("dip_vassal_msg_land_taken"), panel.toastText);

        // a vassal near revolt breaks free instead
        poland.setLibertyDesire(99.9f);
        m.tap(panel.vassalTakeButton);
        m.tap(pol);
        ours = fra.pixels;
        apply(m);
        m.app.frames(2);
        assertEquals(ours, fra.pixels);
        assertTrue(!poland.isPuppet());
        assertEquals(LanguageManager.translate("dip_vassal_msg_revolted"), panel.toastText);
    }
}


/*
 * Job 14: diplomacy actions from the diplomacy panel. Improving relations spends diplomacy points
 * and raises the other country's relation; the pact button refuses below a relation of 30, signs
 * a non-aggression pact above it, and (after its confirmation) breaks the pact again. The forms
 * reached by scrolling the panel: finance and a gift for a foreign country, the own country's
 * policy sliders on its two tabs (internal politics) and a puppet's tribute slider. The panel's
 * buttons never lie over each other.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.IntSupplier;

import app.editor.UiDraw;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.DiplomacyUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class DiplomacyActionsTest {

    @Test
    public void relationsAndPact() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addDiplomacyPoints(2000);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        assertNoOverlap(panel);
        // the internal politics tile opens the internal politics panel of the panel's country; a second tap closes it
        m.tap(panel.internalPoliticsButton);
        assertTrue(m.map.countryInfoPanel.visible);
        assertEquals(france, m.map.countryInfoPanel.country);
        m.tap(panel.internalPoliticsButton);
        assertFalse(m.map.countryInfoPanel.visible);

        int relation = france.getAiRelation("ger");
        long points = germany.getDiplomacyPoints();
        press(m, panel, panel.improveRelationsButton);
        m.app.frames(2);
        assertTrue(france.getAiRelation("ger") > relation);
        assertTrue(germany.getDiplomacyPoints() < points);

        press(m, panel, panel.pactButton);
        m.app.frames(2);
        assertFalse(germany.hasNonAggressionPactWith("fra", m.state().day));

        for (int i = 0; i < 40 && panel.getAiRelation() < 30; i++) {
            press(m, panel, panel.improveRelationsButton);
            m.app.frames(1);
        }
        press(m, panel, panel.pactButton);
        m.app.frames(2);
        assertTrue(germany.hasNonAggressionPactWith("fra", m.state().day));

        press(m, panel, panel.pactButton);
        PeaceTest.ok(m);
        assertFalse(germany.hasNonAggressionPactWith("fra", m.state().day));
        assertEquals(m.map, m.app.screen());
    }

    /** Drags the panel's body by its left margin (clear of the rows) until the row's y shows. */
    static void scrollTo(MatchHarness m, DiplomacyPanel3 panel, IntSupplier rowY) {
        int x = panel.x + UiDraw.dp(12), foot = panel.y + panel.getHeight() - UiDraw.dp(80);
        for (int i = 0; i < 6 && rowY.getAsInt() > foot; i++) {
            m.app.run("drag " + x + " " + foot + " " + x + " " + (foot - Math.min(200, rowY.getAsInt() - foot + 60)));
        }
        assertTrue(rowY.getAsInt() > panel.y + UiDraw.dp(76) && rowY.getAsInt() <= foot);
    }

    /** Drags across a slider track ({x, width}) at the row's y, between two fractions of it. */
    private static void slide(MatchHarness m, int[] track, int y, float from, float to) {
        m.app.run("drag " + (int) (track[0] + track[1] * from) + " " + y + " " + (int) (track[0] + track[1] * to) + " " + y);
    }

    private static void tap(MatchHarness m, ui.cell.BaseActor button) {
        m.app.run("tap " + (button.x + button.width / 2) + " " + (button.y + button.height / 2));
    }

    /** Puts a mission offer away, scrolls the panel until the button shows, then taps it where it is drawn. */
    static void press(MatchHarness m, DiplomacyPanel3 panel, ui.cell.BaseActor button) {
        m.putOffersAway();
        scrollTo(m, panel, () -> button.y);
        m.tap(button);
    }

    @Test
    public void financeAndGift() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addGold(100_000);
        germany.addDiplomacyPoints(5000);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        long gold = france.getGold();
        tap(m, panel.financeButton);
        assertTrue(france.getGold() > gold);

        scrollTo(m, panel, () -> panel.supportButton.y);
        tap(m, panel.supportButton);
        assertTrue(panel.confirmed);
        // the gift form under the button: the amount slider (25% to 75% of the gold), then send
        IntSupplier send = () -> panel.getCostY() + UiDraw.scale(100);
        scrollTo(m, panel, send);
        slide(m, panel.getInvestBounds(), panel.getCostY() + UiDraw.scale(56), 0.5f, 0.75f);
        gold = france.getGold();
        long mine = germany.getGold();
        m.app.run("tap " + (panel.x + panel.getWidth() / 2) + " " + send.getAsInt());
        m.app.frames(2);
        assertTrue(france.getGold() - gold > mine / 2);
        assertTrue(germany.getGold() < mine / 2);
    }

    /** At war with the viewed nation, the gift form's send button sends nothing. */
    @Test
    public void aGiftToANationAtWarIsRefused() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addGold(100_000);
        germany.addDiplomacyPoints(5000);
        m.map.world.declareWar(m.nation("ger").id, m.nation("fra").id, null, false);
        m.app.frames(2);
        m.map.warCard.dismiss();
        // the war brought up the military view: the diplomacy view's tap on France opens its panel
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        press(m, panel, panel.supportButton);
        assertTrue(panel.confirmed);
        IntSupplier send = () -> panel.getCostY() + UiDraw.scale(100);
        scrollTo(m, panel, send);
        long gold = france.getGold(), mine = germany.getGold();
        m.app.run("tap " + (panel.x + panel.getWidth() / 2) + " " + send.getAsInt());
        m.app.frames(2);
        assertEquals(gold, france.getGold());
        assertEquals(mine, germany.getGold());
    }

    @Test
    public void ownPolicySlidersAndPuppetTribute() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(1);
        DiplomacyPanel3 own = m.map.activePanel;
        assertNoOverlap(own);
        scrollTo(m, own, () -> own.managementTop);
        int tax = germany.targetTaxation;
        slide(m, own.getBounds(), own.managementTop + UiDraw.dp(30), 0.5f, 0.9f);
        assertTrue(germany.targetTaxation > tax);
        // the conscription slider, a row below: its knob is drawn at the value the drag sent
        int conscription = germany.targetConscription;
        slide(m, own.getBounds(), own.managementTop + UiDraw.dp(72 + 30), 0.2f, 0.8f);
        assertTrue(germany.targetConscription > conscription);
        assertEquals(germany.targetConscription, own.conscriptionRate);
        // the army tab: its military spending slider
        scrollTo(m, own, () -> own.tabsY);
        m.app.run("tap " + (own.armyTabX + own.tabWidth / 2) + " " + (own.tabsY + own.tabHeight / 2));
        int military = germany.targetMilitarySpending;
        scrollTo(m, own, () -> own.militaryTop);
        slide(m, own.getBounds(), own.militaryTop + UiDraw.dp(30), 0.3f, 0.9f);
        assertTrue(germany.targetMilitarySpending > military);
        assertEquals(germany.targetMilitarySpending, own.militarySpending);

        m.map.hidePanels();
        DiplomacyUtil.setPuppetRelation(1, m.nation("ger"), m.nation("pol"));
        CountryState poland = m.state().countries.get("pol");
        m.tap(m.nation("pol"));
        DiplomacyPanel3 puppet = m.map.activePanel;
        // another country opens at the top (the own panel was scrolled down)
        assertEquals(0f, puppet.scrollOffset, 0f);
        scrollTo(m, puppet, () -> puppet.computeRowY(true));
        // the gold tribute's track, right of centre (taken from the puppet)
        slide(m, puppet.getInfoBounds(), puppet.computeRowY(true), 0.65f, 0.9f);
        assertTrue(poland.getGoldTributePercent() > 0);
        // the tribute row is painted in the panel with the value set
        m.app.frames(1);
        assertTrue(puppet.tributeRowY > puppet.y && puppet.tributeRowY < puppet.y + puppet.getHeight());
        assertEquals(poland.getGoldTributePercent(), puppet.goldTributePercent);
        // the agreements row no longer lies over the relations row: worsen takes its tap
        germany.addDiplomacyPoints(1000);
        int relation = poland.getAiRelation("ger");
        scrollTo(m, puppet, () -> puppet.worsenRelationsButton.y);
        tap(m, puppet.worsenRelationsButton);
        assertTrue(poland.getAiRelation("ger") < relation);
        assertNoOverlap(puppet);
        // after the puppet, a foreign panel shows proxy war again; its intel button takes a tap
        m.map.hidePanels();
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        assertNoOverlap(panel);
        assertTrue(panel.proxyWarButton.visible);
        scrollTo(m, panel, () -> panel.intelButton.y);
        tap(m, panel.intelButton);
        assertTrue(panel.intelActive);
    }

    /** Dragged by its header, the panel takes its side column along, and a slide on a drawn track sets the value under the finger. */
    @Test
    public void aPanelDraggedByItsHeaderKeepsItsSlidersAndSideColumn() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(1);
        DiplomacyPanel3 own = m.map.activePanel;
        int hx = own.x + own.getWidth() / 2, hy = own.y + UiDraw.dp(20);
        m.app.run("drag " + hx + " " + hy + " " + (hx - 300) + " " + hy);
        m.app.frames(1);
        // the side column hangs on the panel's new left edge
        assertTrue(own.btnOk.visible);
        assertEquals(own.x, own.btnOk.x + own.btnOk.width);
        assertNoOverlap(own);
        scrollTo(m, own, () -> own.managementTop);
        // the tax track as drawn: the panel's width less 32 dp on each side
        slide(m, new int[] {own.x + UiDraw.dp(32), own.getWidth() - UiDraw.dp(64)}, own.managementTop + UiDraw.dp(30), 0.6f, 0.3f);
        assertEquals(30, germany.targetTaxation, 5);
    }

    /** The gold tribute set on a puppet reaches the master once: a day adds the master's budget balance (tribute in it) and no more. */
    @Test
    public void thePuppetsTributeIsPaidOnce() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        // the match option without AI: no other country's move reaches our treasury meanwhile
        m.state().aiDisabled = true;
        DiplomacyUtil.setPuppetRelation(1, m.nation("ger"), m.nation("pol"));
        m.tap(m.nation("pol"));
        DiplomacyPanel3 puppet = m.map.activePanel;
        scrollTo(m, puppet, () -> puppet.computeRowY(true));
        slide(m, puppet.getInfoBounds(), puppet.computeRowY(true), 0.65f, 0.9f);
        m.days(1);
        long gold = germany.getGold();
        int day = m.state().day;
        m.days(1);
        long days = m.state().day - day;
        long tribute = germany.getBudget().get(ru.nortarex.david.cgs.game.BudgetState.Article.TRIBUTE_IN) * days;
        assertTrue(tribute > 0);
        assertTrue(Math.abs(germany.getGold() - gold - germany.lastNetGoldIncome * days) < tribute / 2);
    }

    /** No two buttons the panel shows lie over each other; its side column hangs on its left edge. */
    private static void assertNoOverlap(DiplomacyPanel3 panel) {
        java.util.List<ui.cell.BaseActor> all = new java.util.ArrayList<>(panel.children);
        all.addAll(java.util.List.of(panel.btnOk, panel.btnDetails));
        for (ui.cell.BaseActor a : all) {
            assertFalse(a.visible && a.x < panel.x && a.x + a.width != panel.x);
            for (ui.cell.BaseActor b : all) {
                assertFalse(a != b && a.visible && b.visible && a.x < b.x + b.width && b.x < a.x + a.width
                    && a.y < b.y + b.height && b.y < a.y + a.height);
            }
        }
    }

    /** After a foreign country, taps reach the own country's panels: its land's info panel, and its ranking row's (its blocs). */
    @Test
    public void theOwnCountryIsReachedAgainByTaps() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        m.tap(m.nation("fra"));
        assertEquals(m.nation("fra").id, m.map.activePanel.selectedNation.id);
        // a tap off the land puts the panel away, uncovering what lies under it
        m.app.run("tap 200 300");
        assertFalse(m.map.activePanel.visible);

        // the own land: its info panel, whose taxation slider and army tab take taps
        m.tap(m.nation("ger"));
        m.app.frames(1);
        CountryInfoPanel info = m.map.countryInfoPanel;
        assertTrue(info.visible);
        int tax = germany.targetTaxation;
        int[] track = info.sliderBounds.get(0);
        slide(m, new int[] {track[0], track[2]}, track[1] + track[3] / 2, 0.1f, 0.9f);
        assertTrue(germany.targetTaxation > tax);
        m.app.run("tap " + (info.armyTabX + info.tabWidth / 2) + " " + (info.tabsY + info.tabHeight / 2));
        assertEquals(1, info.activeTab2);
        m.app.run("tap 200 300");

        // the ranking: the own row ("my country"), then its button that shows the country
        tap(m, m.map.hud.ratingButton);
        m.app.frames(20);
        RatingPanel rating = m.map.ratingPanel;
        for (int type : new int[] {6, 5}) {
            RatingPanel.HitRegion hit = null;
            for (int i = 0; i < rating.hitCount; i++) {
                RatingPanel.HitRegion region = (RatingPanel.HitRegion) rating.hitRegions.get(i);
                if (region.type == type) hit = region;
            }
            m.app.run("tap " + (hit.x + hit.width / 2) + " " + (hit.y + hit.height / 2));
            m.app.frames(20);
        }
        assertTrue(m.map.activePanel.visible);
        assertEquals(m.nation("ger").id, m.map.activePanel.selectedNation.id);
        // the own panel shows only rows that take a tap (none meant for others): "Manage your blocs" opens the blocs' view
        DiplomacyPanel3 own = m.map.activePanel;
        for (ui.cell.BaseActor a : own.children) assertFalse(a.visible && !a.interactive);
        scrollTo(m, own, () -> own.allianceButton.y);
        tap(m, own.allianceButton);
        assertTrue(m.map.allianceView.visible);
    }

    /** The panel is drawn over the HUD: a drag begun where a HUD button lies under it scrolls the panel. */
    @Test
    public void aPressOnThePanelOverAHudButtonReachesThePanel() {
        MatchHarness m = MatchHarness.start("ger");
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(1);
        DiplomacyPanel3 own = m.map.activePanel;
        ui.cell.BaseActor under = null;
        for (ui.cell.BaseActor a : m.map.hud.children) {
            if (a != null && a.visible && a.interactive && own.contains(a.x + a.width / 2, a.y + a.height / 2)) under = a;
        }
        int x = under.x + under.width / 2, y = under.y + under.height / 2;
        m.app.run("drag " + x + " " + y + " " + x + " " + (own.y + UiDraw.dp(4)));
        assertTrue(own.scrollOffset > 0);
    }

    /** An ally at war with the viewed nation: the panel's join button, confirmed, puts the player at war with it at the ally's side. */
    @Test
    public void theJoinAllyWarButtonJoinsTheAllysWar() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        DiplomacyUtil.formAlliance(m.nation("ger"), m.nation("fra"), true);
        m.map.world.declareWar(m.nation("ita").id, m.nation("fra").id, null, false);
        m.tap(m.nation("ita"));
        DiplomacyPanel3 panel = m.map.activePanel;
        CountryState italy = m.state().countries.get("ita");
        assertEquals("Join the war against " + italy.getLocalizedName() + ".", panel.callWarAlliesButton.text);
        press(m, panel, panel.callWarAlliesButton);
        PeaceTest.ok(m);
        assertTrue(m.map.world.isAtWar(m.nation("ger").id, m.nation("ita").id));
    }
}

/*
 * Jobs 20, 22 and 23 through the HUD's upgrades menu: a building low in the list, scrolled to and
 * bought on its upgrades page, two levels at once by its purchase dialog's buttons (job 22), a
 * technology researched from its technology page and the research panel, whose effect shows in a
 * figure (job 23), and the production page's war economy, allocation rows and paused production
 * (job 20).
 */
package ru.nortarex.david.cgs.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.BaseActor;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class UpgradesMenuTest {

    /** The page tabs are the menu's first three buttons: upgrades, production, technology. */
    private static final int TAB_PRODUCTION = 1, TAB_TECH = 2;

    private static CGSUpgradesMenu open(MatchHarness m) {
        m.tap(m.map.menu.findWidget("nav_upgrades"));
        CGSUpgradesMenu menu = m.map.upgradesMenu;
        assertTrue(menu.visible);
        return menu;
    }

    private static void press(MatchHarness m, CGSUpgradesMenu menu, int index) {
        m.tap(menu.children.get(index));
    }

    private static TextButton row(CGSUpgradesMenu menu, String id) {
        for (BaseActor a : menu.children) if (id.equals(a.title)) return (TextButton) a;
        throw new AssertionError("no row " + id);
    }

    /** Drags the list up until the row shows, then taps it. */
    private static void tapRow(MatchHarness m, CGSUpgradesMenu menu, String id) {
        TextButton row = row(menu, id);
        int x = menu.x + menu.width / 2;
        for (int i = 0; i < 20 && !row.visible; i++) {
            m.app.run("drag " + x + " " + (menu.y + menu.height - 20) + " " + x + " " + (menu.y + menu.height / 2));
        }
        m.tap(row);
    }

    @Test
    public void buildingLowInTheListBoughtOnTheUpgradesPage() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        CGSUpgradesMenu menu = open(m);
        // Click Power, first in the list, is bought at once in the fresh match
        int clicks = me.clickPowerLevel;
        m.tap(row(menu, "upg_CLICK_POWER"));
        m.app.run("key ENTER");
        assertEquals(clicks + 1, me.clickPowerLevel);
        me.gold = 100_000_000L;
        TextButton diplomat = row(menu, "upg_DIPLOMAT");
        assertFalse("below the panel", diplomat.visible);
        // the list dragged up until the last building shows
        int x = menu.x + menu.width / 2;
        for (int i = 0; i < 20 && !diplomat.visible; i++) {
            m.app.run("drag " + x + " " + (menu.y + menu.height - 20) + " " + x + " " + (menu.y + menu.height / 2));
        }
        assertFalse("a drag buys nothing", menu.activeModal.shown);
        int level = me.diplomatLevel;
        m.tap(diplomat);
        UpgradesModal dialog = menu.activeModal;
        assertTrue(dialog.shown);
        // the dialog's ">" raises the amount it shows, its Buy buys that many
        m.tap(dialog.more);
        assertEquals("2", dialog.count.text2);
        m.tap(dialog.buyButton);
        assertFalse(dialog.shown);
        for (int i = 0; i < 60 && me.diplomatLevel < level + 2; i++) m.state().advanceDays(5); // built over days
        assertEquals(level + 2, me.diplomatLevel);
        assertTrue(me.gold < 100_000_000L);
    }

    @Test
    public void tierReachedByAPurchaseOffersItsOptions() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        TierUpgradeMenu tier = reachSteelMillTier(m);
        assertEquals(15, me.steelMillLevel);
        assertTrue(m.app.screen() == m.map);
        assertTrue(tier.active);
        assertEquals(3, tier.choiceCount);
        long steel = me.getResourceProduction("steel");
        m.app.run("key NUM_2");
        assertEquals(1, tier.selectedIndex);
        m.app.run("key ENTER");
        m.app.frames(2);
        assertFalse(tier.active);
        assertEquals("automation", me.tierChoices.get("steelmill#1"));
        assertEquals(null, me.pendingTierChoice("steelmill"));
        // the leaner plant makes less steel (capacity x0.67)
        assertTrue(me.getResourceProduction("steel") < steel);
    }

    /** A steel mill bought to level 15 and built over the days: the tier choice opens. */
    private static TierUpgradeMenu reachSteelMillTier(MatchHarness m) {
        CountryState me = m.player();
        me.gold = 100_000_000L;
        me.iron = me.coal = me.steel = 1_000_000L;
        me.steelMillLevel = 14; // tier 1 starts at 15
        CGSUpgradesMenu menu = open(m);
        tapRow(m, menu, "upg_STEEL_MILL");
        m.app.run("key ENTER");
        for (int i = 0; i < 60 && me.steelMillLevel < 15; i++) m.state().advanceDays(5); // built over days
        m.putOffersAway();
        m.app.frames(30);
        return menu.activeModal.tierMenu;
    }

    /** A mine finished past a tier with a chosen option yields what the recalculation gives, option applied. */
    @Test
    public void finishedMineCountsItsTierOption() {
        CountryState me = new CountryState();
        me.ironMineLevel = 14;
        me.tierChoices.put("ironmine#1", "deepshaft");
        me.completeBuilding("ironmine");
        long income = me.baseIronIncome;
        me.recomputeBaseIncomes();
        assertEquals(me.baseIronIncome, income);
    }

    @Test
    public void technologyResearchedFromTheTree() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        CGSUpgradesMenu menu = open(m);
        press(m, menu, TAB_TECH);
        assertEquals(CGSUpgradesMenu.UpgradeCategory.TECH_TREE, menu.currentCategory);
        // 1936 opens on its own epoch; the first epoch's technologies are three steps back
        while (menu.currentEpoch > 0) press(m, menu, 3);
        tapRow(m, menu, "tech_masonry");
        m.app.frames(2);
        // the research panel shows the chosen technology; its research button queues it
        app.ui.ResearchPanel research = m.map.researchPanel;
        assertTrue(research.visible);
        m.tap(research.researchButton);
        assertEquals("tech_masonry", me.researchQueue.get(0));
        // agriculture after it: its technology effect (TechEffects) raises the income multiplier
        tapRow(m, menu, "tech_agriculture");
        m.app.frames(2);
        m.tap(research.researchButton);
        assertEquals("tech_agriculture", me.researchQueue.get(1));
        float income = me.getEffectiveIncomeMultiplier() - (me.economicCycleValue - 50f) / 250f;
        GameState state = m.state();
        for (int i = 0; i < 80 && !me.hasTech("tech_agriculture"); i++) state.advanceDays(5);
        assertTrue(me.hasTech("tech_masonry"));
        assertTrue(me.hasTech("tech_agriculture"));
        assertTrue(me.researchQueue.isEmpty());
        assertEquals(income + 0.03f, me.getEffectiveIncomeMultiplier() - (me.economicCycleValue - 50f) / 250f, 0.0001f);
        // the close button puts the panel away
        m.putOffersAway();
        m.tap(research.closeButton);
        assertFalse(research.visible);
    }

    @Test
    public void warEconomyAndPausedProduction() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        me.steelMillLevel = 2;
        me.iron = me.coal = 10_000L;
        CGSUpgradesMenu menu = open(m);
        press(m, menu, TAB_PRODUCTION);
        assertEquals(CGSUpgradesMenu.UpgradeItem.PRODUCTION, menu.currentItem);
        // "- 10%", the share, "+ 10%" follow the tabs
        press(m, menu, 5);
        m.app.frames(2);
        assertEquals(10, me.targetWarEconomy);
        m.state().advanceDays(30);
        assertTrue(me.actualWarEconomy > 0f);

        // the steel mill's allocation row: a drag along its track sets its share (and so its output), its pin button frees it
        long output = me.getResourceProduction("steel");
        int[] track = (int[]) menu.production.trackedRects.get("steelmill");
        int mid = track[1] + track[3] / 2;
        m.app.run("drag " + (track[0] + 2) + " " + mid + " " + (track[0] + track[2] * 6 / 10) + " " + mid);
        assertEquals(600, me.productionAllocation.get("steelmill").intValue(), 10);
        assertTrue(me.pinnedAllocations.contains("steelmill"));
        assertTrue(me.getResourceProduction("steel") < output);
        int[] pin = (int[]) menu.production.pinnedRects.get("steelmill");
        m.app.run("tap " + (pin[0] + pin[2] / 2) + " " + (pin[1] + pin[3] / 2));
        assertFalse(me.pinnedAllocations.contains("steelmill"));
        // dragged down to 15%, the row shows 1 a day, which is under one: what each day makes adds up
        m.app.run("drag " + (track[0] + track[2] * 6 / 10) + " " + mid + " " + (track[0] + track[2] * 15 / 100) + " " + mid);
        assertEquals(1L, me.getResourceProduction("steel"));
        long before = me.steel;
        m.days(3);
        assertTrue(me.steel > before);

        long steel = me.steel;
        tapRow(m, menu, "prod_STEEL_MILL");
        m.app.frames(2);
        assertTrue(me.pausedProductions.contains("steelmill"));
        assertEquals(0L, me.getResourceProduction("steel"));
        m.state().advanceDays(5);
        assertFalse(me.steel > steel);
    }

    /** On a screen 360 high the tier choice's cards don't fit: a finger drag on them scrolls them. */
    @Test
    public void tierCardsScrollByADrag() {
        MatchHarness m = MatchHarness.start("fra");
        // the surface shrinks to 1280x360 (as Android resizes it, e.g. in split screen)
        ((com.badlogic.gdx.backends.android.AndroidGraphics) m.app.launcher().getGraphics())
            .onSurfaceChanged((javax.microedition.khronos.opengles.GL10) ShadowAndroidGraphics.NO_OP_GL, 1280, 360);
        m.app.frames(2);
        TierUpgradeMenu tier = reachSteelMillTier(m);
        assertTrue(tier.active);
        assertTrue("the cards don't fit", tier.maxScroll > 0f);
        // a drag up the cards' viewport: the cards follow the finger, none is picked
        int x = tier.contentX + tier.contentWidth / 2;
        m.app.run("drag " + x + " " + (tier.contentY + tier.contentHeight - 10) + " " + x + " " + (tier.contentY + 10));
        assertTrue(tier.active);
        assertEquals(-1, tier.selectedIndex);
        assertEquals(Math.min(tier.maxScroll, tier.contentHeight - 20), tier.scroll, 1f);
    }
}

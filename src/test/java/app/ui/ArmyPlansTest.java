/*
 * Job 26: army plans from the military view's plan bar. A plan button aims the plan; a tap on a
 * neighbour guards that border, a tap on an enemy's land (in a war) sends an attack route from the
 * nearest own land, along which the front then pushes, a drag over own land draws a stroke of the
 * defence line, which the enemy does not take, as does a tap on own land, and a tap on a coast
 * plans a landing, whose troops take the beach once its ETA has passed. The military panel's tabs,
 * the own country panel's army tab and the justify-war comparison's goal rows.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.core.LongSet;
import app.editor.NationInfo;
import app.editor.WarManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.WarBalance;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArmyPlansTest {

    @Test
    public void borderAttackAndDefencePlans() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        m.tap(map.menu.findWidget("nav_military"));
        ArmyPlansBar bar = map.menu.armyPlansBar;

        // border guard with Germany
        tap(m, bar.planButtons[0]);
        m.tap(ger);
        assertEquals(-1, map.armyPlanSlot);
        assertEquals(1, WarBalance.countRoutesTo(0, me.armyPlans));

        // at war with Germany, an attack route onto its land
        WarManager world = m.state().warManager;
        WarManager.War war = world.declareWar(fra.id, ger.id, null, false);
        m.app.frames(2);
        dismissWarCard(m);
        tap(m, bar.planButtons[1]);
        m.tap(ger);
        assertEquals(1, WarBalance.countRoutesTo(1, me.armyPlans));
        int[] route = java.util.Arrays.copyOfRange(me.armyPlans, me.armyPlans.length - 6, me.armyPlans.length);
        assertEquals(fra.id, world.colorAt(route[1], route[2]));
        // the front pushes along it: most land taken lies by the route (by chance a sixth of the front would)
        m.days(8);
        int along = 0;
        for (LongSet.LongSetIterator it = war.attackerCapturedPixels.iterator(); it.hasNext; ) {
            long k = it.next();
            if (WarBalance.distanceSquaredToSegment((int) (k >> 32), (int) k, route[1], route[2], route[3], route[4]) <= 4) along++;
        }
        assertTrue(along + " of " + war.attackerCapturedPixels.size, along * 2 > war.attackerCapturedPixels.size);

        // a defence line stroke over our land by the front, which Germany then does not take
        tap(m, bar.planButtons[2]);
        int[] p = m.pointOn(fra, ger);
        m.app.run("drag " + (p[0] - 3) + " " + p[1] + " " + (p[0] - 3) + " " + (p[1] + 16));
        assertTrue(WarBalance.pairCount(me.defenceLine) >= 3);
        LongSet held = new LongSet();
        for (int y = 0; y < world.height; y++) {
            for (int x = 0; x < world.width; x++) {
                if (world.colorAt(x, y) == fra.id && WarBalance.isNearPath(me.defenceLine, x, y, 7f)) held.add(WarManager.packPair(x, y));
            }
        }
        int lost = war.defenderCapturedPixels.size;
        m.days(8);
        assertTrue(war.defenderCapturedPixels.size > lost);
        for (LongSet.LongSetIterator it = held.iterator(); it.hasNext; ) {
            long k = it.next();
            assertEquals(fra.id, world.colorAt((int) (k >> 32), (int) k));
        }
        // a tap on our land with the defence plan aimed defends that point
        tap(m, bar.planButtons[2]);
        m.tap(fra);
        assertEquals(2, WarBalance.countPauses(me.defenceLine));

        // a landing on the German coast from our nearest coast; a second tap there calls it off
        tap(m, bar.planButtons[3]);
        m.app.frames(1);
        // the guide shows the aimed plan's steps, each numbered on its first line alone
        assertEquals(3, map.armyPlanPanel.lastPlan);
        int planRows = 0;
        String numbers = "";
        for (ArmyPlanPanel.GuideRow row : map.armyPlanPanel.items) {
            if (row.plan == 3) planRows++;
            if (row.optionNumber > 0) numbers += row.optionNumber + ".";
        }
        // the plan's own row and its two steps, wrapped over more than two lines
        assertTrue(planRows > 3);
        assertEquals("1.2.", numbers);
        p = m.pointOn(ger);
        m.app.run("tap " + p[0] + " " + p[1]);
        assertEquals(1, WarBalance.markerCount(me.landingOps));
        assertEquals(1, map.armyPlanPanel.slotCounts[3]);
        int[] op = me.landingOps;
        assertEquals(fra.id, m.state().warManager.colorAt(op[2], op[3]));
        assertEquals(ger.id, op[4]);
        tap(m, bar.planButtons[3]);
        m.app.run("tap " + p[0] + " " + p[1]);
        assertEquals(0, WarBalance.markerCount(me.landingOps));
        // planned again, its troops take the beach once its ETA has passed, and hold it
        tap(m, bar.planButtons[3]);
        m.app.run("tap " + p[0] + " " + p[1]);
        op = me.landingOps;
        assertEquals(ger.id, world.colorAt(op[0], op[1]));
        m.days(op[6] + 2);
        assertEquals(fra.id, world.colorAt(op[0], op[1]));
    }

    @Test
    public void warComparisonReasonRowSetsTheWarGoal() {
        MatchHarness m = MatchHarness.start("ger");
        m.player().addDiplomacyPoints(500);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        DiplomacyActionsTest.press(m, panel, panel.declareWarButton);
        app.editor.OptionDialog dialog = m.map.optionDialog;
        WarComparisonPanel comparison = (WarComparisonPanel) ((ConfirmDialog) dialog).content;
        m.app.frames(20);
        // the comparison's reason row asks the reason through the text prompt, then the dialog returns
        m.app.run("tap " + (comparison.goalX + comparison.goalWidth / 2) + " " + (comparison.reasonY + comparison.goalRowHeight / 2));
        assertTrue(m.map.textInputDialog.active);
        m.app.run("type Danzig");
        m.app.run("key ENTER");
        assertTrue(dialog.isShowing());
        assertEquals("Danzig", ((WarComparisonPanel) ((ConfirmDialog) dialog).content).reasonText);
    }

    /** The war report's close button (its corner), tapped once the report has slid in. */
    private static void closeReport(MatchHarness m) {
        m.app.frames(60);
        m.tap(m.map.peaceDialog.children.get(1));
        assertFalse(m.map.peaceDialog.visible);
    }

    /** The war card's button, tapped where it is drawn, puts the card away. */
    private static void dismissWarCard(MatchHarness m) {
        WarDeclarationPanel card = m.map.warCard;
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
    }

    private static void tap(MatchHarness m, ui.cell.BaseActor row) {
        m.putOffersAway();
        m.app.run("tap " + (row.x + row.width / 2) + " " + (row.y + row.height / 2));
    }

    @Test
    public void militaryTabsListUnitsAndAimPlans() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState me = m.player();
        NationInfo pol = m.nation("pol");
        m.state().warManager.declareWar(m.nation("ger").id, pol.id, null, false);
        m.app.frames(2);
        dismissWarCard(m);
        // the own country panel's army tab: its war row opens the war's report, its button the army view
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        DiplomacyPanel3 own = m.map.activePanel;
        DiplomacyActionsTest.scrollTo(m, own, () -> own.tabsY);
        m.app.run("tap " + (own.armyTabX + own.tabWidth / 2) + " " + (own.tabsY + own.tabHeight / 2));
        DiplomacyActionsTest.scrollTo(m, own, () -> own.warRowBounds.isEmpty() ? Integer.MAX_VALUE : own.warRowBounds.get(0)[1] + own.warRowBounds.get(0)[3]);
        int[] row = own.warRowBounds.get(0);
        m.putOffersAway();
        m.app.run("tap " + (row[0] + row[2] / 2) + " " + (row[1] + row[3] / 2));
        assertTrue(m.map.peaceDialog.visible);
        assertEquals(pol, m.map.peaceDialog.report.to);
        closeReport(m);
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        DiplomacyActionsTest.scrollTo(m, own, () -> own.armyButtonY);
        m.putOffersAway();
        m.app.run("tap " + (own.armyButtonX + own.armyButtonWidth / 2) + " " + (own.armyButtonY + own.armyButtonHeight / 2));
        MilitaryPanel panel = m.map.militaryPanel;
        assertTrue(panel.visible);
        m.app.frames(1);
        // the wars tab: the war's row selects it, the report row shows its war report
        tap(m, panel.children.get(0));
        tap(m, panel.children.get(panel.wars.size()));
        assertTrue(m.map.peaceDialog.visible);
        assertEquals(pol, m.map.peaceDialog.report.to);
        // BACK closes the report alone, the military panel under it stays
        m.app.frames(60);
        m.app.run("key BACK");
        assertFalse(m.map.peaceDialog.visible);
        assertTrue(panel.visible);
        // the arrow key steps to the army tab, which lists the unit kinds
        m.app.run("key RIGHT");
        m.app.frames(1);
        assertEquals(1, panel.tab);
        ui.cell.TextButton infantry = (ui.cell.TextButton) panel.children.get(0);
        assertTrue(infantry.text2, infantry.text2.contains(app.editor.UiDraw.formatNumber(me.getInfantry())));
        tap(m, panel.children.get(1));
        assertEquals(1, panel.selectedUnit);
        // digit 6 opens the plans tab; its attack row aims the attack plan
        m.app.run("key NUM_6");
        m.app.frames(1);
        assertEquals(4, panel.children.size());
        tap(m, panel.children.get(1));
        assertEquals(1, m.map.armyPlanSlot);
    }
}

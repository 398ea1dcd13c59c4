/*
 * Job 13: peace. From the war report of a war the player leads, the peace button asks for peace;
 * the losing enemy agrees and the player signs it, keeping the land taken. A war the player has
 * clearly won is dictated instead: from the military view's war row and report, the peace button
 * opens the peace conference, where a stroke brushes the land to take (Clear takes it all out
 * again) and erase takes part of it out; Sign and OK sign the conference's peace. With another
 * country at war with the enemy, the first Sign is the player's round, the map runs the others'.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.OptionDialog;
import app.editor.WarManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class PeaceTest {

    /** A war of Germany on France in which Germany took land at the front; the match paused. */
    private static WarManager.War war(MatchHarness m, float progress) {
        GameState state = m.state();
        state.setSpeed(0);
        NationInfo ger = m.nation("ger"), pol = m.nation("fra");
        WarManager.War war = m.map.world.declareWar(ger.id, pol.id, null, false);
        assertNotNull(war);
        m.app.frames(2);
        m.map.warCard.dismiss();
        m.map.hidePanels();
        m.tap(pol, ger);
        m.app.frames(1);
        assertTrue(war.attackerCapturedPixels.size > 0);
        war.progress = progress;
        war.warScore = war.attackerCapturedPixels.size;
        m.player().addDiplomacyPoints(100);
        return war;
    }

    /** The confirmation's OK, tapped. */
    static void ok(MatchHarness m) {
        OptionDialog dialog = m.map.optionDialog;
        assertTrue(dialog.isShowing());
        m.app.frames(1);
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        m.app.frames(2);
    }

    @Test
    public void askedPeaceIsSignedAndTheGainsKept() {
        MatchHarness m = MatchHarness.start("ger");
        WarManager.War war = war(m, 0.2f);
        long taken = war.attackerCapturedPixels.iterator().next();
        m.map.showResult(war);
        assertEquals(0, m.map.peaceDialog.peaceState);
        // the report slides in, then its peace button takes the tap
        m.app.frames(60);
        ui.cell.BaseActor peace = m.map.peaceDialog.peaceButton;
        assertEquals("Request peace (25 DP)", peace.text);
        m.app.run("tap " + (peace.x + peace.width / 2) + " " + (peace.y + peace.height / 2));
        assertTrue(war.peaceAgreed);
        ok(m);
        assertTrue(war.ended);
        assertFalse(m.map.world.isAtWar(m.nation("ger").id, m.nation("fra").id));
        assertEquals(m.nation("ger").id, m.map.world.colorAt((int) (taken >> 32), (int) taken));
    }

    @Test
    public void occupiedEnemyCapitulates() {
        MatchHarness m = MatchHarness.start("ger");
        NationInfo ger = m.nation("ger"), pol = m.nation("pol");
        WarManager world = m.map.world;
        WarManager.War war = world.declareWar(ger.id, pol.id, null, false);
        m.app.frames(2);
        m.map.warCard.dismiss();
        // Germany takes all of Poland's land, front by front
        for (int pass = 0; pass < 200 && pol.pixels > 0; pass++) {
            for (long key : new java.util.ArrayList<Long>(world.ownerSets.get(pol.id))) {
                world.fireAt(ger.id, pol.id, 0f, (int) (key >> 32), (int) key, false, 1f, 1f);
            }
            world.refresh();
        }
        long held = war.attackerCapturedPixels.iterator().next();
        m.days(1);
        // the day marks the war capitulating and announces it; its button resolves it
        assertTrue(war.capitulating);
        assertFalse(war.ended);
        assertTrue(m.map.demandDialog.visible);
        m.app.frames(1);
        app.ui.EventDialog d = m.map.demandDialog;
        m.app.run("tap " + (d.acceptButtonX + d.acceptButtonWidth / 2) + " " + (d.acceptButtonY + d.acceptButtonHeight / 2));
        m.app.frames(1);
        assertFalse(d.visible);
        assertTrue(war.ended && war.capitulated);
        assertEquals(ger.id, world.ownerAt((int) (held >> 32), (int) held));
    }

    @Test
    public void backLeavesTheConference() {
        MatchHarness m = MatchHarness.start("ger");
        war(m, 0.8f);
        m.tap(m.map.menu.findWidget("nav_military"));
        m.tap(m.map.militaryPanel.children.get(0));
        m.tap(m.map.militaryPanel.children.get(1));
        m.app.frames(60);
        m.tap(m.map.peaceDialog.peaceButton);
        assertTrue(m.map.blurTool.visible && m.map.dragging);
        // BACK does what the panel's back button does: the conference and its painting end
        m.app.run("key BACK");
        assertFalse(m.map.blurTool.visible);
        assertFalse(m.map.dragging);
        assertNull(m.map.conferenceState);
    }

    @Test
    public void wonWarIsDictatedAtTheConference() {
        MatchHarness m = MatchHarness.start("ger");
        WarManager.War war = war(m, 0.8f);
        // the military view's war row, then its report row
        m.tap(m.map.menu.findWidget("nav_military"));
        m.tap(m.map.militaryPanel.children.get(0));
        m.tap(m.map.militaryPanel.children.get(1));
        assertEquals(1, m.map.peaceDialog.peaceState);
        // the report's war score (percent) and the conference's budget: 90 points, 90% of France
        assertEquals(90, m.map.peaceDialog.attackerPeaceScore);
        assertEquals(10, m.map.peaceDialog.defenderPeaceScore);
        m.app.frames(60);
        m.tap(m.map.peaceDialog.peaceButton);
        // the conference's panel draws the plan
        assertTrue(m.map.conferenceState != null && m.map.blurTool.realm == m.map.conferenceState);
        assertEquals(90f, m.map.conferenceState.baseScore(), 0.01f);
        assertEquals(m.nation("fra").pixels * 0.9f, m.map.conferenceState.turnsUntilFull(0, 0), 2f);
        // a stroke brushes France's land at the front; the panel's Clear (beside select-all) takes
        // it all out, and the points figure follows
        int[] p = m.pointOn(m.nation("fra"), m.nation("ger"));
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] - 40) + " " + p[1]);
        ConferenceDialog panel = m.map.blurTool;
        m.tap(panel.children.get(panel.children.indexOf(panel.selectAllButton) + 1));
        m.app.frames(1);
        assertTrue(m.map.selectedCells.isEmpty());
        assertEquals("90/90", panel.cachedTexts[11]);
        // the stroke again; the tool box's erase takes its far end out
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] - 40) + " " + p[1]);
        int brushed = m.map.selectedCells.size();
        RowRenderer.RowLayout tools = m.map.toolRow();
        m.app.run("tap " + (tools.slotX[2] + tools.slotWidth / 2) + " " + (tools.buttonY + tools.buttonHeight / 2));
        m.app.run("drag " + (p[0] - 40) + " " + p[1] + " " + (p[0] - 15) + " " + p[1]);
        assertTrue(m.map.selectedCells.size() > 0 && m.map.selectedCells.size() < brushed);
        // the panel's points figure: what the take leaves of the 90
        m.app.frames(1);
        assertEquals((int) (-m.map.remainingSpace(m.map.conferenceState) + 0.001f) + "/90", m.map.blurTool.cachedTexts[11]);
        com.badlogic.gdx.math.Vector3 at = m.map.screenToMap(p[0], p[1]);
        int fx = (int) at.x, fy = (int) (m.map.mapSize.height - at.y);
        m.tap(m.map.blurTool.signButton);
        ok(m);
        assertTrue(war.ended);
        assertEquals(m.nation("ger").id, m.map.world.colorAt(fx, fy));
        assertEquals(m.nation("fra").id, m.map.world.colorAt(fx - 40, fy));
    }

    @Test
    public void conferenceWithASecondCountryIsSigned() {
        MatchHarness m = MatchHarness.start("ger");
        WarManager.War war = war(m, 0.8f);
        // Italy fights France too: the conference's plan has a round for each of them
        assertNotNull(m.map.world.declareWar(m.nation("ita").id, m.nation("fra").id, null, false));
        m.tap(m.map.menu.findWidget("nav_military"));
        m.tap(m.map.militaryPanel.children.get(0));
        m.tap(m.map.militaryPanel.children.get(1));
        m.app.frames(60);
        m.tap(m.map.peaceDialog.peaceButton);
        assertTrue(m.map.conferenceState.multiTarget);
        int[] p = m.pointOn(m.nation("fra"), m.nation("ger"));
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] - 40) + " " + p[1]);
        // the first Sign is Germany's round; the map screen then runs Italy's, and Sign signs
        m.tap(m.map.blurTool.signButton);
        m.app.frames(60);
        m.tap(m.map.blurTool.signButton);
        ok(m);
        assertTrue(war.ended);
    }

    @Test
    public void conferenceTermsReleaseFreeAndBreak() {
        MatchHarness m = MatchHarness.start("ger");
        WarManager.War war = war(m, 0.8f);
        NationInfo ger = m.nation("ger"), fra = m.nation("fra"), ita = m.nation("ita"), pol = m.nation("pol");
        WarManager world = m.map.world;
        // France holds Italian land at their border (Italy fights Germany too), has a small Poland
        // as its puppet and leads an alliance with it
        assertNotNull(world.declareWar(ita.id, ger.id, null, false));
        java.util.ArrayList<Long> polish = new java.util.ArrayList<Long>(world.ownerSets.get(pol.id));
        world.transferTiles(ger.id, pol.id, new java.util.HashSet<Long>(polish.subList(200, polish.size())));
        WarManager.War italy = world.declareWar(fra.id, ita.id, null, false);
        for (long key : new java.util.ArrayList<Long>(world.ownerSets.get(ita.id))) {
            if (italy.attackerCapturedPixels.size < 20) world.fireAt(fra.id, ita.id, 0f, (int) (key >> 32), (int) key, false, 1f, 1f);
        }
        world.refresh();
        long italian = italy.attackerCapturedPixels.iterator().next();
        ru.nortarex.david.cgs.game.CountryState france = m.state().countries.get(fra.name), poland = m.state().countries.get(pol.name);
        poland.setPuppet(true, france.getName());
        france.isAlly = poland.isAlly = true;
        poland.allyOfCountryName = france.getName();
        m.app.frames(2);
        m.map.warCard.dismiss();
        m.map.showResult(war);
        m.app.frames(60);
        m.tap(m.map.peaceDialog.peaceButton);
        // the three terms, then a stroke at the front and Sign: the board lists the terms, and the
        // take is the painted share of France's land
        ConferenceDialog panel = m.map.blurTool;
        m.tap(panel.releaseButton);
        m.tap(panel.vassalsButton);
        m.tap(panel.allianceButton);
        int[] p = m.pointOn(fra, ger);
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] - 40) + " " + p[1]);
        int painted = m.map.selectedCells.size();
        m.tap(panel.signButton);
        String message = m.map.optionDialog.message;
        assertTrue(message, message.startsWith("Peace with France: take " + Math.round(painted * 100f / fra.pixels) + "% of the land"));
        assertTrue(message, message.contains("\nVassals freed: Poland\nItaly will be released.\nFrance leaves its alliance"));
        assertTrue(message, message.endsWith(" points used of 90."));
        ok(m);
        assertTrue(war.ended);
        assertEquals(ita.id, world.colorAt((int) (italian >> 32), (int) italian));
        assertFalse(poland.isPuppet());
        assertTrue(!france.isAlly() && france.allianceBanUntilDay > m.state().day);
    }

    @Test
    public void defenderDictatesEachLevel() {
        for (int level = 0; level < 3; level++) {
            // Germany attacks the player's France and holds some of its land; France takes German
            // land at the front and has clearly won
            MatchHarness m = MatchHarness.start("fra");
            m.state().setSpeed(0);
            NationInfo ger = m.nation("ger"), fra = m.nation("fra");
            WarManager world = m.map.world;
            WarManager.War war = world.declareWar(ger.id, fra.id, null, false);
            for (long key : new java.util.ArrayList<Long>(world.ownerSets.get(fra.id))) {
                if (war.attackerCapturedPixels.size < 20) world.fireAt(ger.id, fra.id, 0f, (int) (key >> 32), (int) key, false, 1f, 1f);
            }
            m.app.frames(2);
            m.map.warCard.dismiss();
            m.map.hidePanels();
            m.tap(ger, fra);
            m.app.frames(1);
            long lost = war.attackerCapturedPixels.iterator().next(), held = war.defenderCapturedPixels.iterator().next();
            war.progress = -0.8f;
            m.player().addDiplomacyPoints(100);
            m.map.showResult(war);
            m.app.frames(60);
            m.tap(m.map.peaceDialog.peaceButton);
            ConferenceDialog panel = m.map.blurTool;
            assertEquals("Free the vassals of " + ger.getDisplayName() + ".", panel.vassalsButton.text);
            m.tap(new ui.cell.LabelButton[] {panel.option0Button, panel.option1Button, panel.option2Button}[level]);
            // a stroke on German land by Poland, away from the front
            int[] p = m.pointOn(ger, m.nation("pol"));
            m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] - 20) + " " + p[1]);
            long painted = m.map.selectedCells.iterator().next();
            m.tap(panel.signButton);
            ok(m);
            assertTrue(war.ended);
            // Status quo: the painted land only; Take land: also the land France holds; Annex: all
            assertEquals(fra.id, world.ownerAt((int) (painted >> 32), (int) painted));
            assertEquals(fra.id, world.colorAt((int) (lost >> 32), (int) lost));
            assertEquals(level == 0 ? ger.id : fra.id, world.colorAt((int) (held >> 32), (int) held));
            assertEquals(level == 2, ger.pixels == 0);
        }
    }

    /**
     * Germany, a bot, holds a third of the player's Poland at the front: the next day it makes its
     * land demand, a prompt that names it.
     */
    private static WarManager.War demand(MatchHarness m) {
        NationInfo ger = m.nation("ger"), pol = m.nation("pol");
        WarManager.War war = takeAThird(m);
        m.days(1);
        m.state().setSpeed(0);
        assertTrue(m.map.demandDialog.visible);
        assertTrue(m.map.demandDialog.message.startsWith(ger.getDisplayName() + " demands the land of " + pol.getDisplayName()));
        return war;
    }

    /** Germany declares on the player's Poland and takes a third of it at the front. */
    private static WarManager.War takeAThird(MatchHarness m) {
        NationInfo ger = m.nation("ger"), pol = m.nation("pol");
        WarManager world = m.map.world;
        WarManager.War war = world.declareWar(ger.id, pol.id, null, false);
        m.app.frames(2);
        m.map.warCard.dismiss();
        for (int pass = 0; pass < 200 && war.attackerCapturedPixels.size < war.toBase / 3; pass++) {
            for (long key : new java.util.ArrayList<Long>(world.ownerSets.get(pol.id))) {
                if (war.attackerCapturedPixels.size < war.toBase / 3) world.fireAt(ger.id, pol.id, 0f, (int) (key >> 32), (int) key, false, 1f, 1f);
            }
            world.refresh();
        }
        return war;
    }

    /** The demand prompt's offer (the concession painting opens) or its refuse. */
    private static void answer(MatchHarness m, boolean offer) {
        EventDialog d = m.map.demandDialog;
        m.app.frames(1);
        if (offer) m.app.run("tap " + (d.acceptButtonX + d.acceptButtonWidth / 2) + " " + (d.acceptButtonY + d.acceptButtonHeight / 2));
        else m.app.run("tap " + (d.ignoreButtonX + d.ignoreButtonWidth / 2) + " " + (d.ignoreButtonY + d.ignoreButtonHeight / 2));
        m.app.frames(2);
        assertFalse(d.visible);
        assertEquals(offer, m.map.isConcession());
    }

    /**
     * The tool row's plus widens the brush to width px, then one stroke down Poland's land paints
     * it from its west edge (Germany's front) width px east; returns a painted cell Poland holds.
     */
    private static long paint(MatchHarness m, int width) {
        RowRenderer.RowLayout tools = m.map.toolRow();
        for (int size = m.map.brushSize; size < width; size += 2) {
            m.app.run("tap " + (tools.plusX + tools.toggleWidth / 2) + " " + (tools.buttonY + tools.buttonHeight / 2));
        }
        int pol = m.nation("pol").id;
        int[] p = m.pointOn(m.nation("pol"));
        int x = p[0];
        while (owner(m, x - 1, p[1]) == pol) x--;
        m.app.run("drag " + (x + width / 2) + " " + (p[1] - 30) + " " + (x + width / 2) + " " + (p[1] + 100));
        for (long key : m.map.selectedCells) if (m.map.world.colorAt((int) (key >> 32), (int) key) == pol) return key;
        throw new AssertionError("no land Poland holds is painted");
    }

    /** The owner of the map cell under a screen point. */
    private static int owner(MatchHarness m, int x, int y) {
        com.badlogic.gdx.math.Vector3 v = m.map.screenToMap(x, y);
        return m.map.world.ownerAt((int) v.x, (int) (m.map.mapSize.height - v.y));
    }

    /** The concession bar's confirm, where drawn, then the board's sign. */
    private static void confirm(MatchHarness m) {
        MapScreen.BarLayout bar = m.map.buildLayout();
        m.app.run("tap " + (bar.score + bar.buttonWidth / 2) + " " + (bar.bodyY + bar.bodyHeight / 2));
        assertTrue(m.map.optionDialog.message.startsWith("Cede this land to " + m.nation("ger").getDisplayName()));
        ok(m);
    }

    /** The concession bar's Select all. */
    private static void selectAll(MatchHarness m) {
        MapScreen.BarLayout bar = m.map.buildLayout();
        m.app.run("tap " + (bar.ammo + bar.buttonWidth / 2) + " " + (bar.bodyY + bar.bodyHeight / 2));
    }

    @Test
    public void botsDemandIsAnsweredByCedingThePaintedLand() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        answer(m, true);
        // the occupied land and a strip east of it: worth the demand and over half of its cells,
        // short of half of Poland
        long held = paint(m, 28);
        confirm(m);
        assertTrue(war.ended);
        assertFalse(m.map.world.isAtWar(m.nation("ger").id, m.nation("pol").id));
        assertEquals(m.nation("ger").id, m.map.world.ownerAt((int) (held >> 32), (int) held));
    }

    @Test
    public void refusedDemandIsAskedAgainAfterTheCooldown() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        // refused at the prompt: the war goes on, and Germany asks again once 30 days are over
        answer(m, false);
        assertTrue(!war.ended && !war.hasDemand);
        askedAgainAfterTheCooldown(m);
        m.state().setSpeed(0);
        // the painting's Back with nothing ceded refuses it the same way
        answer(m, true);
        MapScreen.BarLayout bar = m.map.buildLayout();
        m.app.run("tap " + (bar.backButtonY + bar.buttonWidth / 2) + " " + (bar.bodyY + bar.bodyHeight / 2));
        m.app.frames(2);
        assertTrue(!m.map.isConcession() && !war.ended && !war.hasDemand);
        askedAgainAfterTheCooldown(m);
    }

    @Test
    public void selectAllPicksTheDemandedLand() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        answer(m, true);
        // the bar's Select all selects the land Germany held at its demand, all of the demand
        selectAll(m);
        assertEquals(war.minSize, m.map.selectedCells.size());
        for (long key : m.map.selectedCells) assertTrue(war.attackerCapturedPixels.contains(key));
        confirm(m);
        assertTrue(war.ended);
    }

    @Test
    public void selectAllMeetsADemandWithACutOffPart() {
        MatchHarness m = MatchHarness.start("pol");
        NationInfo ger = m.nation("ger"), pol = m.nation("pol");
        WarManager world = m.map.world;
        WarManager.War war = takeAThird(m);
        // a cell Germany took at the edge of its gains goes back to Poland, which retakes the land
        // round it: the cell stays in Germany's gains, cut off from Germany's land
        long cut = 0;
        for (app.core.LongSet.LongSetIterator it = war.attackerCapturedPixels.iterator(); it.hasNext && cut == 0; ) {
            long key = it.next();
            if (world.colorAt((int) (key >> 32) + 1, (int) key) == pol.id) cut = key;
        }
        int cx = (int) (cut >> 32), cy = (int) cut;
        world.transferTiles(pol.id, ger.id, java.util.Collections.singleton(cut));
        world.fireAt(pol.id, ger.id, 0f, cx, cy, false, 1f, 1f);
        m.days(1);
        m.state().setSpeed(0);
        assertTrue(m.map.demandDialog.visible);
        // the demand is met by Select all and Sign
        answer(m, true);
        selectAll(m);
        assertTrue(m.map.selectedCells.contains(cut));
        confirm(m);
        assertTrue(war.ended);
    }

    @Test
    public void selectAllMeetsADemandWhoseValueMoved() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        // the war runs on for days with the prompt up, and the demanded land's value moves
        m.state().setSpeed(1);
        m.days(3);
        m.state().setSpeed(0);
        // Select all and Sign still meet the demand, and the board's OK signs the cession
        answer(m, true);
        selectAll(m);
        confirm(m);
        assertTrue(war.ended);
        assertNotNull(war.cededPixels);
    }

    @Test
    public void selectAllMeetsADemandWithCellsAThirdNationTook() {
        MatchHarness m = MatchHarness.start("pol");
        NationInfo ger = m.nation("ger"), ita = m.nation("ita");
        WarManager world = m.map.world;
        WarManager.War war = demand(m);
        // Italy, at war with Germany, takes demanded land of Poland's at its border: the board's OK
        // can't take those cells
        world.declareWar(ita.id, ger.id, null, false);
        for (app.core.LongSet.LongSetIterator it = war.attackerCapturedPixels.iterator(); it.hasNext; ) {
            long key = it.next();
            if (world.tryFlipTile((int) (key >> 32), (int) key, ita.id, ger.id)) {
                world.fireAt(ita.id, ger.id, 0f, (int) (key >> 32), (int) key, false, 1f, 1f);
                break;
            }
        }
        // Select all, Sign and OK sign the offer less those cells
        answer(m, true);
        selectAll(m);
        java.util.Set<Long> offer = new java.util.HashSet<Long>(m.map.selectedCells);
        assertTrue(offer.removeIf(key -> world.colorAt((int) (key >> 32), (int) (long) key) == ita.id));
        confirm(m);
        assertTrue(war.ended);
        assertTrue(offer.equals(war.cededPixels));
    }

    /** No prompt for the 30 days' cooldown, then the bot asks again. */
    private static void askedAgainAfterTheCooldown(MatchHarness m) {
        m.state().setSpeed(8);
        m.days(29);
        assertFalse(m.map.demandDialog.visible);
        m.days(2);
        assertTrue(m.map.demandDialog.visible);
    }

    @Test
    public void secondDemandWaitsForTheCession() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        answer(m, true);
        // Italy lands in Poland and takes a third of it while the painting is up: its demand waits
        NationInfo ita = m.nation("ita"), pol = m.nation("pol");
        WarManager world = m.map.world;
        WarManager.War second = world.declareWar(ita.id, pol.id, null, false);
        m.app.frames(2);
        m.map.warCard.dismiss();
        for (long key : new java.util.TreeSet<Long>(world.ownerSets.get(pol.id))) {
            if (second.attackerCapturedPixels.size < second.toBase / 3) world.fireAt(ita.id, pol.id, 0f, (int) (key >> 32), (int) key, true, 1f, 1f);
        }
        world.refresh();
        m.state().setSpeed(1);
        m.days(1);
        m.state().setSpeed(0);
        assertTrue(second.hasDemand && m.map.isConcession() && !m.map.demandDialog.visible);
        // the bar's Select all and Sign, the board's OK cede Germany's land; then Italy's prompt comes
        selectAll(m);
        confirm(m);
        assertTrue(war.ended && !m.map.isConcession() && m.map.demandDialog.visible);
        assertTrue(m.map.demandDialog.message.startsWith(ita.getDisplayName() + " demands the land of " + pol.getDisplayName()));
        answer(m, true);
    }

    @Test
    public void missionOfferWaitsForTheCession() {
        MatchHarness m = MatchHarness.start("pol");
        WarManager.War war = demand(m);
        // the mission offer falls due while the prompt is up: it waits
        GameState state = m.state();
        state.lastMissionOfferDay = state.day - GameState.MISSION_INTERVAL_DAYS;
        state.setSpeed(1);
        m.days(1);
        state.setSpeed(0);
        assertTrue(m.map.demandDialog.visible && !m.map.missionPopup.visible);
        // the prompt's offer, the bar's Select all and Sign, the board's OK cede the land; then the offer comes
        answer(m, true);
        selectAll(m);
        confirm(m);
        assertTrue(war.ended && !m.map.missionPopup.visible);
        state.setSpeed(1);
        m.days(1);
        assertTrue(m.map.missionPopup.visible);
    }
}

/*
 * Job 16: alliances. The diplomacy panel's alliance button opens the alliance view (it drew
 * nothing and failed on a player outside an economic union); naming a new bloc there (the name
 * dialog's callback) sends the invitation, and a country on good terms founds the alliance with
 * the player as its leader. The view's own buttons work by touch (invite, remove a member,
 * disband); the panel's economic button opens the union tab, where a union is founded and its
 * fund is paid out to the members; a coalition forms against an aggressor and asks the player in,
 * and one against the player declares, its prompt (over the war card) taking the tap; a bot ally
 * the player calls to war joins it.
 * The form sliders set the lend-lease amount and the resources sent to an ally by drag, and the
 * doctrine toggle row unfolds the options a leader changes the doctrine from. The rule rows open
 * their editors: the leader changes the obligation and the subsidies, and the union's discount.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.OptionDialog;
import app.editor.WarManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class AllianceTest {

    @Test
    public void allianceViewOpensAndABlocIsFounded() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addDiplomacyPoints(3000);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        for (int i = 0; i < 60 && panel.getAiRelation() < 60; i++) {
            DiplomacyActionsTest.press(m, panel, panel.improveRelationsButton);
            m.app.frames(1);
        }
        DiplomacyActionsTest.press(m, panel, panel.allianceButton);
        m.app.frames(3);
        AllianceView view = m.map.allianceView;
        assertTrue(view.visible);
        assertSame(m.map, m.app.screen());
        assertTrue(view.contentHeight > 0);

        new CreateAllianceCallback(view, "fra", 0, france).accept("Entente");
        m.app.frames(2);
        assertEquals(AllianceHelper.getLeaderName(0, germany), AllianceHelper.getLeaderName(0, france));
        assertEquals("ger", AllianceHelper.getLeaderName(0, france));

        // the diplomacy view's alliance list shows the bloc; its economic tab switches to the unions
        m.map.hidePanels();
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(2);
        AllianceList list = m.map.menu.allianceList;
        assertTrue(list.allianceList.visible);
        m.tap(list.economicTab);
        m.app.frames(2);
        assertEquals(1, list.lastSide);
        assertTrue(list.allianceNames.isEmpty());
        // back on the military tab: the bloc under its leader's name, with its two members
        m.tap(list.militaryTab);
        m.app.frames(2);
        assertEquals(java.util.Arrays.asList("ger"), list.allianceNames);
        assertEquals(java.util.Arrays.asList(2), list.memberCounts);
    }

    @Test
    public void theViewsButtonsInviteRemoveAndDisband() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        CountryState italy = m.state().countries.get("ita");
        germany.addDiplomacyPoints(6000);
        befriend(m, "ita");
        DiplomacyPanel3 panel = befriend(m, "fra");
        DiplomacyActionsTest.press(m, panel, panel.allianceButton);
        m.app.frames(3);
        AllianceView view = m.map.allianceView;

        // a new bloc: the invite asks for its name
        press(m, view, 24, "fra");
        assertTrue(m.map.dialogPanel.active);
        m.app.run("key ENTER");
        m.app.frames(3);
        assertEquals("ger", AllianceHelper.getLeaderName(0, france));
        // in a bloc the invite goes out at once
        press(m, view, 24, "ita");
        m.app.frames(3);
        assertEquals("ger", AllianceHelper.getLeaderName(0, italy));

        // the leader picks a member and removes it (after the confirmation)
        press(m, view, 45, "ita");
        press(m, view, 9, "ita");
        confirm(m);
        assertNull(AllianceHelper.getLeaderName(0, italy));
        assertEquals("ger", AllianceHelper.getLeaderName(0, france));

        press(m, view, 21, null);
        confirm(m);
        assertNull(AllianceHelper.getLeaderName(0, france));
        assertNull(AllianceHelper.getLeaderName(0, germany));
        assertSame(m.map, m.app.screen());
    }

    @Test
    public void anEconomicUnionIsFoundedAndPaysOutItsFund() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addDiplomacyPoints(3000);
        DiplomacyPanel3 panel = befriend(m, "fra");
        assertTrue(panel.btnPlus.visible);
        DiplomacyActionsTest.press(m, panel, panel.btnPlus);
        m.app.frames(3);
        AllianceView view = m.map.allianceView;
        assertTrue(view.visible);
        assertEquals(1, view.bitmaskTarget);

        press(m, view, 24, "fra");
        m.app.run("key ENTER");
        m.app.frames(3);
        assertEquals("ger", AllianceHelper.getLeaderName(1, france));
        assertEquals("ger", AllianceHelper.getLeaderName(1, germany));
        // the discount row opens its slider; dragged to its middle, it sets the discount alone
        int tariff = germany.econUnionTariff;
        press(m, view, 44, 4, null);
        dragToMiddle(m, view, 26);
        m.app.frames(3);
        assertEquals(50, germany.econUnionDiscount, 3);
        assertEquals(tariff, germany.econUnionTariff);
        // one drag of the tariff slider is one change of the rules: the members pay for it once
        int relation = france.getAiRelation("ger");
        press(m, view, 44, 5, null);
        dragToMiddle(m, view, 29);
        assertEquals(50, germany.econUnionTariff, 3);
        assertEquals(relation - 5, france.getAiRelation("ger"));

        // the tariffs the union collected: the leader's fund, paid out in equal shares each month
        germany.econUnionFund = 9000;
        m.state().setSpeed(8);
        m.days(61 - m.state().day);
        assertEquals(0, germany.econUnionFund);
        // the month's payout stands as the last month's figure (the members' mood reads it)
        assertTrue(france.econFundLast >= 4500);
        assertEquals(france.econFundAll, france.econFundLast);
    }

    @Test
    public void aCoalitionFormsAgainstAnAggressorAndInvitesThePlayer() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(8);
        CountryState germany = m.player();
        CountryState poland = m.state().countries.get("pol");
        poland.addInfamy(20000f);
        m.days(31 - m.state().day % 30);

        int members = 0;
        for (Object o : m.state().countries.values()) {
            if ("pol".equals(((CountryState) o).coalitionAgainst)) members++;
        }
        assertTrue(members >= 2);
        assertTrue(poland.infamy < 20000f);
        EventDialog invitation = m.map.demandDialog;
        assertTrue(invitation.visible);
        assertNull(germany.coalitionAgainst);
        m.app.run("tap " + (invitation.acceptButtonX + invitation.acceptButtonWidth / 2) + " "
                + (invitation.acceptButtonY + invitation.acceptButtonHeight / 2));
        m.app.frames(3);
        assertFalse(invitation.visible);
        assertEquals("pol", germany.coalitionAgainst);
        WarManager world = m.map.world;
        assertTrue(world.isAtWar(m.nation("ger").id, m.nation("pol").id));
    }

    @Test
    public void aCoalitionAgainstThePlayerDeclaresAndItsPromptTakesTheTap() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(8);
        m.player().addInfamy(20000f);
        m.days(31 - m.state().day % 30);
        // the prompt is drawn over the coalition's war card; its button takes the tap
        EventDialog prompt = m.map.demandDialog;
        assertTrue(prompt.visible && m.map.warCard.visible);
        m.app.run("tap " + (prompt.acceptButtonX + prompt.acceptButtonWidth / 2) + " "
                + (prompt.acceptButtonY + prompt.acceptButtonHeight / 2));
        assertFalse(prompt.visible);
    }

    @Test
    public void aBotAllyThePlayerCallsToWarJoinsIt() {
        MatchHarness m = MatchHarness.start("ita");
        m.state().setSpeed(0);
        m.player().addDiplomacyPoints(3000);
        foundBlocWith(m, "pol");
        m.map.allianceView.setVisible(false);
        WarManager world = m.map.world;
        world.declareWar(m.nation("ger").id, m.nation("ita").id, null, false);
        m.app.frames(2);
        WarDeclarationPanel card = m.map.warCard;
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(2);
        m.tap(m.nation("ger"));
        DiplomacyPanel3 panel = m.map.activePanel;
        DiplomacyActionsTest.press(m, panel, panel.callAlliesButton);
        m.app.frames(3);
        // Poland answers as the bot it is: no prompt in the player's name
        assertTrue(world.isAtWar(m.nation("pol").id, m.nation("ger").id));
        assertFalse(m.map.demandDialog.visible);
    }

    @Test
    public void lendLeaseSentFromTheViewShipsUnitsMonthly() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = m.state().countries.get("fra");
        germany.addDiplomacyPoints(3000);
        germany.tanks = 400;
        france.tanks = 0;
        AllianceView view = foundBlocWith(m, "fra");
        assertEquals("ger", AllianceHelper.getLeaderName(0, france));

        // the form: open it, tanks, +5% four times (4 x 20), twelve monthly shipments, send to France
        press(m, view, 44, 12, null);
        press(m, view, 13, 2, null);
        for (int i = 0; i < 4; i++) press(m, view, 16, 0, null);
        press(m, view, 17, 2, null);
        press(m, view, 18, 0, "fra");
        m.app.frames(3);
        assertEquals(320, germany.tanks);
        assertEquals(72, france.tanks);
        CountryState.AidShipment lease = germany.lendLeases.get(0);
        assertEquals("fra", lease.receiverName);
        assertEquals(11, lease.shipmentsLeft);
        m.state().setSpeed(8);
        m.days(31);
        assertEquals(240, germany.tanks);
        assertEquals(10, lease.shipmentsLeft);

        // the diplomacy panel's lend-lease button (shown for an ally) opens the form on that country
        view.setVisible(false);
        m.state().setSpeed(0);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        assertTrue(panel.lendLeaseButton.visible);
        DiplomacyActionsTest.press(m, panel, panel.lendLeaseButton);
        m.app.frames(3);
        assertTrue(view.visible && view.lendLeaseFormOpen);
        assertEquals("fra", view.lendLeaseTarget);
    }

    @Test
    public void slidersSetTheLendLeaseAmountAndTheResourcesSentToAnAlly() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState italy = m.state().countries.get("ita");
        germany.addDiplomacyPoints(6000);
        germany.tanks = 400;
        germany.addResourceAmount("oil", 300);
        germany.addResourceAmount("steel", 1000);
        befriend(m, "ita");
        AllianceView view = foundBlocWith(m, "fra");
        press(m, view, 24, "ita");
        m.app.frames(3);

        // the lend-lease form: tanks, the amount slider dragged to its middle
        press(m, view, 44, 12, null);
        press(m, view, 13, 2, null);
        dragToMiddle(m, view, 14);
        assertEquals(200, view.lendLeaseAmount, 3);

        // the economic tab's resources form: open it, the arrow to the next ally, steel, the slider to its middle
        view.setVisible(false);
        m.tap(m.nation("fra"));
        DiplomacyActionsTest.press(m, m.map.activePanel, m.map.activePanel.btnPlus);
        m.app.frames(3);
        press(m, view, 44, 13, null);
        press(m, view, 35, -1, null);
        press(m, view, 36, view.resourceKeys.indexOf("steel"), null);
        dragToMiddle(m, view, 37);
        long sent = view.sendAmount;
        assertEquals(500, sent, 5);
        press(m, view, 40, "ita");
        m.app.frames(3);
        assertEquals(1000 - sent, germany.getResourceAmount("steel"));
        assertEquals(sent, italy.getResourceAmount("steel"));
    }

    @Test
    public void theDoctrineToggleShowsTheOptionsAndTheLeaderChangesIt() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        germany.addDiplomacyPoints(6000);
        AllianceView view = foundBlocWith(m, "fra");
        // a doctrine set over a year ago: the options stay folded behind the toggle row, which
        // folds them back when tapped again
        germany.allianceDoctrine = 1;
        germany.allianceDoctrineDay = m.state().day - 400;
        press(m, view, 44, 10, null);
        assertTrue(view.doctrineExpanded);
        press(m, view, 44, 10, null);
        assertFalse(view.doctrineExpanded);
        press(m, view, 44, 10, null);
        press(m, view, 4, 2, null);
        confirm(m);
        assertEquals(2, germany.allianceDoctrine);
    }

    @Test
    public void theLeaderChangesTheObligationAndTheSubsidiesFromTheCharterRows() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        germany.addDiplomacyPoints(3000);
        AllianceView view = foundBlocWith(m, "fra");
        boolean allWars = germany.isAllianceMandatoryWar();
        int subsidies = germany.getAllianceSubsidiesPercent();
        // the obligation row opens its editor; the other choice is picked
        press(m, view, 44, 1, null);
        press(m, view, 3, allWars ? 0 : 1, null);
        // the subsidies row opens the slider; its + twice
        press(m, view, 44, 2, null);
        press(m, view, 43, 0, null);
        press(m, view, 43, 0, null);
        m.app.frames(3);
        assertEquals(!allWars, germany.isAllianceMandatoryWar());
        assertEquals(subsidies + 20, germany.getAllianceSubsidiesPercent());
        // its - four times: a negative subsidy (the leader taxes the members) is kept
        for (int i = 0; i < 4; i++) press(m, view, 42, 0, null);
        m.app.frames(3);
        assertEquals(subsidies - 20, germany.getAllianceSubsidiesPercent());
    }

    @Test
    public void theWarsSectionShowsAnAllysWarAndItsRowsJoinAndCallAllies() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        m.player().addDiplomacyPoints(6000);
        befriend(m, "pol");
        AllianceView view = foundBlocWith(m, "fra");
        // the bloc's obligation: all wars (so the allies called answer)
        press(m, view, 44, 1, null);
        press(m, view, 3, 1, null);
        // Italy attacks France, then Poland joins the bloc
        WarManager world = m.map.world;
        world.declareWar(m.nation("ita").id, m.nation("fra").id, null, false);
        press(m, view, 24, "pol");
        m.app.frames(3);
        // back up to the wars section at the top: the row for Italy joins the war (confirmed)
        m.app.run("drag 400 150 400 650");
        m.app.run("drag 400 150 400 650");
        press(m, view, 5, "ita");
        CountryState italy = m.state().countries.get("ita");
        CountryState france = m.state().countries.get("fra");
        // the confirmation and the toast name the enemy as the one fought, France as the ally
        assertEquals("Join the war against " + italy.getLocalizedName() + "?", m.map.optionDialog.title);
        assertEquals("You will join the war on the side of " + france.getLocalizedName() + ".", m.map.optionDialog.message);
        confirm(m);
        assertTrue(world.isAtWar(m.nation("ger").id, m.nation("ita").id));
        assertEquals("You joined " + france.getLocalizedName() + " in the war against " + italy.getLocalizedName(),
                CovertOpsTest.toast(m.map));
        // past the war card (to the military map) and back in the view: the row calls the allies, Poland joins
        WarDeclarationPanel card = m.map.warCard;
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
        assertFalse(world.isAtWar(m.nation("pol").id, m.nation("ita").id));
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.app.frames(2);
        m.tap(m.nation("fra"));
        DiplomacyActionsTest.press(m, m.map.activePanel, m.map.activePanel.allianceButton);
        m.app.frames(3);
        press(m, view, 6, "ita");
        m.app.frames(3);
        assertTrue(world.isAtWar(m.nation("pol").id, m.nation("ita").id));
    }

    /** Opens the diplomacy panel on the nation and improves relations to 60. */
    private static DiplomacyPanel3 befriend(MatchHarness m, String tag) {
        m.tap(m.nation(tag));
        DiplomacyPanel3 panel = m.map.activePanel;
        for (int i = 0; i < 60 && panel.getAiRelation() < 60; i++) {
            DiplomacyActionsTest.press(m, panel, panel.improveRelationsButton);
            m.app.frames(1);
        }
        return panel;
    }

    /** Founds a military bloc with the nation from its diplomacy panel (the invite, its name as given). */
    private static AllianceView foundBlocWith(MatchHarness m, String tag) {
        DiplomacyPanel3 panel = befriend(m, tag);
        DiplomacyActionsTest.press(m, panel, panel.allianceButton);
        m.app.frames(3);
        AllianceView view = m.map.allianceView;
        press(m, view, 24, 0, tag);
        m.app.run("key ENTER");
        m.app.frames(3);
        return view;
    }

    /** Taps the view's button (command id, caption or any), scrolling the view up to it. */
    private static void press(MatchHarness m, AllianceView v, int id, String caption) {
        press(m, v, id, -1, caption);
    }

    /** As above, also matching the button's parameter (-1: any). */
    private static void press(MatchHarness m, AllianceView v, int id, int param, String caption) {
        for (int tries = 0; tries < 12; tries++) {
            m.app.frames(1);
            for (int i = 0; i < v.hitCount; i++) {
                AllianceView.HitArea a = v.hitAreas.get(i);
                if (a.id == id && (param < 0 || a.top == param) && (caption == null || caption.equals(a.caption))
                        && a.height >= 10) {
                    m.app.run("tap " + (a.x + a.width / 2) + " " + (a.y + a.height / 2));
                    return;
                }
            }
            m.app.run("drag 400 400 400 200");
        }
        throw new AssertionError("no button " + id + " " + caption);
    }

    /** Drags the view's slider (command id) from its start to its middle, scrolling the view up to it. */
    private static void dragToMiddle(MatchHarness m, AllianceView v, int id) {
        for (int tries = 0; tries < 12; tries++) {
            m.app.frames(1);
            for (int i = 0; i < v.hitCount; i++) {
                AllianceView.HitArea a = v.hitAreas.get(i);
                if (a.id == id && a.height >= 10) {
                    int y = a.y + a.height / 2;
                    m.app.run("drag " + (a.x + 2) + " " + y + " " + (a.x + a.width / 2) + " " + y);
                    return;
                }
            }
            m.app.run("drag 400 400 400 200");
        }
        throw new AssertionError("no slider " + id);
    }

    /** The confirmation's OK. */
    private static void confirm(MatchHarness m) {
        OptionDialog board = m.map.optionDialog;
        assertTrue(board.active);
        m.app.frames(2);
        m.app.run("tap " + (board.okX + 5) + " " + (board.okY + 5));
        m.app.frames(3);
    }
}

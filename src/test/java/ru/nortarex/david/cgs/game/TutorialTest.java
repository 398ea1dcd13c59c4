/*
 * Job 9: the tutorial. The tutorial match (started as the title menu's tutorial button starts it,
 * from behind the genuine lock) opens its first chapter once the player's country is picked; the
 * player follows each step's hint, drawn over the match, with taps: the HUD's upgrades button,
 * the player's land in the economy view (which earns gold), the buy button of each building the
 * tutorial brings up, the upgrades menu's production and technology pages and two technologies,
 * the institutions of the player's own country, trade and diplomacy, and the player's land in
 * the diplomacy view; "tap to continue" steps take a tap on their hint. The later chapters follow:
 * the own country's tax slider, the pick of the nation the hint names, that nation's war button
 * (justify, then declare), attacks, the attack plan, the war report's peace button and the peace
 * conference, up to the tutorial's finish dialog; where a step's hint points, the tap goes there.
 * The dialog's Keep playing stops the tutorial, gives back the player's values from before it and
 * leaves the match running; its Main menu leads to the title menu.
 * In any match, the player's war opens the war chapter, whose attack step counts the attacks.
 */
package ru.nortarex.david.cgs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.Navigator;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.UpgradesModal;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class TutorialTest {

    /** The current step is the one with the tag, and its hint is drawn with its text. */
    private static void shown(MatchHarness m, String tag) {
        Analytics step = TutorialManager.getInstance().currentStep();
        assertEquals(tag, step.targetTag);
        ControlPanel hint = m.map.tutorialPanel;
        assertTrue(hint.panelWidth > 0);
        assertEquals(step.text.length(), hint.textLength);
    }

    /** A "tap to continue" step: a tap on its hint. */
    private static void tapHint(MatchHarness m, String tag) {
        shown(m, tag);
        ControlPanel hint = m.map.tutorialPanel;
        m.putOffersAway();
        m.app.run("tap " + (int) (hint.panelX + hint.panelWidth / 2) + " " + (int) (hint.panelY + hint.panelHeight / 2));
    }

    private static BaseActor row(CGSUpgradesMenu menu, String id) {
        for (BaseActor a : menu.children) if (id.equals(a.title)) return a;
        throw new AssertionError("no row " + id);
    }

    @Test
    public void everyChapterFollowedToItsEnd() {
        followToTheFinish(true);
    }

    /** The same way to the finish dialog, whose Main menu stops the tutorial for the title menu. */
    @Test
    public void finishDialogsMainMenuLeadsToTheTitleMenu() {
        followToTheFinish(false);
    }

    private void followToTheFinish(boolean keepPlaying) {
        MatchHarness m = MatchHarness.openTutorial();
        NationInfo poland = m.nation("pol");
        CountryState me = m.state().countryMap.get(poland.name);
        m.pick("pol");
        long startGold = me.getGold();
        m.play();
        TutorialManager tutorial = TutorialManager.getInstance();
        assertTrue(tutorial.isActive());

        shown(m, "nav_upgrades");
        m.tap(m.map.menu.findWidget("nav_upgrades"));
        assertEquals(Navigator.ScreenType.ECONOMY, Navigator.getInstance().screenType);
        shown(m, "map_eco_own");
        long gold = me.getGold();
        for (int i = 0; i < 5; i++) m.tap(poland);
        assertTrue(me.getGold() > gold);

        // each purchase step brings up its building's buy dialog; its Buy button buys
        CGSUpgradesMenu menu = m.map.upgradesMenu;
        UpgradesModal buy = menu.activeModal;
        int clickPower = me.clickPowerLevel;
        for (String tag : new String[] {"upg_click_power", "upg_iron_mine", "upg_steel_mill", "upg_weapons_factory"}) {
            shown(m, tag);
            assertTrue(buy.shown);
            m.tap(buy.buyButton);
        }
        assertEquals(clickPower + 1, me.clickPowerLevel);

        // the menu's page tabs: upgrades, production, technology
        shown(m, "tab_production");
        m.tap(menu.children.get(1));
        shown(m, "topbar_research");
        m.tap(menu.children.get(2));
        for (String tech : new String[] {"tech_armor", "tech_aviation"}) {
            shown(m, tech);
            // the epoch's list is dragged up until the technology's row shows; the hint points at it
            for (int i = 0; i < 10 && !row(menu, tech).visible; i++) m.app.run("drag 140 380 140 230");
            tapPointed(m);
            // the research panel shows it; its research button researches it
            m.tap(m.map.researchPanel.researchButton);
            assertTrue(TutorialManager.isResearched(tech));
        }
        shown(m, "upg_close_btn");
        m.tap(m.map.menu.findWidget("nav_map"));

        // the diplomacy view opens on the player's own country; its side button opens the institutions
        shown(m, "topbar_course");
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        m.tap(m.map.activePanel.btnOk);
        tapHint(m, "course_goals");
        tapHint(m, "course_tree");
        shown(m, "course_close");
        app.ui.CourseView.Rect close = m.map.courseView.cardRect;
        m.app.run("tap " + (close.x + close.width / 2) + " " + (close.y + close.height / 2));
        tapHint(m, "topbar_speed");
        shown(m, "nav_trade");
        m.tap(m.map.menu.findWidget("nav_trade"));
        tapHint(m, "trade_finder");
        shown(m, "nav_diplomacy");
        m.tap(m.map.menu.findWidget("nav_diplomacy"));
        shown(m, "map_dip_own");
        for (int i = 0; i < 3; i++) m.tap(poland);
        assertTrue(tutorial.isCompleted("INTRO"));

        // the own country's chapter: its tax slider, scrolled into view, is dragged where the hint points
        shown(m, "dip_tax");
        int[] at = pointed(m);
        m.app.run("drag " + at[0] + " " + at[1] + " " + (at[0] + 80) + " " + at[1] + " 6");
        tapHint(m, "dip_spending");
        tapHint(m, "dip_rev_risk");
        tapHint(m, "dip_budget");
        // the nation the hint names is picked by a tap on its land
        shown(m, "dip_select_other");
        NationInfo target = m.map.world.findPlayerByName(tutorial.targetCountry);
        // the map pans to it: the tap waits until it is at rest
        for (int i = 0; i < 120 && m.map.camera.position.dst(m.map.cameraTarget.x, m.map.cameraTarget.y, m.map.camera.position.z) > 0.5f; i++) {
            m.app.frames(1);
        }
        // a tap on another country's land (France, beside the target) shows it; the step still waits for the target
        m.tap(m.nation("fra"), target);
        shown(m, "dip_select_other");
        m.tap(target);
        assertTrue(tutorial.isCompleted("DIPLOMACY_OWN"));

        // the other country's chapter: its panel's war button justifies a war, then declares it
        tapHint(m, "dip_finance");
        tapHint(m, "dip_ultimatum");
        shown(m, "dip_justify_war_done");
        app.ui.DiplomacyPanel3 panel = m.map.activePanel;
        // the panel is dragged up until its war button shows
        ui.cell.BaseActor button = panel.declareWarButton;
        for (int i = 0; i < 10 && button.y + button.height > panel.y + panel.getHeight(); i++) m.app.run("drag 1000 600 1000 300 8");
        tapPointed(m);
        app.editor.OptionDialog dialog = m.map.optionDialog;
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        shown(m, "dip_declare_war_done");
        tapPointed(m);
        assertTrue(tutorial.isCompleted("DIPLOMACY_OTHER"));

        // the war chapter: the war card leads to the military view; attacks, the attack plan and
        // more attacks until the war can be dictated; the war report's peace button opens the
        // conference, where a stroke takes land and Sign signs it
        app.ui.WarDeclarationPanel card = m.map.warCard;
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
        tapHint(m, "mil_strength");
        for (int i = 0; i < 10; i++) m.tap(target, poland);
        shown(m, "plan_attack");
        tapPointed(m);
        for (int i = 0; i < 400 && "war_ready".equals(tutorial.currentStep().targetTag); i++) m.tap(target, poland);
        // the push passes at its card's goal, "Captured 25% of 25%"
        assertTrue(tutorial.findFrontEntry().progress < 0.3f);
        shown(m, "wr_dictate");
        m.tap(m.map.menu.findWidget("nav_military"));
        m.tap(m.map.militaryPanel.children.get(0));
        m.tap(m.map.militaryPanel.children.get(1));
        m.app.frames(60);
        tapPointed(m);
        shown(m, "peace_select_all");
        at = m.pointOn(target, poland);
        m.app.run("drag " + at[0] + " " + at[1] + " " + (at[0] - 40) + " " + at[1]);
        shown(m, "peace_sign");
        tapPointed(m);
        m.app.frames(1);
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        assertTrue(tutorial.isCompleted("TERRITORY_CAPTURE"));

        // the closing chapter's notes, then the tutorial's finish dialog
        tapHint(m, "map_fin_own");
        tapHint(m, "land_chip");
        tapHint(m, null);
        assertTrue(tutorial.isCompleted("TUTORIAL_COMPLETE"));
        assertTrue(m.map.board.active);
        if (!keepPlaying) {
            m.app.run("tap " + (dialog.cancelX + dialog.buttonWidth / 2) + " " + (dialog.cancelY + dialog.buttonHeight / 2));
            m.app.frames(30);
            assertTrue(!tutorial.running && !m.state().tutorialsAllowed);
            assertTrue(m.app.screen() instanceof app.editor.MainMenuScreen);
            return;
        }

        // Keep playing: the tutorial stops, the player's values from before it are back, the match runs on
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        assertTrue(!m.map.board.active && tutorial.currentStep() == null);
        assertEquals(startGold, me.getGold());
        assertEquals(clickPower + 1, me.clickPowerLevel);
        int day = m.state().day;
        m.days(1);
        assertTrue(m.app.screen() == m.map && m.state().day > day);
    }

    /** Where the current step's hint points (its arrow shows): the middle of its highlight, on screen. */
    private static int[] pointed(MatchHarness m) {
        com.badlogic.gdx.math.Rectangle r = m.map.tutorialPanel.targetHighlightRect;
        assertTrue(m.map.tutorialPanel.arrowSide >= 0 && r.y + r.height / 2 < ru.nortarex.david.cgs.StartHarness.HEIGHT);
        return new int[] {(int) (r.x + r.width / 2), (int) (r.y + r.height / 2)};
    }

    /** A tap where the current step's hint points. */
    private static void tapPointed(MatchHarness m) {
        int[] at = pointed(m);
        m.app.run("tap " + at[0] + " " + at[1]);
    }

    /** In any match the player's war opens the tutorial's war chapter, whose attack step counts the attacks. */
    @Test
    public void warChapterCountsTheAttacks() {
        MatchHarness m = MatchHarness.start("ger");
        // a player with the tutorial's hints on
        m.state().tutorialsAllowed = true;
        NationInfo germany = m.nation("ger"), france = m.nation("fra");
        m.map.world.declareWar(germany.id, france.id, null, false);
        m.app.frames(2);
        // the war card's button leads to the military view
        app.ui.WarDeclarationPanel card = m.map.warCard;
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
        tapHint(m, "mil_strength");
        // the attack step brings the enemy into view
        m.app.frames(60);
        Analytics attack = TutorialManager.getInstance().currentStep();
        assertEquals(Analytics.EventCategory.ATTACK_ENEMY, attack.category);
        m.tap(france, germany);
        assertEquals(1, attack.count);
    }
}

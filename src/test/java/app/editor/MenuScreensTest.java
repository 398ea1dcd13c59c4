/*
 * Drives the title menu's screens through a StartHarness, or a MatchHarness's app, with taps,
 * drags, keys and frame steps, then checks screen fields, game singletons and the Android
 * SharedPreferences the game writes. The harness field is the shared state: each test sets it,
 * through TitleMenu.open or a match's app, before the helpers tap, menu, open and leave read it.
 * open reaches a screen through the main menu's labelled buttons, and leave ends a match through
 * the pause menu so a test can go on to the title menu. Some tests null a singleton's instance
 * first so that the next getInstance builds it again.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.draw.BackgroundManager;
import app.game.Achievements;
import app.game.GameStatistics;
import app.game.TradeRules;
import app.ui.ModsScreen;
import com.badlogic.gdx.files.FileHandle;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ui.settings.ToggleWidget;

/**
 * The title menu's screens (jobs 45 to 51): settings, the privacy options form, achievements,
 * statistics with the recap, help with its mini-game, the mods list and the menu backgrounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MenuScreensTest {

    /**
     * The app every helper drives; a test must assign it before tapping, and a match test points
     * it at the match's own app.
     */
    private StartHarness harness;

    /**
     * Passes the actor's whole box to TitleMenu.tap, so the helpers tap by bounds rather than by a
     * fixed point.
     */
    private void tap(BaseActor actor) {
        TitleMenu.tap(harness, actor.x, actor.y, actor.width, actor.height);
    }

    /**
     * Casts the current screen, so it fails with a ClassCastException unless the title menu is
     * showing.
     */
    private MainMenuScreen menu() {
        return (MainMenuScreen) harness.screen();
    }

    /**
     * Looks the button up by the slot's index in buttonLabels (an unknown label gives -1 and
     * buttons.get throws), waits two frames for the screen change, and names the screen that
     * opened instead if the type is wrong.
     */
    private <T> T open(String slot, Class<T> type) {
        MainMenuScreen menu = menu();
        tap(menu.buttons.get(menu.buttonLabels.indexOf(slot)));
        harness.frames(2);
        assertTrue(slot + " opened " + harness.screen(), type.isInstance(harness.screen()));
        return type.cast(harness.screen());
    }

    /**
     * Mode 0 is the private store of the Robolectric application, the same file the game persists
     * to, so checks read what was saved rather than in-memory state.
     */
    private static SharedPreferences store(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Matches on the translated label, so it follows LanguageManager's current language; the first
     * matching toggle is returned, and an AssertionError is thrown if there is none.
     */
    private static ToggleWidget toggle(GameScreen settings, String key) {
        for (BaseActor item : settings.scroller.items) {
            if (item instanceof ToggleWidget && LanguageManager.get(key).equals(((ToggleWidget) item).label)) {
                return (ToggleWidget) item;
            }
        }
        throw new AssertionError("no toggle " + key);
    }

    /** Job 45: a change is saved by apply and dropped by back. */
    @Test
    public void settingsApplySavesAndBackDiscards() {
        harness = TitleMenu.open();
        GameSettings settings = GameSettings.getInstance();
        // The starting value is captured so the test holds whichever way notifications began.
        boolean before = settings.notifications;

        GameScreen screen = open("settings", GameScreen.class);
        tap(toggle(screen, "settings_notifications"));
        assertEquals(!before, settings.notifications);
        // Back must undo the in-memory flip and write nothing: the key stays absent from the
        // store.
        tap(screen.layout.backButton);
        assertTrue(harness.screen() instanceof MainMenuScreen);
        assertEquals(before, settings.notifications);
        assertFalse(store("CGS_Settings").contains("notifications"));

        screen = open("settings", GameScreen.class);
        tap(toggle(screen, "settings_notifications"));
        tap(screen.layout.applyButton);
        // The default passed to getBoolean is the old value, so a missing key fails the check just
        // as an unflipped one would.
        assertEquals(!before, store("CGS_Settings").getBoolean("notifications", before));
        assertFalse(settings.hasChanges());
        // The hardware BACK key after apply returns to the menu without exiting the app, and the
        // applied value stays.
        harness.run("key BACK");
        assertTrue(harness.screen() instanceof MainMenuScreen);
        assertFalse(harness.exited());
        assertEquals(!before, settings.notifications);
    }

    /** Job 45 in a match: the pause menu's settings row opens the settings popup over the map; apply saves, back closes it. */
    @Test
    public void inGameSettingsPopupAppliesAndCloses() {
        ru.nortarex.david.cgs.MatchHarness match = ru.nortarex.david.cgs.MatchHarness.start("ger");
        harness = match.app;
        MapScreen map = match.map;
        // Escape opens the pause menu over the map.
        harness.run("key ESCAPE");
        assertTrue(map.pauseMenu.visible);
        // The fourth child of the pause menu is the settings row.
        tap(map.pauseMenu.children.get(3));
        app.ui.ScrollPanel popup = map.settingsPanel;
        assertTrue(popup.visible);
        assertFalse(map.pauseMenu.visible);
        assertSame(map, harness.screen());

        GameSettings settings = GameSettings.getInstance();
        boolean before = settings.notifications;
        ToggleWidget notifications = null;
        // Unlike the toggle helper, this loop keeps the last matching toggle in the popup's item
        // group.
        for (BaseActor item : popup.itemGroup.items) {
            if (item instanceof ToggleWidget && LanguageManager.get("settings_notifications").equals(((ToggleWidget) item).label)) {
                notifications = (ToggleWidget) item;
            }
        }
        assertNotNull(notifications);
        tap(notifications);
        assertEquals(!before, settings.notifications);
        tap(popup.contentLayout.applyButton);
        assertEquals(!before, store("CGS_Settings").getBoolean("notifications", before));
        tap(popup.contentLayout.backButton);
        assertFalse(popup.visible);
        assertEquals(!before, settings.notifications);
        assertSame(map, harness.screen());
    }

    /** Job 46: the settings' privacy options row opens the consent service's form. */
    @Test
    public void privacyOptionsFormOpensFromSettings() {
        harness = TitleMenu.open();
        GameScreen screen = open("settings", GameScreen.class);
        TextButton edit = null;
        for (BaseActor item : screen.scroller.items) {
            if (item instanceof TextButton && LanguageManager.get("settings_edit").equals(((TextButton) item).text2)) {
                edit = (TextButton) item;
            }
        }
        assertNotNull("no privacy options row", edit);
        // The row is at the end of the page: the page is dragged up until it shows.
        int x = screen.layout.panelX + screen.layout.panelWidth / 2;
        // Ten pixels above the bottom of the content area; each drag pulls the page up 150 pixels.
        int bottom = screen.layout.getContentTop() + screen.layout.contentHeight - 10;
        // At most five drags, each followed by 30 frames for the scroll to settle, stopping as
        // soon as the row is visible.
        for (int i = 0; i < 5 && !edit.visible; i++) {
            harness.run("drag " + x + " " + bottom + " " + x + " " + (bottom - 150));
            harness.frames(30);
        }
        assertTrue(edit.visible);
        // Clearing the log first means only lines written by this tap can satisfy the
        // ConsentManager check.
        ShadowLog.clear();
        tap(edit);
        assertFalse(ShadowLog.getLogsForTag("ConsentManager").isEmpty());
        assertSame(screen, harness.screen());
    }

    /** Leaves the match through the pause menu's main menu and its confirmation, for the title menu. */
    private void leave(MatchHarness match) {
        // Points the helpers at the match's app, so tap works before the title menu exists.
        harness = match.app;
        tap(match.map.hud.findWidget("pause"));
        harness.frames(30);
        // The fifth child of the pause menu is its main-menu row; the confirmation that follows is
        // tapped just inside its OK button's corner.
        tap(match.map.pauseMenu.children.get(4));
        harness.frames(2);
        OptionDialog ask = match.map.optionDialog;
        harness.run("tap " + (ask.okX + 5) + " " + (ask.okY + 5));
        // Leaving saves the match, so this waits up to 300 frames for GameFlags.saveInProgress to
        // clear before the title menu can be checked.
        for (int i = 0; i < 300 && GameFlags.saveInProgress; i++) harness.frames(1);
        assertTrue(harness.screen() instanceof MainMenuScreen);
    }

    /**
     * Job 47: the days of a match count for Veteran; an unlocked achievement shows among the
     * unlocked ones; a category chip filters the list, and the Economy one lists Idle Empire.
     */
    @Test
    public void achievementsListUnlockedAndFilterByCategory() {
        // A fresh Achievements instance keeps earlier tests' unlocks out of the counts.
        Achievements.instance = null;
        MatchHarness match = MatchHarness.start("pol");
        match.days(3);
        // The day after three simulated days is what Veteran's progress must equal.
        int day = match.state().day;
        leave(match);
        Achievements.getInstance().unlock("ach_fashionista");
        MainMenuScreen menu = menu();
        TitleMenu.tap(harness, menu.achievementButton.x, menu.achievementButton.y,
                menu.achievementButton.size, menu.achievementButton.size);
        harness.frames(2);
        AchievementScreen screen = (AchievementScreen) harness.screen();
        // Only ach_fashionista was unlocked here, so exactly one is expected.
        assertEquals(1, screen.unlockedCount);
        assertEquals(Achievements.getInstance().entries.size(), screen.totalCount);

        // Filter chips are indexed one above the category ordinals, while selectedFilter holds the
        // ordinal itself.
        int general = Achievements.AchievementCategory.GENERAL.ordinal() + 1;
        TitleMenu.tap(harness, screen.filterX[general], screen.filterY[general], screen.filterWidth[general], screen.rowHeight);
        assertEquals(Achievements.AchievementCategory.GENERAL.ordinal(), screen.selectedFilter);
        String section = null;
        boolean listed = false;
        // Rows with a label are section headers; section keeps the latest one so each achievement
        // row can be checked against the header above it.
        for (AchievementScreen.AchievementRow row : screen.rows) {
            if (row.label != null) {
                section = row.label;
                continue;
            }
            assertEquals(Achievements.AchievementCategory.GENERAL, row.achievement.category);
            if (row.achievement.id.equals("ach_fashionista")) {
                listed = true;
                assertTrue(section, section.startsWith(LanguageManager.translate("ach_section_unlocked")));
            }
            if (row.achievement.id.equals("ach_veteran")) {
                assertEquals(day, row.achievement.progress);
                // Progress text starts with the day count and a space; after day 3 it would begin
                // "3 ".
                assertTrue(row.progressText, row.progressText.startsWith(day + " "));
            }
        }
        assertTrue(listed);

        int economy = Achievements.AchievementCategory.ECONOMY.ordinal() + 1;
        TitleMenu.tap(harness, screen.filterX[economy], screen.filterY[economy], screen.filterWidth[economy], screen.rowHeight);
        boolean idleEmpire = false;
        for (AchievementScreen.AchievementRow row : screen.rows) {
            // Header rows have no achievement, hence the null check.
            idleEmpire |= row.achievement != null && row.achievement.id.equals("ach_afk_empire");
        }
        assertTrue(idleEmpire);
    }

    /**
     * Searches every section for the row whose label is the translated key; an AssertionError is
     * thrown if none matches.
     */
    private static OverlayScreen.StatLine statLine(OverlayScreen screen, String key) {
        for (OverlayScreen.Section section : screen.sections) {
            for (OverlayScreen.StatLine line : section.rows) {
                if (LanguageManager.translate(key).equals(line.labelText)) return line;
            }
        }
        throw new AssertionError("no line " + key);
    }

    /**
     * Job 48: a short match as Poland (a tap on the map, a technology researched, a war won, some
     * days) shows on the statistics after a restart; the recap's slides show it and lead back.
     */
    @Test
    public void statisticsShowLifetimeFiguresAndTheRecapLeadsBack() {
        // Nulled again at the restart, so the statistics screen must read the figures back from
        // storage.
        GameStatistics.instance = null;
        MatchHarness match = MatchHarness.start("pol");
        // With the AI off, only the player's own actions change the figures.
        match.state().aiDisabled = true;
        CountryState me = match.player();
        me.researchQueue.add("tech_masonry");
        // Advances five days at a time, at most 40 times (200 days), until the queued technology
        // is researched.
        for (int i = 0; i < 40 && !me.hasTech("tech_masonry"); i++) match.state().advanceDays(5);

        // a war on Germany: Poland takes land at the front, asks for peace and signs it
        NationInfo pol = match.nation("pol"), ger = match.nation("ger");
        WarManager.War war = match.map.world.declareWar(pol.id, ger.id, null, false);
        match.app.frames(2);
        match.map.warCard.dismiss();
        match.map.hidePanels();
        match.tap(ger, pol);
        // The war's progress and score are set by hand, the score to the number of pixels the
        // attacker captured.
        war.progress = 0.2f;
        war.warScore = war.attackerCapturedPixels.size;
        me.addDiplomacyPoints(100);
        match.map.showResult(war);
        // the report slides in (a day later the war's figures are its own again), then its peace button takes the tap
        for (int i = 0; i < 60 && match.map.peaceDialog.animating; i++) match.app.frames(1);
        match.tap(match.map.peaceDialog.peaceButton);
        match.app.frames(3);
        OptionDialog sign = match.map.optionDialog;
        // Taps the centre of the confirmation's OK button to sign the peace.
        match.app.run("tap " + (sign.okX + sign.buttonWidth / 2) + " " + (sign.okY + sign.buttonHeight / 2));
        assertTrue(war.ended);
        match.days(2);
        leave(match);

        GameStatistics.instance = null;
        harness = TitleMenu.open();
        MainMenuScreen menu = menu();
        TitleMenu.tap(harness, menu.statsButton.x, menu.statsButton.y, menu.statsButton.size, menu.statsButton.size);
        harness.frames(2);
        StatsScreen stats = (StatsScreen) harness.screen();
        // One match as Poland with one won war and one technology: win rate 1 of 1 shows as 100%.
        assertEquals("1", statLine(stats, "stat_games_started").valueText);
        assertEquals("1", statLine(stats, "stat_countries_played").valueText);
        assertEquals("pol", stats.countryCode);
        assertEquals("1", statLine(stats, "stat_wars_won").valueText);
        assertEquals("100%", statLine(stats, "stat_win_rate").valueText);
        assertEquals("1", statLine(stats, "stat_techs_researched").valueText);

        // The first child of the button panel opens the recap.
        tap(stats.buttonPanel.children.get(0));
        harness.frames(2);
        RecapScreen recap = (RecapScreen) harness.screen();
        assertTrue(recap.slides[0].value > 0);
        assertEquals(1, recap.wins);
        // Each Next tap moves one slide on; the tap on the last slide returns to the statistics
        // screen.
        for (int slide = 0; slide < recap.slides.length; slide++) {
            assertEquals(slide, recap.currentSlide);
            TitleMenu.tap(harness, recap.nextButtonX, recap.buttonRowY, recap.nextButtonWidth, recap.buttonHeight);
            harness.frames(1);
        }
        assertTrue(harness.screen() instanceof StatsScreen);
    }

    /** Job 49: a tap on a drifting shape starts the help screen's mini-game; a cleared wave raises the stored rating. */
    @Test
    public void helpMiniGameStartsAndAClearedWaveRaisesTheRating() {
        harness = TitleMenu.open();
        HelpScreen help = open("help", HelpScreen.class);
        harness.frames(5);
        HelpScreen.Silhouette shape = null;
        // Keeps the last shape inside the screen and clear of the 60-pixel band below HEIGHT, so
        // the tap lands on it.
        for (HelpScreen.Silhouette p : help.particles) {
            if (p.x > 0 && p.x < StartHarness.WIDTH && p.y > 0 && p.y < StartHarness.HEIGHT - 60) shape = p;
        }
        assertNotNull("no shape on screen", shape);
        harness.run("tap " + shape.x + " " + shape.y);
        assertTrue(help.waveActive);
        assertTrue(help.waveBanner);

        // Nine shapes of wave 1 count as hit already; the tenth, tapped as it falls, clears it.
        help.waveKills = help.waveQuota - 1;
        HelpScreen.Silhouette falling = null;
        // Steps up to 600 frames until a live shape is at least 40 pixels from both vertical edges
        // of the screen.
        for (int i = 0; i < 600 && falling == null; i++) {
            harness.frames(1);
            for (HelpScreen.Silhouette p : help.particles) {
                if (!p.removed && p.y > 40 && p.y < StartHarness.HEIGHT - 40) falling = p;
            }
        }
        assertNotNull("no shape fell", falling);
        harness.run("tap " + falling.x + " " + falling.y);
        assertEquals(2, help.waveNumber);
        // After 90 frames the rating has risen to 10, both on the screen and in its store.
        harness.frames(90);
        assertEquals(10, help.socialRating);
        assertEquals(10, store("cgs_social_rating").getInt("rating", 0));
    }

    /** Job 50: a mod (a scenario folder that is not built in) is switched off and on in the mods list. */
    @Test
    public void modsAreSwitchedOffAndOn() throws Exception {
        // A fresh TradeRules rereads which mods are switched off.
        TradeRules.instance = null;
        harness = TitleMenu.open();
        File scenarios = new File(ScenarioFileResolver.scenariosRoot, "scenarios");
        File builtIn = new File(scenarios, "1936");
        // Polls up to 200 times, 20 ms apart (about four seconds), for the built-in folder's
        // scenario.txt before copying it.
        for (int i = 0; i < 200 && !new File(builtIn, "scenario.txt").exists(); i++) Thread.sleep(20);
        // A user's mod: another scenario folder beside the built-in one.
        new FileHandle(builtIn).copyTo(new FileHandle(new File(scenarios, "downloads")));
        assertTrue(new File(scenarios, "downloads/1936").renameTo(new File(scenarios, "mymod")));
        assertTrue(new File(scenarios, "downloads").delete());

        ModsScreen mods = open("mods", ModsScreen.class);
        // Only mymod is listed: the built-in 1936 folder is not shown as a mod.
        assertEquals(1, mods.mods.size());
        assertEquals("mymod", mods.selectedMod.folderName);
        TitleMenu.tap(harness, mods.enableX, mods.enableY, mods.enableWidth, mods.enableHeight);
        assertFalse(TradeRules.getInstance().isEnabled("mymod"));
        assertTrue(harness.launcher().getFileStreamPath("disabled_mods.json").exists());
        // As the assertions show, loading with true leaves out switched-off mods and loading with
        // false includes them.
        assertFalse(ids(ScenarioData.loadScenarios(true)).contains("mymod"));
        assertTrue(ids(ScenarioData.loadScenarios(false)).contains("mymod"));

        TitleMenu.tap(harness, mods.enableX, mods.enableY, mods.enableWidth, mods.enableHeight);
        assertTrue(TradeRules.getInstance().isEnabled("mymod"));
        assertTrue(ids(ScenarioData.loadScenarios(true)).contains("mymod"));
    }

    /**
     * Folder names of the loaded scenarios, in load order.
     */
    private static ArrayList<String> ids(ArrayList<ScenarioData> list) {
        ArrayList<String> ids = new ArrayList<>();
        for (ScenarioData s : list) ids.add(s.folderName);
        return ids;
    }

    /**
     * Names of the background manager's entries in order, that is, the menu's current rotation.
     */
    private static ArrayList<String> rotation() {
        BackgroundManager manager = BackgroundManager.getInstance();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < manager.entries.size(); i++) names.add(manager.getName(i));
        return names;
    }

    /** Job 51: the editor hub's backgrounds tab switches a menu background on; the menu's rotation takes it and the choice is stored. */
    @Test
    public void aMenuBackgroundIsSwitchedOnFromTheEditorHub() {
        harness = TitleMenu.open();
        EditorSelectScreen hub = open("editor", EditorSelectScreen.class);
        EditorSelectScreen.MenuButton tab = null;
        for (EditorSelectScreen.MenuButton b : hub.buttons) {
            // Keeps the last hub button whose tooltip is the translated backgrounds label.
            if (LanguageManager.get("editor_hub_backgrounds").equals(b.tooltip)) tab = b;
        }
        assertNotNull(tab);
        TitleMenu.tap(harness, tab.x, tab.y, tab.width, tab.height);
        harness.frames(2);
        BackgroundEditorScreen editor = (BackgroundEditorScreen) harness.screen();
        // The built-in era backgrounds start switched off: the rotation shows the world map alone.
        BackgroundEditorScreen.BackgroundItem first = (BackgroundEditorScreen.BackgroundItem) editor.items.get(0);
        assertFalse(first.enabled);
        assertFalse(rotation().contains(first.name));

        // The toggle's x is midway between the list's inner right edge and its outer edge, tapped
        // in the middle of the first row.
        int toggleX = (editor.listInnerRight() + editor.listX + editor.listWidth) / 2;
        harness.run("tap " + toggleX + " " + (editor.listY + editor.itemHeight / 2));
        assertTrue(first.enabled);
        assertFalse(GameSettings.getInstance().getDisabledBuiltins().contains(first.name));
        // Once switched on, the first background becomes the rotation's only entry.
        assertEquals(java.util.Collections.singletonList(first.name), rotation());

        TitleMenu.tap(harness, editor.backButtonX, editor.backButtonY, editor.backButtonWidth, editor.backButtonHeight);
        harness.frames(2);
        assertSame(hub, harness.screen());
        // The disabled built-ins are stored as a comma-separated list, and the switched-on name
        // must not be in it.
        String stored = store("CGS_Settings").getString("menuBackgroundDisabledBuiltins", null);
        assertNotNull(stored);
        assertFalse(java.util.Arrays.asList(stored.split(",")).contains(first.name));
    }
}

package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.draw.MenuWorldMap;
import app.ui.ModsScreen;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.PatchNotes;
import ui.cell.TextButton;

/**
 * The start and the title menu (the start, jobs 1 to 6): splash, the first run's language choice
 * and age gate, the title menu's buttons, its links and its exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartAndMenuTest {

    private StartHarness harness;

    private void tap(ui.cell.BaseActor actor) {
        TitleMenu.tap(harness, actor.x, actor.y, actor.width, actor.height);
    }

    private void tap(MainMenuScreen.MSButton button) {
        TitleMenu.tap(harness, button.x, button.y, button.size, button.size);
    }

    private static SharedPreferences settingsStore() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CGS_Settings", 0);
    }

    /**
     * Jobs 1 to 3: splash, then on a first run the language choice and the age gate, then the title
     * menu; every image, font, shader and data file these screens load is found by the program's own
     * loaders, which log an error for each one they miss.
     */
    @Test
    public void firstRunChoosesLanguageAndAgeThenTheTitleMenuShows() {
        ShadowLog.clear();
        harness = TitleMenu.firstRun();
        assertTrue(harness.screen() instanceof SplashScreen);
        LazyTexture logo = ImageManager.getImage(ImageAssets.fullLogoStudio);
        logo.ensureLoaded();
        assertTrue("splash logo is the missing-image square", logo.width != 32 || logo.height != 32);
        harness.frames(200);
        LanguageSelectScreen languages = (LanguageSelectScreen) harness.screen();
        assertNotNull(languages.chineseFontFile);
        assertNotNull(languages.japaneseFontFile);
        assertNotNull(languages.koreanFontFile);
        assertNotNull(languages.arabicFontFile);
        assertTrue("the UI font is not the shipped file's", UiDraw.fontMode());
        int english = java.util.Arrays.asList(GameSettings.LANGUAGE_CODES).indexOf("EN");
        tap(languages.languageButtons[english]);
        tap(languages.applyButton);
        harness.frames(2);
        AgeScreen age = (AgeScreen) harness.screen();

        // Confirm is refused until an age is picked.
        tap(age.confirmButton);
        assertSame(age, harness.screen());
        for (int i = 0; i < 16; i++) tap(age.rightButton);
        assertEquals(16, age.age);
        harness.frames(30);
        assertTrue("no silhouette for age 16", age.silhouetteId >= 0);
        tap(age.confirmButton);
        harness.frames(30);
        assertTrue(harness.screen() instanceof MainMenuScreen);
        ArrayList<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN) errors.add(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        assertEquals("errors while starting: " + errors, 0, errors.size());
        assertFalse(PatchNotes.loadPatchNotes().isEmpty());
        assertFalse(MenuWorldMap.regions.isEmpty());

        SharedPreferences store = settingsStore();
        assertTrue(store.getBoolean("languageSet", false));
        assertEquals("EN", store.getString("language", null));
        assertTrue(store.getBoolean("ageSet", false));
        assertEquals(16, store.getInt("playerAge", -1));
        assertEquals("Settings", ru.nortarex.david.cgs.game.LanguageManager.get("menu_settings"));

        // The next start reads what was stored and goes from the splash to the title menu.
        harness = TitleMenu.secondStart();
        assertTrue(harness.screen() instanceof SplashScreen);
        harness.frames(200);
        assertTrue(harness.screen() instanceof MainMenuScreen);
    }

    private TextButton menuButton(MainMenuScreen menu, String slot) {
        return menu.buttons.get(menu.buttonLabels.indexOf(slot));
    }

    /** Job 4: the first-show prompt holds the menu until answered; each button opens its screen, back returns. */
    @Test
    public void titleMenuButtonsOpenTheirScreens() {
        harness = TitleMenu.open();
        GameContext game = TitleMenu.game(harness);
        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        GameSettings.getInstance().era1939Enabled = false;
        menu.show();
        harness.frames(30);

        // While the prompt is up, the menu takes no taps; its button answers it and is stored.
        assertTrue(menu.gratitudeOpen);
        tap(menuButton(menu, "settings"));
        assertSame(menu, harness.screen());
        TitleMenu.tap(harness, menu.yesButtonX, menu.yesButtonY, menu.yesButtonW, menu.yesButtonH);
        assertFalse(menu.gratitudeOpen);
        assertTrue(settingsStore().getBoolean("1939", false));

        Class<?>[] opened = {GameScreen.class, HelpScreen.class, ModsScreen.class, EditorSelectScreen.class};
        String[] slots = {"settings", "help", "mods", "editor"};
        for (int i = 0; i < slots.length; i++) {
            tap(menuButton(menu, slots[i]));
            harness.frames(2);
            assertTrue(slots[i] + " opened " + harness.screen(), opened[i].isInstance(harness.screen()));
            if (harness.screen() instanceof ModsScreen) {
                // The mods list leaves by its back button (its back key only closes its notice).
                ModsScreen mods = (ModsScreen) harness.screen();
                TitleMenu.tap(harness, mods.backX, mods.backY, mods.backWidth, mods.backHeight);
            } else {
                harness.run("key BACK");
            }
            assertSame(slots[i] + ": back", menu, harness.screen());
        }
        tap(menu.statsButton);
        harness.frames(2);
        assertTrue(harness.screen() instanceof StatsScreen);
        harness.run("key BACK");
        tap(menu.achievementButton);
        harness.frames(2);
        assertTrue(harness.screen() instanceof AchievementScreen);
        harness.run("key BACK");
        assertSame(menu, harness.screen());

        // Without the genuineness check passed, new game and tutorial stay where they are.
        assertFalse(game.genuine);
        tap(menu.newGameButton);
        tap(menuButton(menu, "tutorial"));
        harness.frames(2);
        assertSame(menu, harness.screen());
    }

    /** Job 4: the world map behind the menu takes the colour of the first region tapped and paints it over another. */
    @Test
    public void theMenuWorldMapIsPaintedInTheColourFirstTapped() {
        harness = TitleMenu.open();
        harness.frames(5);
        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        // Two points beside the menu over two different regions.
        java.util.ArrayList<int[]> points = new java.util.ArrayList<>();
        for (int y = 20; y < StartHarness.HEIGHT - 20 && points.size() < 2; y += 20) {
            for (int x = 20; x < StartHarness.WIDTH - 20 && points.size() < 2; x += 20) {
                int color = app.draw.MenuWorldMap.colorAt(x, y);
                if (color != 0 && !menu.isMenuHit(x, y) && (points.isEmpty() || points.get(0)[2] != color)
                        && app.draw.MenuWorldMap.colorAt(x + 12, y) == color && app.draw.MenuWorldMap.colorAt(x, y + 12) == color) {
                    points.add(new int[] {x, y, color});
                }
            }
        }
        assertEquals("regions beside the menu", 2, points.size());
        int[] first = points.get(0), second = points.get(1);
        harness.run("tap " + first[0] + " " + first[1]);
        assertEquals(first[2], app.draw.MenuWorldMap.playerColor);
        harness.run("tap " + second[0] + " " + second[1]);
        assertEquals(first[2], app.draw.MenuWorldMap.colorAt(second[0], second[1]));
    }

    /** Job 4: painting the whole map the menu shows captures it: a toast, and the next map turns in. */
    @Test
    public void paintingTheWholeVisibleMenuMapCapturesIt() {
        harness = TitleMenu.open();
        harness.frames(5);
        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        int width = StartHarness.WIDTH, height = StartHarness.HEIGHT;
        // a region beside the menu picks the colour
        int[] first = null;
        for (int y = 20; y < height - 20 && first == null; y += 20) {
            for (int x = 20; x < width - 20 && first == null; x += 20) {
                if (app.draw.MenuWorldMap.colorAt(x, y) != 0 && !menu.isMenuHit(x, y)) first = new int[] {x, y};
            }
        }
        harness.run("tap " + first[0] + " " + first[1]);
        // strokes begun above the menu paint the land under it, then taps paint the land beside it
        for (int x = 0; x < width; x += 40) {
            if (menu.isMenuHit(x, height / 2) && !menu.isMenuHit(x, 2)) harness.run("drag " + x + " 2 " + x + " " + (height - 2));
        }
        for (int y = 10; y < height && menu.toast == null; y += 30) {
            for (int x = 10; x < width && menu.toast == null; x += 30) {
                if (!menu.isMenuHit(x, y)) harness.run("tap " + x + " " + y);
            }
        }
        assertNotNull("the map is not captured", menu.toast);
        assertNotNull(app.draw.MenuWorldMap.previousBg);
        assertSame(menu, harness.screen());
    }

    /** Job 5: a link button asks first; cancel opens nothing, follow opens the address in the browser. */
    @Test
    public void aLinkOpensInTheBrowserOnlyAfterFollow() {
        harness = TitleMenu.open();
        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        MainMenuScreen.MSButton link = menu.socialButtons.get(0);
        org.robolectric.shadows.ShadowActivity activity = Shadows.shadowOf(harness.launcher());

        tap(link);
        harness.frames(30);
        assertTrue(menu.socialOpen);
        TitleMenu.tap(harness, menu.cancelX, menu.cancelY, menu.buttonW, menu.buttonH);
        assertFalse(menu.socialOpen);
        assertNull(activity.getNextStartedActivity());

        tap(link);
        harness.frames(30);
        TitleMenu.tap(harness, menu.followX, menu.followY, menu.buttonW, menu.buttonH);
        assertFalse(menu.socialOpen);
        Intent opened = activity.getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link.url, opened.getDataString());
    }

    /** Job 6: the exit button, at the end of the scrolled menu, finishes the activity. */
    @Test
    public void exitFinishesTheApp() {
        harness = TitleMenu.open();
        MainMenuScreen menu = (MainMenuScreen) harness.screen();
        TextButton exit = menuButton(menu, "exit");
        // The menu scrolls: the exit button comes into the panel by dragging the list up.
        int x = menu.panelX + menu.panelW / 2;
        int y = menu.panelY + menu.panelH - 20;
        harness.run("drag " + x + " " + y + " " + x + " " + (y - 200));
        assertEquals(menu.maxScroll, menu.scrollOffset, 0.5F);
        assertFalse(harness.exited());
        harness.run("tap " + (exit.x + exit.width / 2) + " " + (exit.y + exit.height / 2 - (int) menu.scrollOffset));
        harness.frames(1);
        assertTrue(harness.exited());
    }
}

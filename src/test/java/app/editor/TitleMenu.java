package app.editor;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.GameSettings;

/**
 * Starts the program for the menu jobs' tests. The settings singleton outlives a test in the
 * test JVM, so each start drops it and the game reads the fresh store, as on a real start.
 */
final class TitleMenu {

    private TitleMenu() {
    }

    /** A first start: nothing stored yet. */
    static StartHarness firstRun() {
        GameSettings.instance = null;
        return StartHarness.launch(System.out);
    }

    /**
     * A later start, after the language, the age and the title menu's first-show prompt were
     * answered: the splash gives way to the title menu at a tap.
     */
    static StartHarness open() {
        GameSettings.instance = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("CGS_Settings", 0).edit()
                .putBoolean("languageSet", true).putString("language", "EN")
                .putBoolean("ageSet", true).putInt("playerAge", 30)
                .putBoolean("1939", true).commit();
        StartHarness harness = StartHarness.launch(System.out);
        harness.run("tap 400 240");
        harness.frames(2);
        assertTrue("title menu not shown: " + harness.screen(), harness.screen() instanceof MainMenuScreen);
        return harness;
    }

    /** A start after an earlier one in the same test: the store as that start left it. */
    static StartHarness secondStart() {
        GameSettings.instance = null;
        return StartHarness.launch(System.out);
    }

    static GameContext game(StartHarness harness) {
        return (GameContext) harness.launcher().getApplicationListener();
    }

    /** Taps the middle of a rectangle. */
    static void tap(StartHarness harness, int x, int y, int width, int height) {
        harness.run("tap " + (x + width / 2) + " " + (y + height / 2));
    }
}

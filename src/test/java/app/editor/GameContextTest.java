package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;

/**
 * The game object's screen switching (navigate, go back, return to the menu, posted switches) and
 * the crash screen that a failing frame brings up (job 75), on the started program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameContextTest {

    /** A screen that counts its show and hide calls and can fail its frame. */
    static final class Probe extends ScreenAdapter {
        int shown, hidden;
        boolean fail;

        @Override public void show() { shown++; }
        @Override public void hide() { hidden++; }
        @Override public void render(float delta) {
            if (fail) throw new IllegalStateException("frame failed");
        }
    }

    @Test
    public void navigateGoBackReturnToMenuAndPostedSwitches() {
        StartHarness harness = TitleMenu.open();
        GameContext game = TitleMenu.game(harness);
        Screen menu = game.getScreen();
        Probe a = new Probe(), b = new Probe();
        game.navigate(() -> a);
        game.navigate(() -> b);
        assertSame(b, game.getScreen());
        game.goBack();
        assertSame(a, game.getScreen());
        assertEquals(1, b.hidden);
        assertEquals(2, a.shown);
        game.goBack();
        assertSame(menu, game.getScreen());
        // With nothing left to go back to, back shows the title menu.
        game.goBack();
        assertSame(menu, game.getScreen());

        game.navigate(() -> a);
        game.navigate(() -> b);
        game.returnToMenu();
        assertSame(menu, game.getScreen());
        game.goBack();
        assertSame(menu, game.getScreen());

        // A posted switch waits for the next frame.
        game.post((GameContext.ScreenSupplier) () -> a);
        assertSame(menu, game.getScreen());
        harness.frames(1);
        assertSame(a, game.getScreen());
    }

    /** Job 75: a frame that throws shows the crash screen; screens asked for meanwhile wait; OK goes to the menu. */
    @Test
    public void aFailingFrameShowsTheCrashScreenUntilOk() {
        StartHarness harness = TitleMenu.open();
        GameContext game = TitleMenu.game(harness);
        Probe broken = new Probe();
        broken.fail = true;
        game.navigate(() -> broken);
        harness.frames(2);
        assertTrue(game.getScreen() instanceof CrashScreen);
        CrashScreen crash = (CrashScreen) game.getScreen();
        assertEquals("IllegalStateException: frame failed", crash.title);
        assertTrue(crash.fullTrace, crash.fullTrace.contains("Probe.render"));
        assertTrue(game.crashActive);

        Probe next = new Probe();
        game.setScreen(next);
        assertSame(crash, game.getScreen());
        assertSame(next, game.pendingScreen);

        TitleMenu.tap(harness, crash.okButtonX, crash.okButtonY, crash.okButtonWidth, crash.okButtonHeight);
        assertFalse(game.crashActive);
        assertNull(game.pendingScreen);
        assertTrue(game.getScreen() instanceof MainMenuScreen);
    }
}

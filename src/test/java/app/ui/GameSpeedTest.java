/*
 * Job 11: game speed and pause. The top bar's speed button steps the speed (through
 * ChangeSpeedAction), Space pauses and resumes at the last speed, and the pause menu stops the
 * calendar until its resume row closes it; BACK / ESC open it and close its topmost open thing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameSpeedTest {

    private static void tap(MatchHarness m, BaseActor b) {
        m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
    }

    @Test
    public void speedButtonSpaceAndPauseMenu() {
        MatchHarness m = MatchHarness.start("ita");
        GameState state = m.state();
        BaseActor speed = m.map.menu.findWidget("topbar_speed");
        tap(m, speed);
        assertEquals(2, state.speed);
        tap(m, speed);
        assertEquals(4, state.speed);

        m.app.run("key SPACE");
        assertEquals(0, state.speed);
        int day = state.day;
        m.app.frames(90);
        assertEquals(day, state.day);
        m.app.run("key SPACE");
        assertEquals(4, state.speed);

        tap(m, m.map.menu.findWidget("pause"));
        assertTrue(m.map.pauseMenu.visible);
        day = state.day;
        m.app.frames(90);
        assertEquals(day, state.day);
        // the panel's first row resumes
        tap(m, m.map.pauseMenu.children.get(0));
        assertFalse(m.map.pauseMenu.visible);
        m.days(1);

        // BACK opens the pause menu (the app stays); over its leave row's confirmation ESC cancels
        // that alone, then BACK closes the menu as its resume row does (jobs 6 and 11)
        m.app.run("key BACK");
        assertTrue(m.map.pauseMenu.visible);
        m.app.frames(30);
        tap(m, m.map.pauseMenu.children.get(4));
        assertTrue(m.map.optionDialog.isShowing());
        m.app.run("key ESCAPE");
        assertFalse(m.map.optionDialog.isShowing());
        assertTrue(m.map.pauseMenu.visible);
        m.app.run("key BACK");
        assertFalse(m.map.pauseMenu.visible);
        assertFalse(m.app.exited());
        m.days(1);

        // its Settings row opens the settings; their Back button, then ESC, return to the pause
        // menu, whose resume row runs the days again (jobs 6 and 11)
        m.app.run("key BACK");
        for (int i = 0; i < 2; i++) {
            m.app.frames(30);
            tap(m, m.map.pauseMenu.children.get(3));
            assertTrue(m.map.settingsPanel.visible);
            m.app.frames(30);
            if (i == 0) tap(m, m.map.settingsPanel.contentLayout.backButton);
            else m.app.run("key ESCAPE");
            assertFalse(m.map.settingsPanel.visible);
            assertTrue(m.map.pauseMenu.visible);
        }
        m.app.frames(30);
        tap(m, m.map.pauseMenu.children.get(0));
        m.days(1);
    }
}

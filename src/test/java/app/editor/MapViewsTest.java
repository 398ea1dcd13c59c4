/*
 * Job 10: the map's views. The HUD bar's buttons switch the view (diplomacy, military, deposits,
 * economy, back to the political map) and open the view's panel; a tap on the player's land is
 * the view's click (diplomacy points in the diplomacy view), a tap on another country in the
 * political view opens it in the diplomacy panel. The map's button on the political map opens the
 * cinematic view: the bar hides and a one-finger drag pans the map; Escape brings the bar back.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapViewsTest {

    private static void press(MatchHarness m, String key) {
        TextButton b = (TextButton) m.map.menu.findWidget(key);
        m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
    }

    @Test
    public void hudButtonsSwitchViewsAndTapsClick() {
        MatchHarness m = MatchHarness.start("ger");
        Navigator nav = Navigator.getInstance();
        press(m, "nav_military");
        assertEquals(Navigator.ScreenType.MILITARY, nav.screenType);
        assertTrue(m.map.militaryPanel.visible);
        press(m, "nav_trade");
        assertEquals(Navigator.ScreenType.DEPOSITS, nav.screenType);
        press(m, "nav_diplomacy");
        assertEquals(Navigator.ScreenType.DIPLOMACY, nav.screenType);
        assertTrue(m.map.activePanel.visible);

        m.map.activePanel.setVisible(false);
        long points = m.player().getDiplomacyPoints();
        m.tap(m.nation("ger"));
        assertTrue(m.player().getDiplomacyPoints() > points);

        press(m, "nav_map");
        assertEquals(Navigator.ScreenType.POLITICAL, nav.screenType);
        NationInfo france = m.nation("fra");
        m.tap(france);
        assertTrue(m.map.activePanel.visible);
        assertSame(france, m.map.activePanel.selectedNation);

        m.map.activePanel.setVisible(false);
        press(m, "nav_map");
        assertEquals(Navigator.ScreenType.CINEMATIC, nav.screenType);
        assertFalse(m.map.menu.visible);
        // the camera follows the finger: 100 screen pixels left and 50 up move it right and down
        float x = m.map.camera.position.x, y = m.map.camera.position.y;
        float scale = m.map.viewport.worldWidth / m.map.viewport.screenWidth * m.map.camera.zoom;
        m.app.run("drag 500 300 400 250");
        assertEquals(x + 100 * scale, m.map.camera.position.x, 10 * scale);
        assertEquals(y - 50 * scale, m.map.camera.position.y, 10 * scale);
        m.app.run("key ESCAPE");
        assertEquals(Navigator.ScreenType.POLITICAL, nav.screenType);
        assertTrue(m.map.menu.visible);
    }
}

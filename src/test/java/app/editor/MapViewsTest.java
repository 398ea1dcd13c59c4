/*
 * Job 10: the map's views. The HUD bar's buttons switch the view (diplomacy, military, deposits,
 * economy, back to the political map) and open the view's panel; a tap on the player's land is
 * the view's click (diplomacy points in the diplomacy view), a tap on another country in the
 * political view opens it in the diplomacy panel.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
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
    qualifiers = "w800dp-h480dp-land-mdpi")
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
    }
}

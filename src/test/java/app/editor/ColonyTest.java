/*
 * Job 29: colonies. A tap on free land opens the colony callout; its start button paints a
 * colony there, more free land is brushed on, and the colony menu's send button refuses while the
 * treasury is short of the deposit; once the gold arrives it sends the colony, which settles the
 * painted land for the player over the following days.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.ColonizationMap;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class ColonyTest {

    @Test
    public void freeLandSettledAsAColony() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        me.gold = -100_000L; // in debt: days of income cover no deposit
        me.manpower = 1_000_000L;
        NationInfo fra = m.nation("fra");
        ColonizationMap freeLand = map.world.blockedCells;
        // the camera over the scenario's free island
        int fx = -1, fy = -1;
        for (int y = 0; y < map.world.height && fx < 0; y++) {
            for (int x = 0; x < map.world.width; x++) {
                if (freeLand.isFreeLand(x, y) && freeLand.isFreeLand(x + 6, y) && freeLand.isFreeLand(x, y + 6)) {
                    fx = x;
                    fy = y;
                    break;
                }
            }
        }
        assertTrue(fx >= 0);
        map.cameraTarget.set(fx + 3, map.mapSize.height - fy - 3);
        m.app.frames(30);
        int[] p = null;
        for (int y = StartHarness.HEIGHT / 3; y < StartHarness.HEIGHT - 40 && p == null; y += 3) {
            for (int x = 120; x < StartHarness.WIDTH - 120; x += 3) {
                com.badlogic.gdx.math.Vector3 v = map.screenToMap(x, y);
                int mx = (int) v.x, my = (int) (map.mapSize.height - v.y);
                if (freeLand.isFreeLand(mx, my) && freeLand.isFreeLand(mx + 3, my + 3) && !map.panels.hitsPanel(x, y)) {
                    p = new int[] {x, y, mx, my};
                    break;
                }
            }
        }
        m.app.run("tap " + p[0] + " " + p[1]);
        ClaimantsListener callout = map.menu.claimants;
        assertEquals(ClaimantsListener.Phase.IN, callout.phase);
        m.app.frames(20);
        m.tap(callout.primary);
        assertEquals("colony", map.mode);
        assertTrue("the colony menu shows the plan's figures", map.brushPreview.selectedColony.scan.cellCount() > 0);
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 6) + " " + (p[1] + 6));
        int painted = map.selectedCells.size();
        assertTrue(painted > 1);
        int land = fra.pixels;
        // the colony menu's send: refused while poor, sent once the gold has arrived
        m.tap(map.brushPreview.sendButton);
        assertEquals("the poor plan is not sent", painted, map.selectedCells.size());
        me.gold = 1_000_000L;
        m.days(1);
        m.tap(map.brushPreview.sendButton);
        assertTrue("the painted land is sent", map.selectedCells.isEmpty());
        m.app.frames(2);
        m.state().advanceDays(60);
        assertTrue(fra.pixels > land);
        assertTrue(!freeLand.isFreeLand(p[2], p[3]));
    }
}

/*
 * Job 27: nuclear strikes from the HUD. The air defence button's mode builds a site on our land,
 * which stops a strike there. With warheads in stock the nuke button turns strike mode on; a tap on
 * our land starts a missile silo there; the arm button arms, and a tap on a foreign nation asks for
 * confirmation, then the silo fires: one warhead is spent, the target is at war with us and is
 * devastated. With satellites and the space beam the laser button turns laser mode on; a press held
 * on a foreign nation charges the beam, its release fires it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.menus.HudMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class NukeStrikeTest {

    @Test
    public void siloThenArmedStrike() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        CountryState germany = m.state().countries.get(ger.name);
        me.nuclearWeapons = 3L;
        germany.infantry = 3000L;
        m.app.frames(2);
        HudMenu hud = map.hud;
        // the air defence button beside the strike buttons: a tap on our land starts a site there
        m.app.run("tap " + (hud.airDefenseButtonX + hud.airDefenseButtonSize / 2) + " " + (hud.airDefenseButtonY + hud.airDefenseButtonSize / 2));
        assertTrue(hud.airDefenseMode);
        m.tap(fra);
        m.app.frames(2);
        assertEquals(1, map.world.airDefenses.size());
        assertEquals(fra.id, map.world.airDefenses.get(0).ownerColorKey);
        assertTrue(hud.nukeButtonSize > 0);
        m.app.run("tap " + (hud.nukeButtonX + hud.nukeButtonSize / 2) + " " + (hud.nukeButtonY + hud.nukeButtonSize / 2));
        assertTrue(hud.nukeMode);

        m.tap(fra);
        m.app.frames(2);
        assertEquals(1, map.world.listeners2.size());
        assertEquals(fra.id, map.world.listeners2.get(0).ownerColorKey);

        // armed, a strike on our own land is stopped by its air defence site
        m.app.frames(1);
        m.app.run("tap " + (hud.armButtonX + hud.armButtonSize / 2) + " " + (hud.armButtonY + hud.armButtonSize / 2));
        m.tap(fra);
        m.app.run("key ENTER");
        m.app.frames(2);
        assertEquals(2L, me.nuclearWeapons);
        assertEquals(0f, me.nuclearDevastation, 0f);
        m.app.frames(1);
        m.app.run("tap " + (hud.armButtonX + hud.armButtonSize / 2) + " " + (hud.armButtonY + hud.armButtonSize / 2));
        assertTrue(hud.nukeArmed);
        m.tap(ger);
        assertTrue(map.menu.confirmDialog.active);
        m.app.run("key ENTER");
        m.app.frames(2);
        assertEquals(1L, me.nuclearWeapons);
        assertTrue(map.world.isAtWar(fra.id, ger.id));
        assertTrue(germany.nuclearDevastation > 0f);
        // a third of the army is lost (a day of production may follow)
        assertTrue(germany.infantry < 2200L);
    }

    @Test
    public void chargedLaserHitsTheArmy() {
        MatchHarness m = MatchHarness.start("fra");
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        CountryState germany = m.state().countries.get(ger.name);
        me.satellites = 2L;
        me.researchedTechs.add("tech_space_beam");
        // a finished war justification
        me.grantCasusBelliAgainst(ger.id, m.state().day + 1825);
        germany.infantry = 3000L;
        m.app.frames(2);
        HudMenu hud = m.map.hud;
        assertTrue(hud.laserButtonSize > 0);
        m.app.run("tap " + (hud.laserButtonX + hud.laserButtonSize / 2) + " " + (hud.laserButtonY + hud.laserButtonSize / 2));
        assertTrue(hud.laserMode);

        // held on German land until the beam charges, then let go
        m.putOffersAway();
        int[] p = m.pointOn(ger);
        touch(m, MotionEvent.ACTION_DOWN, p);
        m.app.frames(30);
        assertTrue(m.map.aimingLaser);
        touch(m, MotionEvent.ACTION_UP, p);
        m.app.frames(2);
        assertEquals(1L, me.satellites);
        assertTrue(m.map.world.isAtWar(fra.id, ger.id));
        // a tenth of the army is lost (a day of production may follow)
        assertTrue(germany.infantry <= 2800L);
    }

    private static void touch(MatchHarness m, int action, int[] p) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
        ((AndroidGraphics) m.app.launcher().getGraphics()).getView().dispatchTouchEvent(event);
        event.recycle();
    }
}

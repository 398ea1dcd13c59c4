/*
 * Job 27: nuclear strikes from the HUD. With warheads in stock the nuke button turns strike mode
 * on; a tap on our land starts a missile silo there; the arm button arms, and a tap on a foreign
 * nation asks for confirmation, then the silo fires: one warhead is spent, the target is at war
 * with us and is devastated.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.menus.HudMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class NukeStrikeTest {

    @Test
    public void siloThenArmedStrike() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        CountryState germany = m.state().countries.get(ger.name);
        me.nuclearWeapons = 2L;
        germany.infantry = 3000L;
        m.app.frames(2);
        HudMenu hud = map.hud;
        assertTrue(hud.nukeButtonSize > 0);
        m.app.run("tap " + (hud.nukeButtonX + hud.nukeButtonSize / 2) + " " + (hud.nukeButtonY + hud.nukeButtonSize / 2));
        assertTrue(hud.nukeMode);

        m.tap(fra);
        m.app.frames(2);
        assertEquals(1, map.world.listeners2.size());
        assertEquals(fra.id, map.world.listeners2.get(0).ownerColorKey);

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
}

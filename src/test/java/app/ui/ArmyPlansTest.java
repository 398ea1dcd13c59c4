/*
 * Job 26: army plans from the military view's plan bar. A plan button aims the plan; a tap on a
 * neighbour guards that border, a tap on an enemy's land (in a war) sends an attack route from the
 * nearest own land, and a drag over own land draws a stroke of the defence line.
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
import ru.nortarex.david.cgs.game.WarBalance;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class ArmyPlansTest {

    @Test
    public void borderAttackAndDefencePlans() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        NationInfo fra = m.nation("fra");
        NationInfo ger = m.nation("ger");
        map.menu.switchTo(BuildMode.eMILITARY);
        ArmyPlansBar bar = map.menu.armyPlansBar;

        // border guard with Germany
        bar.planButtons[0].act();
        m.tap(ger);
        assertEquals(-1, map.armyPlanSlot);
        assertEquals(1, WarBalance.countRoutesTo(0, me.armyPlans));

        // at war with Germany, an attack route onto its land
        m.state().warManager.declareWar(fra.id, ger.id, null, false);
        m.app.frames(2);
        map.warCard.dismiss();
        bar.planButtons[1].act();
        m.tap(ger);
        assertEquals(1, WarBalance.countRoutesTo(1, me.armyPlans));
        int route = WarBalance.routeCount(me.armyPlans) - 1;
        assertEquals(fra.id, m.state().warManager.colorAt(me.armyPlans[route * 6 + 1], me.armyPlans[route * 6 + 2]));

        // a defence line stroke over our land
        bar.planButtons[2].act();
        int[] p = m.pointOn(fra);
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 40) + " " + (p[1] + 20));
        m.app.frames(2);
        assertTrue(WarBalance.countPauses(me.defenceLine) > 0);
    }
}

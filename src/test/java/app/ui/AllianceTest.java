/*
 * Job 16: alliances. The diplomacy panel's alliance button opens the alliance view (it drew
 * nothing and failed on a player outside an economic union); naming a new bloc there (the name
 * dialog's callback) sends the invitation, and a country on good terms founds the alliance with
 * the player as its leader.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class AllianceTest {

    @Test
    public void allianceViewOpensAndABlocIsFounded() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        CountryState france = (CountryState) m.state().countries.get("fra");
        germany.addDiplomacyPoints(3000);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;
        for (int i = 0; i < 60 && panel.getAiRelation() < 60; i++) {
            panel.improveRelationsButton.trigger();
            m.app.frames(1);
        }
        panel.allianceButton.trigger();
        m.app.frames(3);
        AllianceView view = m.map.allianceView;
        assertTrue(view.visible);
        assertSame(m.map, m.app.screen());
        assertTrue(view.contentHeight > 0);

        new CreateAllianceCallback(view, "fra", 0, france).accept("Entente");
        m.app.frames(2);
        assertEquals(AllianceHelper.getLeaderName(0, germany), AllianceHelper.getLeaderName(0, france));
        assertEquals("ger", AllianceHelper.getLeaderName(0, france));
    }
}

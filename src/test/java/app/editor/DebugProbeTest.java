package app.editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.AllianceView;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class DebugProbeTest {
    @Test
    public void probe() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState ger = m.player();
        ger.addDiplomacyPoints(2000);
        m.tap(m.nation("fra"));
        m.map.activePanel.allianceButton.trigger();
        m.app.frames(3);
        AllianceView v = m.map.allianceView;
        System.out.println("PROBE view " + v.visible + " hits " + v.hitCount);
        for (int i = 0; i < v.hitCount; i++) { AllianceView.HitArea a = v.hitAreas.get(i); System.out.println("PROBE hit " + a.command + " p " + a.param + " " + a.label + " @" + a.x + "," + a.y + " " + a.width + "x" + a.height); }
    }
}

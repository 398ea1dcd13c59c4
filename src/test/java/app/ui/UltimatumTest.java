/*
 * Job 15: ultimatums. The diplomacy panel's ultimatum button opens the ultimatum on the country;
 * a demand to become the player's vassal, sent with the whole army behind it, is taken when the
 * dialog expects acceptance and answered with war when it does not. Land painted after the
 * dialog's "Demanded territories" comes back to the dialog and goes with the demand.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.NationInfo;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class UltimatumTest {

    @Test
    public void vassalDemandIsTakenOrFought() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        CountryState germany = m.player();
        germany.addDiplomacyPoints(500);
        NationInfo france = m.nation("fra");
        CountryState target = m.state().countries.get("fra");
        m.tap(france);
        m.tap(m.map.activePanel.ultimatumButton);
        UltimatumDialog dialog = m.map.ultimatumDialog;
        assertTrue(dialog.visible);
        assertEquals(france, dialog.targetNation);

        m.app.frames(1);
        m.tap(dialog.puppetButton);
        assertTrue(dialog.tributeDemanded);
        // the army slider's right end: the whole army
        m.app.run("tap " + (dialog.x + dialog.width - app.editor.UiDraw.dp(32)) + " " + (dialog.sliderRowY + app.editor.UiDraw.dp(28)));
        assertEquals(100, dialog.armyPercent);
        boolean likely = dialog.estimateAcceptance() >= 0;
        m.tap(dialog.sendButton);
        m.app.frames(2);
        assertFalse(dialog.visible);
        if (likely) {
            assertTrue(target.isPuppet());
        } else {
            assertTrue(m.map.world.isAtWar(germany.id, france.id));
        }
        assertTrue(germany.getDiplomacyPoints() < 500);
    }

    @Test
    public void paintedLandGoesWithTheDemand() {
        MatchHarness m = MatchHarness.start("ger");
        m.state().setSpeed(0);
        m.player().addDiplomacyPoints(500);
        NationInfo poland = m.nation("pol");
        m.tap(poland);
        m.tap(m.map.activePanel.ultimatumButton);
        UltimatumDialog dialog = m.map.ultimatumDialog;
        m.app.frames(1);
        // "Demanded territories" hides the dialog for the painting; a stroke on Poland's land
        m.tap(dialog.demandButton);
        assertFalse(dialog.visible);
        int[] p = m.pointOn(poland);
        m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 10) + " " + p[1]);
        int painted = m.map.selectedCells.size();
        assertTrue(painted > 0);
        // the paint bar's apply (its action row's fourth button), tapped where drawn, brings the dialog back with the land
        int[] apply = m.map.paintBar[11];
        m.app.run("tap " + (apply[0] + apply[2] / 2) + " " + (apply[1] + apply[3] / 2));
        assertTrue(dialog.visible);
        assertEquals(painted, dialog.demandedTiles.size());
        // annex the painted land and send
        m.app.frames(1);
        m.tap(dialog.annexButton);
        boolean likely = dialog.estimateAcceptance() >= 0;
        m.tap(dialog.sendButton);
        m.app.frames(2);
        assertFalse(dialog.visible);
        com.badlogic.gdx.math.Vector3 at = m.map.screenToMap(p[0], p[1]);
        int owner = m.map.world.colorAt((int) at.x, (int) (m.map.mapSize.height - at.y));
        assertTrue(likely ? owner == m.nation("ger").id : m.map.world.isAtWar(m.nation("ger").id, poland.id));
    }
}

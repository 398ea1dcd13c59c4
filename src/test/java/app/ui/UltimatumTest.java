/*
 * Job 15: ultimatums. The diplomacy panel's ultimatum button opens the ultimatum on the country;
 * a demand to become the player's vassal, sent with the whole army behind it, is taken when the
 * dialog expects acceptance and answered with war when it does not.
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
        CountryState target = (CountryState) m.state().countries.get("fra");
        m.tap(france);
        m.map.activePanel.ultimatumButton.trigger();
        UltimatumDialog dialog = m.map.ultimatumDialog;
        assertTrue(dialog.visible);
        assertEquals(france, dialog.targetNation);

        dialog.puppetButton.trigger();
        assertTrue(dialog.tributeDemanded);
        dialog.armyPercent = 100;
        boolean likely = dialog.estimateAcceptance() >= 0;
        dialog.sendButton.trigger();
        m.app.frames(2);
        assertFalse(dialog.visible);
        if (likely) {
            assertTrue(target.isPuppet());
        } else {
            assertTrue(m.map.world.isAtWar(germany.id, france.id));
        }
        assertTrue(germany.getDiplomacyPoints() < 500);
    }
}

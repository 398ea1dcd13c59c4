/*
 * Job 12: justify and declare a war. From the diplomacy panel of another country the declare-war
 * button first offers to justify a war (OK spends diplomacy points and starts it); once the
 * justification has run its days the casus belli is held and the same button declares the war:
 * the war card announces it, its button leads to the military view, where taps on the enemy's
 * land take it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.NationInfo;
import app.editor.Navigator;
import app.editor.OptionDialog;
import app.editor.WarManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class DeclareWarTest {

    @Test
    public void justifyThenDeclareAndAttack() {
        MatchHarness m = MatchHarness.start("ger");
        GameState state = m.state();
        CountryState germany = m.player();
        NationInfo france = m.nation("fra");
        germany.addDiplomacyPoints(500);
        m.tap(france);
        DiplomacyPanel3 panel = m.map.activePanel;
        assertTrue(panel.visible);

        DiplomacyActionsTest.press(m, panel, panel.declareWarButton);
        OptionDialog dialog = m.map.optionDialog;
        assertTrue(dialog.isShowing());
        m.app.frames(1);
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        m.app.frames(1);
        assertEquals(france.id, germany.justificationTargetColorKey);
        assertTrue(germany.getDiplomacyPoints() < 500);

        for (int i = 0; i < 400 && !germany.hasCasusBelliAgainst(france.id, state.day); i++) state.advanceDays(1);
        assertTrue(germany.hasCasusBelliAgainst(france.id, state.day));

        DiplomacyActionsTest.press(m, panel, panel.declareWarButton);
        m.app.frames(2);
        assertTrue(m.map.world.isAtWar(germany.id, france.id));
        WarDeclarationPanel card = m.map.warCard;
        assertTrue(card.visible);
        m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
        assertFalse(card.visible);
        assertEquals(Navigator.ScreenType.MILITARY, Navigator.getInstance().screenType);

        m.map.militaryPanel.setVisible(false);
        WarManager.War war = null;
        for (WarManager.War w : m.map.world.wars) if (w.to == france) war = w;
        assertNotNull(war);
        int taken = war.attackerCapturedPixels.size;
        m.tap(france, m.nation("ger"));
        assertTrue(war.attackerCapturedPixels.size > taken);
    }
}

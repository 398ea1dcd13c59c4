/*
 * Job 14: diplomacy actions from the diplomacy panel. Improving relations spends diplomacy points
 * and raises the other country's relation; the pact button refuses below a relation of 30, signs
 * a non-aggression pact above it, and (after its confirmation) breaks the pact again.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.OptionDialog;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class DiplomacyActionsTest {

    @Test
    public void relationsAndPact() {
        MatchHarness m = MatchHarness.start("ger");
        CountryState germany = m.player();
        CountryState france = (CountryState) m.state().countries.get("fra");
        germany.addDiplomacyPoints(2000);
        m.tap(m.nation("fra"));
        DiplomacyPanel3 panel = m.map.activePanel;

        int relation = france.getAiRelation("ger");
        long points = germany.getDiplomacyPoints();
        panel.improveRelationsButton.trigger();
        m.app.frames(2);
        assertTrue(france.getAiRelation("ger") > relation);
        assertTrue(germany.getDiplomacyPoints() < points);

        panel.pactButton.trigger();
        m.app.frames(2);
        assertFalse(germany.hasNonAggressionPactWith("fra", m.state().day));

        for (int i = 0; i < 40 && panel.getAiRelation() < 30; i++) {
            panel.improveRelationsButton.trigger();
            m.app.frames(1);
        }
        panel.pactButton.trigger();
        m.app.frames(2);
        assertTrue(germany.hasNonAggressionPactWith("fra", m.state().day));

        panel.pactButton.trigger();
        OptionDialog dialog = m.map.optionDialog;
        assertTrue(dialog.isShowing());
        m.app.frames(1);
        m.app.run("tap " + (dialog.okX + dialog.buttonWidth / 2) + " " + (dialog.okY + dialog.buttonHeight / 2));
        m.app.frames(2);
        assertFalse(germany.hasNonAggressionPactWith("fra", m.state().day));
        assertEquals(m.map, m.app.screen());
    }
}

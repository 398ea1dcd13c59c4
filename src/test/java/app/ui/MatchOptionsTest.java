/*
 * Job 8: the country picker's match options reach the match. Difficulty, AI off, epidemics and
 * the seed are set on the picker's own buttons and dialog, then play starts the match with them;
 * the observer option starts a match without a country.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class MatchOptionsTest {

    @Test
    public void pickerOptionsReachTheMatch() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        GameState state = m.state();
        // difficulty: one press moves NORMAL (index 2) on to HARD
        picker.difficultyButton.trigger();
        assertSame(Difficulty.HARD, state.difficulty);
        // the AI's bonuses are the difficulty's own: a scale of 1 (not 0)
        assertEquals(1f, state.aiDevelopmentBuffModifier, 0.001f);
        assertEquals(1f, state.aiBattleBuffModifier, 0.001f);
        boolean epidemics = picker.dirty;
        picker.epidemicsOption.trigger();
        picker.aiDisableOption.trigger();
        picker.seedOption.trigger();
        m.app.run("type 4242");
        m.app.run("key ENTER");
        assertEquals(4242L, GameState.seed);

        m.pick("fra");
        m.play();
        assertSame(Difficulty.HARD, state.difficulty);
        assertEquals(!epidemics, state.epidemicsEnabled);
        assertTrue(state.aiDisabled);
        assertEquals("fra", state.playerCountry.getName());
        GameState.seed = 0L;
    }

    @Test
    public void observerStartsWithoutACountry() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        picker.detailView.trigger();
        assertTrue(picker.hasSelection);
        picker.playButton.trigger();
        m.app.frames(1);
        GameState state = m.state();
        assertTrue(state.observerMode);
        assertNull(state.playerCountry);
        assertFalse(picker.visible);
        int day = state.day;
        m.app.frames(120);
        assertTrue(state.day > day);
    }
}

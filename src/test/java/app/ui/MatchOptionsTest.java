/*
 * Job 8: the country picker's match options reach the match. Difficulty, AI off, epidemics and
 * the seed are set on the picker's own buttons and dialog, the sliders by drags on their bars
 * (the options column scrolled by a drag to the rows below), then play starts the match with
 * them; the observer option starts a match without a country.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class MatchOptionsTest {

    /**
     * Drags the slider of the row from its bar's left end to the fraction of the bar, after
     * scrolling the options column (drags between the bars and the scrollbar) until the row shows.
     */
    private static void slide(MatchHarness m, CountrySelectScreen picker, IntSupplier row, float fraction) {
        int x = picker.barX + picker.barWidth + 4;
        int bottom = picker.contentLeft + picker.contentWidth;
        for (int i = 0; i < 10 && row.getAsInt() + picker.barLimit > bottom; i++) {
            m.app.run("drag " + x + " " + (bottom - 10) + " " + x + " " + (bottom - 110));
        }
        int y = row.getAsInt() + picker.barLimit / 2;
        int to = Math.round(picker.barX + picker.barWidth * fraction);
        m.app.run("drag " + (picker.barX + 2) + " " + y + " " + to + " " + y);
    }

    @Test
    public void pickerOptionsReachTheMatch() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        GameState state = m.state();
        // difficulty: one press moves NORMAL (index 2) on to HARD, and the button names it
        picker.difficultyButton.trigger();
        assertSame(Difficulty.HARD, state.difficulty);
        assertTrue(picker.difficultyButton.currentText().contains(LanguageManager.get("country_sel_diff_high")));
        // the AI's bonuses are the difficulty's own: a scale of 1 (not 0)
        assertEquals(1f, state.aiDevelopmentBuffModifier, 0.001f);
        assertEquals(1f, state.aiBattleBuffModifier, 0.001f);

        // each slider takes the value under the finger (0..100 along its bar)
        slide(m, picker, () -> picker.row1Y, 0.7f);
        assertEquals(70, picker.cellSize);
        assertEquals(CountrySelectScreen.levelToIndex(70), state.cellSize);
        slide(m, picker, () -> picker.aggRowY, 0.4f);
        assertEquals(40, picker.aggressionLevel);
        assertEquals(0.8f, state.aiAggressivenessModifier, 0.001f);
        // the AI's bonuses: NORMAL's value times the position over 25, snapped to the difficulty's
        // own value within 2 of its mark (HARD's battle value sits at 30.4); HARD stays the difficulty
        slide(m, picker, () -> picker.devRowY, 0.45f);
        assertEquals(Difficulty.NORMAL.valueFor(0) * 45 / 25f, picker.devBuff, 0.001f);
        slide(m, picker, () -> picker.battleRowY, 0.31f);
        assertEquals(Difficulty.HARD.valueFor(1), picker.battleBuff, 0.001f);
        // the epidemics are on as the match's are by default; their strength has a slider
        assertTrue(picker.dirty);
        slide(m, picker, () -> picker.epidemicRowY, 0.6f);
        assertEquals(2.4f, state.epidemicStrengthModifier, 0.001f);
        // the later drags left the first sliders as they were
        assertEquals(40, picker.aggressionLevel);
        picker.epidemicsOption.trigger();
        assertFalse(state.epidemicsEnabled);
        picker.aiDisableOption.trigger();
        picker.seedOption.trigger();
        m.app.run("type 4242");
        m.app.run("key ENTER");
        assertEquals(4242L, GameState.seed);

        m.pick("fra");
        m.play();
        assertSame(Difficulty.HARD, state.difficulty);
        assertFalse(state.epidemicsEnabled);
        assertEquals(0.8f, state.aiAggressivenessModifier, 0.001f);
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

/*
 * Job 8: the country picker's match options reach the match. Difficulty, AI off, epidemics, clean
 * run and the seed are set by taps on the picker's own buttons where they are drawn (the seed then
 * in its dialog), the sliders by drags on their bars (the options column scrolled by drags to the
 * rows); the dice picks a nation and its card shows, the search row's list picks one by a tap on
 * its row, a tap on the map then picks the match's nation, and play starts the match with them;
 * the observer option starts a match without a country.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.NationInfo;
import app.editor.Navigator;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MatchOptionsTest {

    /**
     * Scrolls the options column (drags between the bars and the scrollbar) until the row of the
     * height shows whole.
     */
    private static void show(MatchHarness m, CountrySelectScreen picker, IntSupplier row, int height) {
        int x = picker.barX + picker.barWidth + 4;
        int top = picker.contentLeft + picker.clickX;
        int bottom = picker.contentLeft + picker.contentWidth;
        for (int i = 0; i < 10 && row.getAsInt() + height > bottom; i++) {
            m.app.run("drag " + x + " " + (bottom - 10) + " " + x + " " + (bottom - 110));
        }
        for (int i = 0; i < 10 && row.getAsInt() < top; i++) {
            m.app.run("drag " + x + " " + (top + 10) + " " + x + " " + (top + 110));
        }
    }

    /** Taps the middle of the button where it is drawn, scrolled into view. */
    private static void tap(MatchHarness m, CountrySelectScreen picker, TextButton button) {
        show(m, picker, () -> button.y, button.height);
        m.app.run("tap " + (button.x + button.width / 2) + " " + (button.y + button.height / 2));
    }

    /** Drags the slider of the row from its bar's left end to the fraction of the bar. */
    private static void slide(MatchHarness m, CountrySelectScreen picker, IntSupplier row, float fraction) {
        show(m, picker, row, picker.barLimit);
        int y = row.getAsInt() + picker.barLimit / 2;
        int to = Math.round(picker.barX + picker.barWidth * fraction);
        m.app.run("drag " + (picker.barX + 2) + " " + y + " " + to + " " + y);
    }

    @Test
    public void pickerOptionsReachTheMatch() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        GameState state = m.state();
        // difficulty: a tap on the strip's second of four segments picks EASY; two presses of the
        // button move on to HARD, and the button names it
        m.app.run("tap " + (picker.barX + picker.barWidth * 3 / 8) + " " + (picker.countryPosY + picker.listHeight / 2));
        assertSame(Difficulty.EASY, state.difficulty);
        tap(m, picker, picker.difficultyButton);
        tap(m, picker, picker.difficultyButton);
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
        tap(m, picker, picker.epidemicsOption);
        assertFalse(state.epidemicsEnabled);
        tap(m, picker, picker.aiDisableOption);
        tap(m, picker, picker.countryPanel);
        assertFalse(WarBalance.cleanRunEnabled);
        tap(m, picker, picker.seedOption);
        m.app.run("type 4242");
        m.app.run("key ENTER");
        assertEquals(4242L, GameState.seed);

        // the dice picks a nation; its card is drawn with its rank line's hit rect, its rows one
        // below the other down the right column, its last line inside it
        m.app.run("tap " + (picker.randomX + picker.randomSize / 2) + " " + (picker.randomY + picker.randomSize / 2));
        assertNotNull(picker.selectedCountry);
        assertTrue(picker.hitWidth2 > 0);
        int[] top = {picker.column1X2, picker.column2X, picker.bottomRowY, picker.column4X, picker.bottomGap};
        int[] height = {picker.cellHeight, picker.rowHeight, picker.valueColumnY, picker.rowGap2 + picker.sectionWidth};
        for (int i = 1; i < top.length; i++) assertTrue(top[i - 1] < top[i] && top[i - 1] + height[i - 1] <= top[i]);
        assertTrue(picker.statY[picker.statCount - 1] + picker.lineHeight <= picker.contentY + picker.detailHeight);
        // the title box (title, hint) is drawn centred on the screen, above the columns
        assertEquals(UiDraw.screenWidth / 2f, picker.offsetX + picker.listItemWidth / 2f, 1f);
        assertTrue(picker.listItemWidth > 0 && picker.headerTop + picker.infoBottom < picker.contentLeft);
        // the search row opens the country list; a tap on a row picks its nation and closes it
        m.app.run("tap " + (picker.backX + picker.backWidth / 2) + " " + (picker.backY + picker.actionRowHeight / 2));
        assertTrue(picker.listOpen);
        // its size tab lists the nations by power, the strongest first
        m.app.run("tap " + (picker.tabRightX + picker.columnWidth / 2) + " " + (picker.tabY + picker.iconSize / 2));
        for (int i = 1; i < picker.filteredCountries.size(); i++) {
            assertTrue(m.map.world.powerOf(((NationInfo) picker.filteredCountries.get(i - 1)).id)
                >= m.map.world.powerOf(((NationInfo) picker.filteredCountries.get(i)).id));
        }
        int row = picker.filteredCountries.get(0) == picker.selectedCountry ? 1 : 0;
        Object nation = picker.filteredCountries.get(row);
        m.app.run("tap " + (picker.listX + picker.listWidth / 2) + " " + (picker.listY + picker.itemHeight * row + picker.itemHeight / 2));
        assertSame(nation, picker.selectedCountry);
        assertFalse(picker.listOpen);
        m.pick("fra");
        m.play();
        assertSame(Difficulty.HARD, state.difficulty);
        assertFalse(state.epidemicsEnabled);
        assertEquals(0.8f, state.aiAggressivenessModifier, 0.001f);
        assertTrue(state.aiDisabled);
        assertEquals("fra", state.playerCountry.getName());
        assertFalse(WarBalance.cleanRunEnabled);
        GameState.seed = 0L;
        WarBalance.cleanRunEnabled = true;
    }

    @Test
    public void keysWorkThePicker() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        GameState state = m.state();
        // keys the picker does not use reach nothing under it: 5 sets no speed, D, T and M open no
        // view or panel, the HUD stays hidden and the days stay
        Navigator.ScreenType view = Navigator.getInstance().screenType;
        for (String key : new String[] {"NUM_5", "D", "T", "M"}) m.app.run("key " + key);
        m.app.frames(60);
        assertEquals(0, state.day);
        assertSame(view, Navigator.getInstance().screenType);
        assertFalse(m.map.menu.visible || m.map.hud2.visible || m.map.buildQueue.visible);
        // 2 picks the second difficulty; F opens the country list, BACK closes it alone
        m.app.run("key NUM_2");
        assertSame(Difficulty.EASY, state.difficulty);
        m.app.run("key F");
        assertTrue(picker.listOpen);
        m.app.run("key BACK");
        assertFalse(picker.listOpen);
        assertTrue(picker.visible);
        assertFalse(m.map.pauseMenu.visible);
        // in the list Down moves to the second row and Enter picks it; Enter then plays
        m.app.run("key F");
        m.app.run("key DOWN");
        m.app.run("key DOWN");
        NationInfo nation = (NationInfo) picker.filteredCountries.get(1);
        m.app.run("key ENTER");
        assertSame(nation, picker.selectedCountry);
        assertFalse(picker.listOpen);
        m.app.run("key ENTER");
        assertEquals(nation.name, state.playerCountry.getName());
        assertFalse(picker.visible);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void aDragScrollsTheCountryList() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        // on a 640x360 dp screen the scenario's four nations overflow the list: F opens it, a drag
        // up by a row scrolls the rows with the finger and picks nothing, then a tap on the top row
        // picks the row shown there
        m.app.run("key F");
        int x = picker.listX + picker.listWidth / 2;
        int from = picker.listY + picker.listHeight2 - picker.itemHeight / 2;
        m.app.run("drag " + x + " " + from + " " + x + " " + (from - picker.itemHeight));
        assertTrue(picker.listOpen);
        assertEquals(picker.itemHeight, picker.listScroll, 1f);
        Object nation = picker.filteredCountries.get(1);
        m.app.run("tap " + x + " " + (picker.listY + picker.itemHeight / 2));
        assertSame(nation, picker.selectedCountry);
        assertFalse(picker.listOpen);
    }

    @Test
    public void observerStartsWithoutACountry() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        CountrySelectScreen picker = m.map.countrySelect;
        tap(m, picker, picker.detailView);
        assertTrue(picker.hasSelection);
        TextButton play = picker.playButton;
        m.app.run("tap " + (play.x + play.width / 2) + " " + (play.y + play.height / 2));
        GameState state = m.state();
        assertTrue(state.observerMode);
        assertNull(state.playerCountry);
        assertFalse(picker.visible);
        int day = state.day;
        m.app.frames(120);
        assertTrue(state.day > day);
    }
}

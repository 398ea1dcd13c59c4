/*
 * Job 7: a new game from a scenario. From the title menu's new-game task the scenario carousel
 * starts "scenarios/1936/" through the loading screen; the map comes up with the country picker,
 * the match state holds one country per nation of the world and the scenario's start year, and
 * the picker's play makes the picked nation the player's and sets the calendar running.
 */
package app.editor;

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
import ru.nortarex.david.cgs.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class NewMatchTest {

    @Test
    public void scenarioStartsAMatchForThePickedCountry() {
        MatchHarness m = MatchHarness.open(MatchHarness.SCENARIO);
        GameState state = m.state();
        assertSame(m.map, m.app.screen());
        assertEquals(MatchHarness.SCENARIO, m.map.world.label);
        assertEquals(m.map.world.playersByColor.size(), state.countries.size());
        assertEquals(1936, state.currentYear());
        // each nation starts with its garrison
        for (ru.nortarex.david.cgs.game.CountryState c : state.countries.values()) assertTrue(c.getInfantry() > 0);
        assertNull(state.playerCountry);
        assertTrue(m.map.interactive);
        // the calendar waits for the pick; the HUD under the picker takes no press: a tap where its
        // speed control lies (under the picker's title) leaves the speed at 0
        ui.cell.BaseActor speed = m.map.menu.findWidget("topbar_speed");
        m.app.run("tap " + (speed.x + speed.width / 2) + " " + (speed.y + speed.height / 2));
        assertEquals(0, state.speed);
        int day = state.day;
        m.app.frames(90);
        assertEquals(day, state.day);

        NationInfo poland = m.pick("pol");
        m.play();
        assertEquals("pol", state.playerCountry.getName());
        assertEquals(poland.id, m.map.world.selectedId);
        assertFalse(m.map.countrySelect.visible);
        assertFalse(m.map.interactive);
        assertTrue(state.day > day);
        // the match runs: the HUD's speed control takes the tap again
        m.app.run("tap " + (speed.x + speed.width / 2) + " " + (speed.y + speed.height / 2));
        assertEquals(2, state.speed);
    }
}

/*
 * Job 28: cities. The upgrades menu's found-a-city row makes the next tap on our land the site;
 * the name typed in the dialog founds the city there for its price. A tap on the city shows its
 * panel, whose rename button renames it through the same dialog.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ui.cell.BaseActor;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class CitiesTest {

    /** A screen point on the nation's land with no city near it. */
    private static int[] freeSite(MatchHarness m, NationInfo nation, CityManager cities) {
        // Scans the screen in 4-pixel steps from a third of the way down, keeping 120 pixels from
        // each side and 40 from the bottom, and turns each point into map cells with y flipped
        // against the map height.
        MapScreen map = m.map;
        for (int y = StartHarness.HEIGHT / 3; y < StartHarness.HEIGHT - 40; y += 4) {
            for (int x = 120; x < StartHarness.WIDTH - 120; x += 4) {
                com.badlogic.gdx.math.Vector3 p = map.screenToMap(x, y);
                int mx = (int) p.x, my = (int) (map.mapSize.height - p.y);
                // The point and the cells 3 to its left and right must be the nation's colour, and
                // neither the point nor the cell to its right may have a city near it (nearestCity
                // below 0).
                if (map.world.colorAt(mx, my) == nation.id && map.world.colorAt(mx + 3, my) == nation.id
                        && map.world.colorAt(mx - 3, my) == nation.id && cities.nearestCity(mx, my) < 0
                        && cities.nearestCity(mx + 3, my) < 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no free site of " + nation.tag + " on screen");
    }

    @Test
    public void foundAndRenameACity() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        CountryState me = m.player();
        // Enough gold for the price, so the founding goes through; the last check of that step
        // expects the gold to have dropped.
        me.gold = 1_000_000L;
        NationInfo fra = m.nation("fra");
        CityManager cities = m.state().cityManager;
        // The new city is expected at index count, the slot after the existing ones.
        int count = cities.cityCount;
        assertTrue(count > 0);

        m.tap(map.menu.findWidget("nav_upgrades"));
        TextButton found = null;
        // The found-a-city row is the TextButton whose fallbackAction is a TaskRunner; if several
        // match, the last one wins.
        for (BaseActor a : map.upgradesMenu.children) {
            if (a instanceof TextButton && ((TextButton) a).fallbackAction instanceof TaskRunner) found = (TextButton) a;
        }
        m.tap(found);
        assertTrue(map.worldMap.pickingCitySite);
        int[] site = freeSite(m, fra, cities);
        m.app.run("tap " + site[0] + " " + site[1]);
        assertTrue(map.dialogPanel.active);
        // The name goes into the open dialog, Enter confirms it, and two frames let the founding
        // take effect.
        m.app.run("type Lutetia");
        m.app.run("key ENTER");
        m.app.frames(2);
        assertEquals(count + 1, cities.cityCount);
        assertEquals("Lutetia", cities.cityName(count));
        assertEquals(fra.id, cities.coalitionIds[count]);
        assertTrue(me.gold < 1_000_000L);

        // Tapping the same spot now hits the new city and opens its panel.
        m.app.run("tap " + site[0] + " " + site[1]);
        assertTrue(map.cityPanel.visible);
        assertEquals(count, map.cityPanel.cityIndex);
        m.tap((TextButton) map.cityPanel.children.get(1));
        assertTrue(map.dialogPanel.active);
        // Setting the text directly replaces the dialog's contents before Enter confirms the
        // rename.
        map.dialogPanel.text = "Paris Nord";
        m.app.run("key ENTER");
        m.app.frames(2);
        assertEquals("Paris Nord", cities.cityName(count));
    }

    @Test
    public void aTappedCityShowsItsCard() {
        MatchHarness m = MatchHarness.start("fra");
        MapScreen map = m.map;
        NationInfo fra = m.nation("fra");
        CityManager cities = m.state().cityManager;
        int[] tap = null;
        int city = -1;
        // A 2-pixel scan that stops at the first hit; points off fra's land or under the audio
        // control give city -1.
        for (int y = StartHarness.HEIGHT / 3; y < StartHarness.HEIGHT - 40 && tap == null; y += 2) {
            for (int x = 120; x < StartHarness.WIDTH - 120 && tap == null; x += 2) {
                com.badlogic.gdx.math.Vector3 p = map.screenToMap(x, y);
                int mx = (int) p.x, my = (int) (map.mapSize.height - p.y);
                city = map.world.colorAt(mx, my) == fra.id && !map.audio.hitTest(x, y) ? cities.nearestCity(mx, my) : -1;
                // The nearest city must also belong to fra, judged by coalitionIds.
                if (city >= 0 && cities.coalitionIds[city] == fra.id) tap = new int[] {x, y};
            }
        }
        m.putOffersAway();
        m.app.run("tap " + tap[0] + " " + tap[1]);
        m.app.frames(2);
        app.ui.CityCard card = map.cityPanel.card;
        // The tap must leave the map screen showing and open the card for that city, with its name
        // and level matching the manager's.
        assertTrue(m.app.screen() == map && card.active);
        assertEquals(cities.cityName(city), card.city.cityName);
        assertEquals(cities.levels[city], card.city.level);
        assertTrue(card.city.isSelected && card.levelText != null);
    }
}

/*
 * Job 31: the own country's diplomacy panel's release tile opens the release menu; its new-country
 * row asks a name and a colour, the map tool picks the land, and the create button makes the
 * nation: a new nation and country holding that land, paid in gold and diplomacy. Without the
 * resources the row opens no name prompt. A nation already on the map, listed below that row, is
 * picked by a tap and gets the painted land the same way.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.ui.ReleaseCountriesMenu;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class ReleaseCountryJobTest {

  @Test
  public void aNewCountryIsReleasedWithThePaintedLand() {
    MatchHarness m = MatchHarness.start("ger");
    m.state().setSpeed(0);
    MapScreen map = m.map;
    WarManager world = map.world;
    NationInfo ger = m.nation("ger");
    CountryState me = m.player();

    // the own country's diplomacy panel (the HUD's diplomacy button), then its release tile
    m.tap(map.menu.findWidget("nav_diplomacy"));
    m.app.frames(2);
    // its Area in km², the release menu's measure of land: a cell of the 1936 map is 20 km by 20 km
    assertEquals(UiDraw.formatNumber(ger.pixels * 400.0), map.activePanel.areaLabel);
    m.tap(map.activePanel.releaseCountryButton);
    m.app.frames(20);
    ReleaseCountriesMenu menu = map.selectionPanelReleases;
    assertTrue(menu.visible);

    // short of diplomacy: the new-country row refuses
    me.diplomacyPoints = 0;
    m.app.run("tap " + (menu.listX + 20) + " " + (menu.listTop + 8));
    assertFalse(map.dialogPanel.active);

    me.diplomacyPoints = 1000;
    me.gold = 10_000_000;
    m.app.run("tap " + (menu.listX + 20) + " " + (menu.listTop + 8));
    assertTrue("the name prompt", map.dialogPanel.active);
    m.app.run("type Freeland");
    m.app.run("tap " + (map.dialogPanel.okX + 5) + " " + (map.dialogPanel.okY + 5));
    assertTrue("the colour picker", map.assetCache.visible);
    m.app.frames(3);
    m.app.run("tap " + (map.assetCache.okX + 5) + " " + (map.assetCache.okY + 5));
    assertEquals("release", map.mode);

    // the map tool: a stroke over the player's land, then the paint bar's apply, tapped where drawn
    int[] p = m.pointOn(ger);
    m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 10) + " " + p[1]);
    int n = map.selectedCells.size();
    assertTrue(n > 0);
    long cell = map.selectedCells.iterator().next();
    int[] apply = map.paintBar[11];
    m.app.run("tap " + (apply[0] + apply[2] / 2) + " " + (apply[1] + apply[3] / 2));
    m.app.frames(5);
    assertTrue(menu.visible);
    int playerLand = ger.pixels;

    m.app.run("tap " + (menu.createButtonX + 4) + " " + (menu.actionsY + 4));
    NationInfo free = world.findPlayerByName("Freeland");
    assertNotNull(free);
    assertNotNull(m.state().countries.get("Freeland"));
    assertEquals(n, free.pixels);
    assertEquals(playerLand - n, ger.pixels);
    assertEquals(free.id, world.colorAt((int) (cell >> 32), (int) cell));
    assertEquals(650, me.diplomacyPoints);
    assertTrue(me.gold < 10_000_000);
  }

  @Test
  public void anExistingCountryIsListedPickedAndGivenThePaintedLand() {
    MatchHarness m = MatchHarness.start("ger");
    m.state().setSpeed(0);
    MapScreen map = m.map;
    NationInfo ger = m.nation("ger");
    m.tap(map.menu.findWidget("nav_diplomacy"));
    m.app.frames(2);
    m.tap(map.activePanel.releaseCountryButton);
    m.app.frames(20);
    ReleaseCountriesMenu menu = map.selectionPanelReleases;

    // the nations on the map follow the new-country row; a tap picks the first, and with no land
    // of its own inside the player's the map tool opens for it
    assertFalse(menu.filteredCountries.isEmpty());
    NationInfo picked = menu.filteredCountries.get(0);
    m.app.run("tap " + (menu.listX + 20) + " " + (menu.listTop + menu.rowHeight + menu.rowGap + 8));
    assertEquals("release", map.mode);
    int[] p = m.pointOn(ger);
    m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 10) + " " + p[1]);
    int n = map.selectedCells.size();
    long cell = map.selectedCells.iterator().next();
    int[] apply = map.paintBar[11];
    m.app.run("tap " + (apply[0] + apply[2] / 2) + " " + (apply[1] + apply[3] / 2));
    m.app.frames(5);
    int pickedLand = picked.pixels;

    m.app.run("tap " + (menu.createButtonX + 4) + " " + (menu.actionsY + 4));
    assertEquals(pickedLand + n, picked.pixels);
    assertEquals(picked.id, map.world.colorAt((int) (cell >> 32), (int) cell));
  }
}

/*
 * Opens the built-in 1936 scenario's map editor the way a user reaches it: launch the program,
 * wait until the bundled scenario is listed, open the hub, select it and tap its Map button. Each
 * test then edits the open editor with taps and keys sent through the harness, presses the
 * editor's save button, and builds a fresh EditorScreen2 for the same scenario to check that the
 * files written by the save give back the same state. open() sets the harness, game and scenario
 * fields that tap() and the test bodies read, so it must run first in every test.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;

/**
 * The map editor as the editor hub's Map button opens it (jobs 52, 57, 58): painting the political map with the
 * brush, placing a city and setting a relation, and what a save leaves for the next opening (transparent "none"
 * pixels included).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapEditorTest {

    /**
     * Set by open(); each test calls open() once, so each test gets its own launched program.
     */
    private StartHarness harness;
    private GameContext game;
    private ScenarioData scenario;

    /** Starts the program and opens the 1936 scenario's map editor through the hub's Map button. */
    private MapEditor open() {
        harness = StartHarness.launch(System.out);
        game = (GameContext) harness.launcher().getApplicationListener();
        // The launcher copies the bundled scenarios in the background; the hub lists them after.
        for (int wait = 0; wait < 200 && scenario == null; wait++) {
            for (ScenarioData s : ScenarioData.loadAll(false)) {
                if ("1936".equals(s.folderName)) scenario = s;
            }
            if (scenario == null) {
                harness.frames(1);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertNotNull("scenario 1936 is not listed", scenario);
        EditorSelectScreen hub = new EditorSelectScreen(game);
        // navigateNow switches to the hub at once, and the two frames after it let it show and lay
        // itself out before a scenario is selected.
        game.navigateNow(hub);
        harness.frames(2);
        // Selecting and then calling layout() builds detailButtons at their current positions,
        // which the search below and the tap rely on.
        hub.selectScenario(scenario);
        hub.layout();
        harness.frames(2);
        EditorSelectScreen.MenuButton map = null;
        for (EditorSelectScreen.MenuButton b : hub.detailButtons) {
            // The Map button is found by its localized title, so the lookup follows whatever
            // language is loaded.
            if (ru.nortarex.david.cgs.game.LanguageManager.get("editor_btn_map").equals(b.title)) map = b;
        }
        assertNotNull("the hub shows no Map button", map);
        // On a small screen the scenario's buttons are scrolled into the detail panel by dragging.
        for (int i = 0; i < 10 && map.y + map.height > hub.detailY + hub.detailHeight; i++) {
            float x = hub.detailX + hub.detailWidth / 2F, y = hub.detailY + hub.detailHeight - 10;
            harness.run("drag " + x + " " + y + " " + x + " " + (y - hub.detailHeight / 2F));
        }
        tap(map.x + map.width / 2F, map.y + map.height / 2F);
        harness.frames(3);
        // The screen is checked as EditorScreen2 and then cast to MapEditor, which the cast shows
        // EditorScreen2 to be.
        assertTrue("map editor not shown: " + harness.screen(), harness.screen() instanceof EditorScreen2);
        return (MapEditor) harness.screen();
    }

    private void tap(float x, float y) {
        harness.run("tap " + x + " " + y);
    }

    /** A map pixel not painted in the colour rgba, away from the map's edges. */
    private static int[] pixelNotOf(Pixmap map, int rgba) {
        // Only the middle third of each axis is searched, so the pixel found is never near an
        // edge; on a 300 x 150 map this covers x 100..199 and y 50..99.
        for (int y = map.getHeight() / 3; y < map.getHeight() * 2 / 3; y++) {
            for (int x = map.getWidth() / 3; x < map.getWidth() * 2 / 3; x++) {
                if (map.getPixel(x, y) != rgba) return new int[] {x, y};
            }
        }
        throw new AssertionError("the map has only one colour");
    }

    /** A map pixel of the colour rgba. */
    private static int[] pixelOf(Pixmap map, int rgba) {
        // Scans row by row, so the first match in reading order is returned.
        for (int y = 0; y < map.getHeight(); y++) {
            for (int x = 0; x < map.getWidth(); x++) {
                if (map.getPixel(x, y) == rgba) return new int[] {x, y};
            }
        }
        throw new AssertionError("the map has no pixel of " + Integer.toHexString(rgba));
    }

    @Test
    public void brushPaintsTheSelectedCountryAndSaveKeepsIt() {
        MapEditor ed = open();
        MapEditor.CountryData country = ed.selectedCountry;
        assertNotNull(country);
        // parseColor turns the country's colour string into the RGBA8888 int that Pixmap.getPixel
        // returns, so the two can be compared directly.
        int rgba = MapEditor.parseColor(country.color);
        harness.run("key B");
        assertEquals(MapEditor.EditorTool.BRUSH, ed.tool);
        Pixmap map = ed.layerPixmaps[MapEditor.ActionKind.POLITICAL.ordinal()];
        int[] p = pixelNotOf(map, rgba);
        // Adding 0.5 aims at the pixel's centre, so the conversion to screen coordinates lands
        // inside pixel p rather than on one of its borders.
        tap(ed.toScreenX(p[0] + 0.5F), ed.toScreenY(p[1] + 0.5F));
        assertEquals(rgba, map.getPixel(p[0], p[1]));
        assertTrue(ed.isModified());

        tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);
        assertTrue("still modified after saving", !ed.isModified());
        // A new editor for the same scenario reads everything back from disk, so what it shows is
        // what the save wrote.
        MapEditor again = new EditorScreen2(game, scenario);
        assertEquals(rgba, again.layerPixmaps[0].getPixel(p[0], p[1]));
        // the layers whose "none" is a transparent pixel keep it, so no region shows where none was
        for (MapEditor.ActionKind layer : new MapEditor.ActionKind[] {MapEditor.ActionKind.REGIONS, MapEditor.ActionKind.RESOURCES}) {
            // For each of these two layers, a pixel that is 0 (fully transparent) in the edited
            // editor must still read 0 after reloading.
            int[] none = pixelOf(ed.layerPixmaps[layer.ordinal()], 0);
            assertEquals(layer.name(), 0, again.layerPixmaps[layer.ordinal()].getPixel(none[0], none[1]));
        }
        int[] sea = pixelOf(ed.layerPixmaps[MapEditor.ActionKind.REGIONS.ordinal()], 0);
        // A transparent pixel of the regions layer maps to region id -1, so reading it back gives
        // no region.
        assertEquals(-1, MapEditor.regionIdAt(again, sea[0], sea[1]));
    }

    @Test
    public void cityAndRelationAreAddedAndSaved() {
        MapEditor ed = open();
        MapEditor.ActionKind[] tabs = MapEditor.tabOrder();
        int cities = java.util.Arrays.asList(tabs).indexOf(MapEditor.ActionKind.CITIES);
        // The tab's centre is tabStartX + index * (tabW + tabSpacing) + tabW / 2; for index 2 that
        // is tabStartX + 2 * (tabW + tabSpacing) + tabW / 2. The index comes from tabOrder(), so
        // the tap still finds the tab if the order changes.
        tap(ed.tabStartX + cities * (ed.tabW + ed.tabSpacing) + ed.tabW / 2F, ed.tabY + ed.tabH / 2F);
        assertEquals(MapEditor.ActionKind.CITIES, ed.activeTab);
        int before = ed.cities.size();
        tap(ed.cityAddX + ed.cityAddW / 2F, ed.cityAddY + ed.cityAddH / 2F);
        assertTrue(ed.cityAddMode);
        // The city goes at the map's centre pixel; rounding the city's coordinates checks that it
        // was placed at the tapped pixel.
        int cx = ed.mapWidth() / 2, cy = ed.mapHeight() / 2;
        tap(ed.toScreenX(cx + 0.5F), ed.toScreenY(cy + 0.5F));
        assertEquals(before + 1, ed.cities.size());
        MapNode city = ed.selectedCity;
        assertEquals(cx, Math.round(city.x));
        assertEquals(cy, Math.round(city.y));

        int diplomacy = java.util.Arrays.asList(tabs).indexOf(MapEditor.ActionKind.DIPLOMACY);
        tap(ed.tabStartX + diplomacy * (ed.tabW + ed.tabSpacing) + ed.tabW / 2F, ed.tabY + ed.tabH / 2F);
        assertEquals(MapEditor.ActionKind.DIPLOMACY, ed.activeTab);
        MapEditor.CountryData first = ed.countries.get(0), second = ed.countries.get(1);
        // Selection and tool are set directly rather than by taps; a tap on the second country's
        // centre with the war tool then sets war between the two.
        ed.selectedCountry = first;
        ed.setTool(MapEditor.EditorTool.DIPLO_WAR);
        // countryCentre returns null when it finds no centre for the country, so it is asserted
        // before its coordinates are used.
        float[] centre = ed.countryCentre(second);
        assertNotNull(centre);
        tap(ed.toScreenX(centre[0]), ed.toScreenY(centre[1]));
        assertEquals("war", MapEditor.relationBetween(ed, first.tag, second.tag));

        tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);
        MapEditor again = new EditorScreen2(game, scenario);
        assertEquals(before + 1, again.cities.size());
        assertEquals("war", MapEditor.relationBetween(again, first.tag, second.tag));
        // A save that keeps the new city and the relation must not leave the reloaded country list
        // empty.
        assertNotEquals(0, again.countries.size());
    }
}

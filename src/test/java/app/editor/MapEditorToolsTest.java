/*
 * The map editor's paint tools and layers (job 57) and its countries and regions (job 58), driven
 * through the editor's own input from the hub's Map button: fill, colour replace, wand and lasso
 * selections filled from the selection bar, the pen's closed shape; every paint tab's layer kept
 * by Save, and a layer file that could not be read left as it was; a new country and a region
 * given to a country.
 */
package app.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapEditorToolsTest {

    private static final int SEA = 0xFFFFFFFF, GER = 0x6B6B6BFF, ITA = 0x3A9A4AFF;

    static int count(Pixmap map, int rgba) {
        int n = 0;
        for (int y = 0; y < map.getHeight(); y++) {
            for (int x = 0; x < map.getWidth(); x++) {
                if (map.getPixel(x, y) == rgba) n++;
            }
        }
        return n;
    }

    /** A pixel of the colour in the middle half of the map (the view's corners hold panel buttons). */
    static int[] find(Pixmap map, int rgba) {
        for (int y = map.getHeight() / 4; y < map.getHeight() * 3 / 4; y++) {
            for (int x = map.getWidth() / 4; x < map.getWidth() * 3 / 4; x++) {
                if (map.getPixel(x, y) == rgba) return new int[] {x, y};
            }
        }
        throw new AssertionError("no pixel of " + Integer.toHexString(rgba));
    }

    private static void tapSelectionBar(EditorDriver d, MapEditor ed, int button) {
        int y = (ed.selBarH - MapEditor.selButtonSize(ed)) / 2 + ed.selBarY;
        d.tap(ed.selButtonX[button] + MapEditor.selButtonSize(ed) / 2F, y + MapEditor.selButtonSize(ed) / 2F);
    }

    @Test
    public void fillReplaceSelectionsAndPenPaintThePoliticalMap() {
        EditorDriver d = new EditorDriver();
        d.openHub();
        MapEditor ed = d.openMapEditor();
        Pixmap map = ed.layerPixmaps[0];
        int paint = ed.fillColorInt(), painted = count(map, paint);

        // The wand selects ger's connected land; Fill paints exactly that.
        d.run("key W");
        // The map pixel nearest the bar's New button takes the wand's tap: the bar lies off the map.
        int bx = Math.max(0, Math.min(map.getWidth() - 1, (int) ed.toImageX(ed.selButtonX[0])));
        int by = Math.max(0, Math.min(map.getHeight() - 1, (int) ed.toImageY(ed.selBarY + ed.selBarH / 2F)));
        d.tapMap(ed, bx, by);
        assertTrue(ed.selection.bits.get(by * map.getWidth() + bx));
        int[] ger = find(map, GER);
        d.tapMap(ed, ger[0], ger[1]);
        assertEquals(count(map, GER), ed.selection.bits.cardinality());
        // Add, then New: the bar's own buttons, not the reference layers' launcher near it
        tapSelectionBar(d, ed, 1);
        assertEquals(1, ed.selectionMode);
        tapSelectionBar(d, ed, 0);
        assertEquals(0, ed.selectionMode);
        assertFalse(ed.refLayers.expanded);
        tapSelectionBar(d, ed, 6);
        assertEquals(0, count(map, GER));
        assertEquals(painted += 4200, count(map, paint));
        tapSelectionBar(d, ed, 5);

        // A lasso square drawn over the sea selects its inside only.
        d.run("key L");
        int[] sea = find(map, SEA);
        float x0 = ed.toScreenX(sea[0]), y0 = ed.toScreenY(sea[1]), x1 = ed.toScreenX(sea[0] + 4), y1 = ed.toScreenY(sea[1] + 4);
        d.stroke(x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
        // Touches come in whole screen pixels, so an edge may move by a fraction of a map pixel.
        int lasso = ed.selection.bits.cardinality();
        assertTrue("lasso selected " + lasso, lasso >= 9 && lasso <= 25);
        for (int i = ed.selection.bits.nextSetBit(0); i >= 0; i = ed.selection.bits.nextSetBit(i + 1)) {
            int x = i % map.getWidth(), y = i / map.getWidth();
            assertTrue(x >= sea[0] - 1 && x <= sea[0] + 4 && y >= sea[1] - 1 && y <= sea[1] + 4);
        }
        tapSelectionBar(d, ed, 6);
        assertEquals(painted += lasso, count(map, paint));
        tapSelectionBar(d, ed, 5);

        // Colour replace recolours ita everywhere, connected or not.
        d.run("key C");
        int[] ita = find(map, ITA);
        d.tapMap(ed, ita[0], ita[1]);
        assertEquals(0, count(map, ITA));
        assertEquals(painted += 3200, count(map, paint));

        // The pen's three nodes and Enter fill the triangle.
        d.run("key P");
        sea = find(map, SEA);
        d.tap(ed.toScreenX(sea[0]), ed.toScreenY(sea[1]));
        d.tap(ed.toScreenX(sea[0] + 10), ed.toScreenY(sea[1]));
        d.tap(ed.toScreenX(sea[0]), ed.toScreenY(sea[1] + 10));
        d.run("key Enter");
        int triangle = count(map, paint) - painted;
        assertTrue("pen filled " + triangle, triangle > 30 && triangle < 60);
        painted += triangle;

        // Fill takes the whole connected sea.
        d.run("key F");
        sea = find(map, SEA);
        d.tapMap(ed, sea[0], sea[1]);
        assertEquals(0, count(map, SEA));
        assertTrue(ed.isModified());
    }

    @Test
    public void everyPaintLayerIsSavedForTheNextOpening() {
        EditorDriver d = new EditorDriver();
        d.openHub();
        MapEditor ed = d.openMapEditor();
        int[] spot = find(ed.layerPixmaps[0], GER);
        MapEditor.ActionKind[] layers = {MapEditor.ActionKind.LANDSCAPE, MapEditor.ActionKind.RESOURCES,
            MapEditor.ActionKind.WASTELAND, MapEditor.ActionKind.GROWTH, MapEditor.ActionKind.BACKGROUND};
        int[] colours = new int[layers.length];
        d.run("key B");
        for (int i = 0; i < layers.length; i++) {
            d.mapTab(ed, layers[i]);
            assertEquals(layers[i], ed.activeTab);
            if (layers[i] == MapEditor.ActionKind.RESOURCES) {
                d.tap(ed.resNextX + ed.resArrowW / 2F, ed.resArrowY + ed.resArrowH / 2F);
            }
            colours[i] = ed.fillColorInt();
            Pixmap layer = ed.paintTarget();
            float s = ed.layerScale(layer);
            int before = layer.getPixel(Math.round(spot[0] * s), Math.round(spot[1] * s));
            d.tapMap(ed, spot[0], spot[1]);
            assertEquals(layers[i] + " not painted", colours[i], layer.getPixel(Math.round(spot[0] * s), Math.round(spot[1] * s)));
            assertTrue(layers[i] + " had the colour already", before != colours[i]);
        }
        d.tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);

        MapEditor again = new EditorScreen2(d.game, ed.scenario);
        for (int i = 0; i < layers.length; i++) {
            Pixmap layer = layers[i] == MapEditor.ActionKind.BACKGROUND ? again.backgroundLayers.get(0).pixmap
                : again.layerPixmaps[layers[i].ordinal()];
            float s = again.layerScale(layer);
            assertEquals(layers[i] + " not kept", colours[i], layer.getPixel(Math.round(spot[0] * s), Math.round(spot[1] * s)));
        }
    }

    @Test
    public void saveLeavesALayerFileThatCouldNotBeReadAsItWas() {
        EditorDriver d = new EditorDriver();
        // The political map broken off half way, as an interrupted copy leaves it; the other
        // layers are fitted to the blank map that stands in for it.
        com.badlogic.gdx.files.FileHandle political = ScenarioFileResolver.getFileHandle("scenarios/1936/1936_political.png");
        com.badlogic.gdx.files.FileHandle landscape = ScenarioFileResolver.getFileHandle("scenarios/1936/1936_landscape.png");
        byte[] cut = java.util.Arrays.copyOf(political.readBytes(), (int) political.length() / 2), whole = landscape.readBytes();
        political.writeBytes(cut, false);
        d.openHub();
        MapEditor ed = d.openMapEditor();
        d.tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);
        assertEquals(MapEditor.text("editor_saved", "Saved."), ed.toastText);
        assertArrayEquals(cut, political.readBytes());
        assertArrayEquals(whole, landscape.readBytes());
    }

    @Test
    public void newCountryAndARegionGivenToACountryAreSaved() {
        EditorDriver d = new EditorDriver();
        d.openHub();
        MapEditor ed = d.openMapEditor();
        Pixmap map = ed.layerPixmaps[0];
        int[] sea = find(map, SEA);
        d.tapMap(ed, sea[0], sea[1]);
        assertEquals(null, ed.selectedCountry);
        // With no country selected the side panel offers to add one.
        d.tap(ed.sideX + ed.sideW / 2F, ed.sideY + UiDraw.dp(60) + UiDraw.dp(22));
        d.answer(ed.inputDialog, "esp");
        assertNotNull(ed.findCountry("esp"));
        assertEquals("esp", ed.selectedCountry.tag);

        // Assigning a region paints all of its pixels in the selected country's colour.
        ed.selectedCountry = ed.findCountry("ger");
        MapEditor.EditorTool[] tools = ed.availableTools();
        int size = MapEditor.toolSize(ed), start = (UiDraw.screenHeight - (UiDraw.dp(15) * (tools.length - 1) + size * tools.length)) / 2;
        int index = java.util.Arrays.asList(tools).indexOf(MapEditor.EditorTool.REGION_ASSIGN);
        d.tap(ed.toolbarX + ed.toolButtonW / 2F, app.core.Layout.stackOffset(15, size, index, start) + size / 2F);
        assertEquals(MapEditor.EditorTool.REGION_ASSIGN, ed.tool);
        Pixmap regions = ed.layerPixmaps[MapEditor.ActionKind.REGIONS.ordinal()];
        int[] spot = null;
        for (int y = map.getHeight() / 4; y < map.getHeight() * 3 / 4 && spot == null; y++) {
            for (int x = map.getWidth() / 4; x < map.getWidth() * 3 / 4; x++) {
                if ((regions.getPixel(x, y) & 0xFF) != 0 && map.getPixel(x, y) != GER) {
                    spot = new int[] {x, y};
                    break;
                }
            }
        }
        assertNotNull("no region outside ger", spot);
        int region = count(regions, regions.getPixel(spot[0], spot[1])), gerBefore = count(map, GER);
        d.tapMap(ed, spot[0], spot[1]);
        assertTrue(count(map, GER) > gerBefore);
        assertEquals(GER, map.getPixel(spot[0], spot[1]));
        assertTrue(count(map, GER) <= gerBefore + region);

        d.tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);
        MapEditor again = new EditorScreen2(d.game, ed.scenario);
        assertNotNull(again.findCountry("esp"));
        assertEquals(GER, again.layerPixmaps[0].getPixel(spot[0], spot[1]));
    }
}

/*
 * The map editor's side panels and data tabs, from the hub's Map button: the region library saved,
 * filled from another scenario and applied (job 59); parts taken from another scenario (job 60);
 * a reference image picked, moved, hidden and kept (job 61); deposits, their richness and a terrain's
 * movement cost saved for the game's readers (job 67).
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.cyrito.CountryPoolPanel;
import app.cyrito.CyriTo;
import app.cyrito.RefLayerWorkspace;
import app.cyrito.ScenarioImportPanel;
import app.cyrito.ScenarioTransfer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import deposits.ManualDeposits;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;

/**
 * Each test builds its own EditorDriver and so starts from a freshly launched program; a test that
 * needs a second scenario makes it with blankScenarioEditor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapEditorPanelsTest {

    /**
     * Colours are RGBA8888 ints as Pixmap.getPixel returns them; GER is the colour searched for
     * and counted on the 1936 map as the country tagged ger, STARTER the blank scenario's single
     * country and SEA its background.
     */
    private static final int GER = 0x6B6B6BFF, STARTER = 0xC84B31FF, SEA = 0xFFFFFFFF;

    /** Makes a second scenario (a blank one: one starter country amid sea) and opens its map editor. */
    private static MapEditor blankScenarioEditor(EditorDriver d) {
        EditorSelectScreen hub = d.openHub();
        // The blank scenario is written directly through BlankScenarioCreator, without the hub's
        // dialog; it is 240 x 150 with the id src.
        new BlankScenarioCreator(new ScreenHolder(hub), "src", "Source", 1936, 240, 150, null).run();
        // Three frames let the switch to the new scenario's map editor happen before the screen is
        // cast.
        d.frames(3);
        return (MapEditor) d.harness.screen();
    }

    private static void waitWhile(EditorDriver d, java.util.function.BooleanSupplier busy) {
        // Two frames first give the background work a chance to start before busy is read; then up
        // to 300 frames while busy holds. A timeout fails nothing here, so the assertions that
        // follow do.
        d.frames(2);
        for (int i = 0; i < 300 && busy.getAsBoolean(); i++) d.frames(1);
    }

    @Test
    public void regionLibrarySavesImportsAndAppliesCountries() {
        EditorDriver d = new EditorDriver();
        MapEditor ed = blankScenarioEditor(d);
        CountryPoolPanel pool = ed.countryPoolPanel;
        pool.layout();
        // layout() is rerun before each tap because button positions are computed there and change
        // as the panel opens or switches mode.
        d.tap(pool.btnX + pool.btnSize / 2F, pool.btnY + pool.btnSize / 2F);
        assertTrue(pool.open);
        pool.layout();
        // Save all stores each country of the current scenario; the blank one has one country, so
        // the library gets one entry whose uid joins the scenario id and the tag, src_aaa.
        d.tap(pool.saveAllX + pool.tbW / 2F, pool.tbY + pool.tbH / 2F);
        waitWhile(d, () -> pool.busy);
        assertEquals(1, pool.library.entries.size());
        assertTrue(ScenarioFileResolver.resolveFile("editor_library/library.json").readString().contains("\"uid\": \"src_aaa\""));

        // Import takes every country of the picked scenario into the library.
        pool.layout();
        d.tap(pool.importX + pool.tbW / 2F, pool.tbY + pool.tbH / 2F);
        // Import switches the panel to mode 1, a list of scenarios to pick from, with 1936 first.
        assertEquals(1, pool.mode);
        assertEquals("1936", pool.scenarios.get(0).folderName);
        // The tap lands UiDraw.scaled(21) below the toolbar's top, inside the first scenario row.
        d.tap(pool.listX + pool.listW / 2F, pool.tbY + UiDraw.scaled(21));
        waitWhile(d, () -> pool.busy);
        // The one saved entry plus the 1936 scenario's countries make five, so 1936 adds four.
        assertEquals(5, pool.library.entries.size());

        pool.layout();
        // row stays -1 if no filtered entry is tagged ger, and the tap below would then miss the
        // list.
        int row = -1;
        for (int i = 0; i < pool.filtered.size(); i++) {
            if ("ger".equals(pool.filtered.get(i).tag)) row = i;
        }
        // A row's centre is listY + row * rowHeight - listScroll + rowHeight / 2, shifted by the
        // scroll; the selected uid is 1936_ger.
        d.tap(pool.listX + pool.listW / 3F, pool.listY + row * pool.rowHeight - pool.listScroll + pool.rowHeight / 2F);
        assertEquals("[1936_ger]", pool.selectedUids.toString());
        d.frames(2);
        pool.layout();
        // Apply adds the country and paints its stored pixels on the political layer.
        d.tap(pool.applyX + pool.applyW / 2F, pool.bottomY + pool.applyH / 2F);
        assertNotNull(ed.findCountry("ger"));
        Pixmap map = ed.layerPixmaps[0];
        int ger = 0;
        // Counting every GER pixel on the whole map and comparing with the entry's stored pixel
        // count shows that all its pixels were placed and none were there before.
        for (int y = 0; y < map.getHeight(); y++) {
            for (int x = 0; x < map.getWidth(); x++) {
                if (map.getPixel(x, y) == GER) ger++;
            }
        }
        CyriTo.Entry entry = null;
        for (CyriTo.Entry e : pool.library.entries) {
            if ("ger".equals(e.tag)) entry = e;
        }
        assertEquals(entry.pixels, ger);
    }

    @Test
    public void partsTakenFromAnotherScenarioReplaceTheMap() {
        EditorDriver d = new EditorDriver();
        blankScenarioEditor(d);
        // The blank scenario src is only needed as a source, so the test goes back to the menu and
        // opens 1936's map editor through the hub.
        d.game.returnToMenu();
        d.frames(2);
        d.openHub();
        d.selectScenario("1936");
        MapEditor ed = d.openMapEditor();
        ScenarioImportPanel take = ed.scenarioImport;
        take.layout();
        d.tap(take.pickX + take.pickSize / 2F, take.pickY + take.pickSize / 2F);
        assertTrue(take.open);
        take.layout();
        // Tapping the dropdown switches the picker to mode 1, the scenario list, where src is the
        // first row.
        d.tap(take.contentX + take.contentWidth / 2F, take.dropdownY + take.dropdownHeight / 2F);
        take.layout();
        assertEquals(1, take.pickerMode);
        assertEquals("src", ((ScenarioData) take.scenarioList.get(0)).folderName);
        // The first tap on the top row picks the source; the list then shows its parts, so the
        // same tap on the top row selects the political layer.
        d.tap(take.listX + take.listWidth / 2F, take.listY + take.rowHeight / 2F);
        assertEquals("src", take.sourceScenario.folderName);
        take.layout();
        d.tap(take.listX + take.listWidth / 2F, take.listY + take.rowHeight / 2F);
        assertEquals("[" + ScenarioTransfer.MapLayer.POLITICAL + "]", take.selectedParts.toString());
        take.layout();
        d.tap(take.applyX + take.applyWidth / 2F, take.applyY + take.applyHeight / 2F);
        // Apply asks for confirmation first; Enter accepts it, and the wait runs until the
        // transfer stops working.
        assertTrue(ed.confirmDialog.active);
        d.run("key Enter");
        waitWhile(d, () -> take.working);

        // The political map and its countries are the source's now.
        Pixmap map = ed.layerPixmaps[0];
        // (120, 75) is the centre of the 240 x 150 source map, where its starter country lies, and
        // (10, 10) is sea.
        assertEquals(STARTER, map.getPixel(120, 75));
        assertEquals(SEA, map.getPixel(10, 10));
        assertEquals(1, ed.countries.size());
        assertEquals("aaa", ed.countries.get(0).tag);
    }

    @Test
    public void referenceImageIsAddedMovedAndKept() throws Exception {
        EditorDriver d = new EditorDriver();
        d.openHub();
        MapEditor ed = d.openMapEditor();
        RefLayerWorkspace refs = ed.refLayerWorkspace;
        refs.layout();
        // The toolbar button toggles the workspace's expanded state.
        d.tap(refs.toolbarX + refs.toolbarSize / 2F, refs.toolbarY + refs.toolbarSize / 2F);
        assertTrue(refs.expanded);
        refs.layout();
        // Add opens an image picker; the PNG only needs to exist by the time the picker is
        // answered.
        d.tap(refs.addButtonX + refs.addButtonWidth / 2F, refs.addButtonY + refs.addButtonHeight / 2F);
        File png = new File(d.harness.launcher().getCacheDir(), "reference.png");
        Pixmap image = new Pixmap(40, 20, Pixmap.Format.RGBA8888);
        image.setColor(1, 0, 0, 1);
        image.fill();
        PixmapIO.writePNG(new FileHandle(png), image);
        image.dispose();
        // answerPicker returns the request it answered, so its code shows which request the
        // workspace started.
        assertEquals(9001, d.answerPicker(png).requestCode);
        // The picked image is loaded asynchronously, so the test waits until a layer exists.
        waitWhile(d, () -> refs.layers.isEmpty());
        assertEquals(1, refs.layers.size());
        RefLayerWorkspace.RefLayer layer = refs.selectedLayer;
        assertEquals(40, layer.imageWidth);

        // Dragged by a part outside the open panel, the layer moves by the drag in image units.
        float x = refs.imageToScreenX(layer.layerX + layer.getScaledWidth() * 0.9F);
        float y = refs.imageToScreenY(layer.layerY + layer.getScaledHeight() / 2);
        float startX = layer.layerX, startY = layer.layerY;
        d.run("drag " + x + " " + y + " " + (x + 40) + " " + (y + 20));
        assertEquals(startX + 40 / ed.zoom, layer.layerX, 0.5F);
        assertEquals(startY + 20 / ed.zoom, layer.layerY, 0.5F);

        // A second workspace for the same scenario reads from disk, so finding the moved position
        // there shows the move was saved without pressing save.
        RefLayerWorkspace reopened = new RefLayerWorkspace(d.game, ed.scenario);
        reopened.load();
        assertEquals(1, reopened.layers.size());
        assertEquals(layer.layerX, reopened.layers.get(0).layerX, 0.01F);

        // Its row's eye hides it; Exit asks about it, and saving there keeps it.
        refs.layout();
        // The eye sits UiDraw.dp(15) into the first row, whose centre is listTop - scrollOffset +
        // rowHeight / 2.
        d.tap(refs.listLeft + UiDraw.dp(15), refs.listTop - refs.scrollOffset + refs.rowHeight / 2F);
        assertFalse(layer.visible);
        // With a hidden layer, Exit asks whether to save; Enter saves, and the wait runs until the
        // editor is no longer the screen.
        d.tap(ed.exitX + ed.exitW / 2F, ed.exitY + ed.exitH / 2F);
        assertTrue(ed.confirmDialog.active);
        d.run("key Enter");
        waitWhile(d, () -> d.harness.screen() == ed);
        reopened.load();
        assertFalse(reopened.layers.get(0).visible);
    }

    @Test
    public void depositsAndTerrainAreSavedForTheGame() {
        EditorDriver d = new EditorDriver();
        d.openHub();
        MapEditor ed = d.openMapEditor();
        // land is a pixel of the GER colour, so the deposit and the terrain are painted on land.
        int[] land = MapEditorToolsTest.find(ed.layerPixmaps[0], GER);

        d.mapTab(ed, MapEditor.ActionKind.RESOURCES);
        // One tap on the next arrow selects coal, which is read back below as deposit type 1.
        d.tap(ed.resNextX + ed.resArrowW / 2F, ed.resArrowY + ed.resArrowH / 2F);
        ManualDeposits.DepositType coal = ed.selectedResourceType();
        assertEquals("coal", coal.name);
        // One press of the stepper's plus leaves coal's richness at 1.1.
        d.tap(ed.stepperPlusX + ed.stepperSize / 2F, ed.stepperY + ed.stepperSize / 2F);
        assertEquals(1.1F, coal.richness, 0.001F);
        d.run("key B");
        // B selects the brush, which paints a coal deposit at the land pixel.
        d.tapMap(ed, land[0], land[1]);

        d.mapTab(ed, MapEditor.ActionKind.LANDSCAPE);
        d.run("key S");
        // S followed by a tap on land makes that pixel's terrain, plains, the selected terrain.
        d.tapMap(ed, land[0], land[1]);
        assertEquals("plains", ed.selectedTerrain.name);
        // The tap at these dp offsets in the side panel opens the input for the terrain's movement
        // cost, answered with 2.5.
        d.tap(ed.sideX + UiDraw.dp(20), ed.sideY + UiDraw.dp(75) + UiDraw.dp(10));
        d.answer(ed.inputDialog, "2.5");
        d.tap(ed.saveX + ed.saveW / 2F, ed.saveY + ed.saveH / 2F);
        assertFalse(ed.isModified());

        // The saved files are read back with the game's own readers, ManualDeposits and
        // WarManager, not with the editor.
        ManualDeposits deposits = ManualDeposits.loadFromFolder(ed.scenario.directory);
        assertEquals(1.1F, deposits.types.get(1).richness, 0.001F);
        boolean site = false;
        // A coal site (type 1) within 3 pixels of the painted point counts, so the site need not
        // sit exactly on the tapped pixel.
        for (Object o : deposits.collectSites(240, ed.scenario.directory, 150, 1F)) {
            ManualDeposits.DepositSite s = (ManualDeposits.DepositSite) o;
            if (s.type == 1 && Math.abs(s.x - land[0]) <= 3 && Math.abs(s.y - land[1]) <= 3) site = true;
        }
        assertTrue("no coal deposit where it was painted", site);
        WarManager world = WarManager.load(ed.scenario.directory);
        assertEquals(2.5F, world.terrain.getTerrainType(land[0], land[1]).movementSpeed, 0.001F);
    }
}

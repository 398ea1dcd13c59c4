/*
 * The bitmap rules the map editor's fill, lasso and wand tools rest on, on the small political map
 * of a new blank scenario (120 x 60, sea with the starter's 20 x 10 block in the middle): a lasso
 * selection holds the pixels whose centres lie inside it, the bucket fills the clicked colour's area
 * only inside the selection, and the wand selects exactly the connected area of one colour.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.StartHarness;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapEditorFillTest {
    private static final int SEA = 0xFFFFFFFF, STARTER = 0xC84B31FF, BLUE = 0x3366CCFF;

    @Test
    public void bucketFillsInsideTheLassoAndWandSelectsOneArea() {
        StartHarness harness = StartHarness.launch(new PrintStream(OutputStream.nullOutputStream()));
        GameContext game = (GameContext) harness.launcher().getApplicationListener();
        // the editor hub's "new scenario" form writes the scenario and opens its map editor
        new BlankScenarioCreator(new ScreenHolder(new EditorSelectScreen(game)), "fill_t", "Fill T", 1950, 120, 60, null).run();
        harness.frames(3);
        assertTrue("map editor not shown: " + harness.screen(), harness.screen() instanceof MapEditor);
        MapEditor ed = (MapEditor) harness.screen();
        assertEquals(MapEditor.ActionKind.POLITICAL, ed.activeTab);
        Pixmap map = ed.layerPixmaps[MapEditor.ActionKind.POLITICAL.ordinal()];

        // Lasso over the left half: pixel centres x 0.5 .. 59.5 are inside.
        ed.applyPolygonToSelection(new float[] {0f, 60f, 60f, 0f}, new float[] {0f, 0f, 60f, 60f}, 0);
        assertEquals(60 * 60, ed.selection.bits.cardinality());
        MapEditor.floodFill(ed, map, MapEditor.ActionKind.POLITICAL, 3, 3, BLUE);
        assertEquals(BLUE, map.getPixel(59, 0));
        assertEquals(SEA, map.getPixel(60, 0));
        assertEquals(STARTER, map.getPixel(55, 30));

        MapEditor.magicWand(ed, 55, 30, 0);
        assertEquals(20 * 10, ed.selection.bits.cardinality());
        assertTrue(ed.selection.isSelected(50, 25));
        assertTrue(ed.selection.isSelected(69, 34));
    }
}

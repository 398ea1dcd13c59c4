/*
 * A new blank scenario as the editor's "new scenario" writes it (BlankScenarioCreator) loads back:
 * the scenario list shows it with its name and year, and its world has the one starter country,
 * tag aaa in colour C84B31 with its name and starting government, holding the centred block, with
 * sea around it.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
public class BlankScenarioTest {

    @Test
    public void blankScenarioLoadsBack() {
        StartHarness harness = StartHarness.launch(new PrintStream(OutputStream.nullOutputStream()));
        GameContext game = (GameContext) harness.launcher().getApplicationListener();
        EditorSelectScreen screen = new EditorSelectScreen(game);
        new BlankScenarioCreator(new ScreenHolder(screen), "blank_t", "Blank T", 1950, 120, 60, null).run();

        ScenarioData listed = null;
        for (ScenarioData s : ScenarioData.loadScenarios(false)) {
            if (s.folderName.equals("blank_t")) listed = s;
        }
        assertNotNull(listed);
        assertEquals("Blank T", listed.title);
        assertEquals(1950, listed.year);
        assertEquals("blank_t", screen.selectedMod.folderName);

        WarManager world = WarManager.load(listed.directory);
        assertEquals(120, world.width);
        assertEquals(60, world.height);
        assertEquals(1, world.playersByColor.size());
        NationInfo starter = world.getPlayerByColor(0xC84B31);
        assertEquals("aaa", starter.tag);
        assertEquals(ru.nortarex.david.cgs.game.LanguageManager.translate("editor_new_starter_country"), starter.customName);
        assertEquals("PRESIDENTIAL_REPUBLIC", world.startForms.get("aaa"));
        // The block is a sixth of each side (20 x 10) centred on the map.
        assertEquals(200, starter.pixels);
        assertEquals(0xC84B31, world.colorAt(60, 30));
        assertTrue(world.isReachable(5, 5));
        float[] center = world.centerOf(0xC84B31);
        assertEquals(59.5f, center[0], 0.01f);
        assertEquals(29.5f, center[1], 0.01f);
    }
}

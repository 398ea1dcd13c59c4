/*
 * Job 39: a released country's flag is drawn in the flag editor that opens after the release: a
 * pattern tapped and the editor left (Escape) registers the new flag for the country's tag. The
 * government designer's image dialog (ImageDialogHelper) opens the same editor; leaving it
 * unchanged, or by Cancel or its close, hands nothing back.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.draw.CountryFlagManager;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.editor2.ColorPicker;
import app.editor2.FlagEditor;
import app.flag.UiPainter;
import app.ui.ImageDialogHelper;
import app.ui.ReleaseCountriesMenu;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class FlagEditingJobTest {

  @Test
  public void aReleasedCountrysFlagIsRedrawn() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    WarManager world = map.world;
    InputProcessor mapInput = Gdx.input.getInputProcessor();
    FlagEditor editor = map.menu.flagEditor;

    // the government designer's image dialog: opened on the player's flag, closed unchanged
    final byte[][] designed = new byte[1][];
    new ImageDialogHelper(map.menu, m.state(), m.player()).openImageDialog(false, "CUSTOM_TEST", "Test", null, 0xff0000ff,
        png -> designed[0] = png);
    m.app.frames(5);
    assertTrue(editor.active);
    m.app.run("key ESCAPE");
    assertFalse(editor.active);
    assertSame(mapInput, Gdx.input.getInputProcessor());
    assertTrue("nothing changed, nothing handed back", designed[0] == null);

    // opened again, a pattern tapped, and left by Cancel, then by the close at the top right
    for (UiPainter.Rect leave : new UiPainter.Rect[] {editor.cancelBox, editor.deleteRect}) {
      new ImageDialogHelper(map.menu, m.state(), m.player()).openImageDialog(false, "CUSTOM_TEST", "Test", null, 0xff0000ff,
          png -> designed[0] = png);
      m.app.frames(5);
      m.app.run("tap " + (editor.gridRects[5].x + 20) + " " + (editor.gridRects[5].y + 20));
      m.app.run("tap " + (leave.x + leave.width / 2) + " " + (leave.y + leave.height / 2));
      m.app.frames(5);
      assertFalse(editor.active);
      assertTrue("the edit is not kept", designed[0] == null);
    }

    // the paint tab: a brush stroke shows on the flag, Undo takes it off, Redo puts it back, Enter keeps it
    new ImageDialogHelper(map.menu, m.state(), m.player()).openImageDialog(false, "CUSTOM_TEST", "Test", null, 0xff0000ff,
        png -> designed[0] = png);
    m.app.frames(5);
    UiPainter.Rect paintTab = editor.rowBoxes[2], c = editor.canvasRect;
    m.app.run("tap " + (paintTab.x + paintTab.width / 2) + " " + (paintTab.y + paintTab.height / 2));
    int[] plain = editor.pixelBuffer.clone();
    m.app.run("drag " + (c.x + c.width / 4) + " " + (c.y + c.height / 2) + " " + (c.x + c.width * 3 / 4) + " " + (c.y + c.height / 2));
    int[] painted = editor.pixelBuffer.clone();
    assertFalse("the stroke shows", Arrays.equals(plain, painted));
    m.app.run("tap " + (editor.centerButtonBox.x + 4) + " " + (editor.centerButtonBox.y + 4));
    assertArrayEquals("undo shows the flag before the stroke", plain, editor.pixelBuffer);
    m.app.run("tap " + (editor.sideButtonBox.x + 4) + " " + (editor.sideButtonBox.y + 4));
    assertArrayEquals("redo shows the stroke again", painted, editor.pixelBuffer);
    m.app.run("key ENTER");
    assertFalse(editor.active);
    assertNotNull("the painted flag is kept for the next opening", FlagEditor.cacheTitles.get("CUSTOM_TEST"));
    // opened again after another pattern, the kept flag's start tile brings the painted flag back
    new ImageDialogHelper(map.menu, m.state(), m.player()).openImageDialog(false, "CUSTOM_TEST", "Test", null, 0xff0000ff,
        png -> designed[0] = png);
    m.app.frames(5);
    m.app.run("tap " + (editor.gridRects[5].x + 20) + " " + (editor.gridRects[5].y + 20));
    UiPainter.Rect kept = editor.hueRects[editor.startOptionCount - 1];
    m.app.run("tap " + (kept.x + kept.width / 2) + " " + (kept.y + kept.height / 2));
    assertArrayEquals("the kept flag shows", painted, editor.pixelBuffer);
    m.app.run("key ESCAPE");

    // a released country: the own diplomacy panel's release tile, the menu's custom row, the name typed,
    // the colour picker's OK, a stroke on our land, the paint bar's apply (index 11), then create
    m.player().diplomacyPoints = 1000;
    m.player().gold = 10_000_000;
    m.tap(map.menu.findWidget("nav_diplomacy"));
    m.tap(map.activePanel.releaseCountryButton);
    ReleaseCountriesMenu menu = map.selectionPanelReleases;
    m.app.run("tap " + (menu.listX + menu.listWidth / 2) + " " + (menu.listTop + menu.rowHeight / 2));
    m.app.run("type Freeland");
    m.app.run("key ENTER");
    ColorPicker picker = map.assetCache;
    m.app.run("tap " + (picker.okX + picker.okWidth / 2) + " " + (picker.okY + picker.okHeight / 2));
    int[] p = m.pointOn(m.nation("ger"));
    m.app.run("drag " + p[0] + " " + p[1] + " " + (p[0] + 10) + " " + p[1]);
    int[] apply = map.paintBar[11];
    m.app.run("tap " + (apply[0] + apply[2] / 2) + " " + (apply[1] + apply[3] / 2));
    m.app.frames(5);
    m.app.run("tap " + (menu.createButtonX + 4) + " " + (menu.actionsY + 4));
    m.app.frames(10);
    NationInfo free = world.findPlayerByName("Freeland");
    assertNotNull(free);
    assertTrue("the new country's flag is up for editing", editor.active);
    int before = CountryFlagManager.getInstance().findFlagId(free.tag, free.color);

    m.app.run("tap " + (editor.gridRects[5].x + 20) + " " + (editor.gridRects[5].y + 20)); // a pattern
    m.app.run("key ESCAPE");
    m.app.frames(5);
    assertFalse(editor.active);
    assertNotEquals(before, CountryFlagManager.getInstance().findFlagId(free.tag, free.color));
    assertSame(mapInput, Gdx.input.getInputProcessor());
  }
}

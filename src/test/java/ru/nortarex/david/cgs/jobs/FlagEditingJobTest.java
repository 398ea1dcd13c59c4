/*
 * Job 39: a released country's flag is drawn in the flag editor that opens after the release: a
 * pattern tapped and the editor left (Escape) registers the new flag for the country's tag. The
 * government designer's image dialog (ImageDialogHelper) opens the same editor; leaving it
 * unchanged, or by Cancel or its close, hands nothing back. The paint tab paints the chosen colour,
 * erases and fills by the tool row (on the released country's own flag too), and keeps strokes apart;
 * the base tab's page scrolls by a drag and its thumb follows; the preview's background fills its area;
 * a symbol's sliders and the palette's swatches are drawn where they take taps, the page clipped on the screen; the sliders set its scale and rotation.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.draw.CountryFlagManager;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.editor2.ColorPicker;
import app.editor2.FlagEditor;
import app.flag.SkinState;
import app.flag.UiPainter;
import app.ui.ImageDialogHelper;
import app.ui.ReleaseCountriesMenu;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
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
    // the paint tab: a palette colour chosen shows in the hex dialog and is painted; two strokes stay apart;
    // the eraser takes a stroke off; the fill covers the tapped band to its other end
    m.app.run("tap " + (paintTab.x + paintTab.width / 2) + " " + (paintTab.y + paintTab.height / 2));
    int blue = SkinState.COLORS_FULL[12] | 0xff;
    tap(m, editor.paletteCells[12]);
    List<float[]> swatches = fills(editor);
    for (UiPainter.Rect cell : editor.paletteCells) assertTrue("each swatch is drawn in its cell", drawnIn(swatches, cell));
    tap(m, editor.hexRect);
    assertEquals("the colour controls show the chosen colour", String.format("#%06X", blue >>> 8), editor.flagPanel.hexText);
    m.app.run("tap " + (editor.flagPanel.cancelX + 4) + " " + (editor.flagPanel.cancelY + 4));
    int y = c.y + c.height / 10, x1 = c.x + c.width / 10, x2 = c.x + c.width * 4 / 5;
    m.app.run("drag " + x1 + " " + y + " " + (x1 + 40) + " " + y);
    m.app.run("drag " + x2 + " " + y + " " + (x2 + 40) + " " + y);
    assertEquals("the chosen colour is painted", blue, maskAt(editor, x1 + 20, y));
    assertEquals("the second stroke is not joined to the first", 0, maskAt(editor, c.x + c.width / 2, y));
    tap(m, editor.actionRects[1]);
    m.app.run("drag " + x1 + " " + y + " " + (x1 + 40) + " " + y);
    assertEquals("the eraser takes the stroke off", 0, maskAt(editor, x1 + 20, y));
    tap(m, editor.actionRects[2]);
    m.app.run("tap " + (c.x + 5) + " " + (c.maxY() - 5));
    assertEquals("the fill reaches the band's other end", blue, maskAt(editor, c.maxX() - 5, c.maxY() - 5));
    // the base tab scrolled by a drag brings its colour slots and palette into reach
    UiPainter.Rect baseTab = editor.rowBoxes[0], pane = editor.alphaSlot;
    m.app.run("tap " + (baseTab.x + baseTab.width / 2) + " " + (baseTab.y + baseTab.height / 2));
    m.app.run("drag " + (pane.x + 20) + " " + (pane.maxY() - 10) + " " + (pane.x + 20) + " " + (pane.y + 10));
    tap(m, editor.colorBoxes[1]);
    tap(m, editor.paletteCells[12]);
    assertEquals("the second colour slot takes the palette colour", blue, editor.currentState.colors[1]);
    // the page's scroll thumb has moved down its track; the preview's dark background fills the preview area
    List<float[]> drawn = fills(editor);
    float thumb = UiDraw.sliderColor.toFloatBits(), dark = UiPainter.dark.toFloatBits();
    UiPainter.Rect s = editor.edgeSlot;
    assertTrue(drawn.stream().anyMatch(f -> f[4] == thumb && f[0] == pane.maxX() - UiDraw.dp(5) && f[1] > pane.y));
    assertTrue(drawn.stream().anyMatch(f -> f[4] == dark && f[0] == s.x && f[1] == s.y && f[2] == s.width && f[3] == s.height));
    // the symbols tab: a symbol added, the page scrolled to its sliders; a tap at the scale track's start
    // and a drag along the rotation track to its start set the layer's smallest scale and a half turn
    tap(m, editor.rowBoxes[1]);
    tap(m, editor.symbolGridBoxes[0]);
    m.app.run("drag " + (pane.x + 20) + " " + (pane.y + pane.height / 2) + " " + (pane.x + 20) + " " + (pane.y + 10));
    SkinState.Layer symbol = editor.currentState.layers.get(editor.currentState.layers.size() - 1);
    List<float[]> rows = fills(editor); // a star: scale, rotation and count
    for (UiPainter.Rect row : editor.channelRects) assertTrue("each slider is drawn in its row", drawnIn(rows, row));
    assertArrayEquals("the page's clip lies on the screen, over the page",
        new int[] {pane.x, Gdx.graphics.getHeight() - pane.maxY(), pane.width, pane.height}, scissor(editor));
    UiPainter.Rect scale = editor.channelRects[0], turn = editor.channelRects[1];
    m.app.run("tap " + (scale.x + 2) + " " + (scale.y + scale.height / 2));
    assertEquals("the scale track's start gives the smallest scale", 0.05F, symbol.scale, 0.001F);
    m.app.run("drag " + (turn.x + turn.width / 2) + " " + (turn.y + turn.height / 2) + " " + (turn.x + 2) + " " + (turn.y + turn.height / 2));
    assertEquals("the rotation track's start gives a half turn", -180F, symbol.angle, 0.001F);
    m.app.run("key ESCAPE"); // the first Escape deselects the symbol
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
    // the paint tab's fill on the country's own flag, then back to the base tab
    tap(m, paintTab);
    tap(m, editor.actionRects[2]);
    m.app.run("tap " + (c.x + 5) + " " + (c.maxY() - 5));
    assertEquals("the fill paints the brush colour", 0x111111ff, maskAt(editor, c.x + 5, c.maxY() - 5));
    tap(m, baseTab);

    m.app.run("tap " + (editor.gridRects[5].x + 20) + " " + (editor.gridRects[5].y + 20)); // a pattern
    m.app.run("key ESCAPE");
    m.app.frames(5);
    assertFalse(editor.active);
    assertNotEquals(before, CountryFlagManager.getInstance().findFlagId(free.tag, free.color));
    assertSame(mapInput, Gdx.input.getInputProcessor());
  }

  @Test
  public void theCustomButtonOpensTheColourSquare() {
    MatchHarness m = MatchHarness.start("ger");
    FlagEditor editor = m.map.menu.flagEditor;
    new ImageDialogHelper(m.map.menu, m.state(), m.player()).openImageDialog(false, "CUSTOM_TEST", "Test", null, 0xff0000ff,
        png -> { });
    m.app.frames(5);
    tap(m, editor.rowBoxes[2]); // the paint tab
    tap(m, editor.paletteCells[12]);
    tap(m, editor.hueWheelRect);
    UiPainter.Rect g = editor.gradientRect;
    assertTrue("the colour square opens", g.width > 0);
    m.app.run("drag " + (g.x + g.width / 2) + " " + (g.y + g.height / 2) + " " + (g.x - 20) + " " + (g.y - 20));
    tap(m, editor.hexRect);
    assertEquals("its top left corner gives white", "#FFFFFF", editor.flagPanel.hexText);
  }

  /** The rects the editor's next frame fills, each {x, y, width, height, packed colour}. */
  private static List<float[]> fills(FlagEditor editor) {
    List<float[]> fills = new ArrayList<>();
    SpriteBatch recorder = new SpriteBatch() {
      @Override
      public void draw(TextureRegion region, float x, float y, float width, float height) {
        fills.add(new float[] {x, y, width, height, getPackedColor()});
      }
    };
    recorder.begin();
    editor.render(recorder);
    return fills;
  }

  /** The scissor box {x, y, width, height} the editor's next frame sets. */
  private static int[] scissor(FlagEditor editor) {
    int[] box = new int[4];
    GL20 gl = Gdx.gl;
    Gdx.gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (o, method, a) -> {
      if (method.getName().equals("glScissor")) for (int i = 0; i < 4; i++) box[i] = (Integer) a[i];
      return method.invoke(gl, a);
    });
    fills(editor);
    Gdx.gl = gl;
    return box;
  }

  /** Whether one of the fills lies wholly inside r. */
  private static boolean drawnIn(List<float[]> fills, UiPainter.Rect r) {
    return fills.stream().anyMatch(f -> f[0] >= r.x && f[1] >= r.y && f[0] + f[2] <= r.maxX() && f[1] + f[3] <= r.maxY());
  }

  private static void tap(MatchHarness m, UiPainter.Rect r) {
    m.app.run("tap " + (r.x + r.width / 2) + " " + (r.y + r.height / 2));
  }

  /** The painted cell of the flag under screen point (x, y). */
  private static int maskAt(FlagEditor editor, int x, int y) {
    UiPainter.Rect c = editor.canvasRect;
    return editor.currentState.mask[(y - c.y) * 126 / c.height * 192 + (x - c.x) * 192 / c.width];
  }
}

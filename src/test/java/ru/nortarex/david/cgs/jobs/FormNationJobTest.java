/*
 * Job 32: the own country's diplomacy panel's formables tile opens the formables panel with the
 * scenario's formable nations; the player's country forms one (its row, then the form button) only
 * once it holds enough of its territory, after the confirm dialog, paying the formation cost and
 * taking the nation's name and tag.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.OptionDialog;
import app.editor.UiDraw;
import app.ui.FormablesPanel;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.FormableManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class FormNationJobTest {

  /** The own country's diplomacy panel (the HUD's diplomacy button), its formables tile. */
  private static FormablesPanel.NationEntry openFormables(MatchHarness m) {
    m.tap(m.map.menu.findWidget("nav_diplomacy"));
    m.tap(m.map.activePanel.formablesButton);
    m.app.frames(60);
    FormablesPanel panel = m.map.formablesPanel;
    assertTrue(panel.visible);
    assertEquals(1, panel.nations.size());
    return panel.nations.get(0);
  }

  /** Taps the nation's row (it opens), then the form button drawn under it. */
  private static void tapForm(MatchHarness m, FormablesPanel.NationEntry entry) {
    FormablesPanel panel = m.map.formablesPanel;
    if (panel.selectedNation != entry) tap(m, entry.rect);
    m.app.frames(60);
    tap(m, panel.formButton);
  }

  private static void tap(MatchHarness m, FormablesPanel.ScreenRect r) {
    assertTrue("drawn", r.width > 0 && r.height > 0);
    m.app.run("tap " + (r.x + r.width / 2) + " " + (r.y + r.height / 2));
  }

  @Test
  public void theCentralUnionIsFormedOnceItsLandIsHeld() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    CountryState me = m.player();
    me.gold = 10_000_000;

    FormablesPanel.NationEntry ceu = openFormables(m);
    assertEquals("CEU", ceu.nation.tag);
    assertFalse("ger alone holds too little of it", ceu.canAfford);
    tapForm(m, ceu);
    assertFalse(map.board.active);
    assertFalse(ceu.blockedText, ceu.blockedText.startsWith("Needs 0 "));
    // the missing land in km²: a cell of the 1936 map is 20 km by 20 km (scenario.txt's km_per_pixel)
    assertTrue(ceu.blockedText, ceu.blockedText.contains(UiDraw.formatNumber(ceu.regionInfo.missingArea * 400.0) + " km"));

    // pol's land passes to ger (as an annexation does)
    NationInfo ger = m.nation("ger");
    map.world.transferProvince(ger.id, m.nation("pol").id, false);
    m.days(1);
    tap(m, map.formablesPanel.closeButton);
    assertFalse(map.formablesPanel.visible);
    ceu = openFormables(m);
    assertTrue(ceu.canAfford);
    long cost = FormableManager.getFormationCost(me);
    tapForm(m, ceu);
    OptionDialog board = map.optionDialog;
    assertTrue("the confirm dialog", board.active);
    m.app.frames(2);
    long before = me.gold;
    m.app.run("tap " + (board.okX + 5) + " " + (board.okY + 5));
    m.days(1);

    assertEquals("Central Union", me.getName());
    assertEquals("CEU", me.tag);
    assertEquals("CEU", ger.tag);
    assertTrue("the formation was paid", before - me.gold >= cost * 9 / 10);
  }
}

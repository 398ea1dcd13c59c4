/*
 * Job 40: when the player's country holds all the land the match ends in a victory: the end
 * overlay slides in, the match stops, its one-time trophy (the flag) becomes a charm, and the
 * title menu hangs it on its chains; a charm pulled off and let go asks whether to keep or delete
 * it. When the player's land is gone the overlay tells of the defeat, with no trophy; continuing
 * hides it for good.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MainMenuScreen;
import app.editor.MapScreen;
import app.editor.WarManager;
import app.editor2.ConfirmDialog;
import app.ui.EndGameOverlay;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CharmCollection;
import ru.nortarex.david.cgs.game.ItemKind;
import ru.nortarex.david.cgs.menus.ChainMenu;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class EndOfGameJobTest {

  private static void tap(MatchHarness m, BaseActor b) {
    m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
  }

  @Test
  public void aVictoryGivesATrophyCharm() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    WarManager world = map.world;
    for (String tag : new String[] {"pol", "ita", "fra"}) world.transferProvince(m.nation("ger").id, m.nation(tag).id, false);
    m.app.frames(60);
    EndGameOverlay overlay = map.endGameOverlay;
    assertTrue(overlay.visible && overlay.victory);
    assertEquals(0, m.state().speed);
    assertTrue("slid onto the screen", overlay.flagButton.y > 0);

    int charms = CharmCollection.getInstance().charms.size();
    tap(m, overlay.flagButton);
    assertTrue(overlay.charmGranted);
    assertEquals(charms + 1, CharmCollection.getInstance().charms.size());

    tap(m, overlay.children.get(5)); // to the title menu
    m.app.frames(60);
    MainMenuScreen menu = (MainMenuScreen) m.app.screen();
    ChainMenu chains = menu.menuPanelRoot;
    assertEquals(charms + 1, chains.chains.size());
    ChainMenu.Chain trophy = chains.chains.get(chains.chains.size() - 1);
    assertEquals(ItemKind.COUNTRY_FLAG, trophy.item.kind);

    m.app.run("tap " + (menu.yesButtonX + menu.yesButtonW / 2) + " " + (menu.yesButtonY + menu.yesButtonH / 2)); // the thanks
    ConfirmDialog prompt = menu.popups;
    // held at its tip, pulled off and let go away from every slot: the prompt asks; Keep, then Delete
    for (boolean delete : new boolean[] {false, true}) {
      m.app.run("drag " + (int) trophy.pointsX[8] + " " + (int) trophy.pointsY[8] + " 1200 650 20");
      assertTrue(prompt.active);
      int x = delete ? prompt.cancelX + prompt.cancelWidth / 2 : prompt.okX + prompt.okWidth / 2;
      m.app.run("tap " + x + " " + (prompt.okY + prompt.okHeight / 2));
      m.app.frames(60);
      assertEquals(delete ? charms : charms + 1, CharmCollection.getInstance().charms.size());
      assertEquals(!delete, chains.chains.contains(trophy));
    }
  }

  @Test
  public void aDefeatIsToldOnce() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    map.world.transferProvince(m.nation("pol").id, m.nation("ger").id, false);
    m.days(1);
    m.app.frames(60);
    EndGameOverlay overlay = map.endGameOverlay;
    assertTrue(overlay.visible);
    assertFalse(overlay.victory);
    assertNull("no trophy for a defeat", overlay.flagButton);
    tap(m, overlay.children.get(0)); // continue
    assertFalse(overlay.visible);
    m.app.frames(30);
    assertFalse(overlay.visible);
  }
}

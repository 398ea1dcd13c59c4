/*
 * Job 30: land a peace gives the player becomes a conquered region of its homeland; the HUD's
 * integration button opens the map tool with the integration panel, select-all picks the region's
 * cells, the priced button refuses while the treasury is short and pays once the gold has arrived
 * (with no new selection), and the paid job integrates the cells over the following days.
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
import app.editor.WarManager;
import app.ui.LandIntegrationScreen;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class LandIntegrationJobTest {

  private static void tap(MatchHarness m, BaseActor b) {
    m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
  }

  @Test
  public void conqueredLandIsPaidForAndIntegrated() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    WarManager world = map.world;
    NationInfo ger = m.nation("ger"), pol = m.nation("pol");
    WarManager.War war = world.declareWar(ger.id, pol.id, "reason_test", true);
    m.app.frames(30);
    app.ui.WarDeclarationPanel card = map.warCard; // the war card's button closes it
    m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
    assertFalse(card.visible);
    m.days(5);
    int taken = war.attackerCapturedPixels.size;
    long pixel = war.attackerCapturedPixels.iterator().next();
    assertTrue(taken > 0);
    world.signPeace(war, 5); // the attacker keeps what it took

    CountryState me = m.player();
    CountryState.ConqueredRegion region = me.getLandIntegration(pol.id);
    assertNotNull("the land taken from pol is a conquered region", region);
    assertEquals(taken, (int) region.cells);
    assertFalse(world.transferMask.isSetCell((int) (pixel >> 32), (int) pixel));

    m.app.frames(2);
    BaseActor button = map.hud.integrationButton;
    assertTrue(button.visible);
    tap(m, button);
    LandIntegrationScreen panel = map.dialog;
    assertTrue(map.isIntegrationMode());
    assertTrue(panel.visible);
    assertEquals(1, panel.landData.regions.size());
    assertEquals(pol.id, panel.landData.regions.get(0).regionId);
    // BACK does what the panel's close does: the panel and the painting end; the button opens them again
    m.app.run("key BACK");
    assertFalse(panel.visible);
    assertFalse(map.isIntegrationMode());
    tap(m, button);
    assertTrue(panel.visible);

    // in debt when the cells are picked: the priced button only refuses
    me.gold = -100_000;
    tap(m, panel.selectAllButton);
    assertEquals(taken, map.selectedCells.size());
    assertEquals(taken, panel.landData.selectedCount);
    tap(m, panel.landList);
    assertTrue(map.isIntegrationMode());
    assertTrue(me.integrationJobs.isEmpty());

    // the gold arrives: a day on, the same pick is paid for
    me.gold = 1_000_000;
    m.days(1);
    long cost = panel.landData.cost;
    tap(m, panel.landList);
    m.app.frames(2);
    assertFalse(map.isIntegrationMode());
    assertEquals(1, me.integrationJobs.size());
    assertTrue(me.gold < 1_000_000 && me.gold >= 1_000_000 - cost);

    m.days(35);
    assertTrue(me.integrationJobs.isEmpty());
    assertTrue("the cells are integrated", world.transferMask.isSetCell((int) (pixel >> 32), (int) pixel));
    assertTrue(me.getLandIntegration(pol.id) == null || me.getLandIntegration(pol.id).isComplete());

    // the integrated region is assimilated through the same HUD button
    m.app.frames(2);
    assertTrue(button.visible);
    tap(m, button);
    m.days(3);
    assertFalse(map.isIntegrationMode());
    assertTrue(region.assimilationActive);
    assertTrue(region.assimilated > 0f && region.assimilationDays > 0);
  }

  @Test
  public void landOfTwoHomelandsIsIntegratedWholeAtTheShownPrice() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    WarManager world = map.world;
    NationInfo ger = m.nation("ger"), pol = m.nation("pol"), fra = m.nation("fra");
    WarManager.War east = world.declareWar(ger.id, pol.id, "reason_test", true);
    WarManager.War west = world.declareWar(ger.id, fra.id, "reason_test", true);
    m.app.frames(30);
    app.ui.WarDeclarationPanel card = map.warCard; // each war card's button closes it
    for (int i = 0; i < 3 && card.visible; i++) {
      m.app.run("tap " + (card.buttonX + card.buttonWidth / 2) + " " + (card.buttonY + card.buttonHeight / 2));
      m.app.frames(30);
    }
    m.days(5);
    long polCell = east.attackerCapturedPixels.iterator().next();
    long fraCell = west.attackerCapturedPixels.iterator().next();
    world.signPeace(east, 5);
    world.signPeace(west, 5);

    CountryState me = m.player();
    me.gold = 1_000_000;
    m.app.frames(2);
    tap(m, map.hud.integrationButton);
    LandIntegrationScreen panel = map.dialog;
    assertEquals(2, panel.landData.regions.size());
    tap(m, panel.selectAllButton);
    long cost = panel.landData.cost, before = me.gold;
    tap(m, panel.landList);
    m.app.frames(2);

    // a job for each homeland, paid together at the price the button showed
    assertEquals(2, me.integrationJobs.size());
    long paid = 0;
    for (CountryState.IntegrationJob job : me.integrationJobs) paid += job.paidGold;
    assertEquals(cost, paid, 2);
    assertEquals(before - cost, me.gold);
    m.days(35);
    assertTrue(world.transferMask.isSetCell((int) (polCell >> 32), (int) polCell));
    assertTrue(world.transferMask.isSetCell((int) (fraCell >> 32), (int) fraCell));
    for (NationInfo home : new NationInfo[] {pol, fra}) {
      assertTrue(me.getLandIntegration(home.id) == null || me.getLandIntegration(home.id).isComplete());
    }
  }
}

/*
 * Job 35: the HUD's autoclicker button opens the autoclickers' panel. With no rewarded ad to show
 * (the ad stand-in has none) its activate button starts the clicker anyway, and the running
 * clicker clicks for the player until its orb's pause button pauses it. An upgrade row buys a
 * level for gold and iron; the close button hands the input back to the map.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor2.AutoclickerPanel;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class AutoclickerJobTest {

  private static void tap(MatchHarness m, BaseActor b) {
    m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
  }

  @Test
  public void theEconomyClickerRunsPausesAndIsUpgraded() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    CountryState me = m.player();
    InputProcessor mapInput = Gdx.input.getInputProcessor();

    tap(m, map.hud.autoclickerButton);
    m.app.frames(3);
    AutoclickerPanel panel = map.autoclickerPanel;
    assertTrue(panel.active);
    m.app.run("tap " + (panel.activateX + 10) + " " + (panel.activateY + 10));
    assertFalse("activated without an ad, the panel closes", panel.active);
    assertTrue(me.autoclickerActiveEnd > System.currentTimeMillis());
    assertSame(mapInput, Gdx.input.getInputProcessor());

    long before = me.gold;
    m.days(2);
    long running = me.gold - before;

    BaseActor orb = map.hud.clickerOrbs[0];
    assertTrue(orb.visible);
    tap(m, orb);
    m.app.frames(30);
    tap(m, map.hud.clickerButtons[0]);
    assertTrue(me.isAutoclickerPaused);
    before = me.gold;
    m.days(2);
    assertTrue("the clicks earned gold", running > me.gold - before);

    me.gold = 10_000_000;
    me.addResourceAmount("iron", 1_000_000);
    tap(m, map.hud.autoclickerButton);
    m.app.frames(3);
    m.app.run("tap " + (panel.rowX[0] + 5) + " " + (panel.rowY[0] + 5));
    assertEquals(1, WarBalance.upgradeLevel(me, 0, 0));
    assertTrue(me.gold < 10_000_000);
    m.app.run("tap " + (panel.closeX + 5) + " " + (panel.closeY + 5));
    assertFalse(panel.active);
    assertSame(mapInput, Gdx.input.getInputProcessor());
  }
}

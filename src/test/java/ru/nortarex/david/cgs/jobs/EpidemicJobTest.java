/*
 * Job 33: an epidemic in the player's country shows the HUD's epidemic button, which opens the
 * treatment panel; dragging its economy bar up pays for a faster cure, its quarantine bar cuts
 * the income (by no more than it is), the panel closes by its button, the epidemic ends sooner
 * than untreated and its report (deaths, gold lost) is shown and closed by its button.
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
import app.ui.EpidemicEndDialog;
import app.ui.EpidemicTreatmentPanel;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class EpidemicJobTest {

  @Test
  public void aTreatedEpidemicEndsEarlyAndReportsItsLosses() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    CountryState me = m.player();
    me.gold = 10_000_000;
    me.startEpidemic(0.1f, 90);
    m.app.frames(2);

    BaseActor button = map.hud.epidemicButton;
    assertTrue(button.visible);
    m.app.run("tap " + (button.x + button.width / 2) + " " + (button.y + button.height / 2));
    m.app.frames(20);
    EpidemicTreatmentPanel panel = MapScreen.sharedState;
    assertTrue(panel.active);

    for (int bar : new int[] {0, 2}) { // economy and quarantine
      int x = panel.columnX[bar] + panel.barWidth / 2;
      m.app.run("drag " + x + " " + (panel.rowsY + panel.sectionHeight - 2) + " " + x + " " + panel.rowsY);
    }
    assertEquals(1f, me.epidemicCureEconomy, 0.001f);
    assertEquals(1f, me.epidemicCureQuarantine, 0.001f);
    m.app.run("tap " + (panel.hoverX + panel.hoverWidth / 2) + " " + (panel.hoverY + panel.hoverHeight / 2));
    m.app.frames(2);
    assertFalse(panel.active);

    long gold = me.gold;
    m.days(2); // the second day's budget holds the first day's quarantine cut
    assertTrue("quarantine cuts the income, it takes no more", me.lastNetGoldIncome >= 0);
    m.days(18); // untreated it would take 90 days
    assertFalse(me.hasEpidemic);
    assertTrue("the treatment was paid", me.gold < gold);
    EpidemicEndDialog report = map.rewardPanel;
    assertTrue(report.hoverEnabled);
    assertTrue(report.casualties > 0);
    assertEquals(0.1f, report.severity, 0.001f);
    m.app.frames(10);
    m.app.run("tap " + (report.buttonX + report.buttonWidth / 2) + " " + (report.buttonY + report.buttonHeight / 2));
    assertFalse(report.hoverEnabled);
    assertFalse(button.visible);
  }
}

/*
 * Job 34: a mission is offered every few months (the mission popup with three paths); "later"
 * puts it away, a path is taken after its confirm dialog, reaching its goal completes it (the
 * result panel, and the path's epoch starts), running out of days fails it.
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
import app.ui.MissionPopup;
import app.ui.MissionResultPanel;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.MissionState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class MissionJobTest {

  /** Runs the calendar to the next offer (the interval since the last one has passed). */
  private static MissionPopup nextOffer(MatchHarness m) {
    GameState state = m.state();
    state.lastMissionOfferDay = state.day - GameState.MISSION_INTERVAL_DAYS;
    m.days(1);
    m.app.frames(20);
    MissionPopup popup = m.map.missionPopup;
    assertTrue(popup.visible);
    return popup;
  }

  private static void tapPath(MatchHarness m, MissionPopup popup, int path) {
    for (int y = 0; y < 480; y += 4) {
      for (int x = 0; x < 800; x += 4) {
        if (popup.slotAt(x, y) == path) {
          m.app.run("tap " + (x + 6) + " " + (y + 6));
          return;
        }
      }
    }
    throw new AssertionError("no path " + path);
  }

  @Test
  public void aMissionIsPutAwayTakenCompletedAndFailed() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    MissionState mission = MissionState.getInstance();

    MissionPopup popup = nextOffer(m);
    m.app.run("tap " + (popup.buttonX + 4) + " " + (popup.buttonY + 4)); // later
    assertFalse(popup.visible);
    assertEquals(-1, mission.mode);

    popup = nextOffer(m);
    tapPath(m, popup, 1); // expansion
    assertTrue(popup.dialog.active);
    m.app.run("key ENTER");
    assertEquals(1, mission.mode);
    assertEquals(m.player().getTerritorySize() < mission.strength, true);

    map.world.transferProvince(m.nation("ger").id, m.nation("pol").id, false);
    m.days(2);
    assertTrue(mission.completed);
    MissionResultPanel result = map.missionResult;
    assertTrue(result.shown && result.success);
    assertTrue(EpochManager.getInstance().active);
    assertEquals(2, EpochManager.getInstance().activeIndex);
    m.app.frames(20);
    m.app.run("tap " + (result.okButtonX + result.okButtonWidth / 2) + " " + (result.okButtonY + result.titleHeight / 2));
    assertFalse(result.shown);

    popup = nextOffer(m);
    tapPath(m, popup, 0);
    m.app.run("key ENTER");
    mission.remainingDays = 1;
    m.days(2);
    assertTrue(mission.failed);
    assertTrue(result.shown && !result.success);
  }

  @Test
  public void researchRaisesTheMissionExperienceMultiplier() {
    MatchHarness m = MatchHarness.start("ger");
    // a tenth for each technology, the scenario's starting ones too
    int known = m.player().researchedTechs.size();
    assertEquals(1.0 + 0.1 * known, MissionPopup.playerExpMultiplier(), 1e-6);
    m.player().applyTechUpgrade("tech_agriculture");
    m.player().applyTechUpgrade("tech_animal_husbandry");
    m.days(1);
    assertEquals(1.2 + 0.1 * known, MissionPopup.playerExpMultiplier(), 1e-6);
  }
}

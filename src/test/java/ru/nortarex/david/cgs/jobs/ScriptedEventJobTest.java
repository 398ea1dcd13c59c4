/*
 * Job 36: a scenario's events (an events.json as the event editor writes it) are loaded with the
 * match; on its trigger day the event fires for the player and the map shows its dialog; the
 * option tapped applies its effects, the event leaves the queue and, not repeatable, does not come
 * back.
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
import app.editor.ScenarioFileResolver;
import app.ui.OptionDialog;
import events.EventsManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScriptedEventJobTest {

  /** One event for the player from day 3, with two options. */
  private static final String EVENTS = "{\"version\": 1, \"events\": [{"
      + "\"id\": \"good_harvest\","
      + "\"title\": {\"values\": {\"EN\": \"A Good Harvest\"}},"
      + "\"description\": {\"values\": {\"EN\": \"The fields have given more grain than the granaries can hold.\"}},"
      + "\"trigger\": {\"scope\": \"PLAYER\", \"startDay\": 3, \"checkIntervalDays\": 5, \"repeatable\": false},"
      + "\"options\": ["
      + "{\"text\": {\"values\": {\"EN\": \"Sell the surplus\"}}, \"effects\": [{\"type\": \"add_gold\", \"value\": 5000}]},"
      + "{\"text\": {\"values\": {\"EN\": \"Feed the army\"}}, \"effects\": [{\"type\": \"add_manpower\", \"value\": 20000}]}"
      + "]}]}";

  @Test
  public void theHarvestEventAsksThePlayerAndPays() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    CountryState me = m.player();
    // the scenario with an event, loaded as a match start loads it
    ScenarioFileResolver.getFileHandle(MatchHarness.SCENARIO + "events.json").writeString(EVENTS, false, "UTF-8");
    EventsManager events = EventsManager.getInstance();
    events.load(MatchHarness.SCENARIO);
    assertEquals("good_harvest", events.store.events.get(0).id);

    OptionDialog dialog = map.eventDialog;
    for (int i = 0; i < 12 && !dialog.active; i++) m.days(1);
    assertTrue("the event's dialog", dialog.active);
    assertEquals("good_harvest", dialog.event.id);
    m.app.frames(30);
    int day = m.state().day;

    long gold = me.gold;
    int ox = -1, oy = -1;
    for (int y = 0; y < 480 && ox < 0; y += 2) {
      for (int x = 0; x < 800; x += 4) {
        if (dialog.optionIndexAt(x, y) == 0) {
          ox = x;
          oy = y;
          break;
        }
      }
    }
    m.app.run("tap " + (ox + 4) + " " + (oy + 4)); // "Sell the surplus"
    assertFalse(dialog.active);
    assertTrue(events.playerQueue.isEmpty());
    // 5000 gold (a day may also have passed during the tap)
    assertEquals(gold + 5000, me.gold, Math.abs(me.lastNetGoldIncome) * 2 + 1);
    assertEquals(0, events.fires.get(EventsManager.key("good_harvest", me.getTag())).lastChoice);

    m.days(20);
    assertFalse("not repeatable", dialog.active);
    assertEquals(1, events.fires.get(EventsManager.key("good_harvest", me.getTag())).count);
    assertTrue(m.state().day > day);
  }
}

/*
 * Job 37: the HUD's rating button opens the world rating (one row a country, tabs switched by the
 * Tab key, closed by Escape); a country that takes a neighbour's land moves to the top of the
 * ranking. The diplomacy panel's statistics tile slides a country's statistics out and in.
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
import app.ui.RatingPanel;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class RankingJobTest {

  @Test
  public void theRatingRanksTheCountriesAndTheStatisticsSlideOut() {
    MatchHarness m = MatchHarness.start("pol");
    MapScreen map = m.map;
    map.world.transferProvince(m.nation("pol").id, m.nation("ger").id, false);
    m.days(1);
    assertEquals("pol with ger's land leads", 1, m.state().getRanking().getRank(m.player()));

    BaseActor button = map.hud.ratingButton;
    m.app.run("tap " + (button.x + button.width / 2) + " " + (button.y + button.height / 2));
    m.app.frames(20);
    RatingPanel rating = map.ratingPanel;
    assertTrue(rating.visible);
    assertEquals(3, rating.rows.size()); // ger is gone
    m.app.run("key TAB");
    assertEquals(1, rating.tab);
    m.app.run("key ESCAPE");
    assertFalse(rating.visible);

    // ita's diplomacy panel (a tap on its land), its statistics tile
    m.tap(m.nation("ita"));
    m.app.frames(5);
    BaseActor tile = map.activePanel.statsToggleButton;
    m.tap(tile);
    m.app.frames(20);
    assertTrue(map.gameScreenPanel.shown);
    // ita's figures, one a day (the match has run two days)
    assertEquals("ita", map.gameScreenPanel.mainSeries.nation.getName());
    assertEquals(2, map.gameScreenPanel.mainSeries.values.length);
    m.tap(tile);
    assertFalse(map.gameScreenPanel.shown);
  }
}

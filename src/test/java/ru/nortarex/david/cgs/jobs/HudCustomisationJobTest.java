/*
 * Job 38: the HUD's settings button opens the HUD settings panel; tapping an available gauge adds
 * it to the top bar (the HUD lays its bar out again and the choice is kept in the settings), the
 * arrows of a shown gauge move it along the bar and its remove button takes it off again; the
 * resources tab opens by its tab button.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.menus.HudModPanel;
import ru.nortarex.david.cgs.menus.TerritoryData;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class HudCustomisationJobTest {

  private static void tap(MatchHarness m, int x, int y) {
    m.app.run("tap " + x + " " + y);
  }

  private static HudModPanel.HudModItem row(HudModPanel panel, String item) {
    for (HudModPanel.HudModItem r : panel.rows) if (item.equals(r.itemName)) return r;
    throw new AssertionError("no row " + item);
  }

  @Test
  public void aGaugeIsAddedToTheTopBarAndRemoved() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    List<String> before = TerritoryData.topBarGauges.visible();
    assertFalse(before.contains("territory"));
    int shown = map.hud.topCount;

    BaseActor button = map.hud.findWidget("hudmod");
    tap(m, button.x + button.width / 2, button.y + button.height / 2);
    m.app.frames(30);
    HudModPanel panel = map.legendMenu;
    assertTrue(panel.isOpen());

    HudModPanel.HudModItem territory = row(panel, "territory");
    tap(m, territory.x + territory.width / 2, territory.y + territory.height / 2);
    m.app.frames(3);
    assertTrue(TerritoryData.topBarGauges.visible().contains("territory"));
    assertEquals(shown + 1, map.hud.topCount);
    assertTrue(GameSettings.getInstance().hudValues.get("topBarGauges").contains("territory"));

    m.app.frames(10);
    territory = row(panel, "territory");
    assertTrue(territory.inShownList);
    int size = territory.buttonSize();
    int right = territory.x + territory.width - UiDraw.dp(6);
    int last = TerritoryData.topBarGauges.visible().indexOf("territory");
    tap(m, right - size * 2 - size / 2, territory.y + territory.height / 2); // its left arrow
    m.app.frames(10);
    assertEquals(last - 1, TerritoryData.topBarGauges.visible().indexOf("territory"));
    territory = row(panel, "territory");
    tap(m, right - size / 2, territory.y + territory.height / 2); // its remove button
    m.app.frames(3);
    assertEquals(before, TerritoryData.topBarGauges.visible());
    assertEquals(shown, map.hud.topCount);

    tap(m, panel.tabButtons[1].x + panel.tabButtons[1].width / 2, panel.tabButtons[1].y + panel.tabButtons[1].height / 2);
    m.app.frames(3);
    assertEquals(1, panel.tabIndex);
  }
}

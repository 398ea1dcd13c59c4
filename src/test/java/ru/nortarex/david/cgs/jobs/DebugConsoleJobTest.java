/*
 * Job 41: the grave key opens the debug console; a typed cheat asks first whether to end the clean
 * run and then runs (give gold); a country is named as the player sees it (annex Poland). "sandbox
 * on" opens the sandbox panels: the country panel expands to its tools, each row labelled with what
 * its tap does (end our wars, world peace, release vassals, boost, research all, close); a country
 * picked in the sandbox's list opens in the country editor.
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
import app.editor.OptionDialog;
import app.ui.ColorSelectionGroup;
import app.ui.CountryPanel;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class DebugConsoleJobTest {

  /** A tap low in the button (the HUD's bars cover the top of the screen). */
  private static void tap(MatchHarness m, BaseActor b) {
    m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height - 6));
  }

  /** The sandbox tools row of that label. */
  private static BaseActor row(ColorSelectionGroup tools, String label) {
    for (BaseActor b : tools.children) if (label.equals(((TextButton) b).currentText())) return b;
    throw new AssertionError("no row " + label);
  }

  private static void command(MatchHarness m, String text) {
    m.app.run("type " + text);
    m.app.run("key ENTER");
    m.app.frames(5);
  }

  @Test
  public void cheatsRunFromTheConsoleAndTheSandboxTools() {
    MatchHarness m = MatchHarness.start("ger");
    MapScreen map = m.map;
    map.world.declareWar(m.nation("ita").id, m.nation("fra").id, "reason_test", true);

    m.app.run("key GRAVE");
    assertTrue(map.overlayPanel.visible);
    long gold = m.player().gold;
    command(m, "give gold 5000");
    OptionDialog ask = map.optionDialog;
    assertTrue("the clean run question", ask.active);
    assertEquals(gold, m.player().gold);
    m.app.run("tap " + (ask.okX + 5) + " " + (ask.okY + 5));
    assertEquals(gold + 5000, m.player().gold);
    assertTrue(WarBalance.cleanRunBroken);
    // a country by the name the player sees
    command(m, "annex Poland");
    assertEquals(0, m.nation("pol").pixels);

    command(m, "sandbox on");
    assertTrue(m.state().sandboxEnabled);
    m.app.run("key GRAVE");
    assertFalse(map.overlayPanel.visible);
    CountryPanel countries = map.countryPanel;
    assertTrue(countries.visible);
    tap(m, countries.children.get(0)); // expand
    tap(m, countries.children.get(countries.children.size() - 1)); // the tools
    ColorSelectionGroup tools = countries.colorGroup;
    assertTrue(tools.visible);
    map.world.declareWar(m.nation("ger").id, m.nation("fra").id, "reason_test", true);
    m.app.frames(30);
    m.app.run("tap " + (map.warCard.buttonX + 5) + " " + (map.warCard.buttonY + 5)); // the war card's button closes it
    tap(m, row(tools, "End our wars")); // Italy's war stays
    assertEquals(1, map.world.wars.size());
    tap(m, row(tools, "World peace"));
    assertEquals(0, map.world.wars.size());
    CountryState vassal = m.state().findCountry("ita");
    vassal.setPuppet(true, m.player().getName());
    tap(m, row(tools, "Release vassals"));
    assertFalse(vassal.isPuppet());
    gold = m.player().gold;
    tap(m, row(tools, "Boost stocks"));
    assertTrue(m.player().gold > gold);
    int techs = m.player().researchedTechs.size();
    tap(m, row(tools, "Research all"));
    assertTrue(m.player().researchedTechs.size() > techs);
    tap(m, row(tools, "Close"));
    assertFalse(tools.visible);

    // a country picked in the sandbox's country list opens in the country editor, each row once
    tap(m, map.sandboxPanel.children.get(0));
    assertTrue(map.countryEditor.visible);
    assertEquals(4, map.countryEditor.children.size()); // name, gold, diplomacy, back to the list
  }
}

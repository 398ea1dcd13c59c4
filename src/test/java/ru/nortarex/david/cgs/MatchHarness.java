/*
 * Test helper for the match jobs: starts the program (StartHarness.launch), then starts a new match
 * the way the title menu's new-game button does, from behind the genuine lock (the button posts
 * GameTask code 8, which shows the scenario carousel; the carousel's play starts the scenario
 * through the loading screen), picks a country by a tap on its land while the map's country picker
 * is up and presses its play.
 * start() returns once the MapScreen shows the running match and its calendar has moved a day.
 */
package ru.nortarex.david.cgs;

import java.io.OutputStream;
import java.io.PrintStream;

import app.editor.GameContext;
import app.editor.GameTask;
import app.editor.LoadingScreen;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.ScenarioData;
import app.editor.ScenarioScreen;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

public final class MatchHarness {

  public static final String SCENARIO = "scenarios/1936/";

  public final StartHarness app;
  public final GameContext game;
  public MapScreen map;

  /** Drives the running program's map (set map once it shows), e.g. a match a lobby started. */
  public MatchHarness(StartHarness app) {
    this.app = app;
    this.game = (GameContext) app.launcher().getApplicationListener();
  }

  /** Starts the program and a match of the 1936 scenario as the nation of the given tag. */
  public static MatchHarness start(String tag) {
    MatchHarness m = open(SCENARIO);
    m.pick(tag);
    m.play();
    return m;
  }

  /**
   * Starts the program and opens the scenario (by its folder) up to the map's country picker:
   * the map is shown, no country is the player's yet.
   */
  public static MatchHarness open(String scenarioDir) {
    return open(StartHarness.launch(new PrintStream(OutputStream.nullOutputStream())), scenarioDir);
  }

  /** As open(scenarioDir), in a program already running (e.g. from the scenario editor). */
  public static MatchHarness open(StartHarness app, String scenarioDir) {
    MatchHarness m = new MatchHarness(app);
    // the new-game button's task (ScreenActionTask kind 3 posts it): the scenario carousel
    new GameTask(m.game, 8).run();
    m.app.frames(2);
    ScenarioScreen carousel = (ScenarioScreen) m.app.screen();
    int index = -1;
    for (int i = 0; i < carousel.scenarios.size(); i++) {
      if (carousel.scenarios.get(i).directory.equals(scenarioDir)) index = i;
    }
    if (index < 0) throw new AssertionError("scenario not listed: " + scenarioDir);
    carousel.scrollToIndex(index, true);
    // the carousel's play button
    carousel.startSelected();
    m.waitFor(MapScreen.class, 600);
    m.map = (MapScreen) m.app.screen();
    // the other jobs' matches play with the tutorial's hints off (its chapters start in any match
    // and take the taps they ask for; TutorialTest plays them)
    m.state().tutorialsAllowed = false;
    if (m.map.countrySelect == null || !m.map.countrySelect.visible) {
      throw new AssertionError("no country picker on the new match");
    }
    return m;
  }

  /**
   * Starts the program and the tutorial match the way the title menu's tutorial button does
   * (ScreenActionTask kind 4, behind the genuine lock): a fresh state marked as the tutorial and
   * the loading screen of the 1936 scenario; returns at the country picker.
   */
  public static MatchHarness openTutorial() {
    MatchHarness m = new MatchHarness(StartHarness.launch(new PrintStream(OutputStream.nullOutputStream())));
    GameState.initialize();
    GameState.get().tutorialActive = true;
    m.game.setScreen(new LoadingScreen(m.game, SCENARIO, null, null));
    m.waitFor(MapScreen.class, 600);
    m.map = (MapScreen) m.app.screen();
    return m;
  }

  /**
   * A screen point (x, y from the top left, as touches give them) over the nation's land, clear
   * of the HUD and the open panels; null when none shows.
   */
  public int[] pointOn(NationInfo nation) {
    return pointOn(nation, null);
  }

  /** As pointOn(nation), on a map cell next to the land of the other nation (the front). */
  public int[] pointOn(NationInfo nation, NationInfo next) {
    for (int y = StartHarness.HEIGHT / 3; y < StartHarness.HEIGHT - 40; y += 2) {
      for (int x = 120; x < StartHarness.WIDTH - 120; x += 2) {
        com.badlogic.gdx.math.Vector3 p = map.screenToMap(x, y);
        int mx = (int) p.x, my = (int) (map.mapSize.height - p.y);
        if (map.world.colorAt(mx, my) != nation.id || map.audio.hitTest(x, y)) continue;
        if (next == null || map.world.colorAt(mx + 1, my) == next.id || map.world.colorAt(mx - 1, my) == next.id
            || map.world.colorAt(mx, my + 1) == next.id || map.world.colorAt(mx, my - 1) == next.id) {
          return new int[] {x, y};
        }
      }
    }
    return null;
  }

  /** Puts away a mission offer the match brought up on its own (its "later"), so the map takes taps. */
  public void putOffersAway() {
    if (map.missionPopup.visible) map.missionPopup.visible = false;
  }

  /** Taps the map on the nation's land next to the other nation's. */
  public void tap(NationInfo nation, NationInfo next) {
    putOffersAway();
    int[] p = pointOn(nation, next);
    if (p == null) throw new AssertionError("no point of " + nation.tag + " by " + next.tag + " on screen");
    app.run("tap " + p[0] + " " + p[1]);
  }

  /** Taps the map on the nation's land. */
  public void tap(NationInfo nation) {
    putOffersAway();
    int[] p = pointOn(nation);
    if (p == null) throw new AssertionError("no point of " + nation.tag + " on screen");
    app.run("tap " + p[0] + " " + p[1]);
  }

  /** Taps the centre of a drawn button; fails when it is hidden. */
  public void tap(ui.cell.BaseActor button) {
    if (button == null || !button.visible) throw new AssertionError("the button is not shown");
    app.run("tap " + (button.x + button.width / 2) + " " + (button.y + button.height / 2));
  }

  /** Picks the nation of the tag on the country picker by a tap on its land. */
  public NationInfo pick(String tag) {
    NationInfo nation = nation(tag);
    if (nation == null) throw new AssertionError("no nation " + tag);
    // the map pans to a nation picked before: the tap waits until it is at rest
    for (int i = 0; i < 120 && map.camera.position.dst(map.cameraTarget.x, map.cameraTarget.y, map.camera.position.z) > 0.5f; i++) {
      app.frames(1);
    }
    tap(nation);
    if (map.countrySelect.selectedCountry != nation) throw new AssertionError("the tap picked no " + tag);
    return nation;
  }

  /** The picker's play button; returns once the match runs and the calendar moved a day. */
  public void play() {
    tap(map.countrySelect.playButton);
    app.frames(1);
    GameState state = GameState.getInstance();
    if (state.playerCountry == null) throw new AssertionError("play started no match");
    days(1);
  }

  /** Runs frames until n more days have passed on the match's calendar; fails on a crash. */
  public void days(int n) {
    GameState state = GameState.getInstance();
    int until = state.day + n;
    for (int i = 0; i < 600 * n && state.day < until && app.screen() == map; i++) app.frames(1);
    if (app.screen() != map) {
      waitFor(MapScreen.class, 0);
      throw new AssertionError("the match's map was left for " + app.screen());
    }
    if (state.day < until) throw new AssertionError("the day does not tick (day " + state.day + ")");
  }

  /** The player's country. */
  public CountryState player() {
    return GameState.getInstance().playerCountry;
  }

  /** The world's nation of a tag (case ignored), or null. */
  public NationInfo nation(String tag) {
    for (NationInfo n : map.world.playersByColor.values()) {
      if (n.tag != null && n.tag.equalsIgnoreCase(tag)) return n;
    }
    return null;
  }

  public GameState state() {
    return GameState.getInstance();
  }

  /** Runs frames until the shown screen is of the class; fails past the limit or on a crash. */
  public void waitFor(Class<?> screen, int maxFrames) {
    for (int i = 0; i < maxFrames && !screen.isInstance(app.screen()); i++) {
      app.frames(1);
      if (app.screen() instanceof app.editor.CrashScreen) break;
      if (app.screen() instanceof LoadingScreen && ((LoadingScreen) app.screen()).loadFailed) {
        throw new AssertionError("load failed: " + ((LoadingScreen) app.screen()).loadError);
      }
    }
    if (app.screen() instanceof app.editor.CrashScreen) {
      throw new AssertionError("crashed: " + ((app.editor.CrashScreen) app.screen()).fullTrace);
    }
    if (!screen.isInstance(app.screen())) {
      throw new AssertionError("waited for " + screen.getSimpleName() + ", shown: " + app.screen());
    }
  }
}

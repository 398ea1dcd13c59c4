/*
 * Jobs 42 to 44: a match saved from the pause menu's save list is read back by the load (the
 * calendar, the player's country, a war with the land each side took and its progress, the control
 * map, the map objects, the event history), the load button stays behind the genuine lock, and a
 * save or a whole match is deleted from the list and from disk.
 */
package ru.nortarex.david.cgs.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.Budget;
import app.editor.EditorScreen;
import app.editor.LoadingScreen;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.ui.SaveListScreen;
import com.badlogic.gdx.files.FileHandle;
import events.Event;
import events.EventsManager;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameFlags;
import ru.nortarex.david.cgs.game.GameSave;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.BaseActor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class SaveLoadJobsTest {

  private static void tap(MatchHarness m, BaseActor b) {
    m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
  }

  /** The pause menu's save: the save list over the map, its new-save row, the name prompt's OK. */
  private static SaveListScreen saveFromPauseMenu(MatchHarness m) {
    MapScreen map = m.map;
    tap(m, map.hud.findWidget("pause"));
    m.app.frames(30);
    tap(m, map.pauseMenu.children.get(1));
    SaveListScreen list = (SaveListScreen) map.panels.panels.get(map.panels.panels.size() - 1);
    int before = list.saves.size();
    tap(m, list.children.get(1));
    m.app.frames(5);
    assertTrue("the name prompt opens", list.renameDialog.active);
    m.app.run("tap " + (list.renameDialog.okX + 5) + " " + (list.renameDialog.okY + 5));
    for (int i = 0; i < 300 && (GameFlags.saveInProgress || list.saving); i++) m.app.frames(1);
    assertEquals("the list shows the new save", before + 1, list.saves.size());
    return list;
  }

  /** The save list's close, then the pause menu's resume. */
  private static void resume(MatchHarness m, SaveListScreen list) {
    tap(m, list.children.get(0));
    m.app.frames(30);
    tap(m, m.map.pauseMenu.children.get(0));
  }

  /** Loads the newest save from the pause menu. */
  private static void load(MatchHarness m, SaveListScreen list) {
    // the pause menu's load: the save list screen, whose load is behind the genuine lock
    tap(m, list.children.get(0));
    m.app.frames(30);
    tap(m, m.map.pauseMenu.children.get(2));
    assertTrue(m.app.screen() instanceof EditorScreen);
    SaveListScreen loadList = ((EditorScreen) m.app.screen()).overlay;
    loadList.selectIndex(0);
    loadList.confirmLoad();
    m.app.frames(2);
    assertTrue("load stays locked", m.app.screen() instanceof EditorScreen);

    // what the load does behind the lock: the save read back, the loading screen restores it
    GameSave save = GameFlags.loadGame(loadList.selected.saveName);
    LoadingScreen loading = new LoadingScreen(m.game, save.scenarioPath, null, null);
    loading.save = save;
    m.game.setScreen(loading);
    m.waitFor(MapScreen.class, 600);
  }

  private static FileHandle savesDir() {
    return Budget.fileHandler.d("saves/");
  }

  @Test
  public void aSaveFromThePauseMenuIsReadBackByTheLoad() {
    MatchHarness m = MatchHarness.start("ger");
    GameState state = m.state();
    WarManager world = m.map.world;
    NationInfo ita = m.nation("ita"), fra = m.nation("fra");
    WarManager.War war = world.declareWar(ita.id, fra.id, "reason_test", true);
    m.days(5);
    assertTrue(war.attackerCapturedPixels.size > 0);
    long taken = war.attackerCapturedPixels.iterator().next();
    world.addClickAt(ita.id, 10, 12, 3);
    m.player().gold = 4321;
    EventsManager.getInstance().fireEvent(Event.createNew("ev_saved"), state.countries.get("ita"), state.day);
    int day = state.day;
    int attackerTook = war.attackerCapturedPixels.size;

    SaveListScreen list = saveFromPauseMenu(m);
    String slot = list.saves.get(0).saveName;
    assertEquals("the next save joins this save's thread", "SaveGameThread", state.saveThread.getName());
    assertTrue(savesDir().child(slot).child("map.png").exists());
    assertTrue(savesDir().child(slot).child("wars.bin").exists());

    load(m, list);

    GameState loaded = GameState.getInstance();
    WarManager w = ((MapScreen) m.app.screen()).world;
    assertEquals(day, loaded.day);
    assertEquals("ger", loaded.playerCountry.getName());
    assertEquals(4321, loaded.playerCountry.gold);
    assertEquals(1, w.wars.size());
    WarManager.War back = w.wars.get(0);
    assertEquals("ita", back.from.name);
    assertEquals(attackerTook, back.attackerCapturedPixels.size);
    assertTrue(back.attackerCapturedPixels.contains(taken));
    assertEquals("the taken pixel is held by the attacker", ita.id, w.colorAt((int) (taken >> 32), (int) taken));
    assertEquals("and still owned by the defender", fra.id, w.ownerAt((int) (taken >> 32), (int) taken));
    assertEquals(1, w.listeners.size());
    assertEquals(3, w.listeners.get(0).clicks);
    assertEquals(1, EventsManager.getInstance().fires.get(EventsManager.key("ev_saved", "ita")).count);
  }

  @Test
  public void aLoadedWarKeepsItsProgressAndItsConferenceBudget() {
    MatchHarness m = MatchHarness.start("ger");
    NationInfo ger = m.nation("ger"), fra = m.nation("fra");
    WarManager.War war = m.map.world.declareWar(ger.id, fra.id, "reason_test", true);
    m.app.frames(2);
    m.map.warCard.dismiss();
    m.map.hidePanels();
    // the player's attacks at the front, until the war is won by a quarter of France
    for (int i = 0; i < 600 && war.attackerCapturedPixels.size - war.defenderCapturedPixels.size < 1200; i++) m.tap(fra, ger);
    m.days(1);
    assertTrue(m.map.canDictate(war));
    float progress = war.progress;
    int budget = m.map.world.computeSupportScore(war, true);

    load(m, saveFromPauseMenu(m));
    m.map = (MapScreen) m.app.screen();
    m.days(1);
    WarManager.War back = m.map.world.wars.get(0);
    assertEquals(progress, back.progress, 0.01f);
    // the military view's war row, its report's peace button: the conference and its budget
    m.tap(m.map.menu.findWidget("nav_military"));
    m.tap(m.map.militaryPanel.children.get(0));
    m.tap(m.map.militaryPanel.children.get(1));
    m.app.frames(60);
    m.tap(m.map.peaceDialog.peaceButton);
    assertNotNull(m.map.conferenceState);
    m.app.frames(1);
    assertEquals(budget + "/" + budget, m.map.blurTool.cachedTexts[11]);
  }

  @Test
  public void aNationInTwoWarsKeepsBothWarsProgressOverALoad() {
    MatchHarness m = MatchHarness.start("ita");
    NationInfo ita = m.nation("ita"), fra = m.nation("fra"), pol = m.nation("pol");
    WarManager.War west = m.map.world.declareWar(ita.id, fra.id, "reason_test", true);
    WarManager.War east = m.map.world.declareWar(ita.id, pol.id, "reason_test", true);
    m.app.frames(2);
    m.map.warCard.dismiss();
    m.map.hidePanels();
    // the player's attacks on both fronts: what Italy takes in one war is no part of its size in the other
    for (int i = 0; i < 600 && east.attackerCapturedPixels.size - east.defenderCapturedPixels.size < 500; i++) m.tap(pol, ita);
    for (int i = 0; i < 600 && west.attackerCapturedPixels.size - west.defenderCapturedPixels.size < 500; i++) m.tap(fra, ita);
    m.days(1);
    float westProgress = west.progress, eastProgress = east.progress;

    load(m, saveFromPauseMenu(m));
    m.map = (MapScreen) m.app.screen();
    m.days(1);
    assertEquals(westProgress, m.map.world.wars.get(0).progress, 0.01f);
    assertEquals(eastProgress, m.map.world.wars.get(1).progress, 0.01f);
  }

  @Test
  public void aPeaceSignedBeforeASaveKeepsItsCooldownOverTheLoad() {
    MatchHarness m = MatchHarness.start("ger");
    NationInfo ita = m.nation("ita"), fra = m.nation("fra");
    WarManager world = m.map.world;
    world.signPeace(world.declareWar(ita.id, fra.id, "reason_test", true), 8);
    m.days(1);
    assertTrue(world.wasRecentlyFought(ita.id, fra.id));

    load(m, saveFromPauseMenu(m));
    WarManager w = ((MapScreen) m.app.screen()).world;
    assertTrue("the two may not fight again at once", w.wasRecentlyFought(ita.id, fra.id));
  }

  @Test
  public void leavingTheMatchAutosavesIt() {
    MatchHarness m = MatchHarness.start("ger");
    m.days(2);
    int day = m.state().day;
    tap(m, m.map.hud.findWidget("pause"));
    m.app.frames(30);
    tap(m, m.map.pauseMenu.children.get(4)); // main menu
    m.app.frames(2);
    app.editor.OptionDialog ask = m.map.optionDialog;
    assertTrue(ask.active);
    m.app.run("tap " + (ask.okX + 5) + " " + (ask.okY + 5));
    for (int i = 0; i < 300 && GameFlags.saveInProgress; i++) m.app.frames(1);
    assertTrue(m.app.screen() instanceof app.editor.MainMenuScreen);
    GameSave autosave = GameFlags.loadGame("autosave");
    assertTrue(autosave.isAutosave);
    assertEquals(day, autosave.gameDays);
    assertEquals("ger", autosave.playerCountryName);
  }

  @Test
  public void aSaveAndThenAWholeMatchAreDeletedFromTheList() {
    MatchHarness m = MatchHarness.start("ger");
    SaveListScreen list = saveFromPauseMenu(m);
    String first = list.saves.get(0).saveName;
    resume(m, list);
    m.days(1);
    list = saveFromPauseMenu(m);
    resume(m, list);
    m.days(1);
    list = saveFromPauseMenu(m);
    assertEquals(3, list.saves.size());

    // one save: its row's delete button, then the confirm dialog's OK (ENTER)
    // rows: close, new save, the match's header and its delete, then each save and its delete
    BaseActor rowDelete = list.children.get(5);
    tap(m, rowDelete);
    String doomed = list.selected.saveName;
    m.app.run("key ENTER");
    assertFalse(savesDir().child(doomed).exists());
    assertEquals(2, list.saves.size());
    assertTrue(first.equals(doomed) || savesDir().child(first).exists());

    // the whole match: the header row's delete waits for no running save, then deletes them all
    SaveListScreen.SaveGroup match = list.groups.values().iterator().next();
    assertEquals(2, match.saves.size());
    BaseActor header = list.children.get(2);
    BaseActor headerDelete = list.children.get(3);
    assertFalse(header.interactive);
    tap(m, headerDelete);
    m.app.run("key ENTER");
    for (int i = 0; i < 30 && !list.saves.isEmpty(); i++) m.app.frames(1);
    assertTrue(list.saves.isEmpty());
    assertEquals(0, GameFlags.countSavesWithData());
    assertSame(list, m.map.panels.panels.get(m.map.panels.panels.size() - 1));
  }
}

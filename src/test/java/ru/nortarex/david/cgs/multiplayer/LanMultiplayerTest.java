/*
 * The LAN multiplayer jobs from the program's start: host a game from the scenario carousel's
 * multiplayer lobby (job 69), find and join a game on the LAN (job 70), and go from the lobby to a
 * running match that the host and a guest keep in step (job 72). The other side of each session is
 * a second MultiplayerManager in this process, on the real kryonet over this machine's loopback.
 */
package ru.nortarex.david.cgs.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MapScreen;
import app.editor.MultiplayerLobbyScreen.ConnectionState;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.ui.CountrySelectScreen;
import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class LanMultiplayerTest {

  private LobbyDriver app;
  private MultiplayerManager other;

  @Before
  public void freePorts() throws Exception {
    LobbyDriver.useFreeLanPorts();
  }

  @After
  public void stop() {
    if (app != null) app.stop();
    if (other != null) other.shutdown();
  }

  @Test
  public void hostAGameOnTheLan() {
    app = LobbyDriver.start();
    app.openLobby();
    app.tap(0); // host
    app.until("the lobby", 300, () -> app.lobby.state == ConnectionState.IN_LOBBY && !app.lobby.lobbyPlayers.isEmpty());
    assertTrue(app.game.multiplayerManager.isHost());
    assertEquals(0, app.game.multiplayerManager.getLocalPlayerId());
    assertTrue(app.lobby.lobbyPlayers.get(0).isHost);

    // the room answers a search on the LAN
    GameClient searcher = new GameClient(null);
    assertFalse(searcher.discoverHosts(2000).isEmpty());
    NetworkProtocol.DiscoveryResponse room = searcher.getDiscoveredRooms().values().iterator().next();
    searcher.disconnect();
    assertEquals("1936", room.scenarioName);
    assertEquals(1, room.playerCount);
    assertEquals(8, room.maxPlayers);
  }

  @Test
  public void findAndJoinAGameOnTheLan() {
    app = LobbyDriver.start();
    other = new MultiplayerManager();
    other.hostGame("scenarios/1936/", "Alice");
    app.openLobby();
    app.typeName("Carol");
    app.tap(1); // join: the LAN is searched
    assertEquals(ConnectionState.JOINING, app.lobby.state);
    app.until("the end of the search", 600, () -> !app.lobby.scanning);
    // the first room found, then join
    int firstRow = app.lobby.listY + UiDraw.scale(28) + UiDraw.scale(34);
    app.app.run("tap " + (app.lobby.panelX + app.lobby.panelWidth / 2) + " " + (firstRow + UiDraw.scale(19)));
    assertNotNull(app.lobby.selectedRoom);
    app.tap(1);
    app.until("the host's lobby", 300, () -> app.lobby.lobbyPlayers.size() == 2);
    assertEquals(ConnectionState.IN_LOBBY, app.lobby.state);
    assertEquals(1, app.game.multiplayerManager.getLocalPlayerId());
    assertEquals("scenarios/1936/", app.game.multiplayerManager.getScenarioPath());
    assertEquals(2, other.getServer().getPlayerCount());
    // the name typed shows on both sides
    assertTrue(app.lobby.lobbyPlayers.stream().anyMatch(p -> "Carol".equals(p.playerName)));
    assertTrue(other.getServer().getPlayers().values().stream().anyMatch(p -> "Carol".equals(p.playerName)));
  }

  @Test
  public void fromTheLobbyToAMatchKeptInStep() {
    app = LobbyDriver.start();
    app.openLobby();
    app.tap(0); // host
    app.until("the lobby", 300, () -> app.lobby.state == ConnectionState.IN_LOBBY);
    other = new MultiplayerManager();
    other.joinGame(NetworkProtocol.LOCAL_HOST, "Bob");
    app.other = () -> other.update(0.016f);
    app.until("the guest", 300, () -> app.lobby.lobbyPlayers.size() == 2);
    app.tap(0); // start
    app.until("the match", 600, () -> app.app.screen() instanceof MapScreen);
    assertTrue(other.isGameStarted());

    // the map's country picker is the match lobby: each side claims a nation and says ready
    MapScreen map = (MapScreen) app.app.screen();
    CountrySelectScreen picker = map.countrySelect;
    assertTrue(picker.visible && picker.lobbyMode);
    GameState host = GameState.getInstance();
    assertTrue(host.multiplayer && host.isHostSession);
    GameState guest = new GameState();
    guest.warManager = guest.world = WarManager.load(other.getScenarioPath());
    other.setGameManager(guest);
    NationInfo theirs = map.world.findPlayerByName("pol");
    other.selectCountry(theirs.id);
    app.until("the guest's claim", 100, () -> picker.players.size() == 2
        && ((NetworkProtocol.PlayerInfo) picker.players.get(1)).selectedColorKey == theirs.id);
    // a tap on the guest's nation is refused: the picker says so and lets it go
    MatchHarness on = new MatchHarness(app.app);
    on.map = map;
    on.tap(theirs);
    String refused = LanguageManager.format("mp_status_rejected", "Bob");
    app.until("the refusal", 100, () -> picker.selectedCountry == null && refused.equals(app.lobby.statusText));
    on.pick("ger");
    app.app.frames(3);
    on.tap(picker.hintButton); // ready
    assertTrue(picker.visible); // the guest is not ready yet
    other.setReady(true);
    app.until("the start", 100, () -> !picker.visible);
    assertEquals("ger", host.playerCountry.getName());
    guest.setPlayerCountry("pol");

    // the host ticks, the guest follows its ticks and snapshots and measures its ping
    app.until("the guest's day", 600, () -> guest.day >= 2);
    assertTrue(host.day >= guest.day);
    assertTrue(guest.countrySelectConfirmed);
    assertTrue(host.isHumanCountry("pol") && guest.isHumanCountry("ger"));
    app.until("the ping", 300, () -> other.getDisplayPingMs() >= 0 && app.game.multiplayerManager.getMaxGuestPingMs() >= 0);
  }
}

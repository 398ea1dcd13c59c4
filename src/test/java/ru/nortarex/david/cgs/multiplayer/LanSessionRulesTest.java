/*
 * Rules the LAN session rests on, between a GameServer and GameClients on this machine's loopback:
 * a nation one player claimed is refused to another, and what the host does itself reaches the
 * guests in the next tick.
 */
package ru.nortarex.david.cgs.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.WarManager;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.ChangeSpeedAction;

/**
 * Runs under Robolectric with the graphics shadow, so the program that LobbyDriver starts can run
 * real frames while the tests wait on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class LanSessionRulesTest {

  /**
   * Used only to run frames while waiting for conditions, through its until method.
   */
  private LobbyDriver app;
  /**
   * Every client a test joins, so the teardown disconnects all of them.
   */
  private final List<GameClient> clients = new ArrayList<>();
  private GameServer server;
  private MultiplayerManager host;

  @Before
  public void start() throws Exception {
    // The LAN port properties are set before the program starts.
    LobbyDriver.useFreeLanPorts();
    app = LobbyDriver.start();
  }

  @After
  public void stop() {
    // Clients go first, then the server, then the host manager; each test sets only one of server
    // and host, hence the null checks.
    for (GameClient c : clients) c.disconnect();
    if (server != null) server.stop();
    if (host != null) host.shutdown();
  }

  /** What one client hears. */
  static final class Heard implements GameClient.ClientListener {
    /**
     * The latest lobby state; each new one replaces the last.
     */
    NetworkProtocol.LobbyState lobby;
    /**
     * Stays null until a refusal arrives, which is what the refusal test waits on.
     */
    String rejectedBy;
    int rejectedKey;
    final List<InputAction> ticked = new ArrayList<>();
    @Override public void onConnected(int playerId, String scenarioPath, long randomSeed) { }
    @Override public void onDisconnected() { }
    @Override public void onLobbyState(NetworkProtocol.LobbyState state) { lobby = state; }
    @Override public void onGameStart(NetworkProtocol.GameStartMessage msg) { }
    /**
     * Accumulates the actions of every tick heard, so the first one sent stays at index 0.
     */
    @Override public void onTickReceived(int tickNumber, List<InputAction> actions) { ticked.addAll(actions); }
    @Override public void onPlayerDisconnected(String playerName) { }
    @Override public void onWorldStateReceived(WorldStateSnapshot snapshot) { }
    @Override public void onPingResponse(long rttMs) { }
    @Override public void onFullTerritorySync(NetworkProtocol.FullTerritorySyncMessage msg) { }
    @Override public void onCountrySelectRejected(int colorKey, String takenByPlayer) {
      rejectedKey = colorKey;
      rejectedBy = takenByPlayer;
    }
  }

  private GameClient join(String name, Heard heard) {
    GameClient client = new GameClient(heard);
    // The client is recorded before connecting, so it is still disconnected in the teardown if the
    // wait below fails.
    clients.add(client);
    client.connect(NetworkProtocol.LOCAL_HOST, name);
    app.until(name + " joining", 300, client::isConnected);
    return client;
  }

  @Test
  public void aClaimedNationIsRefusedToAnotherPlayer() throws Exception {
    // A bare server with seed 1 and host name Alice, with no manager behind it.
    server = new GameServer("scenarios/1936/", 1L, "Alice", null);
    server.start();
    Heard alice = new Heard();
    Heard bob = new Heard();
    GameClient a = join("Alice", alice);
    GameClient b = join("Bob", bob);
    a.selectCountry(0x123456);
    // Waits until Alice's own copy of the lobby shows both players and her claim, so Bob's claim
    // of the same key reaches the server after hers is recorded.
    app.until("Alice's claim", 200, () -> alice.lobby != null && alice.lobby.players.size() == 2
        && claimOf(alice.lobby, "Alice") == 0x123456);
    b.selectCountry(0x123456);
    app.until("the refusal", 200, () -> bob.rejectedBy != null);
    assertEquals("Alice", bob.rejectedBy);
    assertEquals(0x123456, bob.rejectedKey);
    // Bob's entry still holds -1 after the refusal, while Alice keeps the key.
    assertEquals(-1, claimOf(server.getPlayers().values(), "Bob"));
    assertEquals(0x123456, claimOf(server.getPlayers().values(), "Alice"));
  }

  @Test
  public void theHostsOwnActionsReachTheGuestsInTheNextTick() {
    host = new MultiplayerManager();
    host.hostGame("scenarios/1936/", "Alice");
    // The host manager joins its own server through its client, which must connect before the
    // guest joins.
    app.until("the host's own connection", 300, () -> host.getClient().isConnected());
    Heard guest = new Heard();
    join("Bob", guest);
    host.startGame();
    app.until("the start", 200, host::isGameStarted);
    GameState match = new GameState();
    match.warManager = new WarManager(8, 8);
    host.setGameManager(match);
    // Player 0 is the host, and the speed change is applied to the local match at once.
    host.enqueueAction(new ChangeSpeedAction(0, 3));
    assertEquals(3, match.speed); // the host runs it at once
    // 1.1 seconds of time make the manager send one tick.
    host.update(1.1f); // one tick
    app.until("the tick", 200, () -> !guest.ticked.isEmpty());
    InputAction sent = guest.ticked.get(0);
    assertTrue(sent instanceof ChangeSpeedAction);
    assertEquals(3, ((ChangeSpeedAction) sent).newSpeed);
    assertEquals(0, sent.playerId);
  }

  private static int claimOf(NetworkProtocol.LobbyState lobby, String name) {
    return claimOf(lobby.players, name);
  }

  /**
   * A linear search by name that fails with an AssertionError, instead of returning a default,
   * when the player is absent.
   */
  private static int claimOf(Iterable<NetworkProtocol.PlayerInfo> players, String name) {
    for (NetworkProtocol.PlayerInfo p : players) {
      if (name.equals(p.playerName)) return p.selectedColorKey;
    }
    throw new AssertionError("no player " + name);
  }
}

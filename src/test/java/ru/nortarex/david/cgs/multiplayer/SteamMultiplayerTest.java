/*
 * The Steam multiplayer job (71) from the program's start, through the in-process Steam stand-in:
 * host a game in a Steam lobby from the scenario carousel's multiplayer lobby, find and join a
 * Steam lobby there, or join one by an invite and leave it. The other side is a second
 * MultiplayerManager on a thread of its own, which the stand-in signs in as another Steam user.
 */
package ru.nortarex.david.cgs.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.editor.MultiplayerLobbyScreen.ConnectionState;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w1280dp-h720dp-land-mdpi")
public class SteamMultiplayerTest {

  private final ExecutorService otherUser = Executors.newSingleThreadExecutor();
  private final String hostName = "host" + System.nanoTime();
  private LobbyDriver app;
  private MultiplayerManager other;

  @After
  public void stop() throws Exception {
    if (app != null) app.stop();
    if (other != null) otherUser.submit(other::shutdown).get();
    otherUser.shutdownNow();
  }

  /** Runs on the other Steam user's thread. */
  private void asOther(Runnable r) {
    try {
      otherUser.submit(r).get();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void hostOnSteam() {
    app = LobbyDriver.start();
    app.openLobby();
    app.lobby.playerName = hostName;
    app.tap(2); // host on Steam
    assertEquals(ConnectionState.IN_LOBBY, app.lobby.state);
    assertEquals(3, app.lobby.overlay.children.size()); // start, invite, back

    // another Steam user finds the lobby and joins it
    List<SteamLobbyManager.SteamLobbyInfo> found = new ArrayList<>();
    asOther(() -> {
      other = new MultiplayerManager();
      other.discoverSteamLobbies(new LobbyList(found));
    });
    SteamLobbyManager.SteamLobbyInfo lobby = found.stream().filter(l -> hostName.equals(l.hostName)).findFirst().get();
    assertEquals("scenarios/1936/", lobby.scenario);
    asOther(() -> other.joinGameSteam(lobby, "Bob"));
    app.other = () -> asOther(() -> other.update(0.016f));
    app.until("the guest", 200, () -> app.lobby.lobbyPlayers.size() == 2 && other.getLocalPlayerId() == 1);
    assertTrue(app.game.multiplayerManager.isHost());
  }

  /** The program's lobby screen, with another Steam user of this process hosting a lobby. */
  private void openLobbyWithAHostOnTheOtherSide() {
    app = LobbyDriver.start();
    asOther(() -> {
      other = new MultiplayerManager();
      other.hostGameSteam("scenarios/1936/", hostName, new SteamUser(null).getSteamID());
    });
    app.other = () -> asOther(() -> other.update(0.016f));
    app.openLobby();
  }

  @Test
  public void findAndJoinOnSteam() {
    openLobbyWithAHostOnTheOtherSide();
    app.tap(3); // find on Steam: the lobbies found are listed under the buttons
    assertEquals(ConnectionState.JOINING, app.lobby.state);
    int row = 2 + app.lobby.steamLobbies.indexOf(app.lobby.steamLobbies.stream()
        .filter(l -> hostName.equals(l.hostName)).findFirst().get());
    app.tap(row);
    app.until("the host's lobby", 200, () -> app.lobby.state == ConnectionState.IN_LOBBY
        && app.lobby.lobbyPlayers.size() == 2);
    assertEquals(1, app.game.multiplayerManager.getLocalPlayerId());
    assertEquals("scenarios/1936/", app.game.multiplayerManager.getScenarioPath());
  }

  @Test
  public void aGuestJoinsByInviteAndLeaves() {
    openLobbyWithAHostOnTheOtherSide();
    assertEquals(ConnectionState.MENU, app.lobby.state); // no search open

    // the host invites this machine's Steam user to its lobby
    SteamID guest = new SteamUser(null).getSteamID();
    // the host's lobby, as the menu's Steam listener heard of it
    SteamID lobby = app.lobby.steamLobbies.stream().filter(l -> hostName.equals(l.hostName)).findFirst().get().lobbyId;
    asOther(() -> assertTrue(new SteamMatchmaking(null).inviteUserToLobby(lobby, guest)));
    app.until("the host's lobby", 200, () -> app.lobby.state == ConnectionState.IN_LOBBY
        && app.lobby.lobbyPlayers.size() == 2);
    assertEquals(1, app.game.multiplayerManager.getLocalPlayerId());
    assertEquals(2, other.getSteamServer().getPlayerCount());

    app.tap(0); // back: the guest leaves, and the host's list drops it
    app.until("the guest's leaving", 200, () -> other.getLatestLobbyState().players.size() == 1);
    assertEquals(1, other.getSteamServer().getPlayerCount());

    // invited again, the guest is back in the lobby
    asOther(() -> assertTrue(new SteamMatchmaking(null).inviteUserToLobby(lobby, guest)));
    app.until("the host's lobby again", 200, () -> app.lobby.state == ConnectionState.IN_LOBBY
        && app.lobby.lobbyPlayers.size() == 2);

    // an invite to a lobby that closes before it is taken: the status line tells why
    app.tap(0);
    asOther(() -> {
      assertTrue(new SteamMatchmaking(null).inviteUserToLobby(lobby, guest));
      other.shutdown();
    });
    app.until("the failed join told", 200, () -> app.lobby.statusText.contains("DoesntExist"));
  }

  /** Keeps the lobbies a search finds. */
  static final class LobbyList implements SteamLobbyManager.LobbyListener {
    final List<SteamLobbyManager.SteamLobbyInfo> found;

    LobbyList(List<SteamLobbyManager.SteamLobbyInfo> found) {
      this.found = found;
    }

    @Override public void onLobbyCreated(SteamID lobbyId, boolean success) { }
    @Override public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) { }
    @Override public void onLobbyJoinFailed(String reason) { }
    @Override public void onLobbyMemberJoined(SteamID memberId) { }
    @Override public void onLobbyMemberLeft(SteamID memberId) { }
    @Override public void onLobbyList(List<SteamLobbyManager.SteamLobbyInfo> lobbies) { found.addAll(lobbies); }
  }
}

/*
 * Wraps SteamMatchmaking to create, find, join and leave lobbies, and to publish lobby metadata.
 * Requests return at once, and Steam reports each result later through the one
 * SteamMatchmakingCallback built in the constructor. That callback records the current lobby and
 * its owner in myLobbyId and hostSteamId and forwards results to the LobbyListener. Metadata is
 * stored as string key/value pairs on the lobby: setLobbyMetadata writes them, and
 * onLobbyMatchList parses them back into SteamLobbyInfo entries. dispose leaves any lobby and
 * releases the matchmaking handle.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Steam Lobby Manager — wraps SteamMatchmaking for lobby operations.
 * Handles creating, joining, leaving lobbies and querying lobby metadata.
 */
public class SteamLobbyManager {

  // Lobby metadata keys
  public static final String META_HOST_NAME    = "hostName";
  /**
   * setLobbyMetadata and updatePlayerCount write these keys and onLobbyMatchList reads them, so
   * both sides must use the same constants.
   */
  public static final String META_SCENARIO     = "scenario";
  public static final String META_PLAYERS      = "players";
  public static final String META_MAX_PLAYERS  = "maxPlayers";
  public static final String META_GAME_VERSION = "version";

  public interface LobbyListener {
    void onLobbyCreated(SteamID lobbyId, boolean success);
    void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId);
    void onLobbyJoinFailed(String reason);
    void onLobbyMemberJoined(SteamID memberId);
    void onLobbyMemberLeft(SteamID memberId);
    void onLobbyList(List<SteamLobbyInfo> lobbies);
  }

  private SteamMatchmaking matchmaking;
  private final SteamMatchmakingCallback callback;
  private LobbyListener listener;

  /**
   * Set after a successful create or enter and cleared by leaveLobby. While it is null, the
   * metadata setters do nothing.
   */
  private SteamID myLobbyId;
  private SteamID hostSteamId;

  public SteamLobbyManager(LobbyListener listener) {
    this.listener = listener;
    // The callback reads the matchmaking field, which is only assigned after this object is built,
    // so callbacks depend on the constructor having finished.
    this.callback = new SteamMatchmakingCallback() {
      @Override
      public void onFavoritesListAccountsUpdated(SteamResult steamResult) {

      }

      @Override
      public void onFavoritesListChanged(int i, int i1, int i2, int i3, int i4, boolean b, int i5) {

      }

      @Override
      public void onLobbyMatchList(int lobbiesMatching) {
        List<SteamLobbyInfo> result = new ArrayList<>();
        // Lobbies are read by index from 0 to lobbiesMatching - 1, the count Steam reports for the
        // current search.
        for (int i = 0; i < lobbiesMatching; i++) {
          SteamID lid = matchmaking.getLobbyByIndex(i);
          SteamLobbyInfo info = new SteamLobbyInfo();
          info.lobbyId = lid;
          info.hostName = matchmaking.getLobbyData(lid, META_HOST_NAME);
          info.scenario = matchmaking.getLobbyData(lid, META_SCENARIO);
          try {
            // Missing or non-numeric data makes parseInt throw, so the count falls back to 0, and
            // maxPlayers below to 8. Example: "3" gives 3 and "" gives 0.
            info.playerCount = Integer.parseInt(matchmaking.getLobbyData(lid, META_PLAYERS));
          } catch (NumberFormatException e) {
            info.playerCount = 0;
          }
          try {
            info.maxPlayers = Integer.parseInt(matchmaking.getLobbyData(lid, META_MAX_PLAYERS));
          } catch (NumberFormatException e) {
            info.maxPlayers = 8;
          }
          result.add(info);
        }
        if (listener != null) listener.onLobbyList(result);
      }

      @Override
      public void onLobbyInvite(SteamID invitingSteamId, SteamID lobbyId, long gameId) {
        // Auto-accept invite — leave any current lobby, then join the new one
        leaveLobby();
        joinLobby(lobbyId);
      }

      @Override
      public void onLobbyEnter(SteamID lobbyId, int chatPermissions,
                               boolean blocked, SteamMatchmaking.ChatRoomEnterResponse response) {
        // Every response other than Success is reported as a failure, with the enum value in the
        // reason text.
        if (response == SteamMatchmaking.ChatRoomEnterResponse.Success) {
          myLobbyId = lobbyId;
          // Get the lobby owner's SteamID (the host)
          hostSteamId = matchmaking.getLobbyOwner(lobbyId);
          if (listener != null) listener.onLobbyJoined(lobbyId, hostSteamId);
        } else {
          if (listener != null) listener.onLobbyJoinFailed("ChatRoom response: " + response);
        }
      }

      @Override
      public void onLobbyChatUpdate(SteamID lobbyId, SteamID changedUserId,
                                    SteamID makingChangeId,
                                    SteamMatchmaking.ChatMemberStateChange changeFlags) {
        // Left, Disconnected, Kicked and Banned all count as a member leaving; any other change
        // flag is ignored.
        if (changeFlags == SteamMatchmaking.ChatMemberStateChange.Entered) {
          if (listener != null) listener.onLobbyMemberJoined(changedUserId);
        } else if (changeFlags == SteamMatchmaking.ChatMemberStateChange.Left
                || changeFlags == SteamMatchmaking.ChatMemberStateChange.Disconnected
                || changeFlags == SteamMatchmaking.ChatMemberStateChange.Kicked
                || changeFlags == SteamMatchmaking.ChatMemberStateChange.Banned) {
          if (listener != null) listener.onLobbyMemberLeft(changedUserId);
        }
      }

      @Override
      public void onLobbyChatMessage(SteamID lobbyId, SteamID userId,
                                     SteamMatchmaking.ChatEntryType entryType, int chatId) {
      }

      @Override
      public void onLobbyCreated(SteamResult result, SteamID lobbyId) {
        // Only SteamResult.OK counts as success, but lobbyId is still passed to the listener on
        // failure.
        boolean success = (result == SteamResult.OK);
        if (success) {
          myLobbyId = lobbyId;
        }
        if (listener != null) listener.onLobbyCreated(lobbyId, success);
      }

      @Override
      public void onLobbyDataUpdate(SteamID lobbyId, SteamID memberId, boolean success) {
      }

      @Override
      public void onLobbyKicked(SteamID lobbyId, SteamID adminId, boolean kickedDueToDisconnect) {
      }

      @Override
      public void onLobbyGameCreated(SteamID lobbyId, SteamID gameServerSteamID,
                                     int ip, short port) {
      }
    };

    this.matchmaking = new SteamMatchmaking(callback);
  }

  /**
   * Create a public lobby.
   */
  public void createLobby(int maxPlayers) {
    // The lobby is always created as Public so it appears in requestLobbyList results.
    matchmaking.createLobby(SteamMatchmaking.LobbyType.Public, maxPlayers);
  }

  /**
   * Join an existing lobby by its SteamID.
   */
  public void joinLobby(SteamID lobbyId) {
    matchmaking.joinLobby(lobbyId);
  }

  /**
   * Request the lobby list.
   * Results are delivered via onLobbyList callback.
   */
  public void requestLobbyList() {
    matchmaking.requestLobbyList();
  }

  /**
   * Leave the current lobby.
   */
  public void leaveLobby() {
    // Does nothing outside a lobby; both ids are cleared so the metadata setters stop writing.
    if (myLobbyId != null) {
      matchmaking.leaveLobby(myLobbyId);
      myLobbyId = null;
      hostSteamId = null;
    }
  }

  /**
   * Set lobby metadata (host name, scenario, player count, max players).
   */
  public void setLobbyMetadata(String hostName, String scenario, int playerCount, int maxPlayers) {
    if (myLobbyId == null) return;
    matchmaking.setLobbyData(myLobbyId, META_HOST_NAME, hostName);
    matchmaking.setLobbyData(myLobbyId, META_SCENARIO, scenario);
    // Numbers are stored as decimal strings and parsed back with Integer.parseInt in
    // onLobbyMatchList.
    matchmaking.setLobbyData(myLobbyId, META_PLAYERS, String.valueOf(playerCount));
    matchmaking.setLobbyData(myLobbyId, META_MAX_PLAYERS, String.valueOf(maxPlayers));
  }

  /**
   * Update just the player count.
   */
  public void updatePlayerCount(int playerCount) {
    if (myLobbyId == null) return;
    matchmaking.setLobbyData(myLobbyId, META_PLAYERS, String.valueOf(playerCount));
  }

  /**
   * Does nothing.
   */
  public void openInviteOverlay() {
  }

  public SteamID getMyLobbyId() { return myLobbyId; }
  public SteamID getHostSteamId() { return hostSteamId; }

  /**
   * leaveLobby runs first because it still needs the matchmaking handle that is disposed next.
   */
  public void dispose() {
    leaveLobby();
    if (matchmaking != null) {
      matchmaking.dispose();
      matchmaking = null;
    }
  }

  /** Lightweight lobby info for display in the server list. */
  public static class SteamLobbyInfo {
    public SteamID lobbyId;
    public String hostName;
    public String scenario;
    /**
     * Set to 0 when the lobby's players value is missing or not a number.
     */
    public int playerCount;
    /**
     * Set to 8 when the lobby's maxPlayers value is missing or not a number.
     */
    public int maxPlayers;
  }
}

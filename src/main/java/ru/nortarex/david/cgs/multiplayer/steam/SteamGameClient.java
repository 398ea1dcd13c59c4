/*
 * Runs the joining side of a peer-to-peer game session over Steam. connect reads the local
 * SteamID, opens a SteamNetworkTransport to the host and sends a JoinRequest. The caller must keep
 * calling pollMessages: it polls the transport and resends the JoinRequest every 2 s until a
 * JoinResponse sets connected. Incoming packets reach onPacketReceived, and handleMessage passes
 * each one to the ClientListener by its runtime type. Input actions can be queued from another
 * thread into pendingActions and are sent in batches by flushActions. disconnect releases the
 * transport.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import app.core.AppSupport;
import app.core.Layout;

import app.core.Align;

import com.badlogic.gdx.backends.android.b_2;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamAuthTicket;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

import java.util.ArrayList;
import java.util.List;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Steam P2P Client.
 * Connects to the host's SteamID via P2P sessions.
 */
public class SteamGameClient implements SteamNetworkTransport.PacketListener {

  /**
   * Every call into this listener is skipped when the listener passed to the constructor is null,
   * so null means messages are received and dropped.
   */
  public interface ClientListener {
    void onConnected(int playerId, String scenarioPath, long randomSeed);
    void onDisconnected();
    void onLobbyState(NetworkProtocol.LobbyState state);
    void onGameStart(NetworkProtocol.GameStartMessage msg);
    void onTickReceived(int tickNumber, List<InputAction> actions);
    void onWorldEventReceived(WorldStateSnapshot events);
    void onWorldStateReceived(WorldStateSnapshot state);
    void onFullTerritorySync(NetworkProtocol.FullTerritorySyncMessage msg);
    void onPlayerDisconnected(String name);
    void onPingResponse(long pingMs);
    void onCountrySelectRejected(int colorKey, String takenBy);
  }

  private SteamNetworkTransport transport;
  private ClientListener listener;

  /**
   * -1 means no host connection id yet; sendJoinRequest and the retry check in pollMessages both
   * test it before sending.
   */
  private int hostConnId = -1;
  private int playerId = -1;
  /**
   * Only a JoinResponse sets this to true, and onPeerDisconnected and disconnect clear it. While
   * it is false, flushActions sends nothing and pollMessages keeps resending the JoinRequest.
   */
  private boolean connected = false;
  private String playerName;
  private String scenarioPath;
  private long randomSeed;

  private SteamID localSteamId;

  // Buffered input actions
  private final List<InputAction> pendingActions = new ArrayList<>();

  public SteamGameClient(ClientListener listener) {
    this.listener = listener;
  }

  /**
   * Connect to a Steam game host.
   */
  public void connect(SteamID hostSteamId, String playerName) {
    // Get our own SteamID
    try {
      // A short-lived SteamUser with empty callbacks is made only to read the local SteamID and is
      // disposed at once. Any exception stops connect before a transport exists and reports
      // onDisconnected.
      SteamUser user = new SteamUser(new SteamUserCallback() {
        @Override public void onAuthSessionTicket(com.codedisaster.steamworks.SteamAuthTicket authTicket, SteamResult result) {}
        @Override public void onEncryptedAppTicket(SteamResult result) {}
        @Override public void onMicroTxnAuthorization(int appId, long orderId, boolean authorized) {}
        @Override public void onValidateAuthTicket(SteamID steamId, com.codedisaster.steamworks.SteamAuth.AuthSessionResponse authSessionResponse, SteamID ownerSteamId) {}
      });
      localSteamId = user.getSteamID();
      user.dispose();
    } catch (Exception e) {
      b_2 platformConfig = AppSupport.platformConfig;
      Layout.logException(e, new StringBuilder("Failed to get local SteamID: "), platformConfig, "SteamGameClient");
      if (listener != null) listener.onDisconnected();
      return;
    }

    this.playerName = playerName;

    // The transport calls back into this object as its PacketListener, and the id returned by
    // connectTo is the target of every later send.
    transport = new SteamNetworkTransport(this);
    hostConnId = transport.connectTo(hostSteamId);
    b_2 platformConfig = AppSupport.platformConfig;
    Align.appendAndLog(new StringBuilder("Connecting to host SteamID=").append(SteamNativeHandle.getNativeHandle(hostSteamId))
      .append(" as '").append(playerName), "'", platformConfig, "SteamGameClient");

    // Send join request
    sendJoinRequest();
  }

  /**
   * Starts at 0, so the first pollMessages after connect can resend at once if sendJoinRequest
   * returned early.
   */
  private long lastJoinRequestTime = 0;

  private void sendJoinRequest() {
    if (hostConnId == -1) return; // Not connected yet

    // The time is stamped before sending, so the 2 s retry interval counts from the latest
    // attempt.
    lastJoinRequestTime = System.currentTimeMillis();

    NetworkProtocol.JoinRequest joinRequest = new NetworkProtocol.JoinRequest();
    joinRequest.playerName = playerName;
    // The host gets the local graphics quality setting together with the player name.
    joinRequest.graphicsQuality = GameSettings.getInstance().graphicsQuality;
    // true asks for reliable delivery, as for every lobby and input message here; only ping
    // traffic uses false.
    transport.sendTo(hostConnId, joinRequest, true);
    AppSupport.platformConfig.log("SteamGameClient", "Sent JoinRequest");
  }

  /**
   * Polls the transport and retries the join request while not joined.
   */
  public void pollMessages() {
    // transport is null before connect and after disconnect, so polling is safe to call at any
    // time.
    if (transport != null) {
      transport.pollMessages();
    }

    // Periodic JoinRequest retransmit if no JoinResponse received
    if (!connected && hostConnId != -1 && transport != null) {
      long now = System.currentTimeMillis();
      if (now - lastJoinRequestTime > 2000) {
        AppSupport.platformConfig.log("SteamGameClient", "Retrying JoinRequest...");
        sendJoinRequest();
      }
    }
  }

  public void sendPing() {
    if (!connected || transport == null) return;
    NetworkProtocol.PingRequest req = new NetworkProtocol.PingRequest();
    req.sendTime = System.currentTimeMillis();
    // Pings go unreliable; the RTT is computed when the host echoes sendTime back in a
    // PingResponse.
    transport.sendTo(hostConnId, req, false);
  }

  public void selectCountry(int colorKey) {
    if (!connected || transport == null) return;
    NetworkProtocol.CountrySelectRequest req = new NetworkProtocol.CountrySelectRequest();
    req.colorKey = colorKey;
    transport.sendTo(hostConnId, req, true);
  }

  public void setReady(boolean ready) {
    if (!connected || transport == null) return;
    NetworkProtocol.PlayerReady ready2 = new NetworkProtocol.PlayerReady();
    ready2.ready = ready;
    transport.sendTo(hostConnId, ready2, true);
  }

  public void sendGameSettings(NetworkProtocol.GameSettings settings) {
    if (!connected || transport == null) return;
    NetworkProtocol.GameSettingsUpdate upd = new NetworkProtocol.GameSettingsUpdate();
    upd.settings = settings;
    transport.sendTo(hostConnId, upd, true);
  }

  /**
   * Queue an input action to be sent to the host.
   */
  public void enqueueAction(InputAction action) {
    // Locked on the same list that flushActions copies and clears, so actions queued from another
    // thread are neither lost nor sent twice.
    synchronized (pendingActions) {
      pendingActions.add(action);
    }
  }

  /**
   * Flush buffered actions to the host.
   */
  public void flushActions() {
    // Actions queued before the JoinResponse stay buffered and are not dropped. They go out with
    // the first flush after joining.
    if (!connected || transport == null) return;

    List<InputAction> toSend;
    synchronized (pendingActions) {
      // An empty queue sends no message.
      if (pendingActions.isEmpty()) return;
      // The queue is copied and cleared under the lock, so the send happens outside it. Actions
      // queued during the send wait for the next flush.
      toSend = new ArrayList<>(pendingActions);
      pendingActions.clear();
    }

    NetworkProtocol.InputMessage msg = new NetworkProtocol.InputMessage();
    msg.actions = new ArrayList<>(toSend);
    transport.sendTo(hostConnId, msg, true);
  }

  // ========================================================================
  // PacketListener
  // ========================================================================

  @Override
  public void onPacketReceived(int connId, Object payload) {
    // connId is ignored because the client only ever has the host as a peer.
    handleMessage(payload);
  }

  @Override
  public void onPeerConnected(int connId, SteamID remoteId) {
    AppSupport.platformConfig.log("SteamGameClient", "P2P session established with host");
  }

  @Override
  public void onPeerDisconnected(int connId) {
    AppSupport.platformConfig.log("SteamGameClient", "Host disconnected");
    // hostConnId and the transport are left as they are, so pollMessages starts resending
    // JoinRequest every 2 s again after this.
    connected = false;
    if (listener != null) listener.onDisconnected();
  }

  // ========================================================================
  // Message handling
  // ========================================================================

  private void handleMessage(Object payload) {
    // Dispatch is by runtime type, and a payload of any type not listed here is ignored without
    // logging. Each branch below except the ping ones only forwards to the listener.
    if (payload instanceof NetworkProtocol.JoinResponse) {
      NetworkProtocol.JoinResponse resp = (NetworkProtocol.JoinResponse) payload;
      // Because of retries, more than one JoinResponse can arrive; each one overwrites these
      // fields and calls onConnected again.
      this.playerId = resp.playerId;
      this.scenarioPath = resp.scenarioPath;
      this.randomSeed = resp.randomSeed;
      this.connected = true;
      AppSupport.platformConfig.log("SteamGameClient", "Joined as player " + playerId);
      if (listener != null) {
        listener.onConnected(playerId, scenarioPath, randomSeed);
      }

    } else if (payload instanceof NetworkProtocol.LobbyState) {
      if (listener != null) {
        listener.onLobbyState((NetworkProtocol.LobbyState) payload);
      }

    } else if (payload instanceof NetworkProtocol.GameStartMessage) {
      NetworkProtocol.GameStartMessage msg = (NetworkProtocol.GameStartMessage) payload;
      AppSupport.platformConfig.log("SteamGameClient", "Game starting! seed=" + msg.randomSeed);
      if (listener != null) {
        listener.onGameStart(msg);
      }

    } else if (payload instanceof NetworkProtocol.TickMessage) {
      NetworkProtocol.TickMessage tick = (NetworkProtocol.TickMessage) payload;
      if (listener != null) {
        listener.onTickReceived(tick.tickNumber, tick.actions);
      }

    } else if (payload instanceof NetworkProtocol.WorldEventMessage) {
      NetworkProtocol.WorldEventMessage msg = (NetworkProtocol.WorldEventMessage) payload;
      // A WorldEventMessage or WorldStateSyncMessage whose body is null is dropped without telling
      // the listener.
      if (listener != null && msg.events != null) {
        listener.onWorldEventReceived(msg.events);
      }

    } else if (payload instanceof NetworkProtocol.WorldStateSyncMessage) {
      NetworkProtocol.WorldStateSyncMessage msg = (NetworkProtocol.WorldStateSyncMessage) payload;
      if (listener != null && msg.worldState != null) {
        listener.onWorldStateReceived(msg.worldState);
      }

    } else if (payload instanceof NetworkProtocol.FullTerritorySyncMessage) {
      if (listener != null) {
        listener.onFullTerritorySync((NetworkProtocol.FullTerritorySyncMessage) payload);
      }

    } else if (payload instanceof NetworkProtocol.PlayerDisconnected) {
      if (listener != null) {
        listener.onPlayerDisconnected(((NetworkProtocol.PlayerDisconnected) payload).playerName);
      }
    } else if (payload instanceof NetworkProtocol.PingRequest) {
      // A ping from the host is answered by echoing its sendTime, so the host can measure
      // round-trip time with its own clock.
      NetworkProtocol.PingResponse resp = new NetworkProtocol.PingResponse();
      resp.sendTime = ((NetworkProtocol.PingRequest) payload).sendTime;
      if (transport != null && hostConnId != -1) transport.sendTo(hostConnId, resp, false);

    } else if (payload instanceof NetworkProtocol.PingResponse) {
      NetworkProtocol.PingResponse resp = (NetworkProtocol.PingResponse) payload;
      // sendTime was stamped by this client in sendPing, so both times come from the same clock.
      // Example: sent at 1000, answered at 1045, rtt is 45 ms.
      long rtt = System.currentTimeMillis() - resp.sendTime;
      if (listener != null) listener.onPingResponse(rtt);

    } else if (payload instanceof NetworkProtocol.CountrySelectRejected) {
      NetworkProtocol.CountrySelectRejected rej = (NetworkProtocol.CountrySelectRejected) payload;
      if (listener != null) listener.onCountrySelectRejected(rej.colorKey, rej.takenByPlayer);
    }
  }

  // ========================================================================
  // Info
  // ========================================================================

  public int getPlayerId() { return playerId; }
  public boolean isConnected() { return connected; }
  public long getRandomSeed() { return randomSeed; }
  public String getScenarioPath() { return scenarioPath; }

  /**
   * Only the transport is released. The listener is not notified, and playerId, the seed and the
   * scenario path keep their last values.
   */
  public void disconnect() {
    connected = false;
    if (transport != null) {
      transport.dispose();
      transport = null;
    }
    AppSupport.platformConfig.log("SteamGameClient", "Disconnected.");
  }
  /**
   * Request a manual full world state sync from the host.
   */
  public void requestSync() {
    if (!connected || transport == null) return;
    NetworkProtocol.SyncRequestMessage req = new NetworkProtocol.SyncRequestMessage();
    // The sync request carries no fields. The host's answer comes back through the
    // WorldStateSyncMessage or FullTerritorySyncMessage branches of handleMessage.
    transport.sendTo(hostConnId, req, true);
    AppSupport.platformConfig.log("SteamGameClient", "Sent manual sync request to host.");
  }
}

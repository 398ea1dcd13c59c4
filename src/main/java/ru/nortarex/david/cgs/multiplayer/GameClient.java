/*
 * Connects to a multiplayer host over KryoNet, sends a join request once the socket opens, and
 * turns each message from the server into a call on one ClientListener. KryoNet delivers callbacks
 * on its own update thread, so received messages, drops and connection failures are wrapped in
 * Runnables and passed to AppSupport.platformConfig.o before the listener or the join fields are
 * touched. Every outgoing request is silently dropped until a JoinResponse has set connected.
 * Input actions may be queued at any time and are sent as one batch by flushActions. discoverHosts
 * can build its own client before connect, and disconnect tears down whichever client exists.
 */
package ru.nortarex.david.cgs.multiplayer;

import app.core.AppSupport;

import com.esotericsoftware.kryonet.CgsClientDiscoveryHandler;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameSettings;

public class GameClient {
    /**
     * Every callback is made from inside a Runnable given to AppSupport.platformConfig.o, and each
     * call is skipped when the listener is null.
     */
    public interface ClientListener {
        void onConnected(int playerId, String scenarioPath, long randomSeed);
        void onDisconnected();
        void onLobbyState(NetworkProtocol.LobbyState state);
        void onGameStart(NetworkProtocol.GameStartMessage msg);
        void onTickReceived(int tickNumber, List<InputAction> actions);
        void onPlayerDisconnected(String playerName);
        /** Called when server sends a world state snapshot. */
        void onWorldStateReceived(WorldStateSnapshot snapshot);
        /** Called with measured round-trip time in milliseconds. */
        void onPingResponse(long rttMs);
        /** Called when server sends FullTerritorySync. */
        void onFullTerritorySync(NetworkProtocol.FullTerritorySyncMessage msg);
        /** Called when our country selection was rejected by the server. */
        void onCountrySelectRejected(int colorKey, String takenByPlayer);
    }

    private Client client;
    private ClientListener listener;
    /**
     * Stays -1 until a JoinResponse arrives.
     */
    private int playerId = -1;
    private String scenarioPath;
    private long randomSeed;
    /**
     * Set true only when a JoinResponse is handled and set false by a drop or by disconnect; every
     * send method checks it first.
     */
    private boolean connected = false;

    /**
     * A concurrent map, so the discovery handler built in discoverHosts can add entries while
     * callers read it through getDiscoveredRooms.
     */
    private final Map<InetAddress, NetworkProtocol.DiscoveryResponse> discoveredRooms = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, because enqueueAction and flushActions may run on different
     * threads.
     */
    private final List<InputAction> pendingActions = new ArrayList<>();

    public GameClient(ClientListener listener) {
        this.listener = listener;
    }

    public void connect(String host, String playerName) {
        // The two sizes are KryoNet's write buffer and object buffer, 4 MiB each; a message that
        // serializes larger than this cannot be sent or received.
        disconnect();
        client = new Client(4 * 1024 * 1024, 4 * 1024 * 1024);
        // Kryo gives each class an ID by registration order, so the server must register the same
        // classes in the same order.
        NetworkProtocol.register(client);

        client.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                // Sent from the connected callback, so the join request is the first thing the
                // server gets from this client.
                NetworkProtocol.JoinRequest req = new NetworkProtocol.JoinRequest();
                req.playerName = playerName;
                req.graphicsQuality = GameSettings.getInstance().graphicsQuality;
                connection.sendTCP(req);
                AppSupport.platformConfig.log("GameClient", "Connected to " + host + ", sent join request");
            }

            @Override
            public void disconnected(Connection connection) {
                AppSupport.platformConfig.log("GameClient", "Disconnected from server");
                // Cleared at once on the network thread, so send methods stop before the listener
                // hears of the drop.
                connected = false;
                AppSupport.platformConfig.postRunnable(new Runnable() { @Override public void run() {
                    if (listener != null) listener.onDisconnected();
                }});
            }

            @Override
            public void received(Connection connection, Object object) {
                handleMessage(object);
            }
        });

        // The update thread must be running, because that thread is what calls the listener added
        // above.
        client.start();

        Thread clientThread = new Thread(new Runnable() { @Override public void run() {
            try {
                // Blocks for up to 5000 ms on TCP port 54555 and UDP port 54777, so it runs on a
                // separate daemon thread that neither holds up the caller nor keeps the JVM alive.
                client.connect(5000, host, NetworkProtocol.tcpPort(), NetworkProtocol.udpPort());
            } catch (IOException e) {
                AppSupport.platformConfig.log("GameClient", "Connection failed: " + e.getMessage());
                // A failed connect is reported to the listener as onDisconnected, the same call as
                // a dropped connection.
                AppSupport.platformConfig.postRunnable(new Runnable() { @Override public void run() {
                    if (listener != null) listener.onDisconnected();
                }});
            }
        }}, "GameClient-Connect");
        clientThread.setDaemon(true);
        clientThread.start();
    }

    public void connectLocal(String playerName) {
        connect(NetworkProtocol.LOCAL_HOST, playerName);
    }

    /**
     * The type is checked inside the Runnable, so the join fields and the listener are only
     * touched there; types not listed here are ignored.
     */
    private void handleMessage(final Object object) {
        AppSupport.platformConfig.postRunnable(new Runnable() { @Override public void run() {
            if (object instanceof NetworkProtocol.JoinResponse) {
                NetworkProtocol.JoinResponse resp = (NetworkProtocol.JoinResponse) object;
                // These fields are set before connected, so onConnected and any getter called from
                // it already see the join values.
                playerId = resp.playerId;
                scenarioPath = resp.scenarioPath;
                randomSeed = resp.randomSeed;
                connected = true;
                AppSupport.platformConfig.log("GameClient", "Joined as player " + playerId);
                if (listener != null) listener.onConnected(playerId, scenarioPath, randomSeed);

            } else if (object instanceof NetworkProtocol.LobbyState) {
                if (listener != null) listener.onLobbyState((NetworkProtocol.LobbyState) object);

            } else if (object instanceof NetworkProtocol.GameStartMessage) {
                NetworkProtocol.GameStartMessage msg = (NetworkProtocol.GameStartMessage) object;
                AppSupport.platformConfig.log("GameClient", "Game starting! Seed=" + msg.randomSeed);
                if (listener != null) listener.onGameStart(msg);

            } else if (object instanceof NetworkProtocol.TickMessage) {
                NetworkProtocol.TickMessage tick = (NetworkProtocol.TickMessage) object;
                if (listener != null) listener.onTickReceived(tick.tickNumber, tick.actions);

            } else if (object instanceof NetworkProtocol.PlayerDisconnected) {
                NetworkProtocol.PlayerDisconnected disc = (NetworkProtocol.PlayerDisconnected) object;
                AppSupport.platformConfig.log("GameClient", "Player disconnected: " + disc.playerName);
                if (listener != null) listener.onPlayerDisconnected(disc.playerName);

            } else if (object instanceof NetworkProtocol.PingRequest) {
                // The server's sendTime is echoed back unchanged, so the server can measure the
                // round trip on its own clock.
                NetworkProtocol.PingRequest ping = (NetworkProtocol.PingRequest) object;
                NetworkProtocol.PingResponse resp = new NetworkProtocol.PingResponse();
                resp.sendTime = ping.sendTime;
                if (client != null) client.sendTCP(resp);

            } else if (object instanceof NetworkProtocol.PingResponse) {
                NetworkProtocol.PingResponse resp = (NetworkProtocol.PingResponse) object;
                // sendTime was set by sendPing on this machine, so both times come from one clock:
                // sent at 1000 and answered at 1085 gives 85 ms.
                long rtt = System.currentTimeMillis() - resp.sendTime;
                if (listener != null) listener.onPingResponse(rtt);

            } else if (object instanceof NetworkProtocol.WorldStateSyncMessage) {
                NetworkProtocol.WorldStateSyncMessage sync = (NetworkProtocol.WorldStateSyncMessage) object;
                // A sync message with no world state is dropped without calling the listener.
                if (listener != null && sync.worldState != null) {
                    listener.onWorldStateReceived(sync.worldState);
                }

            } else if (object instanceof NetworkProtocol.FullTerritorySyncMessage) {
                if (listener != null) listener.onFullTerritorySync((NetworkProtocol.FullTerritorySyncMessage) object);

            } else if (object instanceof NetworkProtocol.CountrySelectRejected) {
                NetworkProtocol.CountrySelectRejected rej = (NetworkProtocol.CountrySelectRejected) object;
                AppSupport.platformConfig.log("GameClient", "Country selection rejected: " + rej.colorKey + " taken by " + rej.takenByPlayer);
                if (listener != null) listener.onCountrySelectRejected(rej.colorKey, rej.takenByPlayer);
            }
        }});
    }

    public void setReady(boolean ready) {
        if (!connected || client == null) return;
        NetworkProtocol.PlayerReady msg = new NetworkProtocol.PlayerReady();
        msg.ready = ready;
        client.sendTCP(msg);
    }

    public void sendPing() {
        if (!connected || client == null) return;
        NetworkProtocol.PingRequest msg = new NetworkProtocol.PingRequest();
        msg.sendTime = System.currentTimeMillis();
        client.sendTCP(msg);
    }

    public void sendGameSettings(NetworkProtocol.GameSettings settings) {
        if (!connected || client == null) return;
        NetworkProtocol.GameSettingsUpdate msg = new NetworkProtocol.GameSettingsUpdate();
        msg.settings = settings;
        client.sendTCP(msg);
    }

    public void selectCountry(int colorKey) {
        if (!connected || client == null) return;
        NetworkProtocol.CountrySelectRequest msg = new NetworkProtocol.CountrySelectRequest();
        msg.colorKey = colorKey;
        client.sendTCP(msg);
    }

    /**
     * Queues even when not connected; the action is kept until flushActions runs while connected.
     */
    public void enqueueAction(InputAction action) {
        synchronized (pendingActions) {
            pendingActions.add(action);
        }
    }

    public void flushActions() {
        // Returning here leaves queued actions in place for a later flush.
        if (!connected || client == null) return;
        List<InputAction> actions;
        synchronized (pendingActions) {
            if (pendingActions.isEmpty()) return;
            // The batch is copied and the queue cleared under the lock, so actions added during
            // the send go into the next batch.
            actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }
        NetworkProtocol.InputMessage msg = new NetworkProtocol.InputMessage();
        msg.actions = new ArrayList<>(actions);
        // The TCP send happens outside the lock, so enqueueAction is not blocked while it runs.
        client.sendTCP(msg);
    }

    public void requestSync() {
        if (!connected || client == null) return;
        NetworkProtocol.SyncRequestMessage msg = new NetworkProtocol.SyncRequestMessage();
        client.sendTCP(msg);
        AppSupport.platformConfig.log("GameClient", "Sent manual sync request to host.");
    }

    /**
     * Reuses the connected client when there is one; otherwise it creates and starts a client used
     * only for discovery, which connect later replaces.
     */
    public List<InetAddress> discoverHosts(int timeoutMs) {
        if (client == null) {
            client = new Client(4 * 1024 * 1024, 4 * 1024 * 1024);
            NetworkProtocol.register(client);
            client.start();
        }
        client.setDiscoveryHandler(new CgsClientDiscoveryHandler(discoveredRooms));
        // Cleared after the handler is set and before the broadcast, so the map holds only replies
        // to this search.
        discoveredRooms.clear();
        // Broadcasts on UDP port 54777 and blocks for up to timeoutMs while replies come in.
        return client.discoverHosts(NetworkProtocol.udpPort(), timeoutMs);
    }

    public void disconnect() {
        // Cleared first, so sends from other threads stop even if stopping or closing the client
        // throws.
        connected = false;
        if (client != null) {
            // Stop and close are each guarded, so a failure in one still lets the other run and
            // the reference be cleared.
            try { client.stop(); } catch (Exception e) { AppSupport.platformConfig.log("GameClient", "Error stopping client: " + e.getMessage()); }
            try { client.close(); } catch (Exception e) { AppSupport.platformConfig.log("GameClient", "Error closing client: " + e.getMessage()); }
            // With the reference null, a later discoverHosts builds a fresh client and send
            // methods return early.
            client = null;
            AppSupport.platformConfig.log("GameClient", "Client disconnected");
        }
    }

    public boolean isConnected() { return connected; }
    public int getPlayerId() { return playerId; }
    public String getScenarioPath() { return scenarioPath; }
    public long getRandomSeed() { return randomSeed; }
    /**
     * Returns the live map, so entries added by later discovery appear in it and the next
     * discoverHosts empties it.
     */
    public Map<InetAddress, NetworkProtocol.DiscoveryResponse> getDiscoveredRooms() { return discoveredRooms; }
}

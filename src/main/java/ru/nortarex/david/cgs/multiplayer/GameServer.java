/*
 * Hosts a multiplayer match over KryoNet: it accepts connections, assigns player ids, runs a lobby
 * where each player claims a country by its color key, and once started drives a fixed-rate tick
 * loop. Network callbacks run on KryoNet's own thread, which Server.start() creates, and call
 * handleMessage and handleDisconnect. The game loop calls update, which calls processTick. The two
 * sides share the players map, the pendingActions list and each PlayerInfo, which is why these are
 * concurrent maps, synchronized blocks and per-player locks. Remote input is filtered in
 * handleMessage, queued, then drained once per tick. The tick is broadcast to guests before the
 * local GameState executes the same actions. setGameManager must be called before ticks run, and
 * startGame flips the server from lobby to play.
 */
package ru.nortarex.david.cgs.multiplayer;

import app.core.AppSupport;
import app.util.MathUtil;

import app.editor.LayoutMath;
import app.editor.WarManager;
import app.editor.NationInfo;

import app.core.Budget;

import com.esotericsoftware.kryonet.CgsServerDiscoveryHandler;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.DiscoveryInfoProvider;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.MapHelpers;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;

/**
 * Authoritative game server.
 * 
 * Responsibilities:
 * - Accept player connections
 * - Assign player IDs
 * - Collect input actions from all players
 * - Broadcast TickMessages at fixed rate
 * - Validate actions (anti-cheat)
 * - Manage game lifecycle (lobby, start)
 */
public class GameServer {

    /**
     * Base seconds per tick. update multiplies it by gameSettings.gameSpeed, so a speed of 2 gives
     * one tick every 2 seconds rather than two per second.
     */
    private static final float TICK_INTERVAL = 1.0f / 1.0f; // 1 tick per second
    /**
     * Minimum gap in ticks between two full territory broadcasts triggered by the delta-overflow
     * flag. A flag raised sooner stays set until the gap is met.
     */
    private static final int FULL_SYNC_MIN_INTERVAL_TICKS = 10;

    /**
     * Null until start() and again after stop(). update tests it before pinging, and start()
     * replaces it with a new instance.
     */
    private Server server;
    /**
     * Only ever incremented, so ids are not reused after a disconnect: a player who rejoins gets a
     * fresh id, and id 0 is given to the first accepted joiner only.
     */
    private int nextPlayerId = 0;
    /**
     * Reset to 0 by startGame and incremented before each tick's work, so the first broadcast
     * TickMessage carries tickNumber 1.
     */
    private int currentTick = 0;
    
    // Track host connection ID
    private int hostConnectionId = -1;
    /**
     * Read by update, handleJoinRequest and handleDisconnect. Once true, new joins are refused and
     * disconnects also release the player's color in the WarManager. hostConnectionId stays -1
     * until player id 0 joins, and while it is -1 every broadcast goes to all connections.
     */
    private boolean gameStarted = false;

    // Players: connectionId -> PlayerInfo
    private final Map<Integer, NetworkProtocol.PlayerInfo> players = new ConcurrentHashMap<>();

    // Pending actions for current tick (from all clients)
    private final List<InputAction> pendingActions = new ArrayList<>();

    // Game state reference (set after game initialization)
    private GameState gameManager;

    // Tick timing
    private float tickAccumulator = 0;
    /**
     * Sent in JoinResponse and LobbyState and reported by discovery. A host GameSettingsUpdate
     * overwrites it with the new settings' scenario.
     */
    private String scenarioPath;
    private long randomSeed;
    /**
     * Join cap counted against players.size(). The host's own connection counts toward it, so
     * eight means seven guests plus the host.
     */
    private int maxPlayers = 8;
    private String hostName = "Host";
    private ServerListener listener;

    /**
     * Replaced wholesale by setCountryNameLookup. It is only read to turn a claimed color key into
     * selectedCountryName, and an absent key leaves the name unresolved.
     */
    private Map<Integer, String> countryNameLookup = new ConcurrentHashMap<>();

    // Last tick we sent a full territory sync (for delta overflow); avoid spamming.
    private int lastFullTerritorySyncTick = -1000;

    /**
     * With update called every frame, a guest ping goes out at most once per two seconds of
     * wall-clock time, independent of game speed.
     */
    private static final long GUEST_PING_INTERVAL_MS = 2000;
    /**
     * Latest round-trip time per connection id, written when a PingResponse arrives and removed on
     * disconnect. getMaxGuestPingMs scans it.
     */
    private final Map<Integer, Long> guestPingMs = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first update after the game starts always sends a ping, because the
     * current time minus 0 exceeds the interval.
     */
    private long lastGuestPingSentMs = 0;

    /**
     * Callbacks into the host application. onTickReady is declared but never invoked here.
     * onPlayerLeft is run from inside a Runnable in handleDisconnect, while the others are called
     * directly on the network thread.
     */
    public interface ServerListener {
        void onPlayerJoined(NetworkProtocol.PlayerInfo player);
        void onPlayerLeft(NetworkProtocol.PlayerInfo player);
        void onPlayerReady(int playerId, boolean ready);
        void onCountrySelected(int playerId, int colorKey);
        void onTickReady(int tickNumber, List<InputAction> actions);
    }

    /**
     * A null or empty hostName keeps the default "Host". The scenario is copied into gameSettings
     * as well, because startGame reads the scenario from gameSettings and not from scenarioPath.
     */
    public GameServer(String scenarioPath, long randomSeed, String hostName, ServerListener listener) {
        this.scenarioPath = scenarioPath;
        this.randomSeed = randomSeed;
        if (hostName != null && !hostName.isEmpty()) {
            this.hostName = hostName;
        }
        this.listener = listener;
        // gameSettings is declared further down, but Java runs field initializers before the
        // constructor body, so it is already a fresh GameSettings here.
        gameSettings.scenarioPath = scenarioPath;
    }

    /**
     * Start listening for player connections.
     */
    public void start() throws IOException {
        // Both the write buffer and the object buffer are 4194304 bytes. Every message, including
        // whole snapshots and full territory syncs, has to fit in one buffer.
        server = new Server(4194304, 4194304);
        // Runs on the new Server before the listener, bind or start, so the protocol is in place
        // before any connection can deliver a message.
        NetworkProtocol.register(server);

        // ============================================================
        // UDP Discovery - server responds to client broadcast pings
        // ============================================================
        server.setDiscoveryHandler(new CgsServerDiscoveryHandler(new DiscoveryInfoProvider() {
            // Each getter reads the live field when a discovery ping arrives, so replies show the
            // current player count and any scenario changed by the host after start().
            @Override public String getHostName() { return hostName; }
            @Override public int getMaxPlayers() { return maxPlayers; }
            @Override public int getPlayerCount() { return players.size(); }
            @Override public String getScenarioPath() { return scenarioPath; }
        }));

        // These callbacks run on KryoNet's update thread and not on the caller of update(). That
        // is why anything they touch that update also reads is either concurrent or guarded.
        server.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                AppSupport.platformConfig.log("GameServer", "Client connected: " + connection.getID());
            }

            @Override
            public void disconnected(Connection connection) {
                // Removing the player here frees its country for others in the lobby, and after
                // game start it also releases the player's color in the WarManager.
                handleDisconnect(connection);
            }

            @Override
            public void received(Connection connection, Object object) {
                handleMessage(connection, object);
            }
        });

        // TCP port first, then UDP. The UDP port also serves the discovery handler set above. A
        // port already in use makes bind throw IOException out of start().
        server.bind(NetworkProtocol.tcpPort(), NetworkProtocol.udpPort());
        server.start();
        AppSupport.platformConfig.log("GameServer", "Server started on TCP:" + NetworkProtocol.tcpPort() + " UDP:" + NetworkProtocol.udpPort());
    }

    /**
     * Set the game manager reference (after game state is initialized).
     */
    public void setGameManager(GameState gameManager) {
        // update stays idle, and keeps its accumulator at zero, until this reference and its
        // warManager are both non-null.
        this.gameManager = gameManager;
    }

    /**
     * Update server - call every frame.
     * Handles tick timing and sends TickMessages.
     */
    public void update(float delta) {
        // In the lobby, update does nothing at all, including pinging. Pings and ticks begin only
        // after startGame.
        if (!gameStarted) return;

        // Must have game manager before updating
        if (gameManager == null || gameManager.warManager == null) {
            // Reset tick accumulator to prevent catch-up burst when game starts
            tickAccumulator = 0;
            return;
        }

        // Ensure all human players' countries are registered before processing ticks
        ensurePlayersRegistered();

        // Periodically ping guests
        long nowMs = System.currentTimeMillis();
        // The server null check covers update being called after stop(). When a host connection
        // exists, the host is excluded because it runs in the same process.
        if (nowMs - lastGuestPingSentMs >= GUEST_PING_INTERVAL_MS && server != null) {
            lastGuestPingSentMs = nowMs;
            NetworkProtocol.PingRequest pingReq = new NetworkProtocol.PingRequest();
            pingReq.sendTime = nowMs;
            if (hostConnectionId >= 0) {
                // Guests echo sendTime back in a PingResponse, and handleMessage turns that into
                // the round-trip time stored per connection.
                server.sendToAllExceptTCP(hostConnectionId, pingReq);
            } else {
                server.sendToAllTCP(pingReq);
            }
        }

        // Tick interval scales with the game speed setting
        float actualTickInterval = gameSettings.gameSpeed * TICK_INTERVAL;

        // Accumulate time
        tickAccumulator += delta;

        // Cap accumulator to prevent spiral-of-death on lag spikes
        // Max 4 ticks worth of accumulated time
        float maxAccumulator = actualTickInterval * 4;
        // Example at gameSpeed 1: a 10-second stall makes the accumulator 10, it is clamped to 4,
        // and the loop below runs exactly four ticks instead of ten, leaving 0.
        if (tickAccumulator > maxAccumulator) {
            tickAccumulator = maxAccumulator;
        }

        // Process all ticks that are due
        while (tickAccumulator >= actualTickInterval) {
            // Subtracting rather than zeroing keeps the leftover. An accumulator of 0.7 plus a
            // 0.5-second frame gives 1.2, which runs one tick and carries 0.2 into the next frame.
            tickAccumulator -= actualTickInterval;
            processTick();
        }
    }

    /**
     * Register the country of every player with a selected color that the game
     * manager does not yet treat as a human country.
     */
    private void ensurePlayersRegistered() {
        // Runs every frame, not every tick, so a color picked in the lobby or adopted mid-game is
        // registered before the next tick executes.
        for (NetworkProtocol.PlayerInfo p : players.values()) {
            // Each PlayerInfo is also locked by handleMessage on the network thread while it edits
            // the same two selection fields, so the pair is read consistently here.
            synchronized (p) {
                if (p.selectedColorKey == -1) continue;
                NationInfo nation = gameManager.warManager.getPlayerByColor(p.selectedColorKey);
                if (nation == null) continue;
                // Keeps the player's country name in line with the WarManager's current name for
                // that color, which is what the action filters compare against.
                if (!nation.name.equals(p.selectedCountryName)) {
                    p.selectedCountryName = nation.name;
                }
                // The isHumanCountry guard makes this idempotent. The country is added to both the
                // GameState and the WarManager only once, even though the loop repeats every
                // frame.
                if (!gameManager.isHumanCountry(nation.name)) {
                    gameManager.addHumanCountry(nation.name);
                    gameManager.warManager.addHumanPlayer(p.selectedColorKey);
                    Budget.platformConfig.log("GameServer", "Registered player country: " + nation.name
                            + " (pid=" + p.playerId + ")");
                }
            }
        }
    }

    /**
     * Process a single game tick:
     * 1. Collect game manager actions
     * 2. Collect pending player actions
     * 3. Broadcast TickMessage
     */
    private void processTick() {
        // Incremented first, so everything produced in this pass, including the TickMessage,
        // snapshot and full sync, is stamped with the new tick number.
        currentTick++;

        // 1. Collect actions queued in the game manager
        List<InputAction> aiActions = new ArrayList<>();
        if (gameManager != null) {
            // Draining empties the GameState's own queue, so each queued action is broadcast and
            // executed in exactly one tick.
            aiActions.addAll(gameManager.actionQueue.drainActions());
        }

        // 2. Collect world actions from the game manager
        List<InputAction> worldActions = gameManager != null ? gameManager.collectWorldActions() : new ArrayList<>();

        // 3. Collect pending actions from all remote players
        List<InputAction> playerActions;
        // Copy-then-clear under the same lock that handleMessage and addHostActions use when
        // appending. Input that arrives during this tick lands in the next one and is never lost
        // between the copy and the clear.
        synchronized (pendingActions) {
            playerActions = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }

        // 4. Combine actions
        List<InputAction> allActions = new ArrayList<>(aiActions);
        allActions.addAll(playerActions);
        
        // 5. Create and broadcast TickMessage
        // NOTE: worldActions are broadcast to guests but NOT added to allActions
        NetworkProtocol.TickMessage tick = new NetworkProtocol.TickMessage();
        tick.tickNumber = currentTick;
        // Guests receive world actions first, then queued actions, then player actions in that
        // order. The host's executeActions call below gets only the last two.
        ArrayList<InputAction> broadcastList = new ArrayList<>(worldActions);
        broadcastList.addAll(allActions);
        tick.actions = broadcastList;
        
        // Only send to other players, host executes locally
        if (hostConnectionId >= 0) {
            // Sent before the server executes the same list locally, so guests and host apply
            // identical actions for this tick number.
            server.sendToAllExceptTCP(hostConnectionId, tick);
        } else {
            server.sendToAllTCP(tick);
        }
        
        // Execute actions locally on server (server is authoritative)
        if (gameManager != null) {
            // Player actions and queued actions run together in list order: queued actions first,
            // then remote and host input in arrival order.
            gameManager.executeActions(allActions);
        }

        // Refresh selectedCountryName from WarManager after actions executed
        if (gameManager != null && gameManager.warManager != null) {
            // Executed actions may change which country a color belongs to. Re-reading the name
            // here keeps the country check in handleMessage matching the WarManager's current
            // name.
            for (NetworkProtocol.PlayerInfo p : players.values()) {
                synchronized (p) {
                    if (p.selectedColorKey == -1) continue;
                    NationInfo nation = gameManager.warManager.getPlayerByColor(p.selectedColorKey);
                    if (nation != null && !nation.name.equals(p.selectedCountryName)) {
                        AppSupport.platformConfig.log("GameServer",
                                "Updating player " + p.playerName + " selectedCountryName from '"
                                        + p.selectedCountryName + "' to '" + nation.name + "'");
                        p.selectedCountryName = nation.name;
                    }
                }
            }
        }

        // Broadcast world state snapshot every tick
        if (gameManager != null) {
            try {
                // Sent every tick, and failures are caught so a bad snapshot neither stops the
                // tick nor skips the full territory check below.
                WorldStateSnapshot snapshot = gameManager.createSnapshot(currentTick, 2, false, null);
                NetworkProtocol.WorldStateSyncMessage wsMsg = new NetworkProtocol.WorldStateSyncMessage();
                wsMsg.worldState = snapshot;
                if (hostConnectionId >= 0) {
                    server.sendToAllExceptTCP(hostConnectionId, wsMsg);
                } else {
                    server.sendToAllTCP(wsMsg);
                }
            } catch (Exception e) {
                LayoutMath.appendErrorAndLog(e, new StringBuilder("Error creating world snapshot: "),
                        AppSupport.platformConfig, "GameServer");
            }

            // Delta overflow: send full territory sync (at most every FULL_SYNC_MIN_INTERVAL_TICKS)
            WarManager war = gameManager.warManager;
            // The first overflow always qualifies because the last-sync tick starts at -1000.
            // After a sync at tick 5, an overflow seen at tick 12 gives 7, which is below 10, so
            // the flag stays set and the sync goes out at tick 15.
            if (war != null && war.deltaOverflow.get() && (currentTick - lastFullTerritorySyncTick) >= FULL_SYNC_MIN_INTERVAL_TICKS) {
                // Cleared before building the message, so the throttle is not retried on every
                // tick if createFullSyncMessage throws.
                war.deltaOverflow.set(false);
                lastFullTerritorySyncTick = currentTick;
                try {
                    NetworkProtocol.FullTerritorySyncMessage full = war.createFullSyncMessage(currentTick);
                    if (hostConnectionId >= 0) {
                        server.sendToAllExceptTCP(hostConnectionId, full);
                    } else {
                        server.sendToAllTCP(full);
                    }
                    AppSupport.platformConfig.log("GameServer", "Delta overflow \u2014 broadcast full territory sync (tick " + currentTick + ")");
                } catch (Exception e) {
                    LayoutMath.appendErrorAndLog(e, new StringBuilder("Full territory sync error: "),
                            AppSupport.platformConfig, "GameServer");
                }
            }
        }

        // Log tick
        if (currentTick % 30 == 0) { // Log every 30 ticks
            // Runs only when the tick number is a multiple of 30, so at the default one tick per
            // second it fires about every 30 seconds.
            AppSupport.platformConfig.log("GameServer", "Tick " + currentTick + " (actions: " + allActions.size() + ", players: " + players.size() + ")");
        }
    }

    /**
     * Add actions from the host player directly into the pending queue.
     */
    public void addHostActions(List<InputAction> actions) {
        // The host's input skips every check applied to remote InputMessages and joins the same
        // queue, to be executed on the next processTick.
        synchronized (pendingActions) {
            pendingActions.addAll(actions);
        }
    }

    /**
     * Handle incoming message from client.
     */
    private void handleMessage(Connection connection, Object object) {
        // Dispatches on the runtime type of each received object. Objects of any other type,
        // including KryoNet's own keep-alive messages, fall through every branch and are ignored.
        if (object instanceof NetworkProtocol.JoinRequest) {
            handleJoinRequest(connection, (NetworkProtocol.JoinRequest) object);
        }
        else if (object instanceof NetworkProtocol.InputMessage) {
            NetworkProtocol.InputMessage msg = (NetworkProtocol.InputMessage) object;
            // Players are keyed by connection id. Input from a connection that never completed a
            // join is therefore dropped whole.
            NetworkProtocol.PlayerInfo player = players.get(connection.getID());
            
            // Each action must pass three filters in order: playerId matches the sender, the
            // source country belongs to the sender, and parameters are in range. Any failure drops
            // only that action.
            if (player != null && msg.actions != null) {
                // Validate actions (anti-cheat)
                List<InputAction> validatedActions = new ArrayList<>();

                for (InputAction action : msg.actions) {
                    // Null entries in the client's list are skipped silently and never reach the
                    // queue.
                    if (action == null) continue;

                    // Check if action is from the correct player
                    if (action.playerId != player.playerId) {
                        AppSupport.platformConfig.log("GameServer", "SECURITY: Player " + player.playerName
                                + " tried to spoof action for playerId " + action.playerId);
                        continue;
                    }

                    // Verify action is for player's assigned country
                    // Accept if EITHER selectedCountryName matches OR selectedColorKey matches
                    // A player without a selection may only act for countries no other player holds
                    boolean validCountry;
                    // The sender's selection is read under its lock. The check uses the selection
                    // held before this message, so actions in the same message as a
                    // SelectCountryAction are judged against the old country.
                    synchronized (player) {
                        boolean hasSelection = player.selectedCountryName != null || player.selectedColorKey != -1;
                        if (hasSelection) {
                            validCountry = (player.selectedCountryName != null
                                    && player.selectedCountryName.equals(action.sourceCountryName))
                                    || (player.selectedColorKey != -1 && action.sourceColorKey == player.selectedColorKey);
                        } else {
                            // An unassigned player is accepted for any country that no other
                            // player holds by color or by name.
                            validCountry = !isClaimedByOther(player, action);
                        }
                    }

                    if (!validCountry) {
                        AppSupport.platformConfig.log("GameServer", "SECURITY: Player " + player.playerName
                                + " tried to spoof action from country " + action.sourceCountryName);
                        continue;
                    }

                    // Validate action parameters
                    if (action instanceof ru.nortarex.david.cgs.game.actions.ClickAttackAction) {
                        ru.nortarex.david.cgs.game.actions.ClickAttackAction attackAction =
                            (ru.nortarex.david.cgs.game.actions.ClickAttackAction) action;
                        // Attack power must be between 1 and 1000 inclusive. Both 0 and 1001 are
                        // dropped, while 1000 passes.
                        if (attackAction.power > 1000 || attackAction.power <= 0) {
                            AppSupport.platformConfig.log("GameServer", "SECURITY: Player " + player.playerName
                                    + " sent invalid attack power: " + attackAction.power);
                            continue;
                        }

                    }

                    // Only actions that survived every filter are queued and applied to selections
                    // below.
                    validatedActions.add(action);
                }

                // Handle SelectCountryAction — update player's assigned colorKey
                // Validate that the country isn't already taken by another player
                for (InputAction action : validatedActions) {
                    // Applied in message order, so with several select actions the last one that
                    // is not taken wins. A taken color leaves the current selection unchanged
                    // without any reply.
                    if (action instanceof SelectCountryAction) {
                        SelectCountryAction selectAction = (SelectCountryAction) action;
                        int requestedColor = selectAction.colorKey;

                        // Check if another player already owns this country
                        boolean taken = false;
                        // A color counts as taken only when another player holds it. Re-selecting
                        // one's own color always succeeds.
                        for (NetworkProtocol.PlayerInfo other : players.values()) {
                            if (other != player && other.selectedColorKey == requestedColor) {
                                taken = true;
                                break;
                            }
                        }

                        // If the lookup has no name for the color, the previous country name
                        // stays, paired with the new color key.
                        if (!taken) {
                            synchronized (player) {
                                player.selectedColorKey = requestedColor;
                                player.selectedCountryName = countryNameLookup.getOrDefault(
                                    requestedColor, player.selectedCountryName);
                            }
                        }
                    }
                }


                // If player has no color yet, adopt colorKey from validated actions
                if (player.selectedColorKey == -1) {
                    // Only reached while the player still has no color after the select handling
                    // above. The first action whose source color is free becomes the player's
                    // country.
                    for (InputAction action : validatedActions) {
                        if (action.sourceColorKey != -1) {
                            // Verify this color isn't already taken
                            boolean taken = false;
                            for (NetworkProtocol.PlayerInfo other : players.values()) {
                                if (other != player && other.selectedColorKey == action.sourceColorKey) {
                                    taken = true;
                                    break;
                                }
                            }
                            // Once adopted, the next message's country check passes on this color,
                            // and ensurePlayersRegistered registers it on the next update.
                            if (!taken) {
                                synchronized (player) {
                                    player.selectedColorKey = action.sourceColorKey;
                                    player.selectedCountryName = countryNameLookup.getOrDefault(
                                        action.sourceColorKey, player.selectedCountryName);
                                }
                                StringBuilder builder = new StringBuilder("Adopted colorKey #");
                                LayoutMath.appendColorKey(action.sourceColorKey, " for player ", builder);
                                MathUtil.appendPairAndLog(builder, player.playerName,
                                        " from action source (selection was unregistered)",
                                        AppSupport.platformConfig, "GameServer");
                                // Stops after one adoption, so later actions with other colors in
                                // the same message cannot reassign the player.
                                break;
                            }
                        }
                    }
                }

                // Add to pending actions for next tick
                synchronized (pendingActions) {
                    // Queued only after any selection change, and processed on the next tick
                    // rather than straight away.
                    pendingActions.addAll(validatedActions);
                }
            }
        }
        else if (object instanceof NetworkProtocol.CountrySelectRequest) {
            // Lobby-side claim. Unlike SelectCountryAction, a refusal is answered with
            // CountrySelectRejected and a success triggers a lobby broadcast.
            NetworkProtocol.CountrySelectRequest req = (NetworkProtocol.CountrySelectRequest) object;
            NetworkProtocol.PlayerInfo player = players.get(connection.getID());
            
            if (player != null) {
                // Check if country is already taken
                boolean taken = false;
                // A request with color -1 skips the ownership test and is always accepted, which
                // sets the player's color to -1.
                if (req.colorKey != -1) {
                    for (NetworkProtocol.PlayerInfo other : players.values()) {
                        if (other != player && other.selectedColorKey == req.colorKey) {
                            taken = true;
                            StringBuilder builder = new StringBuilder("Country ");
                            LayoutMath.appendColorKey(req.colorKey, " already taken by ", builder);
                            AppSupport.platformConfig.log("GameServer", builder.append(other.playerName)
                                .append(", rejecting for ").append(player.playerName).toString());
                            break;
                        }
                    }
                }
                
                // The country name is replaced outright from the lookup rather than kept when the
                // lookup lacks the key, as the input path does.
                if (!taken) {
                    synchronized (player) {
                        player.selectedColorKey = req.colorKey;
                        player.selectedCountryName = (String) MapHelpers.getOrNull(countryNameLookup, req.colorKey);
                    }

                    if (listener != null) {
                        // Called on the network thread, before other clients learn of the choice
                        // through the lobby broadcast below.
                        listener.onCountrySelected(player.playerId, req.colorKey);
                    }

                    // Broadcast updated lobby state so other clients see available countries
                    broadcastLobbyState();
                } else {
                    // Reject the country selection
                    NetworkProtocol.CountrySelectRejected rejected = new NetworkProtocol.CountrySelectRejected();
                    rejected.colorKey = req.colorKey;
                    rejected.takenByPlayer = "";
                    // Find who took it for the message
                    for (NetworkProtocol.PlayerInfo other : players.values()) {
                        if (other != player && other.selectedColorKey == req.colorKey) {
                            rejected.takenByPlayer = other.playerName;
                            break;
                        }
                    }
                    // Sent only to the requester, and the requester's current selection is left as
                    // it was.
                    connection.sendTCP(rejected);
                }
            }
        }
        else if (object instanceof NetworkProtocol.PlayerReady) {
            // Readiness is recorded but not checked here. startGame does not look at it and clears
            // every ready flag.
            NetworkProtocol.PlayerReady readyMsg = (NetworkProtocol.PlayerReady) object;
                NetworkProtocol.PlayerInfo player = players.get(connection.getID());
                if (player != null) {
                    // Set without the per-player lock, unlike the selection fields, and shared
                    // with other clients through the following lobby broadcast.
                    player.ready = readyMsg.ready;

                    if (listener != null) {
                    listener.onPlayerReady(player.playerId, readyMsg.ready);
                }

                broadcastLobbyState();
            }
        }
        else if (object instanceof NetworkProtocol.GameSettingsUpdate) {
            // Security: only host connection may update scenario/speed/difficulty
            if (connection.getID() == hostConnectionId) {
                // The host-only check depends on hostConnectionId. Until player 0 has joined it is
                // -1, which matches no connection, so every update is rejected.
                NetworkProtocol.GameSettingsUpdate update = (NetworkProtocol.GameSettingsUpdate) object;
                if (update.settings != null) {
                    // The whole settings object is replaced, so any field the host leaves out
                    // becomes whatever the client sent. scenarioPath is taken from it too, so
                    // later joins and discovery report the new scenario.
                    gameSettings = update.settings;
                    scenarioPath = gameSettings.scenarioPath;
                    AppSupport.platformConfig.log("GameServer", "Game settings updated by host: scenario=" + gameSettings.scenarioPath
                            + " difficulty=" + gameSettings.difficulty
                            + " speed=" + gameSettings.gameSpeed);
                    broadcastLobbyState();
                }
            } else {
                AppSupport.platformConfig.log("GameServer", "Rejected GameSettingsUpdate from non-host connection " + connection.getID());
            }
        }
        else if (object instanceof NetworkProtocol.PingRequest) {
            // Respond to client ping
            NetworkProtocol.PingResponse pong = new NetworkProtocol.PingResponse();
            // The client's own timestamp is echoed unchanged, so the client measures its
            // round-trip time on its own clock.
            pong.sendTime = ((NetworkProtocol.PingRequest) object).sendTime;
            connection.sendTCP(pong);
        }
        else if (object instanceof NetworkProtocol.PingResponse) {
            // Client responded to our ping — calculate round-trip time
            long rtt = System.currentTimeMillis() - ((NetworkProtocol.PingResponse) object).sendTime;
            // Because sendTime came from this server's clock when the ping went out, the
            // difference is one full round trip in milliseconds.
            guestPingMs.put(connection.getID(), rtt);
        }
        else if (object instanceof NetworkProtocol.SyncRequestMessage) {
            // Client requested world state - send immediate full snapshot + full territory
            if (gameManager != null) {
                try {
                    // Same call as the per-tick broadcast except that the third argument is true.
                    // Reply goes only to the requesting connection, followed by the full territory
                    // state.
                    WorldStateSnapshot snapshot = gameManager.createSnapshot(currentTick, 2, true, null);
                    NetworkProtocol.WorldStateSyncMessage syncResponse = new NetworkProtocol.WorldStateSyncMessage();
                    syncResponse.worldState = snapshot;
                    connection.sendTCP(syncResponse);
                    if (gameManager.warManager != null) {
                        // Sent without touching the overflow flag or the last-sync tick, so
                        // on-demand syncs do not delay or suppress the throttled broadcast.
                        connection.sendTCP(gameManager.warManager.createFullSyncMessage(currentTick));
                    }
                    AppSupport.platformConfig.log("GameServer", "Sent requested sync (snapshot + territory) to connection " + connection.getID());
                } catch (Exception e) {
                    LayoutMath.appendErrorAndLog(e, new StringBuilder("Error creating world snapshot on request: "),
                            AppSupport.platformConfig, "GameServer");
                }
            }
        }
    }

    /**
     * Whether the action's source country is held by a player other than the given one.
     */
    private boolean isClaimedByOther(NetworkProtocol.PlayerInfo player, InputAction action) {
        // Checks both color and name, so a claim is detected even when the action carries only one
        // of them. A -1 source color or a null source name is never matched.
        for (NetworkProtocol.PlayerInfo other : players.values()) {
            if (other == player) continue;
            // Any single match on color or name is enough to report a claim, and the loop stops
            // there.
            if (action.sourceColorKey != -1 && other.selectedColorKey == action.sourceColorKey) return true;
            if (action.sourceCountryName != null && action.sourceCountryName.equals(other.selectedCountryName)) return true;
        }
        return false;
    }

    /**
     * Handle new join request.
     */
    private void handleJoinRequest(Connection connection, NetworkProtocol.JoinRequest req) {
        // Check if game is full
        if (players.size() >= maxPlayers) {
            // Refused joiners get no JoinResponse. The connection is closed, which triggers
            // disconnected, but no PlayerInfo exists yet, so handleDisconnect does nothing.
            AppSupport.platformConfig.log("GameServer", "Rejecting player (full): " + req.playerName);
            connection.close();
            return;
        }
        
        // Check if game already started
        if (gameStarted) {
            AppSupport.platformConfig.log("GameServer", "Rejecting player (game started): " + req.playerName);
            connection.close();
            return;
        }
        
        // Assign player ID
        int playerId = nextPlayerId++;

        // The new player starts not ready and with no country, and its selection fields keep the
        // values the PlayerInfo constructor gives them.
        NetworkProtocol.PlayerInfo player = new NetworkProtocol.PlayerInfo();
        player.playerId = playerId;
        player.playerName = req.playerName;
        player.ready = false;
        player.graphicsQuality = req.graphicsQuality; // Store graphics quality

        // Store player
        players.put(connection.getID(), player);

        // If this is the first player, mark as host
        if (playerId == 0) {
            // Host status is tied to the connection that received id 0. If that connection drops,
            // hostConnectionId is not reassigned.
            hostConnectionId = connection.getID();
            player.isHost = true;
        }

        // Send join response
        NetworkProtocol.JoinResponse response = new NetworkProtocol.JoinResponse();
        // The seed and scenario given here are the current values, and startGame sends them again
        // along with the final settings.
        response.playerId = playerId;
        response.scenarioPath = scenarioPath;
        response.randomSeed = randomSeed;
        connection.sendTCP(response);
        
        // Notify listener
        if (listener != null) {
            listener.onPlayerJoined(player);
        }
        
        AppSupport.platformConfig.log("GameServer", "Player joined: " + req.playerName + " (id=" + playerId + ")");
        
        broadcastLobbyState();
    }

    /**
     * Handle player disconnect.
     */
    private void handleDisconnect(Connection connection) {
        // Removal comes first, so the departed player is already missing from the lobby broadcast
        // and from every ownership check.
        NetworkProtocol.PlayerInfo player = players.remove(connection.getID());
        // Removed even for unjoined connections, which keeps the maximum ping reflecting live
        // guests only.
        guestPingMs.remove(connection.getID());
        if (player != null) {
            AppSupport.platformConfig.log("GameServer", "Player disconnected: " + player.playerName);
            
            // Clean up humanPlayerColor for disconnected player using colorKey (posted as a runnable)
            if (gameStarted && gameManager != null && player.selectedColorKey != -1) {
                // Copied into a final local because the Runnable reads it later, after PlayerInfo
                // has left the map.
                final int colorKey = player.selectedColorKey;
                // Color cleanup happens only after game start and only when the player had claimed
                // a color. A lobby departure just frees the color through the map removal.
                AppSupport.platformConfig.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        WarManager w = gameManager.warManager;
                        if (w != null) {
                            w.removeHumanPlayer(colorKey);
                            AppSupport.platformConfig.log("GameServer", "Cleaned up humanPlayerColor for disconnected player: #" + Integer.toHexString(colorKey));
                        }
                    }
                });
            }
            
            // Notify other clients about disconnect
            try {
                NetworkProtocol.PlayerDisconnected notification = new NetworkProtocol.PlayerDisconnected();
                notification.playerId = player.playerId;
                notification.playerName = player.playerName;
                // Sent to every remaining connection, the host included, and wrapped so a send
                // failure still lets the listener and lobby broadcast below run.
                server.sendToAllTCP(notification);
            } catch (Exception e) {
                LayoutMath.appendErrorAndLog(e, new StringBuilder("Error notifying disconnect: "),
                        AppSupport.platformConfig, "GameServer");
            }
            
            // Call listener via a posted runnable
            AppSupport.platformConfig.postRunnable(new Runnable() {
                // The captured PlayerInfo stays valid for the listener even though it is no longer
                // in the players map.
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayerLeft(player);
                    }

                    broadcastLobbyState();
                }
            });
        }
    }

    /**
     * Sent in every LobbyState and in GameStartMessage, and replaced whole by a host
     * GameSettingsUpdate. update reads gameSpeed from it to space ticks.
     */
    private NetworkProtocol.GameSettings gameSettings = new NetworkProtocol.GameSettings();
    
    /**
     * Broadcast lobby state to all clients.
     */
    private void broadcastLobbyState() {
        // Goes to every connection, the host included. players is copied into a new list, so the
        // map is not handed to the send call directly.
        NetworkProtocol.LobbyState state = new NetworkProtocol.LobbyState();
        state.scenarioPath = scenarioPath;
        state.gameStarted = gameStarted;
        state.players = new ArrayList<>(players.values());
        state.gameSettings = gameSettings;
        server.sendToAllTCP(state);
    }

    /**
     * Start the game - send GameStartMessage to all players.
     */
    public void startGame() {
        // Ticks start counting from 0 again and the accumulator is cleared. From here on, joins
        // are refused and update begins pinging and ticking.
        gameStarted = true;
        currentTick = 0;
        tickAccumulator = 0;

        // Reset all player ready flags
        for (NetworkProtocol.PlayerInfo p : players.values()) {
            // Ready flags are cleared without a lobby broadcast. Clients see them only in the
            // GameStartMessage player list.
            p.ready = false;
        }

        // Send GameStartMessage
        NetworkProtocol.GameStartMessage start = new NetworkProtocol.GameStartMessage();
        start.randomSeed = randomSeed;
        // Read from gameSettings rather than scenarioPath. Both hold the same value after any
        // GameSettingsUpdate, and the constructor also seeds gameSettings with the scenario.
        start.scenarioPath = gameSettings.scenarioPath; // Use latest settings
        start.players = new ArrayList<>(players.values());
        start.gameSettings = gameSettings;
        server.sendToAllTCP(start);

        AppSupport.platformConfig.log("GameServer", "Game started! Players: " + players.size()
                + " Scenario: " + gameSettings.scenarioPath
                + " Difficulty: " + gameSettings.difficulty
                + " Speed: " + gameSettings.gameSpeed);
    }

    /**
     * Get current player count.
     */
    public int getPlayerCount() {
        return players.size();
    }

    /**
     * Set country names lookup (colorKey -> nationName), used to resolve
     * player selections to country names.
     */
    public void setCountryNameLookup(Map<Integer, String> lookup) {
        // Clears and refills the same map instead of swapping it, so a null argument leaves the
        // lookup empty and names can no longer be resolved.
        this.countryNameLookup.clear();
        if (lookup != null) {
            this.countryNameLookup.putAll(lookup);
        }
    }

    /**
     * Get all connected players.
     */
    public Map<Integer, NetworkProtocol.PlayerInfo> getPlayers() {
        // Returns the live concurrent map itself. Changes made through it affect joins, ownership
        // checks and broadcasts.
        return players;
    }

    /**
     * Returns the highest measured ping (ms) among guests, or -1 if no data yet.
     */
    public long getMaxGuestPingMs() {
        // Starts at -1, so with no recorded pongs, for example before the first ping or with no
        // guests, the result is -1. Otherwise it is the largest stored round-trip time.
        long max = -1;
        for (Long v : guestPingMs.values()) {
            if (v != null && v > max) max = v;
        }
        return max;
    }

    /**
     * Get current tick number.
     */
    public int getCurrentTick() {
        return currentTick;
    }

    /**
     * Check if game has started.
     */
    public boolean isGameStarted() {
        return gameStarted;
    }

    /**
     * Stop the server.
     */
    public void stop() {
        if (server != null) {
            try {
                // Stop and close are wrapped separately, so a failure in one still lets the other
                // run and the reference still be cleared.
                server.stop();
            } catch (Exception e) {
                LayoutMath.appendErrorAndLog(e, new StringBuilder("Error stopping server: "),
                        AppSupport.platformConfig, "GameServer");
            }
            try {
                server.close();
            } catch (Exception e) {
                LayoutMath.appendErrorAndLog(e, new StringBuilder("Error closing server: "),
                        AppSupport.platformConfig, "GameServer");
            }
            // With the reference cleared, update no longer sends pings, and a later start() builds
            // and binds a new Server.
            server = null; // Clear reference for next start
            AppSupport.platformConfig.log("GameServer", "Server stopped");
        }
    }

    public String getScenarioPath() {
        return scenarioPath;
    }
    
    /**
     * Set the random seed sent to players on join and game start.
     */
    public void setRandomSeed(long randomSeed) {
        // Does not update any state already sent. Only later JoinResponses and the
        // GameStartMessage carry the new seed.
        this.randomSeed = randomSeed;
    }
}

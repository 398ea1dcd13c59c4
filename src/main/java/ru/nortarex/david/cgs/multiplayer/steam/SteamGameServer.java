/*
 * Runs the host side of a tick-based multiplayer session over a Steam networking transport. Before
 * the game starts it keeps a lobby of PlayerInfo records keyed by connection id, with the host
 * under id 0. It answers join, country-select, ready and settings messages, and rebroadcasts the
 * lobby state after each change. It passes itself to the transport as the packet listener, so
 * guest packets reach handleMessage and guest drops reach handleDisconnect. After startGame,
 * update() turns frame time into fixed ticks. Each tick merges host-local and queued guest
 * actions, broadcasts them, applies them on the host, then sends a world snapshot whose detail
 * shrinks, or is skipped, as the worst guest send backlog grows.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import app.core.AppSupport;
import app.editor.NationInfo;
import app.editor.WarManager;


import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.SelectCountryAction;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Connection id 0 always stands for the host's own PlayerInfo. It is the id left out of every
 * sendToAllExcept broadcast, so the host never sends lobby, tick or snapshot messages to itself.
 */
public class SteamGameServer implements SteamNetworkTransport.PacketListener {

    /**
     * Callbacks for the owner of the session: each lobby broadcast, the host id once start() runs,
     * a guest leaving, and the start of the game with the scenario, seed and player list.
     */
    public interface SteamServerListener {
        void onLobbyStateChanged(NetworkProtocol.LobbyState state);
        void onHostReady(int hostId);
        void onGuestPlayerLeft(String playerName);
        void onGameStarted(String scenarioPath, long seed, List<NetworkProtocol.PlayerInfo> players);
    }

    /**
     * Base length of one tick. update() multiplies it by gameSettings.gameSpeed, so gameSpeed 0.5
     * gives a tick every 0.5 units and gameSpeed 2 gives one every 2 units; a larger gameSpeed
     * means slower ticks.
     */
    private static final float TICK_INTERVAL = 1.0f;
    /**
     * Key of the host in players. It is also the only connection whose GameSettingsUpdate is
     * accepted.
     */
    private static final int HOST_CONN_ID = 0;

    private SteamNetworkTransport transport;
    private SteamID localSteamId;

    /**
     * Starts at 1 because the host holds playerId 0. Each accepted join takes the next value, and
     * ids are not reused after a disconnect.
     */
    private int nextPlayerId = 1;
    /**
     * Reset to 0 by startGame and incremented at the top of processTick, so the first broadcast
     * TickMessage carries tick 1.
     */
    private int currentTick = 0;
    private boolean gameStarted = false;
    /**
     * connId → PlayerInfo. The host entry is added in the constructor. Guests are added only by
     * handleJoinRequest and removed in handleDisconnect, and stop() clears everything. Code that
     * edits a PlayerInfo's selection locks on that PlayerInfo object.
     */
    private final Map<Integer, NetworkProtocol.PlayerInfo> players = new ConcurrentHashMap<>();
    /**
     * Validated guest actions wait here until the next processTick drains them. Every access
     * synchronizes on the list itself.
     */
    private final List<InputAction> pendingActions = new ArrayList<>();
    /**
     * Time received from update() but not yet consumed by ticks. It is clamped to four tick
     * intervals.
     */
    private float tickAccumulator = 0f;
    /**
     * The host entry counts toward players.size(), so at most seven guests can join.
     */
    private int maxPlayers = 8;

    /** Минимальный интервал (в тиках) между рассылками полного TerritorySync. */
    private static final int FULL_SYNC_MIN_INTERVAL_TICKS = 10;
    /**
     * Example: on the first overflow at tick 1, 1 − (−1000) = 1001 ≥ 10, so the full sync is not
     * held back by the interval check.
     */
    private int lastFullTerritorySyncTick = -1000;  // достаточно маленькое → первый sync можно слать сразу

    /** Если backlog до любого гостя превышает этот порог — детальные слои снапшота откладываются. */
    private static final long BACKLOG_DEFER_HEAVY = 128 * 1024;
    /** Полный territory sync рассылается только при backlog ниже этого порога. */
    private static final long BACKLOG_FULLSYNC_OK = 64 * 1024;
    /** Если backlog до любого гостя превышает этот порог (~0.5 МБ) — снапшоты вообще не шлём. */
    private static final long BACKLOG_SKIP_SNAPSHOT = 512 * 1024;

    /** Сколько тиков host уже пропустил из-за перегрузки сети — для периодического логирования. */
    private int skippedSnapshotTicks = 0;
    /** Был ли отложен детальный слой снапшота из-за тяжёлого backlog.
     *  Когда backlog спадёт — host поднимает уровень детализации следующего снапшота. */
    private boolean pendingDeferredLayer = false;

    /** connId'ы которые запросили полный sync и ещё не получили — serve в tick loop при
     *  достаточно низком backlog. Concurrent set для безопасности. */
    private final Set<Integer> pendingSyncRequests = ConcurrentHashMap.newKeySet();

    /** Последнее время отправки full sync каждому гостю (в System.currentTimeMillis). */
    private final Map<Integer, Long> lastSyncServedMs = new ConcurrentHashMap<>();

    /** Пинг гостей: connId → RTT в ms. */
    private final Map<Integer, Long> guestPingMs = new ConcurrentHashMap<>();
    /** Когда host последний раз рассылал PingRequest. */
    private long lastGuestPingSentMs = 0L;
    /**
     * Two seconds between PingRequest broadcasts. lastGuestPingSentMs starts at 0, so the first
     * game frame sends a ping at once.
     */
    private static final long GUEST_PING_INTERVAL_MS = 2000L;

    /** Кэш colorKey → имя страны. Заполняется извне —
     *  используется когда игрок выбрал цвет, чтобы сразу записать selectedCountryName. */
    private Map<Integer, String> countryNameLookup = new ConcurrentHashMap<>();

    /**
     * Replaced whenever settings are updated. It goes out in JoinResponse and LobbyState, while
     * startGame reads gameSettings.scenarioPath instead.
     */
    private String scenarioPath;
    /**
     * Sent in JoinResponse and GameStartMessage. setRandomSeed can change it before the game
     * starts.
     */
    private long randomSeed;

    private SteamServerListener serverListener;
    /**
     * Both listeners are optional; every call site checks them for null first.
     */
    private ServerListener localHostListener;

    /** Текущие настройки игры — рассылаются гостям в LobbyState. */
    private NetworkProtocol.GameSettings gameSettings;

    /**
     * Supplied after construction. While it or its warManager is null, update() runs no ticks and
     * throws away the time it has collected.
     */
    private GameState gameManager;

    /** Слушатель событий лобби для локального хоста. */
    public interface ServerListener {
        void onPlayerJoined(NetworkProtocol.PlayerInfo player);
        void onPlayerLeft(NetworkProtocol.PlayerInfo player);
        /**
         * Reports the colorKey exactly as it was accepted, including −1, which clears the
         * selection.
         */
        void onCountrySelected(int playerId, int colorKey);
        void onPlayerReady(int playerId, boolean ready);
    }

    /**
     * Builds default GameSettings that carry the scenario path and registers the host as playerId
     * 0. The host starts ready, while guests start not ready. No transport exists until start() is
     * called.
     */
    public SteamGameServer(String scenarioPath, long randomSeed, String hostPlayerName,
                           SteamServerListener serverListener, ServerListener localHostListener) {
        this.scenarioPath = scenarioPath;
        this.randomSeed = randomSeed;
        this.serverListener = serverListener;
        this.localHostListener = localHostListener;
        this.gameSettings = new NetworkProtocol.GameSettings();
        this.gameSettings.scenarioPath = scenarioPath;

        // Add host as player
        NetworkProtocol.PlayerInfo host = new NetworkProtocol.PlayerInfo();
        host.playerId = 0;
        host.playerName = hostPlayerName;
        host.isHost = true;
        host.ready = true;
        players.put(HOST_CONN_ID, host);
    }

    public void setGameManager(GameState manager) {
        this.gameManager = manager;
    }

    public void setRandomSeed(long seed) { this.randomSeed = seed; }

    /**
     * Задаёт маппинг colorKey → имя страны.
     * Используется для записи playerInfo.selectedCountryName когда игрок выбрал цвет.
     */
    public void setCountryNameLookup(Map<Integer, String> lookup) {
        // Replaces the contents instead of the map reference, so the same concurrent map stays in
        // use. A null argument leaves the lookup empty.
        this.countryNameLookup.clear();
        if (lookup != null) this.countryNameLookup.putAll(lookup);
    }

    /**
     * Запускает сервер с SteamID хоста.
     */
    public void start(SteamID hostSteamId) {
        this.localSteamId = hostSteamId;

        // Создаём Steam Networking Sockets транспорт.
        this.transport = new SteamNetworkTransport(this);

        AppSupport.app.log("SteamGameServer", "Started. Host SteamID=" + SteamNativeHandle.getNativeHandle(hostSteamId));

        if (serverListener != null) {
            // Reports HOST_CONN_ID, which is 0, as the host's id.
            serverListener.onHostReady(HOST_CONN_ID);
        }
        // Only the host is in players at this point, so this mainly hands the first LobbyState to
        // serverListener.
        broadcastLobbyState();
    }

    /**
     * Disposes the transport and clears every player, including the host entry.
     */
    public void stop() {
        if (transport != null) {
            transport.dispose();
            transport = null;
        }
        players.clear();
        AppSupport.app.log("SteamGameServer", "Stopped.");
    }

    /**
     * Called once per frame. Messages are polled even in the lobby, so joins, readiness and
     * country choices are handled before startGame. Ticks run only after the game has started.
     */
    public void update(float delta) {
        // Обработка входящих сообщений
        if (transport != null) {
            transport.pollMessages();
        }

        if (!gameStarted) return;
        if (gameManager == null || gameManager.warManager == null) {
            // Throwing away the collected time stops a burst of catch-up ticks once the game
            // manager becomes available.
            tickAccumulator = 0f;
            return;
        }

        // Поддерживаем регистрацию стран игроков. Вызываем каждый кадр.
        ensurePlayersRegistered();

        // Host периодически пингует всех гостей
        long nowMs = System.currentTimeMillis();
        // Uses wall-clock milliseconds, separate from the tick timing. Guests echo sendTime back
        // in a PingResponse, and handleMessage stores the round trip per connection.
        if (nowMs - lastGuestPingSentMs >= GUEST_PING_INTERVAL_MS) {
            lastGuestPingSentMs = nowMs;
            NetworkProtocol.PingRequest pingReq = new NetworkProtocol.PingRequest();
            pingReq.sendTime = nowMs;
            transport.sendToAllExcept(HOST_CONN_ID, pingReq, false);
        }

        // Example: gameSpeed 2 gives an interval of 2, so a tick fires after every 2 units of
        // delta.
        float effectiveInterval = TICK_INTERVAL * gameSettings.gameSpeed;
        tickAccumulator += delta;
        // Ограничиваем догоняние не более чем 4 интервалами
        float maxCatchupInterval = 4.0f * effectiveInterval;
        if (tickAccumulator > maxCatchupInterval) {
            tickAccumulator = maxCatchupInterval;
        }

        // Example: an accumulator of 2.5 with an interval of 1 runs two ticks and carries 0.5 into
        // the next frame.
        while (tickAccumulator >= effectiveInterval) {
            tickAccumulator -= effectiveInterval;
            processTick();
        }
    }

    /**
     * Если игрок выбрал colorKey, но его страна не зарегистрирована как страна игрока —
     * регистрирует снова и обновляет selectedCountryName.
     */
    private void ensurePlayersRegistered() {
        // Runs every frame for every player, including the host. Each PlayerInfo is locked while
        // its selection is read so it cannot interleave with handleMessage, which uses the same
        // lock. Players with no colour (−1), or whose colour maps to no nation, are skipped.
        for (NetworkProtocol.PlayerInfo p : players.values()) {
            synchronized (p) {
                if (p.selectedColorKey == -1) continue;
                NationInfo existing = gameManager.warManager.getPlayerByColor(p.selectedColorKey);
                if (existing == null) continue;
                if (!existing.name.equals(p.selectedCountryName)) {
                    p.selectedCountryName = existing.name;
                }
                // Registration is checked by nation name. A missing name is added to the game's
                // player countries, and the colour is added to warManager as a human player.
                if (!gameManager.isPlayerCountry(existing.name)) {
                    gameManager.addPlayerCountry(existing.name);
                    gameManager.warManager.addHumanPlayer(p.selectedColorKey);
                    AppSupport.app.log("SteamGameServer",
                            "Registered player country: " + existing.name + " pid=" + p.playerId);
                }
            }
        }
    }

    /**
     * Order within one tick: gather host-local actions, gather world actions, merge queued guest
     * actions, broadcast, apply on the host, refresh cached names, send the snapshot, send the
     * overflow full sync, then serve sync requests. Applying only after the broadcast means guests
     * receive the same action list the host runs.
     */
    private void processTick() {
        currentTick++;

        // Локальные игровые события
        List<InputAction> gameEvents = new ArrayList<>();
        if (gameManager != null) {
            // Host-local actions come before guest actions in this tick's list.
            gameEvents.addAll(gameManager.actionQueue.drainActions());
        }
        // World actions are sent to guests but not passed to executeActions on the host below.
        List<InputAction> events = gameManager != null
                ? gameManager.collectWorldActions()
                : new ArrayList<>();

        // Собираем все действия игроков
        List<InputAction> tickActions;
        // Copying and clearing under the lock means a guest action that arrives during this step
        // lands in the next tick and is not lost.
        synchronized (pendingActions) {
            tickActions = new ArrayList<>(gameEvents);
            tickActions.addAll(pendingActions);
            pendingActions.clear();
        }

        // 2. Отправить TickMessage всем клиентам (кроме хоста)
        NetworkProtocol.TickMessage msg = new NetworkProtocol.TickMessage();
        msg.tickNumber = currentTick;
        // The broadcast list is world actions followed by player actions, so guests receive more
        // than the host executes from tickActions.
        ArrayList<InputAction> tickBroadcast = new ArrayList<>(events);
        tickBroadcast.addAll(tickActions);
        msg.actions = tickBroadcast;
        transport.sendToAllExcept(HOST_CONN_ID, msg, true);

        // 3. Применить на хосте
        if (gameManager != null) {
            // Runs the host-local and guest actions, in the same order they were broadcast.
            gameManager.executeActions(tickActions);
        }

        // 3.5. Обновить cached selectedCountryName для всех игроков по актуальным данным страны.
        if (gameManager != null && gameManager.warManager != null) {
            // Re-reads each chosen colour's nation after this tick's actions have run, so any name
            // change made by them is picked up before the snapshot is built.
            for (NetworkProtocol.PlayerInfo p : players.values()) {
                synchronized (p) {
                    if (p.selectedColorKey == -1) continue;
                    NationInfo nation = gameManager.warManager.getPlayerByColor(p.selectedColorKey);
                    if (nation != null && !nation.name.equals(p.selectedCountryName)) {
                        p.selectedCountryName = nation.name;
                    }
                }
            }
        }

        // 4 + 5. Снапшот + territory sync.
        if (gameManager != null) {
            // Backlog of the slowest guest. This single value drives the skip and detail decisions
            // for the whole tick; the full-sync check below queries it again.
            long maxBacklog = transport.getMaxBacklogBytes();
            boolean skipSnapshotBcast = false;
            // Above 512 KB no snapshot is sent at all. pendingDeferredLayer is set so the first
            // snapshot sent after the backlog eases has at least level 1 detail.
            if (maxBacklog > BACKLOG_SKIP_SNAPSHOT) {
                skipSnapshotBcast = true;
                skippedSnapshotTicks++;
                pendingDeferredLayer = true;  // поднимем детализацию при восстановлении backlog
                // Logs the 1st, 6th, 11th and so on consecutive skipped tick, so a long stall does
                // not log on every tick.
                if (skippedSnapshotTicks % 5 == 1) {
                    AppSupport.app.log("SteamGameServer",
                            "Congestion: backlog=" + (maxBacklog / 1024)
                                    + " KB \u2014 skipping snapshot (tick " + currentTick + ")");
                }
            } else {
                skippedSnapshotTicks = 0;
            }

            if (!skipSnapshotBcast) {
            try {
                // Уровень детализации снапшота — по номеру тика и состоянию backlog.
                int detailLevel;
                // Checked in order: tick 30 → 2 (multiple of 10), tick 9 → 1, tick 15 → 1, tick 7
                // → 0.
                if (currentTick % 10 == 0) detailLevel = 2;       // раз в 10 тиков
                else if (currentTick % 3 == 0) detailLevel = 1;   // раз в 3 тика
                else detailLevel = 0;                              // остальные тики

                // Адаптация под backlog:
                //  > BACKLOG_DEFER_HEAVY → откладываем детальный слой, шлём уровень 0.
                //  ≤ BACKLOG_DEFER_HEAVY и pendingDeferredLayer=true → поднимаем детализацию минимум до 1.
                if (maxBacklog > BACKLOG_DEFER_HEAVY && detailLevel > 0) {
                    // Example: at tick 20 with a 200 KB backlog, level 2 drops to 0 and the flag
                    // is set. At tick 21 with 50 KB, level 0 is raised to 1 and the flag is
                    // cleared. A level-0 tick under heavy backlog leaves the flag unchanged.
                    pendingDeferredLayer = true;
                    detailLevel = 0;
                } else if (maxBacklog <= BACKLOG_DEFER_HEAVY && pendingDeferredLayer) {
                    pendingDeferredLayer = false;
                    detailLevel = Math.max(detailLevel, 1);
                }

                // colorKey'и, выбранные игроками.
                java.util.Set<Integer> contestedKeys = new java.util.HashSet<>();
                for (NetworkProtocol.PlayerInfo p : players.values()) {
                    if (p.selectedColorKey != -1) contestedKeys.add(p.selectedColorKey);
                }

                WorldStateSnapshot snapshot = gameManager.createSnapshot(currentTick, detailLevel, false, contestedKeys);

                // События — отдельным надёжным пакетом всем гостям.
                NetworkProtocol.WorldEventMessage eventMsg = new NetworkProtocol.WorldEventMessage();
                // Moves the event fields out of the snapshot before either message is sent, so the
                // state message carries them as null and each event travels in only one message.
                eventMsg.events = extractEventSnapshot(snapshot);
                transport.sendToAllExcept(HOST_CONN_ID, eventMsg, true);
                // Сам снапшот — через отдельный канал состояния
                NetworkProtocol.WorldStateSyncMessage stateMsg = new NetworkProtocol.WorldStateSyncMessage();
                stateMsg.worldState = snapshot;
                transport.sendStateToAllExcept(HOST_CONN_ID, stateMsg);
            } catch (Exception e) {
                AppSupport.app.log("SteamGameServer", "Snapshot error: " + e.getMessage());
            }
            }

            // Полный sync территории — только когда был получен delta overflow
            WarManager warManager = gameManager.warManager;
            // Needs three things at once: the overflow flag is set, at least 10 ticks have passed
            // since the last full sync, and the fresh backlog is under 64 KB. If the backlog is
            // too high, the flag stays set and the check runs again next tick.
            if (warManager != null && warManager.deltaOverflow.get()
                    && currentTick - lastFullTerritorySyncTick >= FULL_SYNC_MIN_INTERVAL_TICKS) {
                if (transport.getMaxBacklogBytes() < BACKLOG_FULLSYNC_OK) {
                    warManager.deltaOverflow.set(false);
                    lastFullTerritorySyncTick = currentTick;
                    try {
                        NetworkProtocol.FullTerritorySyncMessage fullSync = warManager.createFullSyncMessage(currentTick);
                        transport.sendToAllExcept(HOST_CONN_ID, fullSync, true);
                        AppSupport.app.log("SteamGameServer", "Delta overflow \u2014 broadcast full territory sync (tick " + currentTick + ")");
                    } catch (Exception e) {
                        AppSupport.app.log("SteamGameServer", "Full territory sync error: " + e.getMessage());
                    }
                }
            }

            // Запрошенные гостями sync
            servePendingSyncRequests();
        }

        // Status line every 30 ticks, counting only the player and host-local actions, not the
        // world actions.
        if (currentTick % 30 == 0) {
            AppSupport.app.log("SteamGameServer", "Tick " + currentTick
                    + " actions=" + tickActions.size()
                    + " players=" + players.size());
        }
    }
    /**
     * Отдаёт накопленные SyncRequest если backlog позволяет. Одному гостю — не чаще
     * минимального интервала (5 секунд).
     */
    private void servePendingSyncRequests() {
        // Unlike the broadcast checks, this looks at each requesting guest's own backlog, not the
        // worst one. ConcurrentHashMap key sets allow removal during iteration, so entries are
        // dropped inside the loop.
        if (pendingSyncRequests.isEmpty()) return;
        if (gameManager == null) return;
        final long MIN_SERVE_INTERVAL_MS = 5000L;
        final long BACKLOG_AFTER_SYNC_OK = 64 * 1024;  // serve если backlog < 64 kB
        long nowMs = System.currentTimeMillis();
        for (Integer connId : pendingSyncRequests) {
            if (!players.containsKey(connId)) { // игрок отключился — убираем из очереди
                pendingSyncRequests.remove(connId);
                continue;
            }
            Long lastMs = lastSyncServedMs.get(connId);
            // Example: served at 10,000 ms, a request at 13,000 ms waits until a tick at or after
            // 15,000 ms.
            if (lastMs != null && (nowMs - lastMs) < MIN_SERVE_INTERVAL_MS) continue;
            if (transport.getBacklogBytes(connId) >= BACKLOG_AFTER_SYNC_OK) continue;

            // A request is removed before sending, so each SyncRequestMessage is served once; a
            // guest must ask again to get another.
            pendingSyncRequests.remove(connId);
            lastSyncServedMs.put(connId, nowMs);
            // Шлём одному гостю (snapshot + territory sync), а не broadcast.
            try {
                // detailLevel=2 — наиболее полный снапшот.
                WorldStateSnapshot snap = gameManager.createSnapshot(currentTick, 2, true, null);
                NetworkProtocol.WorldStateSyncMessage msg = new NetworkProtocol.WorldStateSyncMessage();
                msg.worldState = snap;
                transport.sendTo(connId, msg, true);

                // Следом — полный territory map.
                WarManager wm = gameManager.warManager;
                if (wm != null) {
                    // Sent straight after the snapshot on the same connection. The broadcast
                    // overflow flag and lastFullTerritorySyncTick are left untouched.
                    NetworkProtocol.FullTerritorySyncMessage territorySync = wm.createFullSyncMessage(currentTick);
                    transport.sendTo(connId, territorySync, true);
                }
                AppSupport.app.log("SteamGameServer", "Sent requested sync (snapshot + territory) to connId=" + connId);
            } catch (Exception e) {
                AppSupport.app.log("SteamGameServer", "Snapshot error on request: " + e.getMessage());
            }
        }
    }

    /**
     * Dispatches on the packet's runtime type and ignores any type not listed. Input,
     * country-select and ready messages need a joined player for connId. Pings and sync requests
     * are handled for any connection; a sync request from an unjoined peer is later removed by the
     * serve loop.
     */
    private void handleMessage(int connId, Object msg) {
        if (msg instanceof NetworkProtocol.JoinRequest) {
            handleJoinRequest(connId, (NetworkProtocol.JoinRequest) msg);
        } else if (msg instanceof NetworkProtocol.InputMessage) {
            NetworkProtocol.InputMessage input = (NetworkProtocol.InputMessage) msg;
            NetworkProtocol.PlayerInfo player = players.get(connId);
            if (player != null && input.actions != null) {
                // The filtered actions feed both the selection updates below and the tick queue.
                List<InputAction> validated = validateActions(input.actions, player);

                // 1. Если в действиях есть выбор страны - обновляем объект PlayerInfo СИНХРОННО.
                // Проверяем уникальность — если цвет уже занят другим игроком, НЕ присваиваем.
                for (InputAction act : validated) {
                    // A colour held by another player is not assigned, but the SelectCountryAction
                    // stays in validated and is still queued. An unknown colour keeps the player's
                    // previous country name through getOrDefault.
                    if (act instanceof SelectCountryAction) {
                        int colorKey = ((SelectCountryAction) act).colorKey;
                        // Проверка занятости
                        boolean taken = false;
                        for (NetworkProtocol.PlayerInfo other : players.values()) {
                            if (other != player && other.selectedColorKey == colorKey) {
                                taken = true;
                                break;
                            }
                        }
                        if (taken) continue; // Пропускаем если цвет занят
                        synchronized (player) {
                            player.selectedColorKey = colorKey;
                            player.selectedCountryName = countryNameLookup.getOrDefault(colorKey, player.selectedCountryName);
                        }
                    }
                }

                // 1b. Если у игрока нет выбранного цвета, но действие несёт sourceColorKey —
                // принимаем первый свободный из них как текущий выбор.
                if (player.selectedColorKey == -1) {
                    for (InputAction act : validated) {
                        int srcKey = act.sourceColorKey;
                        if (srcKey == -1) continue;
                        // Проверяем уникальность — не должно быть другого игрока с этим цветом
                        boolean realTaken = false;
                        for (NetworkProtocol.PlayerInfo other : players.values()) {
                            if (other != player && other.selectedColorKey == srcKey) {
                                realTaken = true;
                                break;
                            }
                        }
                        if (realTaken) continue;
                        synchronized (player) {
                            player.selectedColorKey = srcKey;
                            player.selectedCountryName = countryNameLookup.getOrDefault(srcKey, player.selectedCountryName);
                        }
                        AppSupport.app.log("SteamGameServer",
                                "Adopted colorKey #" + Integer.toHexString(srcKey) + " for player "
                                + player.playerName + " from action source (selection was unregistered)");
                        break;
                    }
                }

                // 2. Добавляем в очередь на обработку в следующем тике
                synchronized (pendingActions) {
                    // Every validated action, including SelectCountryAction, runs on the next
                    // processTick.
                    pendingActions.addAll(validated);
                }
            }
        } else if (msg instanceof NetworkProtocol.CountrySelectRequest) {
            NetworkProtocol.CountrySelectRequest req = (NetworkProtocol.CountrySelectRequest) msg;
            NetworkProtocol.PlayerInfo player = players.get(connId);
            // Ignored when connId has not joined.
            if (player != null) handleCountrySelect(connId, player, req.colorKey);
        } else if (msg instanceof NetworkProtocol.PlayerReady) {
            NetworkProtocol.PlayerReady ready = (NetworkProtocol.PlayerReady) msg;
            NetworkProtocol.PlayerInfo player = players.get(connId);
            if (player != null) {
                // Notifies the host UI and rebroadcasts. startGame later resets every ready flag
                // to false.
                player.ready = ready.ready;
                if (localHostListener != null) {
                    localHostListener.onPlayerReady(player.playerId, ready.ready);
                }
                broadcastLobbyState();
            }
        } else if (msg instanceof NetworkProtocol.GameSettingsUpdate) {
            // Только от хоста (гости не могут менять настройки)
            if (connId == HOST_CONN_ID) {
                // Replaces the whole settings object, and scenarioPath follows it. An update with
                // null settings is ignored.
                NetworkProtocol.GameSettingsUpdate update = (NetworkProtocol.GameSettingsUpdate) msg;
                if (update.settings != null) {
                    this.gameSettings = update.settings;
                    this.scenarioPath = update.settings.scenarioPath;
                    broadcastLobbyState();
                }
            }
        } else if (msg instanceof NetworkProtocol.PingRequest) {
            // Гость спрашивает пинг — отвечаем его sendTime
            NetworkProtocol.PingResponse resp = new NetworkProtocol.PingResponse();
            // Echoes the guest's own timestamp so the guest can measure the round trip on its
            // clock; the host stores nothing here.
            resp.sendTime = ((NetworkProtocol.PingRequest) msg).sendTime;
            transport.sendTo(connId, resp, false);
        } else if (msg instanceof NetworkProtocol.PingResponse) {
            // Гость ответил на ping. Считаем RTT
            NetworkProtocol.PingResponse resp = (NetworkProtocol.PingResponse) msg;
            long now = System.currentTimeMillis();
            // sendTime came from the host's PingRequest, so both ends of the difference use the
            // host clock. Example: sent at 5,000, answered at 5,120 → 120 ms. The newest value
            // replaces the older one.
            long rtt = now - resp.sendTime;
            guestPingMs.put(connId, rtt);
        } else if (msg instanceof NetworkProtocol.SyncRequestMessage) {
            // Гость запросил полный state. Добавляем connId в очередь на serve —
            // tick loop отправит полный state когда backlog позволит.
            pendingSyncRequests.add(connId);
        }
    }

    private void handleJoinRequest(int connId, NetworkProtocol.JoinRequest req) {
        // A repeated join gets the same playerId with the current path and seed. No player is
        // added and nothing is rebroadcast. This check runs before the capacity check, so it still
        // answers after the game has started.
        if (players.containsKey(connId)) { // Повторный JoinRequest от уже подключённого пира
            AppSupport.app.log("SteamGameServer", "Player already joined, resending JoinResponse: " + req.playerName);
            NetworkProtocol.JoinResponse response = new NetworkProtocol.JoinResponse();
            response.playerId = players.get(connId).playerId;
            response.scenarioPath = scenarioPath;
            response.randomSeed = randomSeed;

            transport.sendTo(connId, response, true);
            return;
        }

        // Rejection closes the connection without any JoinResponse.
        if (players.size() >= maxPlayers || gameStarted) { // Лобби заполнено или игра уже идёт — закрываем соединение
            AppSupport.app.log("SteamGameServer", "Rejecting player (full or started): " + req.playerName);
            transport.closeConnection(connId);
            return;
        }

        // Example: the first guest gets 1 and the next gets 2. A guest who leaves and rejoins
        // receives a new id.
        int playerId = nextPlayerId++;
        NetworkProtocol.PlayerInfo player = new NetworkProtocol.PlayerInfo();
        player.playerId = playerId;
        player.playerName = req.playerName;
        player.ready = false;
        player.graphicsQuality = req.graphicsQuality;
        // The player is recorded before the response and the lobby broadcast, so the new guest is
        // included in the LobbyState that follows.
        players.put(connId, player);

        NetworkProtocol.JoinResponse response = new NetworkProtocol.JoinResponse();
        response.playerId = playerId;
        response.scenarioPath = scenarioPath;
        response.randomSeed = randomSeed;

        transport.sendTo(connId, response, true);

        if (localHostListener != null) {
            localHostListener.onPlayerJoined(player);
        }

        AppSupport.app.log("SteamGameServer", "Player joined: " + req.playerName + " pid=" + playerId);
        broadcastLobbyState();
    }

    private void handleDisconnect(int connId) {
        // Ping, sync-queue and timestamp entries are cleared even for a connection that never
        // joined. Notifications are sent only if a player was actually removed.
        NetworkProtocol.PlayerInfo player = players.remove(connId);
        guestPingMs.remove(connId);
        // Чистим sync state этого connId
        pendingSyncRequests.remove(connId);
        lastSyncServedMs.remove(connId);
        if (player != null) {
            AppSupport.app.log("SteamGameServer", "Player disconnected: " + player.playerName);

            // Удалить из активных игроков (чтобы хост мог вернуть эту страну)
            if (gameStarted && gameManager != null && player.selectedColorKey != -1) {
                // The colour is copied into a final local for the runnable, and removal from
                // warManager runs later through postRunnable instead of inside this callback.
                final int colorKeyToRemove = player.selectedColorKey;
                AppSupport.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        WarManager warManager = gameManager.warManager;
                        if (warManager != null) warManager.removeHumanPlayer(colorKeyToRemove);
                    }
                });
            }

            NetworkProtocol.PlayerDisconnected disc = new NetworkProtocol.PlayerDisconnected();
            disc.playerId = player.playerId;
            disc.playerName = player.playerName;
            // Uses sendToAll rather than sendToAllExcept.
            transport.sendToAll(disc, true);

            if (localHostListener != null) {
                localHostListener.onPlayerLeft(player);
            }
            if (serverListener != null) {
                serverListener.onGuestPlayerLeft(player.playerName);
            }
            broadcastLobbyState();
        }
    }

    /**
     * A colorKey of −1 skips the uniqueness check and clears the selection. On a conflict, only
     * the requester gets a CountrySelectRejected naming the holder, and nothing changes.
     */
    private void handleCountrySelect(int connId, NetworkProtocol.PlayerInfo fromPlayer, int colorKey) {
        // Проверка уникальности цвета: если страна занята другим игроком — отклоняем
        if (colorKey != -1) {
            for (NetworkProtocol.PlayerInfo other : players.values()) {
                if (other != fromPlayer && other.selectedColorKey == colorKey) {
                    String otherName = other.playerName;
                    NetworkProtocol.CountrySelectRejected rej = new NetworkProtocol.CountrySelectRejected();
                    rej.colorKey = colorKey;
                    rej.takenByPlayer = otherName;
                    transport.sendTo(connId, rej, true);
                    return;
                }
            }
        }
        synchronized (fromPlayer) {
            fromPlayer.selectedColorKey = colorKey;
            // Сразу резолвим имя страны.
            fromPlayer.selectedCountryName = countryNameLookup.get(colorKey);
        }
        if (localHostListener != null) {
            localHostListener.onCountrySelected(fromPlayer.playerId, colorKey);
        }
        broadcastLobbyState();
    }

    /**
     * The players list is a new ArrayList of the same PlayerInfo objects. serverListener is
     * notified before the guests are sent the state.
     */
    private void broadcastLobbyState() {
        NetworkProtocol.LobbyState state = new NetworkProtocol.LobbyState();
        state.scenarioPath = scenarioPath;
        state.gameStarted = gameStarted;
        state.players = new ArrayList<>(players.values());
        // Всегда рассылаем актуальные настройки гостям
        state.gameSettings = this.gameSettings;

        if (serverListener != null) {
            serverListener.onLobbyStateChanged(state);
        }

        transport.sendToAllExcept(HOST_CONN_ID, state, true);
    }

    /**
     * From now on update() runs ticks and new joins are rejected. The tick counter and accumulator
     * restart from zero.
     */
    public void startGame() {
        gameStarted = true;
        currentTick = 0;
        tickAccumulator = 0;

        for (NetworkProtocol.PlayerInfo p : players.values()) {
            // Cleared before the list is copied, so GameStartMessage and the listener both see
            // ready = false.
            p.ready = false;
        }

        List<NetworkProtocol.PlayerInfo> playerList = new ArrayList<>(players.values());

        NetworkProtocol.GameStartMessage msg = new NetworkProtocol.GameStartMessage();
        msg.randomSeed = randomSeed;
        msg.scenarioPath = gameSettings.scenarioPath;
        // The message gets its own copy, separate from the list passed to the listener.
        msg.players = new ArrayList<>(playerList);
        msg.gameSettings = this.gameSettings;

        transport.sendToAllExcept(HOST_CONN_ID, msg, true);

        if (serverListener != null) {
            serverListener.onGameStarted(gameSettings.scenarioPath, randomSeed, playerList);
        }

        AppSupport.app.log("SteamGameServer", "Game started! Players=" + players.size()
                + " Scenario=" + gameSettings.scenarioPath);
    }

    public int getPlayerCount() { return players.size(); }
    /**
     * Returns the live concurrent map, not a copy.
     */
    public Map<Integer, NetworkProtocol.PlayerInfo> getPlayers() { return players; }
    public String getScenarioPath() { return scenarioPath; }

    /**
     * Проверяет источник действия гостя:
     *   - sourceColorKey или sourceCountryName выбраны другим игроком — отклоняем.
     *   - selectedCountryName == null или sourceCountryName == null — пропускаем.
     *   - sourceCountryName == selectedCountryName — пропускаем.
     *   - иначе пропускаем только если sourceColorKey совпадает с selectedColorKey игрока.
     */
    private boolean validateActionSource(InputAction act, NetworkProtocol.PlayerInfo player) {
        // Rejects the action when its source colour or source name belongs to another player.
        // Otherwise it passes if the player has no name yet, the action has no source name, the
        // names match, or the colours match. Example: player has "A"/K1, action "B"/K1 passes on
        // colour; action "B"/K2 with no other holder fails.
        synchronized (player) {
            for (NetworkProtocol.PlayerInfo other : players.values()) {
                if (other == player) continue;
                if (act.sourceColorKey != -1 && other.selectedColorKey == act.sourceColorKey) return false;
                if (act.sourceCountryName != null && act.sourceCountryName.equals(other.selectedCountryName)) return false;
            }
            if (player.selectedCountryName == null) return true;
            if (act.sourceCountryName == null) return true;
            if (player.selectedCountryName.equals(act.sourceCountryName)) return true;
            if (player.selectedColorKey != -1 && act.sourceColorKey == player.selectedColorKey) return true;
            return false;
        }
    }

    /**
     * Keeps the input order. It drops nulls, actions whose playerId is not this connection's
     * player, actions that fail the source check (except SelectCountryAction), and
     * ClickAttackAction whose power falls outside (0, 1000]. Example: 1000 passes, while 0 and
     * 1000.5 fail.
     */
    private List<InputAction> validateActions(List<InputAction> input, NetworkProtocol.PlayerInfo player) {
        List<InputAction> valid = new ArrayList<>();
        for (InputAction act : input) {
            if (act == null) continue;

            // Проверка владения
            boolean isOwner = false;
            if (act.playerId == player.playerId) {
                isOwner = true;
            }

            if (!isOwner) continue;

            // Проверка источника; SelectCountryAction пропускаем — он меняет selectedCountryName
            if (!(act instanceof SelectCountryAction) && !validateActionSource(act, player))
                continue;

            // Лимиты мощности (анти-читер)
            if (act instanceof ClickAttackAction) {
                float power = ((ClickAttackAction) act).power;
                if (power > 1000f || power <= 0) continue;
            }

            valid.add(act);
        }
        return valid;
    }
    /**
     * Runs the host's choice through the same uniqueness check, listener call and broadcast as a
     * guest's, with HOST_CONN_ID as the requester.
     */
    public void handleHostCountrySelect(int colorKey) {
        NetworkProtocol.PlayerInfo host = players.get(HOST_CONN_ID);
        handleCountrySelect(HOST_CONN_ID, host, colorKey);
    }

    /**
     * Does nothing if the host entry is absent, for example after stop() cleared players.
     */
    public void handleHostReady(boolean ready) {
        NetworkProtocol.PlayerInfo host = players.get(HOST_CONN_ID);
        if (host != null) {
            host.ready = ready;
            if (localHostListener != null) {
                localHostListener.onPlayerReady(host.playerId, ready);
            }
            broadcastLobbyState();
        }
    }

    /**
     * Same effect as a GameSettingsUpdate received from connection 0.
     */
    public void handleHostSettingsUpdate(NetworkProtocol.GameSettings settings) {
        this.gameSettings = settings;
        this.scenarioPath = settings.scenarioPath;
        broadcastLobbyState();
    }

    public boolean isGameStarted() { return gameStarted; }

    public int getCurrentTick() { return currentTick; }

    /** Максимальный (самый «лагающий») ping среди гостей, или -1. */
    public long getMaxGuestPingMs() {
        long best = -1;
        for (Long v : guestPingMs.values()) {
            if (v != null && v > best) best = v;
        }
        return best;
    }

    /**
     * Переносит событийные поля снапшота в отдельный снапшот и обнуляет их в исходном.
     */
    private WorldStateSnapshot extractEventSnapshot(WorldStateSnapshot fullSnap) {
        // Copies the four header fields so both snapshots carry them, then moves the six event
        // fields. The source snapshot is modified in place.
        WorldStateSnapshot eventSnap = new WorldStateSnapshot();
        eventSnap.tickNumber = fullSnap.tickNumber;
        eventSnap.gameDays = fullSnap.gameDays;
        eventSnap.playSpeed = fullSnap.playSpeed;
        eventSnap.aiBrainGameTick = fullSnap.aiBrainGameTick;

        eventSnap.renamedCountries = fullSnap.renamedCountries;
        eventSnap.newCountries = fullSnap.newCountries;
        eventSnap.wars = fullSnap.wars;
        eventSnap.bulkTransfers = fullSnap.bulkTransfers;
        eventSnap.territoryDeltas = fullSnap.territoryDeltas;
        eventSnap.navalTerritoryDeltas = fullSnap.navalTerritoryDeltas;

        fullSnap.renamedCountries = null;
        fullSnap.newCountries = null;
        fullSnap.wars = null;
        fullSnap.bulkTransfers = null;
        fullSnap.territoryDeltas = null;
        fullSnap.navalTerritoryDeltas = null;

        return eventSnap;
    }

    // --- SteamNetworkTransport.PacketListener ---

    @Override
    public void onPeerConnected(int connId, SteamID remoteSteamId) {
        // Until a JoinRequest arrives, players.get(connId) returns null, so input, country-select
        // and ready messages from this peer are dropped.
        AppSupport.app.log("SteamGameServer", "Peer connected: connId=" + connId);
        // Ничего не делаем — ждём JoinRequest от клиента
    }

    @Override
    public void onPeerDisconnected(int connId) {
        // Every transport-reported drop goes through the same cleanup, whether or not the peer had
        // joined.
        handleDisconnect(connId);
    }

    @Override
    public void onPacketReceived(int connId, Object packet) {
        // All incoming packets take the single dispatch path in handleMessage.
        handleMessage(connId, packet);
    }
}

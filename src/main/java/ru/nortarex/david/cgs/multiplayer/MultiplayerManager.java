/*
 * Runs a multiplayer session over LAN sockets or Steam lobbies with P2P messaging, in the role of
 * host or guest, and bridges it to the local GameState. Network callbacks record session data such
 * as player id, seed, scenario and lobby state, and push incoming ticks, snapshots, events and
 * full territory syncs into lock-guarded queues. update(), driven every frame, pumps the active
 * transport and on guests drains those queues into the GameState in a fixed order. Local player
 * input enters through enqueueAction, which executes directly on the host, predicts some actions
 * locally on guests before sending, or executes immediately outside a started game. setGameManager
 * links the GameState both ways and shutdown unlinks it before tearing the transports down.
 */
package ru.nortarex.david.cgs.multiplayer;

import app.core.AppSupport;
import app.editor.NationInfo;

import com.codedisaster.steamworks.SteamID;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.steam.SteamGameClient;
import ru.nortarex.david.cgs.multiplayer.steam.SteamGameServer;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager;

public class MultiplayerManager {

    /**
     * Chooses which transport pair every dispatching method uses. It defaults to LAN and shutdown
     * resets it to LAN. hostGame and joinGame never set it, so they depend on that default.
     */
    public enum TransportMode { LAN, STEAM }

	/**
	 * LAN client; on a LAN host it is also the host's own loopback connection to its server.
	 */
	private GameClient client;
	private GameServer server;
	private SteamGameClient steamClient;
	private SteamGameServer steamServer;
	/**
	 * One lobby manager at a time; hosting or joining disposes the previous one before creating a
	 * new one.
	 */
	private SteamLobbyManager steamLobby;

	/**
	 * Decides the branch in nearly every dispatching method; shutdown does not reset it.
	 */
	private boolean isHost;

	public void hostGame(String scenarioFile, String playerName) {
		isHost = true;
		isMultiplayer = true;

		this.scenarioPath = scenarioFile;
		this.randomSeed = System.currentTimeMillis();
		// The host is always player 0. The id is pushed to an already linked GameState now rather
		// than waiting for onConnected.
		this.localPlayerId = 0;

		if (gameManager != null) {
			gameManager.localPlayerId = 0;
		}

		if (playerName != null && !playerName.isEmpty()) {
			this.playerName = playerName;
		}

		server = new GameServer(scenarioFile, randomSeed, this.playerName, new GameServer.ServerListener() {
			@Override
			public void onPlayerJoined(NetworkProtocol.PlayerInfo player) {
				AppSupport.config.log("MP", "Player joined: " + player.playerName);
			}

			@Override
			public void onPlayerLeft(NetworkProtocol.PlayerInfo player) {
				AppSupport.config.log("MP", "Player left: " + player.playerName);
				// The toast only appears after the game has started; lobby departures reach the UI
				// listener alone.
				showPlayerLeftToast(player.playerName);
				if (uiListener != null) {
					uiListener.onPlayerDisconnected(player.playerName);
				}
			}

			@Override
			public void onPlayerReady(int playerId, boolean ready) {
				AppSupport.config.log("MP", "Player " + playerId + " ready: " + ready);
			}

			@Override
			public void onCountrySelected(int playerId, int countryId) {
				AppSupport.config.log("MP", "Player " + playerId + " selected country " + countryId);
			}

			@Override
			public void onTickReady(int tick, List<InputAction> actions) {

			}
		});

		try {
			server.start();
		} catch (IOException e) {
			// On failure isMultiplayer is cleared and no client connection is attempted, but
			// isHost stays true.
			AppSupport.config.log("MP", "Failed to start server: " + e.getMessage());
			isMultiplayer = false;
			return;
		}

		connectAsClient(NetworkProtocol.LOCAL_HOST, this.playerName);
	}

	/**
	 * Only connects; localPlayerId, scenarioPath and randomSeed are filled in later by
	 * onConnected. A null or empty name falls back to the stored name, which starts as "Player".
	 */
	public void joinGame(String host, String playerName) {
		isHost = false;
		isMultiplayer = true;

		if (playerName != null && !playerName.isEmpty()) {
			this.playerName = playerName;
		}

		connectAsClient(host, this.playerName);
	}

	/**
	 * Hosting over Steam is a callback chain: createLobby(8) at the end triggers onLobbyCreated,
	 * which writes lobby metadata and starts steamServer with the local Steam ID. steamServer is
	 * assigned before createLobby runs, so the callback can use it. The host runs no client here
	 * and learns its player id through onHostReady.
	 */
	public void hostGameSteam(String scenarioFile, String playerName, SteamID localSteamId) {
		isHost = true;
		isMultiplayer = true;
		transportMode = TransportMode.STEAM;

		this.scenarioPath = scenarioFile;
		this.randomSeed = System.currentTimeMillis();
		this.localPlayerId = 0;

		if (playerName != null && !playerName.isEmpty()) {
			this.playerName = playerName;
		}

		if (gameManager != null) {
			gameManager.localPlayerId = 0;
		}

		// Disposes a lobby left from discovery or an earlier session so its listener stops driving
		// this one.
		if (steamLobby != null) {
			steamLobby.dispose();
			steamLobby = null;
		}

		steamLobby = new SteamLobbyManager(new SteamLobbyManager.LobbyListener() {
			@Override
			public void onLobbyCreated(SteamID lobbyId, boolean success) {
				if (success) {
					steamLobby.setLobbyMetadata(MultiplayerManager.this.playerName, scenarioFile, 1, 8);
					steamServer.start(localSteamId);
				} else {
					AppSupport.config.log("MP", "Steam lobby creation failed!");
					isMultiplayer = false;
					// A failed lobby is reported as a plain disconnect, not as a host loss.
					if (uiListener != null) uiListener.onDisconnected();
				}
			}

			@Override
			public void onLobbyList(List<SteamLobbyManager.SteamLobbyInfo> lobbies) {}

			@Override
			public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) {}

			@Override
			public void onLobbyJoinFailed(String reason) {}

			@Override
			public void onLobbyMemberJoined(SteamID memberId) {
				// The count is taken from the game server's player list rather than from lobby
				// membership.
				if (steamLobby != null) {
					steamLobby.updatePlayerCount(steamServer.getPlayerCount());
				}
			}

			@Override
			public void onLobbyMemberLeft(SteamID memberId) {
				if (steamLobby != null) {
					steamLobby.updatePlayerCount(steamServer.getPlayerCount());
				}
			}
		});

		// The Steam server gets two listeners: the first feeds lobby state, game start, departures
		// and the host id to the UI, the second only logs per-player events.
		steamServer = new SteamGameServer(scenarioFile, randomSeed, playerName,
			new SteamGameServer.SteamServerListener() {
				@Override
				public void onLobbyStateChanged(NetworkProtocol.LobbyState lobbyState) {
					// Stored so getLatestLobbyState also works on the host. Settings are
					// overwritten only when present, so a state without settings keeps the last
					// known ones.
					latestLobbyState = lobbyState;
					if (lobbyState.gameSettings != null) {
						latestGameSettings = lobbyState.gameSettings;
					}
					if (uiListener != null) {
						uiListener.onLobbyUpdated(lobbyState);
					}
				}

				@Override
				public void onGameStarted(String scenario, long seed, List<NetworkProtocol.PlayerInfo> players) {
					gameStarted = true;
					if (uiListener != null) {
						uiListener.onGameStarting(scenario, seed, players);
					}
				}

			@Override
			public void onGuestPlayerLeft(String playerName) {
				showPlayerLeftToast(playerName);
				if (uiListener != null) {
					uiListener.onPlayerDisconnected(playerName);
				}
			}

			@Override
			public void onHostReady(int playerId) {

					// The Steam host gets its id from the server here; the UI is told through
					// onConnected, the same call a guest receives.
					localPlayerId = playerId;
					if (uiListener != null) {
						uiListener.onConnected(playerId);
					}
				}
			},
			new SteamGameServer.ServerListener() {
				@Override
				public void onPlayerJoined(NetworkProtocol.PlayerInfo player) {
					AppSupport.config.log("MP", "Steam player joined: " + player.playerName);
				}

				@Override
				public void onPlayerLeft(NetworkProtocol.PlayerInfo player) {
					AppSupport.config.log("MP", "Steam player left: " + player.playerName);
				}

				@Override
				public void onPlayerReady(int playerId, boolean ready) {}

				@Override
				public void onCountrySelected(int playerId, int countryId) {}
			});

		steamLobby.createLobby(8);
	}

	/**
	 * Joining over Steam chains joinLobby to onLobbyJoined, which only then creates the P2P client
	 * and connects to the host's Steam ID. A failed join clears isMultiplayer and reports a plain
	 * disconnect.
	 */
	public void joinGameSteam(SteamLobbyManager.SteamLobbyInfo lobbyInfo, String playerName) {
		isHost = false;
		isMultiplayer = true;
		transportMode = TransportMode.STEAM;

		if (playerName != null && !playerName.isEmpty()) {
			this.playerName = playerName;
		}

		if (steamLobby != null) {
			steamLobby.dispose();
			steamLobby = null;
		}

		steamLobby = new SteamLobbyManager(new SteamLobbyManager.LobbyListener() {
			@Override
			public void onLobbyCreated(SteamID lobbyId, boolean success) {}

			@Override
			public void onLobbyList(List<SteamLobbyManager.SteamLobbyInfo> lobbies) {}

			@Override
			public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) {
				AppSupport.config.log("MP", "Steam lobby joined, connecting to host P2P");
				steamClient = createSteamClient();
				steamClient.connect(hostSteamId, MultiplayerManager.this.playerName);
			}

			@Override
			public void onLobbyJoinFailed(String reason) {
				AppSupport.config.log("MP", "Steam lobby join failed: " + reason);
				isMultiplayer = false;
				if (uiListener != null) uiListener.onDisconnected();
			}

			@Override
			public void onLobbyMemberJoined(SteamID memberId) {}

			@Override
			public void onLobbyMemberLeft(SteamID memberId) {}
		});

		steamLobby.joinLobby(lobbyInfo.lobbyId);
	}

	/**
	 * Builds the Steam guest listener, mirroring the LAN one: connect and game start update the
	 * session fields, and tick, snapshot, event and full-sync data is queued for update(). It has
	 * no isHost checks, since only joinGameSteam creates it, and unlike the LAN listener it also
	 * queues world events.
	 */
	private SteamGameClient createSteamClient() {
		return new SteamGameClient(new SteamGameClient.ClientListener() {
			@Override
			public void onConnected(int playerId, String scenario, long seed) {
				localPlayerId = playerId;
				scenarioPath = scenario;
				randomSeed = seed;
				if (gameManager != null) {
					gameManager.localPlayerId = playerId;
				}
				if (uiListener != null) uiListener.onConnected(playerId);
			}

			@Override
			public void onLobbyState(NetworkProtocol.LobbyState state) {
				latestLobbyState = state;
				if (state.gameSettings != null) {
					latestGameSettings = state.gameSettings;
				}
				if (uiListener != null) uiListener.onLobbyUpdated(state);
			}

			@Override
			public void onGameStart(NetworkProtocol.GameStartMessage msg) {
				gameStarted = true;
				randomSeed = msg.randomSeed;
				scenarioPath = msg.scenarioPath;

				// A lobby state is rebuilt from the start message so getLatestLobbyState reports
				// the started game, its players and its settings even if no later lobby update
				// arrives.
				NetworkProtocol.LobbyState ls = new NetworkProtocol.LobbyState();
				ls.scenarioPath = msg.scenarioPath;
				ls.gameStarted = true;
				ls.players = msg.players;
				ls.gameSettings = msg.gameSettings;
				latestLobbyState = ls;

				if (uiListener != null) {
					uiListener.onGameStarting(msg.scenarioPath, msg.randomSeed, msg.players);
				}
			}

			@Override
			public void onTickReceived(int tick, List<InputAction> actions) {
				// Queued rather than applied; update() copies and clears this list under the same
				// lock.
				synchronized (pendingTicks) {
					pendingTicks.add(new PendingTick(tick, actions));
				}
			}

			@Override
			public void onWorldStateReceived(WorldStateSnapshot snapshot) {
				synchronized (pendingSnapshots) {
					pendingSnapshots.add(snapshot);
				}
			}

			@Override
			public void onWorldEventReceived(WorldStateSnapshot snapshot) {
				synchronized (pendingEvents) {
					pendingEvents.add(snapshot);
				}
			}

			@Override
			public void onFullTerritorySync(NetworkProtocol.FullTerritorySyncMessage msg) {
				synchronized (pendingFullSyncs) {
					pendingFullSyncs.add(msg);
				}
			}

			@Override
			public void onPlayerDisconnected(String playerName) {
				showPlayerLeftToast(playerName);
				if (uiListener != null) uiListener.onPlayerDisconnected(playerName);
			}

			@Override
			public void onDisconnected() {
				// The same loss is reported differently depending on phase: during a game it is a
				// host loss, otherwise an ordinary disconnect.
				if (uiListener != null) {
					if (gameStarted) {
						uiListener.onHostDisconnectedDuringGame();
					} else {
						uiListener.onDisconnected();
					}
				}
			}

			@Override
			public void onPingResponse(long rttMs) {
				// Both fields are volatile and are read by getDisplayPingMs.
				lastPingRttMs = rttMs;
				lastPingResponseAtMs = System.currentTimeMillis();
			}

			@Override
			public void onCountrySelectRejected(int countryId, String takenByPlayer) {
				if (uiListener != null) uiListener.onCountrySelectRejected(countryId, takenByPlayer);
			}
		});
	}

	/**
	 * Does nothing before the game starts. Any exception is swallowed so a UI problem cannot break
	 * the network callback that called it.
	 */
	private void showPlayerLeftToast(String playerName) {
		if (!gameStarted) return;
		try {
			app.editor.MapScreen screen = app.editor.MapScreen.instance;
			if (screen != null) {
				screen.showToast(LanguageManager.format("mp_status_player_left", playerName));
			}
		} catch (Exception ignored) {}
	}

	/**
	 * A new lobby manager gets the given listener only when none exists; otherwise the existing
	 * manager, and its own listener, receives the lobby list.
	 */
	public void discoverSteamLobbies(SteamLobbyManager.LobbyListener listener) {
		if (steamLobby == null) {
			steamLobby = new SteamLobbyManager(listener);
		}
		steamLobby.requestLobbyList();
	}

	public void openSteamInvite() {
		if (steamLobby != null) {
			steamLobby.openInviteOverlay();
		}
	}

	/**
	 * Host only. The host-chosen seed is applied first so the start message the server sends
	 * carries it. Steam is used when that mode is active and its server exists, otherwise the LAN
	 * server.
	 */
	public void startGame() {
		if (!isHost) return;
		applyHostChosenSeed();

		if (transportMode == TransportMode.STEAM && steamServer != null) {
			steamServer.startGame();
		} else if (server != null) {
			server.startGame();
		}
	}


	/**
	 * GameState.pendingHostSeed of 0 means no host choice. A non-zero seed is copied into this
	 * manager and the active server, then reset to 0, so it is applied at most once.
	 */
	private void applyHostChosenSeed() {
		long postGenSeed = GameState.pendingHostSeed;
		if (postGenSeed == 0L) return; // No host-chosen seed: keep the request seed.
		randomSeed = postGenSeed;
		if (transportMode == TransportMode.STEAM && steamServer != null) {
			steamServer.setRandomSeed(postGenSeed);
		} else if (server != null) {
			server.setRandomSeed(postGenSeed);
		}
		GameState.pendingHostSeed = 0L;
		AppSupport.config.log("MP", "Host-chosen world seed applied: " + postGenSeed);
	}

	/**
	 * Linked through setGameManager. Network callbacks can run before it is set, hence the null
	 * checks throughout.
	 */
	private GameState gameManager;
	private MultiplayerListener uiListener;

	private TransportMode transportMode = TransportMode.LAN;

	private boolean isMultiplayer = false;
	private boolean gameStarted = false;
	/**
	 * -1 until a connect or host call assigns an id; the host is 0.
	 */
	private int localPlayerId = -1;
	private String playerName = "Player";

    private long randomSeed;

    private String scenarioPath;

	private NetworkProtocol.LobbyState latestLobbyState;
	private NetworkProtocol.GameSettings latestGameSettings;

	/**
	 * Each queue is also its own lock; producers are the client callbacks, and the consumer is
	 * update() on guests.
	 */
	private final List<PendingTick> pendingTicks = new ArrayList<PendingTick>();
	private final List<WorldStateSnapshot> pendingSnapshots = new ArrayList<WorldStateSnapshot>();
	private final List<WorldStateSnapshot> pendingEvents = new ArrayList<WorldStateSnapshot>();
	private final List<NetworkProtocol.FullTerritorySyncMessage> pendingFullSyncs = new ArrayList<NetworkProtocol.FullTerritorySyncMessage>();

	/**
	 * A pong older than 8000 ms makes getDisplayPingMs report -1. Guests send a ping at most every
	 * 2000 ms.
	 */
	private static final long PING_STALE_MS = 8000L;
	private static final long PING_INTERVAL_MS = 2000L;

	/**
	 * -1 means no ping response has arrived yet.
	 */
	private volatile long lastPingRttMs = -1L;
	private volatile long lastPingResponseAtMs = 0L;
	private long lastPingSentMs = 0L;
	/**
	 * Limits unconfirmed country-selection resends to one every 3000 ms.
	 */
	private static final long SELECT_RESEND_INTERVAL_MS = 3000L;
	private long lastSelectResendMs = 0L;

	/**
	 * Shared by the LAN host's loopback connection and by LAN guests. The tick, snapshot and
	 * full-sync callbacks return early on the host, which already runs the game itself, so its own
	 * broadcasts are not queued back into it.
	 */
	private void connectAsClient(String host, String playerName) {
		if (client != null) client.disconnect();
		client = new GameClient(new GameClient.ClientListener() {
			@Override
			public void onConnected(int assignedPlayerId, String scenario, long seed) {
				localPlayerId = assignedPlayerId;
				if (gameManager != null) {
					gameManager.localPlayerId = assignedPlayerId;
				}
				// Set after localPlayerId so the UI listener called below sees the final session
				// values.
				scenarioPath = scenario;
				randomSeed = seed;
				AppSupport.config.log("MP", "Connected as player " + assignedPlayerId);
				if (uiListener != null) uiListener.onConnected(assignedPlayerId);
			}

			@Override
			public void onLobbyState(NetworkProtocol.LobbyState state) {
				latestLobbyState = state;
				if (state.gameSettings != null) {
					latestGameSettings = state.gameSettings;
				}
				if (uiListener != null) uiListener.onLobbyUpdated(state);
			}

			@Override
			public void onGameStart(NetworkProtocol.GameStartMessage msg) {
				gameStarted = true;
				randomSeed = msg.randomSeed;
				scenarioPath = msg.scenarioPath;

				NetworkProtocol.LobbyState ls = new NetworkProtocol.LobbyState();
				ls.scenarioPath = msg.scenarioPath;
				ls.gameStarted = true;
				ls.players = msg.players;
				ls.gameSettings = msg.gameSettings;
				latestLobbyState = ls;

				AppSupport.config.log("MP", "Game starting!");
				if (uiListener != null) {
					uiListener.onGameStarting(msg.scenarioPath, msg.randomSeed, msg.players);
				}
			}

			@Override
			public void onTickReceived(int tickIndex, List<InputAction> actions) {
				if (isHost) return;
				synchronized (pendingTicks) {
					pendingTicks.add(new PendingTick(tickIndex, actions));
				}
			}

			@Override
			public void onWorldStateReceived(WorldStateSnapshot snapshot) {
				if (isHost) return;
				synchronized (pendingSnapshots) {
					pendingSnapshots.add(snapshot);
				}
			}

			@Override
			public void onPlayerDisconnected(String playerName) {
				showPlayerLeftToast(playerName);
				if (uiListener != null) uiListener.onPlayerDisconnected(playerName);
			}

			@Override
			public void onDisconnected() {
				AppSupport.config.log("MP", "Disconnected from server");
				if (uiListener != null) {
					if (gameStarted) {
						uiListener.onHostDisconnectedDuringGame();
					} else {
						uiListener.onDisconnected();
					}
				}
			}

			@Override
			public void onPingResponse(long rttMs) {
				lastPingRttMs = rttMs;
				lastPingResponseAtMs = System.currentTimeMillis();
			}

			@Override
			public void onCountrySelectRejected(int countryId, String takenBy) {
				AppSupport.config.log("MP", "Country selection rejected: taken by " + takenBy);
				if (uiListener != null) uiListener.onCountrySelectRejected(countryId, takenBy);
			}

			@Override
			public void onFullTerritorySync(NetworkProtocol.FullTerritorySyncMessage msg) {
				if (isHost) return;
				synchronized (pendingFullSyncs) {
					pendingFullSyncs.add(msg);
				}
			}
		});

		client.connect(host, playerName);
	}

	/**
	 * A Steam host has no client, so its readiness goes straight into the server. A LAN host
	 * readies through its loopback client like any guest.
	 */
	public void setReady(boolean ready) {
		if (transportMode == TransportMode.STEAM) {
			if (!isHost && steamClient != null) steamClient.setReady(ready);
			if (isHost && steamServer != null) steamServer.handleHostReady(ready);
		} else {
			if (client != null) client.setReady(ready);
		}
	}

	/**
	 * Same routing as setReady: a Steam host tells its server directly, and everyone else sends
	 * through the active client.
	 */
	public void selectCountry(int fullColorKey) {
		if (transportMode == TransportMode.STEAM) {
			if (isHost && steamServer != null) {
				steamServer.handleHostCountrySelect(fullColorKey);
			} else if (steamClient != null) {
				steamClient.selectCountry(fullColorKey);
			}
		} else {
			if (client != null) client.selectCountry(fullColorKey);
		}
	}

	/**
	 * Guests only; the host has nothing to sync from.
	 */
	public void requestSync() {
		if (isHost) return;
		if (transportMode == TransportMode.STEAM) {
			if (steamClient != null) steamClient.requestSync();
		} else {
			if (client != null) client.requestSync();
		}
	}



	/**
	 * Pumps the active transport first, so freshly received messages are in the queues before a
	 * guest drains them. The guest drain runs only after game start and once warManager exists;
	 * until then the data stays queued. Guests also send a ping here every PING_INTERVAL_MS.
	 */
	public void update(float delta) {
		if (!isMultiplayer) return;

		if (transportMode == TransportMode.STEAM) {
			if (isHost && steamServer != null) {
				steamServer.update(delta);
			}
			if (!isHost && steamClient != null) {
				// Steam guests read incoming messages here each frame, before flushing their
				// queued actions.
				steamClient.pollMessages();
				steamClient.flushActions();
			}
		} else {
			if (isHost && server != null) {
				server.update(delta);
			}
			if (client != null) {
				client.flushActions();
			}
		}

		if (gameStarted && gameManager != null && !isHost) {
			if (gameManager.warManager != null) {
				NetworkProtocol.FullTerritorySyncMessage fullSync = null;
				synchronized (pendingFullSyncs) {
					if (!pendingFullSyncs.isEmpty()) {
						// Only the newest queued full sync is applied; older ones are dropped.
						fullSync = pendingFullSyncs.get(pendingFullSyncs.size() - 1);
						pendingFullSyncs.clear();
					}
				}
				if (fullSync != null) {
					try {
						// An apply error is logged and the frame carries on with the tick and
						// snapshot queues.
						gameManager.warManager.applyFullSync(fullSync);
					} catch (Exception e) {
						AppSupport.config.log("MP", "Full territory sync apply error: " + e.getMessage());
					}
				}

				List<PendingTick> ticksCopy;
				synchronized (pendingTicks) {
					// Copy and clear under the lock, then apply outside it, so callbacks adding
					// data are not blocked during game updates.
					ticksCopy = new ArrayList<PendingTick>(pendingTicks);
					pendingTicks.clear();
				}

				List<WorldStateSnapshot> snapsCopy;
				synchronized (pendingSnapshots) {
					snapsCopy = new ArrayList<WorldStateSnapshot>(pendingSnapshots);
					pendingSnapshots.clear();
				}

				List<WorldStateSnapshot> eventsCopy;
				synchronized (pendingEvents) {
					eventsCopy = new ArrayList<WorldStateSnapshot>(pendingEvents);
					pendingEvents.clear();
				}
				// World events are applied before ticks and snapshots, each with false as the
				// second argument.
				for (int ei = 0; ei < eventsCopy.size(); ei++) {
					gameManager.applySnapshot(eventsCopy.get(ei), false);
				}

				// Ticks and snapshots are interleaved by index. With 3 ticks and 2 snapshots the
				// order is tick0, snap0(false), tick1, snap1(true), tick2; only the last snapshot
				// gets true.
				int tickCount = Math.max(ticksCopy.size(), snapsCopy.size());
				for (int i = 0; i < tickCount; i++) {
					if (i < ticksCopy.size()) {
						PendingTick pt = ticksCopy.get(i);
						gameManager.applyTickActions(pt.actions);
					}
					if (i < snapsCopy.size()) {
						boolean lastSnap = (i == snapsCopy.size() - 1);
						gameManager.applySnapshot(snapsCopy.get(i), lastSnap);
					}
				}

				resendCountrySelectionIfUnconfirmed();
			}
		} else if (gameStarted && isHost) {

			// The host keeps nothing from this queue, so it is simply emptied.
			synchronized (pendingTicks) {
				pendingTicks.clear();
			}
		}

		if (gameStarted && !isHost) {
			long nowMs = System.currentTimeMillis();
			if (nowMs - lastPingSentMs >= PING_INTERVAL_MS) {
				lastPingSentMs = nowMs;
				if (transportMode == TransportMode.STEAM) {
					if (steamClient != null) steamClient.sendPing();
				} else {
					if (client != null) client.sendPing();
				}
			}
		}
	}

	/**
	 * Lists the action types a guest executes locally at once, ahead of the host's result. Every
	 * other type is only sent to the host.
	 */
	private static boolean isOptimisticAction(InputAction a) {
		return a instanceof ru.nortarex.david.cgs.game.actions.ManualClickAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.ClickDiplomacyAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.ResearchTechAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.BuyAutoclickerAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.UpgradeAutoclickerAction
			|| a instanceof ru.nortarex.david.cgs.game.actions.ChangeSpeedAction;
	}

	/**
	 * Stamps the action with the local player id, the player's country name and, by scanning
	 * playersByColor for the first entry with that name, its color key. The key stays unset if no
	 * entry matches. The action is then routed by phase and role.
	 */
	public void enqueueAction(InputAction action) {

		action.playerId = localPlayerId;

        if (gameManager != null && gameManager.playerCountry != null) {
            action.sourceCountryName = gameManager.playerCountry.getName();
        }

        if (action.sourceCountryName != null && gameManager != null && gameManager.warManager != null) {
            for (NationInfo player : gameManager.warManager.playersByColor.values()) {
                if (action.sourceCountryName.equals(player.name)) {
                    action.sourceColorKey = player.id;
                    break;
                }
            }
        }

        if (isMultiplayer && gameStarted) {

			// The host executes the action at once and adds it to gameManager.pendingActions under
			// that list's lock; it is added even when execution throws.
			if (isHost && gameManager != null) {
				try {
					action.execute(gameManager);
				} catch (Exception e) {
					AppSupport.config.log("MP", "Host action failed: " + e.getMessage());
				}
				synchronized (gameManager.pendingActions) {
					gameManager.pendingActions.add(action);
				}
				return;
			}

			if (!isHost) {

				if (gameManager != null && isOptimisticAction(action)) {
					try {
						action.execute(gameManager);
					} catch (Exception e) {
						AppSupport.config.log("MP", "Optimistic action failed: " + e.getMessage());
					}
				}

				if (gameManager != null && gameManager.playerCountry != null) {
					if (action instanceof ru.nortarex.david.cgs.game.actions.JustifyWarAction) {
						int targetColor = ((ru.nortarex.david.cgs.game.actions.JustifyWarAction) action).targetColorKey;
						// Predicted justification cost is 60 + min(240, territorySize / 10),
						// truncated to int. A 1500-size target gives 210, and 5000 or more caps it
						// at 300. It stays 60 when the target or its country is unknown.
						int predictedCost = 60;
						if (gameManager.warManager != null) {
							NationInfo target = gameManager.warManager.getPlayerByColor(targetColor);
							if (target != null) {
								CountryState tc = gameManager.countriesByName.get(target.name);
								if (tc != null) {
									float tsize = tc.getTerritorySize();
									predictedCost = 60 + (int) Math.min(240f, tsize / 10f);
								}
							}
						}
						gameManager.playerCountry.predictJustify(targetColor, predictedCost);
					} else if (action instanceof ru.nortarex.david.cgs.game.actions.CancelJustificationAction) {
						// Cancelling clears the prediction with a target of -1 and a cost of 0.
						gameManager.playerCountry.predictJustify(-1, 0);
					}
				}

				// Guests send every action to the host, including ones already executed
				// optimistically.
				if (transportMode == TransportMode.STEAM) {
					if (steamClient != null) {
						steamClient.enqueueAction(action);
					}
				} else {
					if (client != null) {
						client.enqueueAction(action);
					}
				}
			}
		} else {
            // Covers single-player use and the multiplayer lobby phase before the game starts: the
            // action is executed directly.
            if (gameManager != null) {
                gameManager.executeAction(action);
            }
        }
    }

	/**
	 * Guest only, called from update(). It re-sends the chosen country while no confirmation has
	 * arrived, throttled by SELECT_RESEND_INTERVAL_MS. It skips when nothing is selected or the
	 * name has no color key (-1).
	 */
	private void resendCountrySelectionIfUnconfirmed() {
		if (gameManager == null || gameManager.warManager == null) return;
		if (gameManager.selectedCountryName == null) return;
		if (gameManager.countrySelectConfirmed) return;

		long now = System.currentTimeMillis();
		if (now - lastSelectResendMs < SELECT_RESEND_INTERVAL_MS) return;
		lastSelectResendMs = now;

		int colorKey = gameManager.warManager.findNameId(gameManager.selectedCountryName);
		if (colorKey == -1) return;

		ru.nortarex.david.cgs.game.actions.SelectCountryAction resend = new ru.nortarex.david.cgs.game.actions.SelectCountryAction(localPlayerId, colorKey);
		resend.sourceCountryName = gameManager.selectedCountryName;
		resend.sourceColorKey = colorKey;

		if (transportMode == TransportMode.STEAM) {
			if (steamClient != null) steamClient.enqueueAction(resend);
		} else {
			if (client != null) client.enqueueAction(resend);
		}
		AppSupport.config.log("MP", "No host confirmation yet — re-sending country selection: " + gameManager.selectedCountryName);
	}

	/**
	 * Creates a client with no listener if none exists and keeps it in the field; a later
	 * connectAsClient replaces it.
	 */
	public List<InetAddress> discoverHosts() {
		if (client == null) client = new GameClient(null);
		return client.discoverHosts(3000);
	}

	/**
	 * Without a client, a new empty map is returned rather than null.
	 */
	public Map<InetAddress, NetworkProtocol.DiscoveryResponse> getDiscoveredRooms() {
		if (client != null) {
			return client.getDiscoveredRooms();
		}
		return new HashMap<InetAddress, NetworkProtocol.DiscoveryResponse>();
	}

	/**
	 * Unlinks the GameState, clears the session flags, queues and UI listener, then nulls the
	 * transport fields before stopping them. Steam parts stop on the calling thread. The LAN
	 * client disconnects and, 100 ms later, the server stops on a daemon thread, so the caller
	 * never waits. isHost, localPlayerId and playerName keep their values.
	 */
	public void shutdown() {

		if (gameManager != null) {
			gameManager.multiplayerManager = null;
		}

		isMultiplayer = false;
		gameStarted = false;
		uiListener = null;
		transportMode = TransportMode.LAN;

		synchronized (pendingTicks) { pendingTicks.clear(); }
		synchronized (pendingSnapshots) { pendingSnapshots.clear(); }
		synchronized (pendingEvents) { pendingEvents.clear(); }
		synchronized (pendingFullSyncs) { pendingFullSyncs.clear(); }

		final SteamGameClient sc = steamClient;
		final SteamGameServer ss = steamServer;
		final SteamLobbyManager sl = steamLobby;
		steamClient = null;
		steamServer = null;
		steamLobby = null;

		if (sc != null) sc.disconnect();
		if (ss != null) ss.stop();
		if (sl != null) sl.dispose();

		final GameClient clientRef = client;
		final GameServer serverRef = server;
		client = null;
		server = null;

		// Errors during the background stop, including interruption of the sleep, are ignored.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (clientRef != null) clientRef.disconnect();
					Thread.sleep(100);
					if (serverRef != null) serverRef.stop();
				} catch (Exception e) {
					// ignore
				}
			}
		}, "MP-Shutdown");
		t.setDaemon(true);
		t.start();

		AppSupport.config.log("MP", "Shutdown initiated");
	}

	/**
	 * UI-side callbacks. onHostDisconnectedDuringGame replaces onDisconnected once the game has
	 * started.
	 */
	public interface MultiplayerListener {
		void onConnected(int playerId);
		void onLobbyUpdated(NetworkProtocol.LobbyState lobbyState);
		void onGameStarting(String scenarioPath, long seed, List<NetworkProtocol.PlayerInfo> players);
		void onPlayerDisconnected(String playerName);
		void onDisconnected();
		void onHostDisconnectedDuringGame();
		void onCountrySelectRejected(int countryId, String takenBy);
	}

	public void setUiListener(MultiplayerListener listener) {
		this.uiListener = listener;
	}

	/**
	 * Links the GameState both ways and copies the host flag and player id as they are at call
	 * time. A host hands it to its active server. A guest pauses warManager, so its state changes
	 * only through the queued network data applied in update().
	 */
	public void setGameManager(GameState gm) {
		this.gameManager = gm;
		if (gm != null) {
			gm.multiplayerManager = this;

			gm.isHostSession = isHost;
			gm.localPlayerId = localPlayerId;

			if (isHost) {
				if (transportMode == TransportMode.STEAM && steamServer != null) {
					steamServer.setGameManager(gm);
				} else if (server != null) {
					server.setGameManager(gm);
				}
			}

			if (!isHost && gm.warManager != null) {
				gm.warManager.paused = true;
				AppSupport.config.log("WarManager", "Network client mode: true");
				AppSupport.config.log("MP", "Set WarManager to network client mode (simulation disabled)");
			}
		}
	}

	public boolean isMultiplayer() {
		return isMultiplayer;
	}

	public boolean isHost() {
		return isHost;
	}

	public boolean isGameStarted() {
		return gameStarted;
	}

	public int getLocalPlayerId() {
		return localPlayerId;
	}

	public NetworkProtocol.LobbyState getLatestLobbyState() {
		return latestLobbyState;
	}

	public GameClient getClient() {
		return client;
	}

	public GameServer getServer() {
		return server;
	}

	public SteamGameServer getSteamServer() {
		return steamServer;
	}

	public TransportMode getTransportMode() {
		return transportMode;
	}

	/**
	 * -1 for guests or when no server exists; otherwise the active server's highest guest ping.
	 */
	public long getMaxGuestPingMs() {
		if (!isHost) return -1L;
		if (transportMode == TransportMode.STEAM && steamServer != null) {
			return steamServer.getMaxGuestPingMs();
		}
		if (server != null) {
			return server.getMaxGuestPingMs();
		}
		return -1L;
	}

	public String getPlayerName() {
		return playerName;
	}

	/**
	 * Null or empty names are ignored, keeping the previous name.
	 */
	public void setPlayerName(String name) {
		if (name != null && !name.isEmpty()) {
			this.playerName = name;
		}
	}

	public long getRandomSeed() {
		return randomSeed;
	}

	public String getScenarioPath() {
		return scenarioPath;
	}

	/**
	 * Returns the same field as getLatestGameSettings.
	 */
	public NetworkProtocol.GameSettings getGameSettings() {
		return latestGameSettings;
	}

	public NetworkProtocol.GameSettings getLatestGameSettings() {
		return latestGameSettings;
	}

	/**
	 * Stored locally on every peer, but only the host propagates it: the Steam host passes it to
	 * its server, and the LAN host sends it through its loopback client.
	 */
	public void updateGameSettings(NetworkProtocol.GameSettings settings) {
		this.latestGameSettings = settings;
		if (!isHost) return;
		if (transportMode == TransportMode.STEAM && steamServer != null) {
			steamServer.handleHostSettingsUpdate(settings);
		} else if (client != null) {
			client.sendGameSettings(settings);
		}
	}

	/**
	 * -1 outside multiplayer and 0 for the host. A guest gets -1 once the last pong is older than
	 * 8000 ms, for example a response at 10000 and now at 18500. Before any response it returns
	 * the initial -1.
	 */
	public long getDisplayPingMs() {
		if (!isMultiplayer) return -1L;
		if (isHost) return 0L;
		if (lastPingResponseAtMs > 0L && System.currentTimeMillis() - lastPingResponseAtMs > PING_STALE_MS) return -1L;
		return lastPingRttMs;
	}

	/**
	 * Holds the actions of one received tick; update() applies queued ticks in arrival order.
	 */
	public static class PendingTick {
		List<InputAction> actions;

		public PendingTick(int tickIndex, List<InputAction> actions) {
			this.actions = actions;
		}
	}
}

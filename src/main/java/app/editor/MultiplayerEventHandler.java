/*
 * Routes multiplayer network events to the lobby screen's state and status text. On connect the
 * lobby moves to IN_LOBBY and loads any scenario path the manager already holds. On disconnect it
 * returns to MENU and empties the player list. A game start resets the global game state, marks it
 * multiplayer with the given timestamp, hands it to the manager, and switches to a game screen for
 * the path. Other events update status text or the player list; a refused country claim and a
 * host lost during the match also show on the map.
 */
package app.editor;

import app.core.AppSupport;
import java.util.List;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

public final class MultiplayerEventHandler implements MultiplayerManager.MultiplayerListener {
   public final MultiplayerLobbyScreen owner;

   public MultiplayerEventHandler(MultiplayerLobbyScreen parent) {
      this.owner = parent;
   }

   @Override
   public void onGameStarting(String path, long timestamp, List<NetworkProtocol.PlayerInfo> players) {
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.translate("mp_status_started");

      final GameContext game = screen.game;
      final MultiplayerManager manager = screen.manager;
      game.multiplayerManager = manager;

      // reset runs before getInstance so the new session does not inherit any earlier game's
      // state.
      GameState.reset();
      GameState state = GameState.getInstance();
      state.setTimestamp(timestamp);
      state.multiplayer = true;
      manager.setGameManager(state);

      // Any open scenario screen is disposed and cleared before the switch.
      if (game.scenarioScreen != null) {
         game.scenarioScreen.dispose();
         game.scenarioScreen = null;
      }

      // The players list is not used here. The game screen is built without a preloaded state or
      // scenario screen.
      game.switchScreen(new LoadingScreen(game, path, (GameState)null, (ScenarioScreen)null));
   }

   @Override
   public void onConnected(int localPlayerId) {
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.format("mp_status_connected", localPlayerId);
      screen.state = MultiplayerLobbyScreen.ConnectionState.IN_LOBBY;

      String storedPath = screen.manager.getScenarioPath();
      // An empty path is treated the same as no path.
      if (storedPath != null && !storedPath.isEmpty()) {
         screen.loadScenario(storedPath);
      }

      screen.showLobby();
      screen.rebuildLayout();
   }

   @Override
   public void onDisconnected() {
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.translate("mp_status_disconnected");
      screen.state = MultiplayerLobbyScreen.ConnectionState.MENU;
      screen.lobbyPlayers.clear();
      screen.showMenu();
      screen.rebuildLayout();
   }

   @Override
   public void onLobbyUpdated(NetworkProtocol.LobbyState lobbyState) {
      MultiplayerLobbyScreen screen = owner;
      // The list is replaced completely; a null players list leaves it empty.
      screen.lobbyPlayers.clear();
      if (lobbyState.players != null) {
         screen.lobbyPlayers.addAll(lobbyState.players);
      }
   }

   @Override
   public void onCountrySelectRejected(int countryIndex, String reason) {
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.format("mp_status_rejected", reason);
      // the match lobby is the map's country picker: the refusal shows there and the nation is let go
      MapScreen mapScreen = MapScreen.instance;
      if (mapScreen != null && mapScreen.countrySelect != null) {
         mapScreen.showToast(screen.statusText);
         mapScreen.countrySelect.setCountry(null);
      }
   }

   @Override
   public void onPlayerDisconnected(String playerId) {
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.format("mp_status_player_left", playerId);
   }

   @Override
   public void onHostDisconnectedDuringGame() {
      AppSupport.platformConfig.log("MP", "Host disconnected during active game session");
      MultiplayerLobbyScreen screen = owner;
      screen.statusText = LanguageManager.translate("mp_status_disconnected");
      // A toast is shown only when a map screen instance exists; the lobby status text is updated
      // either way.
      MapScreen mapScreen = MapScreen.instance;
      if (mapScreen != null) {
         mapScreen.showToast(LanguageManager.translate("mp_status_disconnected"));
      }
   }
}

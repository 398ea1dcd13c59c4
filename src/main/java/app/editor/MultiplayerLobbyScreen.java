/*
 * The multiplayer lobby, over the LAN or Steam. In MENU the player edits their name and either hosts
 * the chosen scenario or goes on to join; JOINING scans the LAN (HostScanTask, then ScanDoneTask)
 * and lists the rooms that answered, one of which is picked (MenuInputAdapter) and joined, or lists
 * the Steam lobbies found, one of which is joined by a tap (a Steam invite is joined the same way);
 * IN_LOBBY lists the room's players, the Steam host may invite friends, and the host starts the
 * match. The manager's callbacks reach the screen through MultiplayerEventHandler, which moves the
 * state on.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamAuthTicket;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.Budget;
import app.core.GlState;
import app.editor2.NumberInputDialog;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.Panel;
import app.ui.UiMath;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.steam.SteamLobbyManager;
import ui.cell.TextButton;

public final class MultiplayerLobbyScreen extends ScreenAdapter {

    public enum ConnectionState {
        MENU,
        JOINING,
        IN_LOBBY
    }

    public final GameContext game;
    public final MultiplayerManager manager;
    public final SpriteBatch batch;
    public final Matrix4 projection = new Matrix4();
    /** The state's buttons; MenuInputAdapter hands it the presses the name field and rooms leave. */
    public final Panel overlay = new Panel();
    public final NumberInputDialog inputDialog = new NumberInputDialog();

    public ConnectionState state = ConnectionState.MENU;
    public String statusText = "";
    public String playerName;
    /** The scenario a host offers, as given by loadScenario. */
    public String scenarioPath;
    public boolean scanning;
    /** The room picked in the JOINING list, or null. */
    public InetAddress selectedRoom;
    public final List<NetworkProtocol.PlayerInfo> lobbyPlayers = new ArrayList<>();
    /** JOINING over Steam: the lobbies found, each a row to tap. */
    public boolean steamSearch;
    public final List<SteamLobbyManager.SteamLobbyInfo> steamLobbies = new ArrayList<>();
    /**
     * Hears the Steam lobbies found and the invites: SteamLobbyManager joins an invite's lobby
     * itself, which is then joined the way a picked lobby is; a failed join is told in the status line.
     */
    private final SteamLobbyManager.LobbyListener steamListener = new SteamLobbyManager.LobbyListener() {
        @Override public void onLobbyCreated(SteamID lobbyId, boolean success) {}
        @Override public void onLobbyJoinFailed(String reason) {
            statusText = reason;
        }
        @Override public void onLobbyMemberJoined(SteamID memberId) {}
        @Override public void onLobbyMemberLeft(SteamID memberId) {}

        @Override
        public void onLobbyJoined(SteamID lobbyId, SteamID hostSteamId) {
            SteamLobbyManager.SteamLobbyInfo info = new SteamLobbyManager.SteamLobbyInfo();
            info.lobbyId = lobbyId;
            manager.joinGameSteam(info, playerName);
        }

        @Override
        public void onLobbyList(List<SteamLobbyManager.SteamLobbyInfo> lobbies) {
            steamLobbies.clear();
            steamLobbies.addAll(lobbies);
            if (state == ConnectionState.JOINING && steamSearch) showSteamLobbies();
        }
    };
    /** How many of the overlay's buttons form the bottom row; the rest are list rows. */
    private int bottomButtons;

    public int panelX, panelY, panelWidth, panelHeight;
    /** Top of the list area under the name field; rooms and players are drawn from here. */
    public int listY;

    public MultiplayerLobbyScreen(GameContext game, String scenarioPath) {
        this.game = game;
        this.batch = game.batch;
        if (game.multiplayerManager == null) {
            game.multiplayerManager = new MultiplayerManager();
        }
        this.manager = game.multiplayerManager;
        this.manager.setUiListener(new MultiplayerEventHandler(this));
        this.playerName = GameSettings.getInstance().playerName;
        this.scenarioPath = scenarioPath;
        rebuildLayout();
        showMenu();
    }

    public void loadScenario(String path) {
        this.scenarioPath = path;
    }

    public void showMenu() {
        state = ConnectionState.MENU;
        selectedRoom = null;
        steamSearch = false;
        setButtons(button(LanguageManager.translate("mp_host_label"), this::host),
                button(LanguageManager.translate("mp_join"), this::startJoining),
                button(LanguageManager.translate("mp_steam_host"), this::hostSteam),
                button(LanguageManager.translate("mp_steam_find"), this::findSteam),
                button(LanguageManager.translate("menu_back"), game::goBack));
        // Steam's lobby events reach the menu, so an invite can come in with no search open.
        manager.discoverSteamLobbies(steamListener);
    }

    /** The JOINING list: scan again, join the picked room, or go back. */
    public void showHostList() {
        setButtons(button(LanguageManager.translate("mp_scan"), this::scan),
                button(LanguageManager.translate("mp_join"), this::join),
                button(LanguageManager.translate("menu_back"), this::leave));
        refreshRoomList();
    }

    public void showLobby() {
        if (manager.isHost() && manager.getTransportMode() == MultiplayerManager.TransportMode.STEAM) {
            setButtons(button(LanguageManager.translate("mp_start"), manager::startGame),
                    button(LanguageManager.translate("mp_invite"), manager::openSteamInvite),
                    button(LanguageManager.translate("menu_back"), this::leave));
        } else if (manager.isHost()) {
            setButtons(button(LanguageManager.translate("mp_start"), manager::startGame),
                    button(LanguageManager.translate("menu_back"), this::leave));
        } else {
            setButtons(button(LanguageManager.translate("menu_back"), this::leave));
        }
    }

    /** Drops a picked room that no longer answers. */
    public void refreshRoomList() {
        if (selectedRoom != null && !manager.getDiscoveredRooms().containsKey(selectedRoom)) {
            selectedRoom = null;
        }
    }

    /** A newly picked room starts with a clean status line. */
    public void resetRoomState() {
        statusText = "";
    }

    public void rebuildLayout() {
        int w = UiDraw.width, h = UiDraw.height;
        panelWidth = Math.min(UiDraw.dp(560), w - 2 * UiDraw.dp(16));
        panelHeight = h - 2 * UiDraw.dp(24);
        panelX = (w - panelWidth) / 2;
        panelY = UiDraw.dp(24);
        listY = panelY + UiDraw.scale(10) + UiDraw.scale(34) + UiDraw.dp(8);
        int bw = (panelWidth - UiDraw.dp(16) * (bottomButtons + 1)) / Math.max(1, bottomButtons);
        int by = panelY + panelHeight - UiDraw.dp(56);
        for (int i = 0; i < bottomButtons; i++) {
            TextButton b = (TextButton) overlay.children.get(i);
            b.x = panelX + UiDraw.dp(16) + i * (bw + UiDraw.dp(16));
            b.y = by;
            b.width = bw;
            b.height = UiDraw.dp(44);
        }
        // the Steam lobbies' rows, where the LAN rooms are listed
        int rowX = panelX + UiDraw.scale(28), startY = listY + UiDraw.scale(28) + UiDraw.scale(34);
        for (int i = bottomButtons; i < overlay.children.size(); i++) {
            TextButton b = (TextButton) overlay.children.get(i);
            b.x = rowX;
            b.y = UiMath.rowY(UiDraw.scale(38), UiDraw.scale(4), i - bottomButtons, startY);
            b.width = panelWidth - 2 * UiDraw.scale(28);
            b.height = UiDraw.scale(38);
        }
        projection.setToOrtho2D(0, 0, w, h);
        projection.val[5] = -2.0f / h;
        projection.val[13] = 1.0f;
    }

    private void host() {
        statusText = "";
        manager.hostGame(scenarioPath, playerName);
    }

    private void startJoining() {
        state = ConnectionState.JOINING;
        selectedRoom = null;
        showHostList();
        scan();
    }

    private void scan() {
        if (scanning) return;
        scanning = true;
        statusText = LanguageManager.translate("mp_ping_wait");
        new Thread(new HostScanTask(this), "HostScan").start();
    }

    private void join() {
        if (selectedRoom == null) return;
        manager.joinGame(selectedRoom.getHostAddress(), playerName);
    }

    /** Hosts the chosen scenario in a Steam lobby, as this machine's signed-in Steam user. */
    private void hostSteam() {
        statusText = "";
        manager.hostGameSteam(scenarioPath, playerName, localSteamId());
    }

    /** JOINING over Steam: asks Steam for the open lobbies, listed as they come. */
    private void findSteam() {
        state = ConnectionState.JOINING;
        steamSearch = true;
        steamLobbies.clear();
        showSteamLobbies();
        manager.discoverSteamLobbies(steamListener);
    }

    /** The Steam lobbies found, one row each, with search again and back below. */
    private void showSteamLobbies() {
        setButtons(button(LanguageManager.translate("mp_scan"), this::findSteam),
                button(LanguageManager.translate("menu_back"), this::leave));
        for (int i = 0; i < steamLobbies.size() && i < 6; i++) {
            final SteamLobbyManager.SteamLobbyInfo info = steamLobbies.get(i);
            overlay.children.add(button(info.hostName + "  " + info.scenario + "  " + info.playerCount + "/"
                    + info.maxPlayers, () -> manager.joinGameSteam(info, playerName)));
        }
        rebuildLayout();
    }

    /** This machine's Steam user. */
    private static SteamID localSteamId() {
        SteamUser user = new SteamUser(new SteamUserCallback() {
            @Override public void onAuthSessionTicket(SteamAuthTicket authTicket, SteamResult result) {}
            @Override public void onEncryptedAppTicket(SteamResult result) {}
            @Override public void onMicroTxnAuthorization(int appId, long orderId, boolean authorized) {}
            @Override public void onValidateAuthTicket(SteamID steamId, SteamAuth.AuthSessionResponse response,
                    SteamID ownerSteamId) {}
        });
        SteamID id = user.getSteamID();
        user.dispose();
        return id;
    }

    private void leave() {
        manager.shutdown();
        manager.setUiListener(new MultiplayerEventHandler(this));
        lobbyPlayers.clear();
        showMenu();
        rebuildLayout();
    }

    private TextButton button(String text, Runnable action) {
        return new TextButton(0, 0, 0, 0, text, UiDraw.buttonColor, UiDraw.textColor, action);
    }

    private void setButtons(TextButton... buttons) {
        overlay.children.clear();
        for (TextButton b : buttons) {
            overlay.children.add(b);
        }
        bottomButtons = buttons.length;
        rebuildLayout();
    }

    @Override
    public void show() {
        Budget.inputHandler.setInputProcessor(new MenuInputAdapter(this));
    }

    @Override
    public void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        UiDraw.width = width;
        UiDraw.height = height;
        rebuildLayout();
    }

    @Override
    public void render(float delta) {
        SteamAPI.runCallbacks();
        manager.update(delta);
        inputDialog.tick(delta);
        GlState.clear(0.02f, 0.02f, 0.05f, 1.0f);
        batch.setProjectionMatrix(projection);
        batch.begin();
        UiDraw.fillRect(batch, panelX, panelY, panelWidth, panelHeight, UiDraw.panelColor);
        // The name field, where MenuInputAdapter opens the name dialog.
        int fieldX = panelX + UiDraw.scale(32), fieldY = panelY + UiDraw.scale(10);
        UiDraw.fillRect(batch, fieldX, fieldY, panelWidth - 2 * UiDraw.scale(32), UiDraw.scale(34), UiDraw.bgColor);
        UiDraw.drawText(batch, UiDraw.bodyFont, LanguageManager.translate("mp_your_name") + ": " + playerName,
                fieldX + UiDraw.dp(8), fieldY + UiDraw.scale(8), UiDraw.textColor);
        int rowX = panelX + UiDraw.scale(28), rowW = panelWidth - 2 * UiDraw.scale(28);
        int startY = listY + UiDraw.scale(28) + UiDraw.scale(34);
        if (state == ConnectionState.JOINING) {
            // Rows in the map's order, as MenuInputAdapter maps a press to a room.
            int i = 0;
            for (Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse> e : manager.getDiscoveredRooms().entrySet()) {
                if (i >= 6) break;
                int y = UiMath.rowY(UiDraw.scale(38), UiDraw.scale(4), i, startY);
                NetworkProtocol.DiscoveryResponse room = e.getValue();
                Color fill = e.getKey().equals(selectedRoom) ? UiDraw.selectedColor : UiDraw.bgColor;
                UiDraw.fillRect(batch, rowX, y, rowW, UiDraw.scale(38), fill);
                UiDraw.drawText(batch, UiDraw.bodyFont, room.hostName + "  " + room.scenarioName + "  "
                        + room.playerCount + "/" + room.maxPlayers, rowX + UiDraw.dp(8), y + UiDraw.scale(10), UiDraw.textColor);
                i++;
            }
        } else if (state == ConnectionState.IN_LOBBY) {
            for (int i = 0; i < lobbyPlayers.size(); i++) {
                NetworkProtocol.PlayerInfo p = lobbyPlayers.get(i);
                int y = UiMath.rowY(UiDraw.scale(38), UiDraw.scale(4), i, startY);
                UiDraw.drawText(batch, UiDraw.bodyFont, p.playerName + (p.isHost ? "  " + LanguageManager.translate("mp_host_label") : ""),
                        rowX + UiDraw.dp(8), y + UiDraw.scale(10), UiDraw.textColor);
            }
        }
        UiDraw.drawText(batch, UiDraw.bodyFont, statusText, rowX, panelY + panelHeight - UiDraw.dp(84), UiDraw.secondaryTextColor);
        for (int i = 0; i < overlay.children.size(); i++) {
            overlay.children.get(i).draw(batch, 0, 0);
        }
        if (inputDialog.active) {
            inputDialog.paint(batch);
        }
        batch.end();
    }
}

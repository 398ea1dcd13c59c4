/*
 * Routes pointer input for the multiplayer lobby screen. Pointer moves highlight the visible overlay actors under
 * the pointer. A press is checked against the name field in the MENU phase, then against the
 * discovered-room rows in the JOINING phase. Anything left goes to the visible overlay. Editing
 * the name opens a text dialog whose confirm updates both the screen and GameSettings. Picking a
 * room records its address, resets room state and refreshes the list.
 */
package app.editor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import app.editor2.NumberInputDialog;
import app.ui.UiMath;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ui.cell.BaseActor;
import app.input.InputAdapter;

public final class MenuInputAdapter extends InputAdapter {
	public final MultiplayerLobbyScreen screen;

	public MenuInputAdapter(MultiplayerLobbyScreen screen) {
		this.screen = screen;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		if (screen.overlay != null && screen.overlay.children != null) {
			for (BaseActor actor : screen.overlay.children) {
				if (actor != null && actor.visible) {
					// The hover test is half-open, so the right and bottom edges count as outside,
					// unlike the inclusive tests in touchDown.
					boolean isHover = screenX >= actor.x && screenX < actor.x + actor.width &&
							screenY >= actor.y && screenY < actor.y + actor.height;
					actor.setActive(isHover);
				}
			}
		}
		// Returns false so hover tracking never consumes the move event.
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (screen.state == MultiplayerLobbyScreen.ConnectionState.MENU) {
			// The name field sits 10 units below the panel top, is 34 tall and is inset 32 on each
			// side; e.g. if Theme.scale returns its argument, a 400-wide panel gives a field 336
			// wide.
			int inputY = screen.panelY + Theme.scale(10);
			int inputX = screen.panelX + Theme.scale(32);
			int inputW = screen.panelWidth - Theme.scale(32) * 2;
			int inputH = Theme.scale(34);
			if (screenX >= inputX && screenX <= inputX + inputW && screenY >= inputY && screenY <= inputY + inputH) {
				screen.inputDialog.open(
						LanguageManager.get("mp_your_name"),
						screen.playerName,
						"",
						new NumberInputDialog.Listener2() {
							@Override
							public void onConfirm(String value) {
								// Null or blank input keeps the current name; otherwise the
								// trimmed name is shown and persisted in settings.
								if (value != null && !value.trim().isEmpty()) {
									screen.playerName = value.trim();
									GameSettings.getInstance().setPlayerName(screen.playerName);
								}
							}

							@Override
							public void onCancel() {
							}
						}
				);
				return true;
			}
		}

		if (screen.state == MultiplayerLobbyScreen.ConnectionState.JOINING) {
			int listPad = Theme.scale(28);
			int itemH = Theme.scale(38);
			int itemGap = Theme.scale(4);
			// Rows begin below the padding plus a 34-unit header; each row's y comes from
			// UiMath.rowY with row height 38 and gap 4.
			int startY = screen.listY + listPad + Theme.scale(34);
			int listX = screen.panelX + listPad;
			int listW = screen.panelWidth - listPad * 2;
			Map<InetAddress, NetworkProtocol.DiscoveryResponse> rooms = screen.manager.getDiscoveredRooms();
			if (!rooms.isEmpty()) {
				int i = 0;
				for (Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse> entry : rooms.entrySet()) {
					// Only the first six rooms in the map's iteration order can be picked.
					if (i >= 6) break;
					int itemY = UiMath.rowY(itemH, itemGap, i, startY);
					if (screenX >= listX && screenX <= listX + listW && screenY >= itemY && screenY <= itemY + itemH) {
						screen.selectedRoom = entry.getKey();
						screen.resetRoomState();
						screen.refreshRoomList();
						return true;
					}
					// i advances only after a miss, so it always equals the row index passed to
					// rowY.
					i++;
				}
			}
		}

		// Presses not handled above go to the visible overlay, and its result decides whether the
		// event is consumed.
		if (screen.overlay != null && screen.overlay.visible) {
			return screen.overlay.pressAt(screenX, screenY);
		}
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (screen.overlay != null && screen.overlay.visible) {
			return screen.overlay.onTouchUp(screenX, screenY);
		}
		return false;
	}
}

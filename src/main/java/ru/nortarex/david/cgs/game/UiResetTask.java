/*
 * Brings up the diplomacy view. Kind 0 reopens it on the current game screen and tidies the panel,
 * and any other kind calls GameActions.openDiplomacy.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.ui.BuildMode;
import app.ui.DiplomacyPanel3;
import app.ui.Panel;
import ru.nortarex.david.cgs.menus.MainMenu;

public final class UiResetTask
implements Runnable {
	public final int kind;

	public UiResetTask(int kind) {
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch(this.kind) {
			case 0 : {
				MapScreen screen = GameActions.currentGame();
				if (screen != null) {
					DiplomacyPanel3 panel = screen.activePanel;
					if (panel != null) {
						NationInfo selected = panel.selectedNation;
						// openDiplomacy is skipped only when the panel is open, not compact, on
						// tab 0, showing the player's own nation, with the menu already in
						// diplomacy build mode; every other state reopens it.
						if (panel.isOpen() && !panel.compact && panel.activeTab2 == 0 && selected != null) {
							if (selected.id == screen.playerColorKey) {
								MainMenu menu = screen.menu;
								if ((menu != null ? menu.buildMode : null) != BuildMode.eDIPLOMACY) {
									screen.openDiplomacy();
								}
							} else {
								screen.openDiplomacy();
							}
						} else {
							screen.openDiplomacy();
						}

						// A compact panel is expanded back with its click and expanded flags
						// cleared, and a visible build queue is hidden.
						if (panel.compact) {
							panel.compact = false;
							panel.clickPending = false;
							panel.expanded = false;
						}

						Panel queue = screen.buildQueue;
						if (queue != null && queue.visible) {
							queue.setVisible(false);
						}
					}
				}

				return;
			}
			default :
				GameActions.openDiplomacy();
		}
	}
}

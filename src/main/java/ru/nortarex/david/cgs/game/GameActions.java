/*
 * Drives the game screen from outside its own input handling. Each action fetches the screen
 * through currentGame, does nothing when it is null, and then switches menu screens, shows panels
 * or selects items, mostly only when the requested state is not already showing. Several actions
 * end by hiding the build-queue panel or laying it out through dismissPrompt. resumeClock differs:
 * it changes GameState and reads MapScreen.instance directly, without the overlay check.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.Navigator;
import app.editor.WarManager;

import app.ui.BuildMode;
import app.ui.DiplomacyPanel3;
import app.ui.MilitaryPanel;
import app.ui.Panel;

import java.util.HashSet;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public final class GameActions {

	/** Returns the game screen, or null when there is none or it has a pending overlay. */
	public static MapScreen currentGame() {
		MapScreen s = MapScreen.instance;
		if (s == null || s.hasPendingOverlay()) return null;
		return s;
	}

	public static void returnToMap() {
		MapScreen s = currentGame();
		if (s == null) return;
		// Switches to the military screen unless a map-type screen is already shown.
		if (s.menu == null
				|| (s.menu.activeScreen != BuildMode.eMILITARY
						&& s.menu.activeScreen != BuildMode.eMAP
						&& s.menu.activeScreen != BuildMode.eDIPLOMACY)) {
			s.onMilitaryPressed();
			// Lays out the build-queue panel right after switching to the military screen.
			dismissPrompt(s);
		}
	}

	/**
	 * Switches the menu to the eDIPLOMACY screen, then closes the
	 * diplomacy panel and the military panel if they are visible.
	 */
	public static void openDiplomacy() {
		MapScreen s = currentGame();
		if (s == null) return;
		if (s.menu == null || s.menu.activeScreen != BuildMode.eDIPLOMACY) {
			// Hide the other panels before switching to diplomacy.
			s.hidePanels();

			// Select eDIPLOMACY
			if (s.menu != null) {
				s.menu.setScreen( BuildMode.eDIPLOMACY);
			}
			// The Navigator is told about the switch only when the screen actually changed.
			Navigator.getInstance().navigateTo(Navigator.ScreenType.DIPLOMACY);
		}

		// Close panels if open
		DiplomacyPanel3 dp = s.activePanel;
		if (dp != null && dp.visible) {
			dp.setVisible(false);
		}
		Panel bq = s.buildQueue;
		if (bq != null && bq.visible) bq.setVisible(false);
	}

	/**
	 * Shows the nation with the given id in diplomacy, unless it is already
	 * shown there, then leaves compact mode and hides the military panel.
	 */
	public static void focusProvince(int ownerColor) {
		MapScreen s = currentGame();
		// -1 means no nation, so the call changes nothing.
		if (s == null || ownerColor == -1) return;

		DiplomacyPanel3 dp = s.activePanel;
		if (dp == null) return;

		// Already open for this nation on the diplomacy screen: keep the selection.
		boolean alreadyShown = dp.visible && dp.selectedNation != null && dp.selectedNation.id == ownerColor &&
			s.menu != null && s.menu.activeScreen == BuildMode.eDIPLOMACY;

		if (!alreadyShown) {
			// Switches only for a color the world resolves to a player; for any other color the
			// call still leaves compact mode and hides the build queue.
			if (ownerColor != -1 && s.world != null && s.world.getPlayerByColor(ownerColor) != null) {
				s.confirmedId = ownerColor;
				s.showDiplomacy();
				// Records the nation as the Navigator's last selection, together with confirmedId
				// on the screen.
				Navigator.getInstance().lastSelectedId = ownerColor;
			}
		}

		// Leave compact mode
		if (dp.compact) {
			dp.compact = false;
			dp.clickPending = false;
			dp.expanded = false;
		}

		Panel bq = s.buildQueue;
		if (bq != null && bq.visible) bq.setVisible(false);
	}

	/** Marks a visible military panel for layout once and lays it out. */
	public static void dismissPrompt(MapScreen s) {
		MilitaryPanel p = s.buildQueue;
		// needsLayout acts as a guard: once it is set, later calls skip layoutChildren for as long
		// as it stays true.
		if (p != null && p.visible && !p.needsLayout) {
			p.needsLayout = true;
			p.layoutChildren();
		}
	}

	/** Lays out the current game's military panel, as dismissPrompt does for a given screen. */
	public static void closePopups() {
		MapScreen s = currentGame();
		if (s != null) dismissPrompt(s);
	}

	public static void openMilitary() {
		MapScreen s = currentGame();
		if (s == null) return;
		// Off the military screen this presses the military button; on it, eMILITARY is set again
		// only when the plan_attack widget is missing. The build queue is laid out in both cases.
		if (s.menu == null || s.menu.activeScreen != BuildMode.eMILITARY) {
			s.onMilitaryPressed();
		} else if (s.menu != null && s.menu.findWidget("plan_attack") == null) {
			s.menu.setScreen(BuildMode.eMILITARY);
		}
		dismissPrompt(s);
	}

    /** Opens the upgrades menu on the buildings tab and shows one upgrade. */
    public static void selectUpgrade(String tag) {
        MapScreen s = currentGame();
        if (s == null) return;
        CGSUpgradesMenu menu = s.upgradesMenu;
        if (menu == null) return;
        // Opens the upgrades menu when it is hidden or the menu is on another screen; the category
        // and item are then forced as well, in case the menu is already open elsewhere.
        if (!menu.visible || s.menu == null || s.menu.activeScreen != BuildMode.eUPGRADES) {
            s.openUpgrades(CGSUpgradesMenu.UpgradeCategory.BUILDINGS, CGSUpgradesMenu.UpgradeItem.UPGRADES);
        }
        if (menu.currentCategory != CGSUpgradesMenu.UpgradeCategory.BUILDINGS) {
            menu.setCategory(CGSUpgradesMenu.UpgradeCategory.BUILDINGS);
        }
        if (menu.currentItem != CGSUpgradesMenu.UpgradeItem.UPGRADES) {
            menu.setItem(CGSUpgradesMenu.UpgradeItem.UPGRADES);
        }
        var filter = menu.filterType;
        // Clears a selection whose filter is missing or names another upgrade, compared
        // case-insensitively, so that the requested upgrade can be shown.
        if (menu.hasSelection() && (filter == null || !filter.name().equalsIgnoreCase(tag))) {
            menu.clearFilter();
        }
        if (!menu.hasSelection()) {
            HashSet pendingIds = menu.pendingIds;
            // Pending ids are cleared and the list is refreshed only when no current entry has
            // this upgrade type.
            if (!pendingIds.isEmpty()) {
                // Keep the pending ids when the list already has this upgrade.
                boolean listed = false;
                if (menu.entries != null) {
                    for (int i = 0; i < menu.entries.size(); i++) {
                        CGSUpgradesMenu.UpgradeType type = menu.entries.get(i).type;
                        if (type != null && type.name().equalsIgnoreCase(tag)) {
                            listed = true;
                            break;
                        }
                    }
                }
                if (!listed) {
                    pendingIds.clear();
                    menu.refreshList();
                }
            }
            // Shows the upgrade only when no widget with the id upg_ plus the tag exists yet; for
            // example, tag FARM looks up upg_FARM.
            if (menu.findById("upg_".concat(tag)) == null) {
                menu.showUpgrade(tag);
            }
        }
    }

	/** Resumes the game clock once and shows a notice. */
	public static void resumeClock() {
		GameState gs = GameState.getInstance();
		// Any positive clockState returns at once, so the notice appears only on the call that
		// sets the state to 1.
		if (gs.clockState > 0) return;
		gs.clockState = 1;
		MapScreen s = MapScreen.instance;
		// Reads MapScreen.instance directly, so the notice is shown even while an overlay is
		// pending.
		if (s != null) s.showToast(LanguageManager.translate("tut_clock_resumed"));
	}

	/** Selects the technology-tree tab and switches to the epoch of one technology. */
	public static void selectTech(String id) {
		MapScreen s = currentGame();
		if (s == null) return;
		CGSUpgradesMenu menu = s.upgradesMenu;
		if (menu == null) return;
		if (!menu.visible || menu.currentCategory != CGSUpgradesMenu.UpgradeCategory.TECH_TREE) {
			s.openUpgrades(CGSUpgradesMenu.UpgradeCategory.TECH_TREE, CGSUpgradesMenu.UpgradeItem.UPGRADES);
		}
		// Returns if opening did not leave the menu on the tech tree.
		if (menu.currentCategory != CGSUpgradesMenu.UpgradeCategory.TECH_TREE) return;
		Technology selected = Technology.getById(id);
		// Falls back to the id without its prefix, so tech_bronze is looked up as bronze.
		if (selected == null && id.startsWith("tech_")) {
			selected = Technology.getById(id.substring("tech_".length()));
		}
		if (selected == null) return;

		// Only a change of epoch rebuilds the tree: scroll returns to the origin, and the tree is
		// rebuilt from that epoch's techs with the default layout at the current width.
		if (menu.currentEpoch != selected.epoch) {
			menu.currentEpoch = selected.epoch;
			menu.scrollX = 0f;
			menu.scrollY = 0f;
			menu.rebuildPending = true;
			menu.rebuildTree(CGSUpgradesMenu.techsForEpoch(selected.epoch), CGSUpgradesMenu.defaultLayout(), menu.getLayoutWidth());
			menu.refreshTree(null);
		}
	}

	/** Shows the result popup for an unresolved offer. */
	public static void showOffer(WarManager.War w) {
		MapScreen s = currentGame();
		// A null or already resolved war shows nothing.
		if (s == null || w == null || w.ended) return;
		// Not while a conference is open.
		if (s.conferenceState != null) return;
		// Not over the visible banner panel.
		if (s.bannerPanel != null && s.bannerPanel.visible) return;
		s.showResult(w);
	}
}

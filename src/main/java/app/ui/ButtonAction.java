/*
 * Runs one conference-dialog command, chosen by actionId, against the owning ConferenceDialog and,
 * through its host, the MapScreen. Most cases do nothing when the owner has no host. Cases 1 and 3
 * toggle an option and undo it when the screen's remainingSpace check fails. Case 2 moves the
 * pending-entry selection forward to the next entry that fits. The other cases adjust the tribute,
 * cycle the repartition mode, advance or reset the plan, clear the tile selection, step the
 * current entry, or change the level.
 */
package app.ui;

import app.editor.ConquestPlan;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.PixelSet;
import app.game.SoundManager;

import java.util.ArrayList;
import java.util.List;

public final class ButtonAction implements Runnable {
	public final int actionId;
	public final ConferenceDialog owner;

	public ButtonAction(final ConferenceDialog owner, final int actionId) {
		this.actionId = actionId;
		this.owner = owner;

	}

	@Override
	public final void run() {
		// Any actionId outside 0 to 12 falls to the default branch, changeLevel(2).
		switch (this.actionId) {
		case 0:
			if (this.owner.host != null) {
				this.owner.host.outer.updateAutoSelection();
			}
			break;
		case 1: {
			if (this.owner.host != null) {
				final MapScreen screen = this.owner.host.outer;
				final ConquestPlan realm = screen.conferenceState;
				if (realm != null && !realm.scoreHistory.isEmpty()) {
					realm.hasBonus = !realm.hasBonus;
					// Only switching on is checked: a leftover above 0.01 reverts the flag and
					// reports that leftover, while switching off always succeeds.
					if (realm.hasBonus) {
						float remaining = screen.remainingSpace(realm);
						if (remaining > 0.01F) {
							realm.hasBonus = false;
							screen.showConferenceDenied(remaining);
						}
					}
				}
			}
			break;
		}
		case 2: {
			if (this.owner.host != null) {
				final MapScreen screen = this.owner.host.outer;
				final ConquestPlan realm = screen.conferenceState;
				if (realm != null) {
					final ArrayList<NationInfo> territory = realm.pendingEntries;
					if (!territory.isEmpty()) {
						final int entryCount = territory.size();
						// With duplicate ids the first matching entry counts as current; -1 means
						// nothing is selected yet.
						int currentIndex = -1;
						for (int i = 0; i < entryCount; i++) {
							if (territory.get(i).id == realm.lastIndex) {
								currentIndex = i;
								break;
							}
						}
						// 現在の項目の次から、収まる項目を探す
						float minLeftover = Float.MAX_VALUE;
						// Each later entry is tried by writing its id into lastIndex. The first
						// one whose remaining space is at most 0.01 stays selected, and the method
						// returns at once.
						for (int j = currentIndex + 1; j < entryCount; j++) {
							realm.lastIndex = territory.get(j).id;
							final float remaining = screen.remainingSpace(realm);
							if (remaining <= 0.01F) {
								return;
							}
							minLeftover = Math.min(minLeftover, remaining);
						}
						// If no later entry fits, the selection is cleared. The denial message
						// appears only when the search began with no selection, so with ids 5, 7,
						// 9 and lastIndex 7, a failing 9 leaves lastIndex at -1 and shows nothing.
						realm.lastIndex = -1;
						if (currentIndex == -1 && minLeftover < Float.MAX_VALUE) {
							screen.showConferenceDenied(minLeftover);
						}
					}
				}
			}
			break;
		}
		case 3: {
			if (this.owner.host != null) {
				final MapScreen screen = this.owner.host.outer;
				final ConquestPlan realm = screen.conferenceState;
				if (realm != null && realm.defaultTerm == null) {
					realm.hasBonusFlag = !realm.hasBonusFlag;
					if (realm.hasBonusFlag) {
						float remaining = screen.remainingSpace(realm);
						if (remaining > 0.01F) {
							realm.hasBonusFlag = false;
							screen.showConferenceDenied(remaining);
						}
					}
				}
			}
			break;
		}
		case 4:
			this.owner.adjustTribute(-5);
			break;
		case 5: {
			final ConferenceDialog d = this.owner;
			// The mode cycles 0 → 1 → 2 → 0. Mode 0 forces the tribute to 0, and entering a
			// non-zero mode with a zero tribute starts it at 10.
			d.repartitionMode = (d.repartitionMode + 1) % 3;
			if (d.repartitionMode == 0) {
				d.tributePercent = 0;
			} else if (d.tributePercent == 0) {
				d.tributePercent = 10;
			}
			d.refreshControls();
			if (d.host != null) {
				final int count = d.repartitionMode;
				final int territoryCount = d.tributePercent;
				final MapScreen screen = d.host.outer;
				screen.clickCount = count;
				// The mode and tribute are copied into the screen's click counters only after
				// refreshControls has run.
				screen.clickCount2 = territoryCount;
				SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
			}
			break;
		}
		case 6:
			this.owner.adjustTribute(5);
			break;
		case 7: {
			final ConferenceDialog d = this.owner;
			if (d.host != null) {
				final ConquestPlan realm = d.realm;
				final MapScreen screen = d.host.outer;
				// This reads the dialog's own realm for the checks, but acts on the screen's
				// conferenceState. Any realm that is null, not multi-target or finished takes the
				// reset path instead.
				if (realm != null && realm.multiTarget && !realm.finished) {
					if (realm.isCurrentMain()) {
						final ConquestPlan realm2 = screen.conferenceState;
						if (realm2 != null) {
							realm2.root.covered.clear();
							// The root's coverage is replaced, not merged: it is cleared first,
							// then set to the current selection, then the plan advances.
							screen.conferenceState.root.covered.unionWith(screen.selectedCells);
							screen.conferenceState.advance();
							screen.loopSpeed = 0.0f;
							screen.done = false;
							SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
						}
					}
				} else {
					screen.resetMode();
				}
			}
			break;
		}
		case 8:
			if (this.owner.host != null) {
				this.owner.host.outer.confirmPending();
			}
			break;
		case 9: {
			if (this.owner.host != null) {
				final MapScreen screen = this.owner.host.outer;
				if (screen.conferenceState != null) {
					if (screen.hasOpenDialog()) {
						screen.showConferenceWaitMessage();
					} else {
						final PixelSet selected = screen.selectedCells;
						if (!selected.isEmpty() || !screen.clearedTiles.isEmpty()) {
							final List<ConquestPlan.PlanEntry> allEntries = screen.conferenceState.getEntries();
							// Each cleared tile is removed from every entry that covers it, and
							// each removal lowers that entry's extraUnits by one, never below
							// zero.
							for (final long cell : screen.clearedTiles) {
								for (int i = 0; i < allEntries.size(); i++) {
									final ConquestPlan.PlanEntry teemo = allEntries.get(i);
									if (teemo.covered.removePixel(cell)) {
										teemo.extraUnits = Math.max(0, teemo.extraUnits - 1);
									}
								}
							}
							screen.clearedTiles.clear();
							selected.clear();
							screen.conferenceState.root.covered.clear();
							screen.cityLayout.reset();
							// The root is refreshed with the now-empty selection, then each entry
							// with its remaining coverage.
							screen.refreshTileHighlight(screen.conferenceState.root, selected);
							for (int i = 0; i < allEntries.size(); i++) {
								screen.refreshTileHighlight(allEntries.get(i), allEntries.get(i).covered);
							}
							screen.refreshSelectionStats();
						}
					}
				}
			}
			break;
		}
		case 10: {
			if (this.owner.host != null) {
				final MapScreen screen = this.owner.host.outer;
				final ConquestPlan realm = screen.conferenceState;
				if (realm != null) {
					final List<ConquestPlan.PlanEntry> path = realm.getEntries();
					if (path.isEmpty()) {
						screen.current = null;
					} else {
						final int pathSize = path.size();
						final int currentIndex = screen.current == null ? -1 : path.indexOf(screen.current);
						final int nextIndex = currentIndex + 1;
						// Stepping runs null → first → … → last → null. A current entry not in the
						// list gives indexOf -1, so stepping restarts at the first entry.
						screen.current = nextIndex < pathSize ? path.get(nextIndex) : null;
					}
				}
				// The click sound plays whenever a host exists, even when there is no conference
				// state.
				SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
			}
			break;
		}
		case 11:
			this.owner.changeLevel(0);
			break;
		case 12:
			this.owner.changeLevel(1);
			break;
		default:
			this.owner.changeLevel(2);
		}
	}
}

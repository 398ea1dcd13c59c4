/*
 * Runs one of several tutorial actions on the shared GameState, MapScreen and TutorialManager,
 * chosen by kind. Kind 4 boosts the player's country and records what it added in tutorial fields.
 * Kind 1 later uses those fields and the saved gold and resource snapshot to undo the boost,
 * resets the tutorial and signs peace in wars involving the player. The other kinds focus the map,
 * show or start a conference for the front war, stop the tutorial, grant diplomacy points or set
 * up army planning. Kind 1 removes only what kind 4 recorded, so the two share the owner's
 * counters.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Map;

public final class CheatTask implements PendingAction {
	public final int kind;
	public final TutorialManager owner;

	/**
	 * kind selects the branch in run: values 0 to 8 have their own case, and any other value runs
	 * the army-planning branch.
	 */
	public CheatTask(TutorialManager owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch(this.kind) {
			case 0:
				GameActions.focusProvince(this.owner.targetId);
				return;
			case 1: {
				TutorialManager tutorial = this.owner;
				tutorial.paused = false;
				GameState state = GameState.getInstance();
				CountryState country = state.playerCountry;
				// restore the player's country to the values saved before the tutorial
				if (country != null && tutorial.initialized) {
					// Adding the difference sets gold to exactly startGold, e.g. gold 1200 with
					// startGold 500 adds -700.
					country.addGold(tutorial.startGold - country.getGold());
					for (Object item : tutorial.resourceSnapshot.entrySet()) {
						Map.Entry entry = (Map.Entry) item;
						// The same difference trick is used per resource key, adding snapshot
						// minus current so each amount ends at its saved value.
						country.addResourceAmount((String) entry.getKey(), (Long) entry.getValue() - country.getResourceAmount((String) entry.getKey()));
					}

					// focusIndex stays negative unless kind 4 captured the click power level, so
					// the level is restored only when it was saved; syncPlayerCountry then pushes
					// the change into the state.
					if (tutorial.focusIndex >= 0) {
						country.setClickPowerLevel(tutorial.focusIndex);
						state.syncPlayerCountry(country);
					}

					if (tutorial.startTime > 0L) {
						// startTime sums the infantry granted by kind 4, and the removal is
						// clamped to current infantry so the count never goes negative, e.g. 50000
						// granted with 30000 left removes 30000.
						country.addInfantry(-Math.min(tutorial.startTime, country.getInfantry()));
					}

					if (tutorial.unusedTime > 0L) {
						// unusedTime holds the artillery added by kind 4 and is taken back with
						// the same clamp.
						country.artillery -= Math.min(tutorial.unusedTime, country.artillery);
					}

					// Techs listed in upgradesToRestore are added back if missing and removed from
					// the research queue, so they are not left queued as well as researched.
					if (country.researchedTechs != null && !tutorial.upgradesToRestore.isEmpty()) {
						for (Object item : tutorial.upgradesToRestore) {
							String tech = (String) item;
							if (!country.researchedTechs.contains(tech)) {
								country.researchedTechs.add(tech);
								if (country.researchQueue != null) {
									country.researchQueue.remove(tech);
								}
							}
						}

						// researchedTechs was edited in place, so the fields derived from it are
						// reset here.
						country.researchedTechsNormalized = null;
						country.lastResearchedTechsSize = -1;
					}
				}

				tutorial.reset();
				state.speed = 1;
				state.paused = false;
				state.dirty = false;
				MapScreen screen = MapScreen.instance;
				if (screen != null) {
					screen.dirty = false;
				}

				WarManager warManager = state.warManager;
				if (warManager != null && screen != null) {
					int playerColorKey = screen.playerColorKey;
					// A copy is iterated so that signPeace can change warManager.wars without
					// disturbing the loop.
					for (WarManager.War war : new ArrayList<>(warManager.wars)) {
						if (war != null && !war.ended) {
							NationInfo from = war.from;
							if (from != null) {
								NationInfo to = war.to;
								// Peace is signed only in ongoing wars where either side has the
								// player's color key; a war with a missing side is skipped.
								if (to == null || from.id != playerColorKey && to.id != playerColorKey) {
									continue;
								}
								warManager.signPeace(war, 8);
							}
						}
					}
				}

				WarBalance.markRunBroken("cleanrun_r_tutorial_world");
				return;
			}
			case 2:
				this.owner.stop();
				return;
			case 3: {
				CountryState country = GameState.getInstance().playerCountry;
				if (country != null) {
					// Kind 3 grants 10 diplomacy points when a player country exists and always
					// clears the pending steps.
					country.addDiplomacyPoints(10L);
				}

				this.owner.pendingSteps.clear();
				return;
			}
			case 4: {
				TutorialManager tutorial = this.owner;
				GameState state = GameState.getInstance();
				CountryState country = state.playerCountry;
				if (country != null) {
					// The original click power level and nation strength are captured only while
					// still negative, so running kind 4 again keeps the first values that kind 1
					// relies on.
					if (tutorial.focusIndex < 0) {
						tutorial.focusIndex = country.getClickPowerLevel();
					}

					MapScreen screen = MapScreen.instance;
					WarManager warManager = state.warManager;
					if (tutorial.baselineStrength < 0 && screen != null && warManager != null) {
						NationInfo nation = warManager.getPlayerByColor(screen.playerColorKey);
						if (nation != null) {
							tutorial.baselineStrength = nation.strength;
						}
					}

					country.setClickPowerLevel(Math.max(50, country.getClickPowerLevel()));
					state.syncPlayerCountry(country);
					// The top-up adds a flat 50000 rather than filling up to 50000, so 20000
					// becomes 70000 and startTime grows by 50000. Manpower is set to 100000
					// without being recorded, so kind 1 does not revert it.
					if (country.getInfantry() < 50000L) {
						country.addInfantry(50000L);
						tutorial.startTime += 50000L;
					}

					if (country.artillery < 100L) {
						country.artillery += 100L;
						tutorial.unusedTime += 100L;
					}

					if (country.manpower < 100000L) {
						country.manpower = 100000L;
					}
				}

				return;
			}
			case 5: {
				GameState state = GameState.getInstance();
				// Kind 5 lowers any speed above 1 back to 1 before showing the offer; kind 6 shows
				// it without touching the speed.
				if (state.speed > 1) {
					state.speed = 1;
				}

				GameActions.showOffer(this.owner.findFrontEntry());
				return;
			}
			case 6:
				GameActions.showOffer(this.owner.findFrontEntry());
				return;
			case 7: {
				MapScreen screen = MapScreen.instance;
				WarManager.War war = this.owner.findFrontEntry();
				if (screen != null && war != null && !war.ended) {
					screen.dirty = true;
					screen.hidePanels();
					screen.startConference(war);
					GameState state = GameState.getInstance();
					// If startConference leaves conferenceState null, the war is ended directly
					// with signPeace, using the same argument 8 as kind 1.
					if (screen.conferenceState == null) {
						WarManager warManager = state.warManager;
						if (warManager != null) {
							warManager.signPeace(war, 8);
						}
					}
				}

				return;
			}
			case 8: {
				MapScreen screen = MapScreen.instance;
				if (screen != null) {
					GameActions.returnToMap();
					GameActions.dismissPrompt(screen);
					int targetProvince = this.owner.targetProvince;
					// -1 means no target province, in which case the map is not scrolled.
					if (targetProvince != -1) {
						screen.ensureVisible(targetProvince);
					}
				}

				return;
			}
			default: {
				TutorialManager tutorial = this.owner;
				GameActions.openMilitary();
				GameActions.closePopups();
				MapScreen screen = MapScreen.instance;
				if (screen != null) {
					GameState state = GameState.getInstance();
					MapScreen current = MapScreen.instance;
					WarManager warManager = state.warManager;
					int targetProvince;
					boolean reachable;
					// With a war manager, a screen and a target province, reachability comes from
					// canReachWithUnit; otherwise it falls back to at least one army-plan route
					// from countRoutesTo(1, ...), the same test PlayerActionCondition uses.
					if (warManager != null && current != null && (targetProvince = tutorial.targetProvince) != -1) {
						reachable = warManager.canReachWithUnit(current.playerColorKey, targetProvince);
					} else {
						CountryState country = GameState.getInstance().playerCountry;
						reachable = country != null && country.armyPlans != null && WarBalance.countRoutesTo(1, country.armyPlans) > 0;
					}
					// start army planning from scratch if nothing can reach the target yet
					if (!reachable && screen.armyPlanMode == -1) {
						screen.armyPlanMode = 1;
						screen.armyPlanStep = 0;
						screen.armyPlanFrom.count = 0;
						screen.armyPlanTo.count = 0;
						screen.armyPlanFromSet = false;
						screen.armyPlanToSet = false;
						screen.armyPlanFromProvince = -1;
						screen.armyPlanToProvince = -1;
						screen.armyPlanDragging = false;
						screen.armyPlanProgress = 0.0F;
					}
				}
				return;
			}
		}
	}
}

/*
 * Checks that tutorial steps poll through isSatisfied, with kind choosing the check. The front-war
 * kinds also report true when there is no screen, no front war or the war has ended, so a missing
 * target counts as done.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.WarManager;

public final class PlayerActionCondition implements Analytics.Condition {
	public final int kind;

	public final TutorialManager owner;

	public PlayerActionCondition(TutorialManager owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public boolean isSatisfied() {
		switch (this.kind) {
			case 0: {
				MapScreen screen = MapScreen.instance;
				WarManager.War war = this.owner.findFrontEntry();
				// Kind 0 also passes once a conference is open or the pointer hits the war.
				return screen == null || war == null || war.ended || screen.conferenceState != null || screen.isPointerHit(war);
			}
			case 2: {
				MapScreen screen = MapScreen.instance;
				WarManager.War war = this.owner.findFrontEntry();
				return screen == null || war == null || war.ended || screen.conferenceState != null;
			}
			case 3: {
				MapScreen screen = MapScreen.instance;
				WarManager.War war = this.owner.findFrontEntry();
				// && binds tighter than ||, so apart from the war checks, kind 3 needs an open
				// conference with at least one selected cell.
				return screen == null || war == null || war.ended || screen.conferenceState != null && screen.selectedCells.size() > 0;
			}
			case 4: {
				WarManager.War war = this.owner.findFrontEntry();
				return war == null || war.ended;
			}
			// Kind 1 and any kind above 4 use a reachability test: a unit can reach the target
			// province, or, without a war manager, screen or target, at least one army-plan route
			// exists. This matches CheatTask's army-planning branch.
			default: {
				TutorialManager tutorial = this.owner;
				GameState state = GameState.getInstance();
				MapScreen screen = MapScreen.instance;
				WarManager warManager = state.warManager;
				if (warManager != null && screen != null) {
					int targetProvince = tutorial.targetProvince;
					if (targetProvince != -1) {
						return warManager.canReachWithUnit(screen.playerColorKey, targetProvince);
					}
				}

				CountryState country = GameState.getInstance().playerCountry;
				return country != null && country.armyPlans != null && WarBalance.countRoutesTo(1, country.armyPlans) > 0;
			}
		}
	}
}

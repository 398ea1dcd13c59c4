/*
 * Takes the acting country out of its alliance. The request fails with a logged message when the
 * country cannot be resolved, is not allied, or is itself the alliance leader. Otherwise relations
 * between it and the leader drop on both sides, and all three alliance fields on the country are
 * cleared.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class LeaveAllianceAction
		extends InputAction {
	@Override
	public String describe() {
		return "LeaveAlliance()";
	}

	@Override
	public void execute(GameState gs) {
		CountryState src = this.resolveSourceCountry(gs);
		if (src == null) {
			AppSupport.platformConfig.log("LeaveAllianceAction",
					"FAILED: resolveSourceCountry returned null");
			return;
		}
		if (!src.isAlly()) {
			AppSupport.platformConfig.log("LeaveAllianceAction",
					"FAILED: " + src.getName() + " is not in an alliance");
			return;
		}
		String leader = src.getAllianceLeaderName();
		// A leader cannot use this path; a null leader name skips both this check and the relation
		// penalty below, so the alliance is still left.
		if (leader != null && leader.equals(src.getName())) {
			AppSupport.platformConfig.log("LeaveAllianceAction",
					"FAILED: " + src.getName() + " is the leader, cannot leave (must disband or be usurped)");
			return;
		}
		if (leader != null) {
			// The penalty is uneven: the leader's view of the leaver drops by 40, the leaver's
			// view of the leader by 20. Nothing changes if the leader name no longer maps to a
			// country.
			CountryState leaderState = gs.countriesByName.get(leader);
			if (leaderState != null) {
				leaderState.modifyAiRelation(src.getName(), -40);

				src.modifyAiRelation(leader, -20);
			}
		}
		// The flag, the ally name and the alliance name are all reset, so no stale alliance label
		// stays on the country.
		src.setAlly(false);
		src.setAllyOfCountryName(null);
		src.allianceName = null;
		AppSupport.platformConfig.log("LeaveAllianceAction",
				"SUCCESS: " + src.getName() + " left their alliance");
	}

	public LeaveAllianceAction() {
	}

	public LeaveAllianceAction(int playerId) {
		this.playerId = playerId;
	}
}

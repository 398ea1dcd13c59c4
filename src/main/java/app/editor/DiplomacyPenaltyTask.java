/*
 * Reads both countries from the GameState singleton when run, not at construction, so the penalty
 * applies to whatever state is current at that moment.
 */
package app.editor;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

/**
 * Applies the diplomacy penalty for an action against a nation: optionally runs the
 * alliance helper on the target and releases it from puppetry, then charges the
 * player 500 diplomacy points and lowers the target's relation by 50.
 */
public final class DiplomacyPenaltyTask implements Runnable {
	public final NationInfo target;
	public final boolean clearRegion;
	public final boolean endPuppetry;

	public DiplomacyPenaltyTask(NationInfo target, boolean clearRegion, boolean endPuppetry) {
		this.target = target;
		this.clearRegion = clearRegion;
		this.endPuppetry = endPuppetry;
	}

	@Override public void run() {
		CountryState player = GameState.getInstance().playerCountry;
		CountryState cs = GameState.getInstance().countries.get(target.name);
		// If target.name has no entry, cs is null and every target-side step is skipped, but
		// the player is still charged.
		if (clearRegion && cs != null) {
			AllianceHelper.clearLeader(0, cs);
		}
		if (endPuppetry && cs != null) {
			cs.isPuppet          = false;
			cs.puppetMasterName  = null;
		}
		// Charge the player and worsen the target's relation.
		if (player != null) player.addDiplomacyPoints(-500L);
		if (cs != null)     cs.syncPlayerRelation(-50);
	}
}

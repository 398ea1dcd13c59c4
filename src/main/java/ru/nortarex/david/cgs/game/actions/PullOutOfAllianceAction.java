/*
 * Spends the acting country's influence held in a target country to pull that target out of its
 * alliance. AllianceHelper first decides whether the move is blocked and how much influence it
 * costs. The leader and bloc title are captured, and then the target leaves through
 * AllianceInviteAction.leaveWithConsequences. Afterwards the influence is charged, an alliance ban
 * is set, and the former leader's relation with the source is lowered. Sound and toast feedback
 * run only for the unpaused local player; every outcome is logged when platform config exists.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import app.game.SoundManager;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Pull a country out of its alliance for influence. The target gets an alliance
 * ban and the alliance leader's relation with the source drops.
 */
public class PullOutOfAllianceAction extends InputAction {
	public String targetCountryName;

	/** Length of the target's alliance ban, in days. */
	static final int BAN_DAYS = 730;
	/** Relation drop of the alliance leader towards the source. */
	static final int RELATION_PENALTY = 20;

	public PullOutOfAllianceAction() {
	}

	public PullOutOfAllianceAction(int playerId, String targetCountryName) {
		this.playerId = playerId;
		this.targetCountryName = targetCountryName;
	}

	@Override
	public void execute(GameState gameState) {
		if (gameState == null || gameState.countriesByName == null) return;
		CountryState source = resolveSourceCountry(gameState);
		CountryState target = targetCountryName != null
				? gameState.countriesByName.get(targetCountryName) : null;
		// sound and toast only for the local player's own action
		boolean sound = source != null && source == gameState.playerCountry && !gameState.paused;

		// Everything after this line dereferences source and target, and is reached only when no
		// block reason is returned.
		String blocked = AllianceHelper.getPullOutBlockReason(gameState, source, target);
		if (blocked != null) { deny(sound, blocked); return; }

		int price = AllianceHelper.getRelationFactor(target);
		int influence = target.getInfluence(source.getName());
		// Example: 12 influence against a price of 20 is refused with "no influence 12/20", and no
		// state changes.
		if (influence < price) {
			deny(sound, "no influence " + influence + "/" + price);
			return;
		}

		// The leader is read before leaving, while the target is still linked to its alliance;
		// after leaveWithConsequences it could no longer be found.
		CountryState leader = AllianceHelper.getAllianceLeader(target);
		// capture the alliance (bloc) name BEFORE leaving — for the message
		String bloc = AllianceInviteAction.blocTitle(leader, 0);

		// The target leaves before influence is charged, but the influence value used was read
		// earlier, so the charge is based on the amount held before leaving.
		AllianceInviteAction.leaveWithConsequences(gameState, target, 0);

		// Example: with price 20 and influence 35, 15 remains. The ban runs to currentDay plus 730
		// days; on day 100 that is day 830, unless an existing ban ends later.
		target.setInfluence(source.getName(), influence - price);
		// the ban never shortens an already longer one
		target.allianceBanUntilDay = Math.max(target.allianceBanUntilDay, gameState.day + BAN_DAYS);

		// the alliance leader's relation with the source drops
		if (leader != null && leader != source && leader != target) {
			// The penalty is skipped when the leader is the source itself or the departing target.
			leader.modifyAiRelation(source.getName(), -RELATION_PENALTY);
			// The displayed player relation is synced only when the action is the local player's
			// own.
			if (sound) leader.syncPlayerRelation(leader.getAiRelation(source.getName()));
		}

		if (AppSupport.platformConfig != null)
			AppSupport.platformConfig.log("PullOutOfAlliance", describe() + " OK: "
					+ target.getName() + " left the alliance led by "
					+ (leader != null ? leader.getName() : "?") + " for "
					+ price + " influence");

		if (sound) {
			sfx(SoundManager.SoundEffect.UPGRADE_LEVELUP);
			AllianceInviteAction.AllianceManagerToast.show(
					LanguageManager.format("dip_pullout_done",
							target.getLocalizedName(), bloc));
		}
	}

	/**
	 * A denial changes no state; it only gives optional feedback and writes a log line.
	 */
	private void deny(boolean sound, String reason) {
		if (sound) sfx(SoundManager.SoundEffect.DENIED);
		if (AppSupport.platformConfig != null)
			AppSupport.platformConfig.log("PullOutOfAlliance", describe() + " refused: " + reason);
	}

	/** Plays a sound effect; failures are ignored. */
    private static void sfx(SoundManager.SoundEffect e) {
        // Without platform config or an audio handler, nothing is played.
        if (AppSupport.platformConfig == null || AppSupport.audioHandler == null) return;
        try { SoundManager.getInstance().play(e); } catch (Exception ignored) {}
    }

	@Override
	public String describe() {
		StringBuilder b = new StringBuilder("PullOutOfAlliance(target=");
		return Align.appendPart(targetCountryName, ")", b);
	}
}

/*
 * Signs or breaks a non-aggression pact between the acting country and a named target. Breaking
 * needs an active pact on either side; it removes both records and lowers relations by 40 each
 * way. Signing refuses when a pact already exists, the countries share a border, or they are in
 * the same alliance. It also needs enough diplomacy points, then relation 30 or a pre-approved
 * package, with an accepted bribe as a fallback for AI targets. A separate static routine makes
 * countries drop claims on pact partners they get along with and tells the local player.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.MapScreen;
import app.editor.WarManager;

import com.badlogic.gdx.backends.android.b_2;

import java.util.Map;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

public class NonAggressionPactAction
		extends InputAction {
	public String targetCountryName;
	public boolean breaking;
	/**
	 * Gold offered to an AI target that would otherwise refuse.
	 */
	public long goldBribe;
	public static final int PACT_DURATION_DAYS = 1095;

	public static final int PACT_RELATION_REQ = 30;

	public static final int PACT_DP_COST_BASE = 35;

	public static final int PACT_BREAK_REL_PENALTY = 40;

	public static final int PACT_RECONCILE_RELATION = 0;

	public NonAggressionPactAction() {
	}

	public NonAggressionPactAction(int playerId, String targetCountryName, boolean breaking) {
		this(playerId, targetCountryName, breaking, 0L);
	}

	public NonAggressionPactAction(int playerId, String targetCountryName, boolean breaking, long goldBribe) {
		this.playerId = playerId;
		this.targetCountryName = targetCountryName;
		this.breaking = breaking;
		this.goldBribe = goldBribe;
	}

	/**
	 * Cost is 35 times the signer's diplomacy multiplier, rounded, e.g. 0.8 gives 28; a null
	 * signer pays 35.
	 */
	public static long signCost(CountryState signer) {
		if (signer == null) {
			return 35L;
		}
		return Math.round(signer.getDiplomacyCostMultiplier() * 35.0f);
	}

	/**
	 * Reads the relation held by the AI side: a human src is judged by how dst sees it.
	 */
	private static int pairRelation(GameState gs, CountryState src, CountryState dst) {
		if (gs.isHumanControlled(src.getName())) {
			return dst.getAiRelation(src.getName());
		}
		return src.getAiRelation(dst.getName());
	}

	@Override
	public String describe() {
		return "NonAggressionPact(target=" + this.targetCountryName + ", breaking=" + this.breaking + ")";
	}

	@Override
	public void execute(GameState gs) {
		CountryState src = this.resolveSourceCountry(gs);
		if (src == null) {
			return;
		}
		CountryState dst = gs.countriesByName.get(this.targetCountryName);
		if (dst == null || dst == src) {
			return;
		}
		String srcName = src.getName();
		String dstName = dst.getName();
		int today = gs.day;
		// Break only if either side still records an active pact for today.
		if (this.breaking) {
			if (!src.hasNonAggressionPactWith(dstName, today)
					&& !dst.hasNonAggressionPactWith(srcName, today)) {
				return;
			}
			src.removeNonAggressionPact(dstName);
			// Both sides lose their record so neither keeps a one-sided pact.
			dst.removeNonAggressionPact(srcName);

			dst.modifyAiRelation(srcName, -40);

			// Copies dst's new view of src into the player relation after the penalty.
			dst.syncPlayerRelation(dst.getAiRelation(srcName));

			src.modifyAiRelation(dstName, -40);
			b_2 log = AppSupport.platformConfig;
			if (log != null) {
				log.log("InputAction", this.describe());
			}
			return;
		}
		if (src.hasNonAggressionPactWith(dstName, today)
				|| dst.hasNonAggressionPactWith(srcName, today)) {
			return;
		}
		WarManager wm = gs.warManager;
		if (wm != null) {
			int srcId = wm.findNameId(srcName);
			int dstId = gs.warManager.findNameId(dstName);
			// Bordering countries cannot sign; an unknown id skips this check.
			if (srcId != -1 && dstId != -1 && gs.warManager.hasBorder(srcId, dstId)) {
				return;
			}
		}
		if (src.isInSameAlliance(dstName, gs.countriesByName)) {
			return;
		}
		long cost = NonAggressionPactAction.signCost(src);
		if (src.getDiplomacyPoints() < cost) {
			return;
		}
		int relation = dst.getAiRelation(srcName);
		// Acceptance uses the target's view of the signer, e.g. relation 30 passes and 29 fails
		// unless a package was approved.
		boolean accepted = this.packageApproved || relation >= 30;
		// an AI partner may still accept when paid enough
		if (!accepted && this.goldBribe > 0L && !gs.isHumanControlled(dstName) && gs.aiBrain != null
				&& AiBrain.isAllianceCandidate(dst, src, 30, this.goldBribe)
				&& src.spendGold(this.goldBribe)) {
			dst.addGold(this.goldBribe);
			accepted = true;
		}
		if (!accepted) {
			return;
		}
		// Diplomacy points are paid only after the target accepts.
		src.addDiplomacyPoints(-cost);
		// Both sides get the same expiry, 1095 days from today.
		int expiryDay = today + 1095;
		src.setNonAggressionPact(dstName, expiryDay);
		dst.setNonAggressionPact(srcName, expiryDay);
		InstitutionRules.addTempo(src, 4, 30);
		src.recordAgreement(gs, "pact", dstName, null, 0L, 0L, 1095, this.treatyId);
		dst.recordAgreement(gs, "pact", srcName, null, 0L, 0L, 1095, this.treatyId);

		// Signing raises relations by 5 on both sides, mirroring the break path.
		dst.modifyAiRelation(srcName, 5);

		dst.syncPlayerRelation(dst.getAiRelation(srcName));

		src.modifyAiRelation(dstName, 5);
		b_2 log = AppSupport.platformConfig;
		if (log != null) {
			log.log("InputAction", this.describe());
		}
	}

	/**
	 * For each active pact partner of other: if other's justification target or one of its
	 * casus-belli targets is that partner's id, and their relation is above 0, the claim is
	 * settled. The local player is told, and a log line is written when logging is available.
	 */
	public static void settleClaimsUnderPact(GameState gs, CountryState other, int dayNow) {
		Map<String, Integer> npa = other.nonAggressionPacts;
		if (npa == null || npa.isEmpty()) {
			return;
		}
		Map<Integer, Integer> cb = other.casusBelliTargets;
		boolean hasAnyClaim = cb != null && !cb.isEmpty();
		// Nothing to settle when there is no justification target (-1) and no casus-belli entries.
		if (other.justificationTargetColorKey == -1 && !hasAnyClaim) {
			return;
		}
		WarManager wm = gs.warManager;
		if (wm == null) {
			return;
		}
		for (String partnerName : other.nonAggressionPacts.keySet()) {
			CountryState partner;
			if (!other.hasNonAggressionPactWith(partnerName, dayNow)) {
				continue;
			}
			int tid = wm.findNameId(partnerName);
			if (tid == -1) {
				continue;
			}
			boolean onPartner = other.justificationTargetColorKey == tid;
			// The map is read again here because settling a grievance may change it during the
			// loop.
			if (!onPartner && (cb = other.casusBelliTargets) != null && cb.containsKey(tid)) {
				onPartner = true;
			}
			if (!onPartner || (partner = gs.countriesByName.get(partnerName)) == null
					|| NonAggressionPactAction.pairRelation(gs, other, partner) <= 0) {
				continue;
			}
			other.settleGrievancesWith(tid);
			NonAggressionPactAction.tellLocalPlayer(gs, other, partner);
			b_2 l = AppSupport.platformConfig;
			if (l == null)
				continue;
			l.log("Pact", other.getName() + " drops its claim on "
					+ partnerName + " (pact, good relations)");
		}
	}

	/**
	 * Shows a toast only when the local player's country is one of the two, worded by which side
	 * dropped the claim; suppressed notices, no player country or no screen show nothing.
	 */
	private static void tellLocalPlayer(GameState gs, CountryState other, CountryState partner) {
		if (gs.suppressLocalNotices) {
			return;
		}
		CountryState me = gs.playerCountry;
		MapScreen screen = MapScreen.instance;
		if (me == null || screen == null) {
			return;
		}
		if (other == me) {
			screen.showToast(LanguageManager.format("dip_pact_claim_dropped_own",
					partner.getLocalizedName()));
		} else if (partner == me) {
			screen.showToast(LanguageManager.format("dip_pact_claim_dropped_us",
					other.getLocalizedName()));
		}
	}
}

/*
 * Lets the initiating country spend influence it holds inside a source country to make that
 * country declare war on a target. execute runs a chain of checks first: war manager present, no
 * self-targeting, no existing war, both countries known, enough influence. Only then does it
 * deduct 30 influence and call declareWar. If no war is returned, it restores the influence. Every
 * outcome is left in the transient success and resultMessage fields, which callers can read after
 * execute returns.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Proxy war: the initiator spends influence so that the source country declares
 * war on the target.
 */
public class ProxyWarAction extends InputAction {
	/**
	 * This key is used only in the self-target check and in describe; the initiator's CountryState
	 * comes from resolveSourceCountry.
	 */
	public int playerColorKey;
	/** The country that declares the war. */
	public int sourceColorKey;
	public int targetColorKey;

	/** Outcome of the last execution. */
	public transient boolean success;
	/**
	 * Being transient, these results are excluded from Java serialization and describe only the
	 * most recent local execution.
	 */
	public transient String resultMessage;

	public ProxyWarAction() {
	}

	public ProxyWarAction(int playerId, int playerColorKey, int sourceColorKey, int targetColorKey) {
		this.playerId = playerId;
		this.playerColorKey = playerColorKey;
		this.sourceColorKey = sourceColorKey;
		this.targetColorKey = targetColorKey;
	}

	@Override
	public void execute(GameState gameState) {
		CountryState s;
		WarManager wm = gameState.warManager;
		if (wm == null) {
			success = false;
			resultMessage = LanguageManager.translate("action_no_warmgr");
			return;
		}
		// This refuses a country fighting itself, and refuses proxying a war against the
		// initiator's own color key.
		if (sourceColorKey == targetColorKey || playerColorKey == targetColorKey) {
			success = false;
			resultMessage = LanguageManager.translate("action_war_self");
			return;
		}
		if (wm.hasBorder(sourceColorKey, targetColorKey)) {
			// Already at war — nothing to proxy.
			success = false;
			resultMessage = LanguageManager.translate("action_already_war");
			return;
		}

		NationInfo source = wm.getPlayerByColor(sourceColorKey);
		if (source == null) {
			success = false;
			resultMessage = LanguageManager.translate("action_unknown_target");
			return;
		}
		// An unknown source and an unknown target produce the same message key.
		if (wm.getPlayerByColor(targetColorKey) == null) {
			success = false;
			resultMessage = LanguageManager.translate("action_unknown_target");
			return;
		}

		CountryState initiator = resolveSourceCountry(gameState);
		s = gameState.countriesByName.get(source.name);
		// If the source nation has no matching CountryState, the action fails without setting a
		// message and without writing the log line.
		if (initiator == null || s == null) {
			success = false;
			return;
		}

		// Cost: influence the initiator holds in the source country
		int cost = 30;
		int currentInfluence = s.getInfluence(initiator.getName());
		// Example: 25 influence is less than the cost of 30, so the action is refused and nothing
		// is deducted; with 45, 15 would remain.
		if (currentInfluence < cost) {
			success = false;
			resultMessage = LanguageManager.translate("proxy_war_not_enough_influence");
			return;
		}

		// Influence is charged before declareWar, so the failure branch can restore exactly the
		// saved currentInfluence.
		s.setInfluence(initiator.getName(), currentInfluence - cost);
		WarManager.War w = wm.declareWar(sourceColorKey, targetColorKey, null, false);

		if (w != null) {
			success = true;
			// The placeholders {0} and {1} are filled with the source's and the declared war's
			// target display names.
			resultMessage = LanguageManager.translate("proxy_war_declared")
					.replace("{0}", source.getDisplayName())
					.replace("{1}", w.to.getDisplayName());
		} else {
			// Refund if war declaration failed
			s.setInfluence(initiator.getName(), currentInfluence);
			success = false;
			resultMessage = LanguageManager.translate("action_no_shared_border");
		}
		// Only outcomes that reach declareWar are logged; earlier refusals return without logging.
		Align.logLine(new StringBuilder().append(describe()).append(" → "), resultMessage,
				AppSupport.platformConfig, "InputAction");
	}

	@Override
	public String describe() {
		StringBuilder b = new StringBuilder("ProxyWar(initiator=");
		// All three keys are written in hex, separated by the labels.
		LayoutMath.appendHex(playerColorKey, " source=", b);
		LayoutMath.appendHex(sourceColorKey, " target=", b);
		b.append(Integer.toHexString(targetColorKey));
		return b.append(")").toString();
	}
}

/*
 * Spends the issuing country's diplomacy points on one of three actions toward a named target.
 * Each branch charges diplomacyCost only if the balance covers it. Improving relations raises both
 * sides' AI relation by 1 and adds institution tempo, and worsening lowers both by 1. An espionage
 * click only pays. Epoch progress is granted when the balance covered the cost.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;

/**
 * Player spends diplomacy points on a diplomacy action towards another country.
 */
public class DiplomacyAction extends InputAction {

	public enum DiplomacyType {
		IMPROVE_RELATIONS,
		ESPIONAGE_CLICK,
		WORSEN_RELATIONS
	}

	public DiplomacyType type;
	public String targetCountryName;
	/**
	 * Price supplied by the caller and compared with the balance as is.
	 */
	public long diplomacyCost;

	public DiplomacyAction() {
	}

	public DiplomacyAction(int playerId, DiplomacyType type, String targetCountryName, long diplomacyCost) {
		this.playerId = playerId;
		this.type = type;
		this.targetCountryName = targetCountryName;
		this.diplomacyCost = diplomacyCost;
	}

	@Override
	public void execute(GameState state) {
	GameState game = state;
	CountryState from = resolveSourceCountry(state);

	if (from == null) return;

	CountryState target = game.countries.get(targetCountryName);
	if (target == null) return;
	// paid is taken before the switch, so it reflects whether the balance covered the cost at the
	// start. Epoch progress relies on it rather than on the balance after payment, which may then
	// be below the cost.
	boolean paid = from.getDiplomacyPoints() >= diplomacyCost;

	switch (type) {
		case IMPROVE_RELATIONS:
			if (from.getDiplomacyPoints() >= diplomacyCost) {
				from.addDiplomacyPoints(-diplomacyCost);
				// Improving relations with AI
				target.modifyAiRelation(from.getName(), 1);
				from.modifyAiRelation(target.getName(), 1);
				InstitutionRules.addTempo(from, 4, 3);
			}
			break;
		case WORSEN_RELATIONS:
			if (from.getDiplomacyPoints() >= diplomacyCost) {
				from.addDiplomacyPoints(-diplomacyCost);
				// Worsening relations with AI
				target.modifyAiRelation(from.getName(), -1);
				from.modifyAiRelation(target.getName(), -1);
			}
			break;
		case ESPIONAGE_CLICK:
			if (from.getDiplomacyPoints() >= diplomacyCost) {
				from.addDiplomacyPoints(-diplomacyCost);
			}
			break;
	}

	AppSupport.platformConfig.log("InputAction", describe());

	EpochManager em = EpochManager.getInstance();
	if (paid) em.addProgress(2.0f, 3); // Epoch progress for diplomacy action
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("Diplomacy(").append(type).append(" target=").append(targetCountryName);
		sb.append(" cost=").append(diplomacyCost).append(")");
		return sb.toString();
	}
}

/*
 * Lets the issuing country demand gold from a named target for a fixed 5 diplomacy points. After
 * the inputs, points and diplomacy block are checked, the target's AI must approve unless
 * packageApproved is set. The transfer is then capped at the gold the target holds. Both sides
 * record the agreement with the amount actually moved.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Player demands gold from another country.
 */
public class DemandGoldAction extends InputAction {

	public static final long DEMAND_DP_COST = 5L;
	public String targetCountryName;
	public long amount;

	public DemandGoldAction() {
	}

	public DemandGoldAction(int playerId, String targetCountryName, long amount) {
		this.playerId = playerId;
		this.targetCountryName = targetCountryName;
		this.amount = amount;
	}

	@Override
	public void execute(GameState state) {
	GameState game = state;
	// Zero or negative amounts are rejected, so a demand can never move gold toward the target.
	if (game == null || targetCountryName == null || amount <= 0) {
		return;
	}

	CountryState from = resolveSourceCountry(state);
	CountryState target = game.countries.get(targetCountryName);

	if (from == null || target == null || target == from) {
		return;
	}

	// Проверка: достаточно ли дипломатических очков
	long diplomacyCost = DEMAND_DP_COST; // Стоимость требования золота
	if (from.getDiplomacyPoints() < diplomacyCost) {
		return; // Недостаточно DP
	}

	if (game.isDiplomacyBlocked(targetCountryName)) {
		return;
	}

	// AI цели решает, уступить ли требование.
	if (!packageApproved && (game.aiBrain == null || !AiBrain.approvesGoldDemand(amount, target, from))) {
		return;
	}

	long gold = target.getGold();

	// Требуем не больше, чем есть
	long actualAmount = Math.min(amount, Math.max(0, gold));
	if (actualAmount <= 0) {
		return;
	}

	// Передаём золото
	from.addDiplomacyPoints(-diplomacyCost);
	target.addGold(-actualAmount);
	from.addGold(actualAmount);

	// Записываем для обоих игроков
	from.recordAgreement(game, "gold_received", target.getName(), null, actualAmount, 0, 0, this.treatyId);
	target.recordAgreement(game, "gold_given", from.getName(), null, actualAmount, 0, 0, this.treatyId);

	if (AppSupport.platformConfig != null) AppSupport.platformConfig.log("InputAction", describe());
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("DemandGold(target=").append(targetCountryName);
		sb.append(" amount=").append(amount).append(")");
		return sb.toString();
	}
}

/*
 * Asks a partner country to go to war with a third country, at a cost of 25 diplomacy points to
 * the requester. execute resolves the three countries by name and checks the points, the diplomacy
 * block, AI approval (unless packageApproved is set) and the war manager's name ids. It returns
 * silently on any failure. Points are deducted only after declareWar returns a War, and the
 * agreement is then recorded on both requester and partner under the same treatyId.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Requests a partner country to declare war on a third country.
 */
public class DeclareWarOn3rdAction extends InputAction {

	/**
	 * Fixed price of one request. It is checked before any state changes and subtracted only after
	 * the war is declared.
	 */
	public static final long WAR_REQUEST_DP_COST = 25L;
	public String partnerCountryName;
	public String targetCountryName;

	public DeclareWarOn3rdAction() {
	}

	public DeclareWarOn3rdAction(int playerId, String partnerCountryName, String targetCountryName) {
		this.playerId = playerId;
		this.partnerCountryName = partnerCountryName;
		this.targetCountryName = targetCountryName;
	}

	@Override
	public void execute(GameState state) {
	GameState game = state;
	if (game == null || partnerCountryName == null || targetCountryName == null) {
		return;
	}

	if (partnerCountryName.equals(targetCountryName)) {
		return; // Партнёр не может воевать сам с собой
	}

	CountryState from = resolveSourceCountry(state);
	CountryState to = game.countries.get(partnerCountryName);
	CountryState target = game.countries.get(targetCountryName);

	// Partner and target must both differ from the requester. The earlier name comparison already
	// rules out a partner equal to the target.
	if (from == null || to == null || target == null || to == from || target == from) {
		return;
	}

	// Проверка: достаточно ли дипломатических очков
	long diplomacyCost = WAR_REQUEST_DP_COST; // Стоимость запроса войны
	if (from.getDiplomacyPoints() < diplomacyCost) {
		return; // Недостаточно DP
	}

	if (game.isDiplomacyBlocked(partnerCountryName)) {
		return;
	}

	// AI-партнёр оценивает, одобряет ли он сам войну с target.
	if (!packageApproved && (game.aiBrain == null || !AiBrain.approvesWarRequest(to, from, targetCountryName))) {
		return;
	}

	WarManager wm = game.warManager;
	if (wm == null) return;

	// The ids found by name are what isAtWar and declareWar receive here. -1 for either name ends
	// the request.
	int fromNameId = wm.findNameId(partnerCountryName);
	int targetNameId = wm.findNameId(targetCountryName);

	if (fromNameId == -1 || targetNameId == -1) {
		return;
	}

	// Партнёр уже воюет с целью
	if (wm.isAtWar(fromNameId, targetNameId)) {
		return;
	}

	// Объявляем войну между партнёром и целью
	if (wm.declareWar(fromNameId, targetNameId, null, false) == null) {
		return;
	}

	// Тратим дипломатические очки
	from.addDiplomacyPoints(-diplomacyCost);

	from.recordAgreement(game, "war_request", partnerCountryName, targetCountryName, 0, 0, 0, this.treatyId);
	to.recordAgreement(game, "war_request", from.getName(), targetCountryName, 0, 0, 0, this.treatyId);

	if (AppSupport.platformConfig != null) AppSupport.platformConfig.log("InputAction", describe());
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("DeclareWarOn3rd(partner=").append(partnerCountryName);
		sb.append(" target=").append(targetCountryName).append(")");
		return sb.toString();
	}
}

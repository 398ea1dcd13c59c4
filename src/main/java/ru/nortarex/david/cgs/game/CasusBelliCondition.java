/*
 * Condition that passes when a player country exists, targetIndex is set, and either the country
 * has a casus belli against the target under diplomacyTarget or a tutorial front exists.
 */
package ru.nortarex.david.cgs.game;

public final class CasusBelliCondition implements Analytics.Condition {
	public final int targetIndex;

	public CasusBelliCondition(int targetIndex) {
		this.targetIndex = targetIndex;
	}

	@Override
	public final boolean isSatisfied() {
		GameState state = GameState.getInstance();
		CountryState country = GameState.getInstance().playerCountry;
		if (country != null) {
			int targetIndex = this.targetIndex;
			if (targetIndex != -1 && (country.hasCasusBelliAgainst(targetIndex, state.day)
					|| TutorialManager.hasTutorialFront())) {
				return true;
			}
		}

		return false;
	}
}

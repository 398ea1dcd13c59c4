/*
 * Base for player commands run against GameState. Subclasses implement execute and describe. The
 * resolve helpers pick the acting player's state or country by sourceCountryName, and fall back to
 * the local player's when the name is null, empty or unknown.
 */
package ru.nortarex.david.cgs.game;

public abstract class InputAction {

	public int playerId;
	public int tickNumber;

	public int sourceColorKey = -1;

	public String sourceCountryName;

	public boolean packageApproved = false;


	public long treatyId = 0L;


	public abstract void execute(GameState state);


	public abstract String describe();


	public PlayerState resolvePlayerState(GameState state) {
		if (this.sourceCountryName != null && !this.sourceCountryName.isEmpty()) {
			PlayerState found = state.playerStates.get(this.sourceCountryName);
			if (found != null) return found;
		}
		return state.playerState;
	}


	public CountryState resolveSourceCountry(GameState state) {
		if (this.sourceCountryName != null && !this.sourceCountryName.isEmpty()) {
			CountryState cs = state.countriesByName.get(this.sourceCountryName);
			if (cs != null) return cs;
		}
		return state.playerCountry;
	}
}

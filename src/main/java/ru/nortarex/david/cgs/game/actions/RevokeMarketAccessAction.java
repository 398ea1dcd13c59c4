/*
 * Lets the acting country revoke market access held by another country, identified by name. A
 * missing target or the acting country itself does nothing.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Отозвать доступ к рынку у страны {@code beneficiaryCountryName}.
 */
public class RevokeMarketAccessAction extends InputAction {

    public String beneficiaryCountryName;

    public RevokeMarketAccessAction() { }

    public RevokeMarketAccessAction(int playerId, String beneficiaryCountryName) {
        this.playerId = playerId;
        this.beneficiaryCountryName = beneficiaryCountryName;
    }

    @Override
    public String describe() {
        return "RevokeMarketAccess(beneficiary=" + beneficiaryCountryName + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState lessor = resolveSourceCountry(state);
        if (lessor == null) return;
        CountryState b = state.countries.get(beneficiaryCountryName);
        // The beneficiary must exist and differ from the acting country. Revocation is delegated
        // to CountryState by name and logged only when the app is set up.
        if (b == null || b == lessor) return;
        lessor.revokeMarketAccess(b.getName());
        if (AppSupport.app != null) AppSupport.app.log("InputAction", describe());
    }
}

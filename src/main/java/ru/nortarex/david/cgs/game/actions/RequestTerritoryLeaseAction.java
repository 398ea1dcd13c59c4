/*
 * Handles a borrower country asking a computer-controlled lessor for a territory lease. It
 * resolves both countries and reuses the lease checks and opening code of
 * ProposeTerritoryLeaseAction, then logs on success. Any failed check ends execute silently with
 * no state change.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.Set;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Запрос на аренду территории у другой страны.
 * <p>
 * Лессор — {@link #lessorCountryName}; арендатор — страна-источник действия. Без {@code packageApproved} запрос
 * может быть отклонён проверкой {@link AiBrain}.
 */
public class RequestTerritoryLeaseAction extends InputAction {

    public String lessorCountryName;
    public Set<Long> pixels;
    public long dailyRent;
    /**
     * Lease length in days. Together with dailyRent and pixels it is checked by canOpenLease
     * before anything is opened.
     */
    public int daysRequested;

    public RequestTerritoryLeaseAction() { }

    public RequestTerritoryLeaseAction(int playerId, String lessorCountryName, Set<Long> pixels,
                                       long dailyRent, int daysRequested) {
        this.playerId = playerId;
        this.lessorCountryName = lessorCountryName;
        this.pixels = pixels;
        this.dailyRent = dailyRent;
        this.daysRequested = daysRequested;
    }

    @Override
    public String describe() {
        return "RequestTerritoryLease(from=" + lessorCountryName + " px=" + (pixels != null ? pixels.size() : 0)
                + " rent=" + dailyRent + "/day x" + daysRequested + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState borrower = resolveSourceCountry(state);
        if (borrower == null || lessorCountryName == null) return;
        CountryState lessor = state.countries.get(lessorCountryName);
        if (lessor == null || lessor == borrower) return;
        // Requests can only target a lessor run by the computer; a human-controlled lessor makes
        // this a no-op.
        if (state.isHumanControlled(lessor.getName())) return;
        if (!ProposeTerritoryLeaseAction.canOpenLease(state, lessor, borrower, pixels, dailyRent, daysRequested)) {
            return;
        }
        // A request already approved as part of a package skips the AI acceptance test. The test
        // is also skipped when the state has no AI brain.
        if (!packageApproved && state.aiBrain != null
                && !AiBrain.acceptsLeaseRequest(lessor, borrower, pixels, dailyRent)) {
            return;
        }
        ProposeTerritoryLeaseAction.openLease(state, lessor, borrower, pixels, dailyRent, daysRequested, treatyId);
        if (AppSupport.app != null) {
            AppSupport.app.log("InputAction", describe());
        }
    }
}

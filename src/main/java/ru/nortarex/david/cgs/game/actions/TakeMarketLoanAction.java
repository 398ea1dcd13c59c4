/*
 * Takes a market loan for the source country and records the repayment schedule on it. The grant
 * is capped by the country's current loan limit. The total debt is the grant plus simple interest
 * over the term, paid back in equal whole daily amounts. Loans are refused without notice while a
 * default cooldown is running or the credit rating is below 0.15.
 */
package ru.nortarex.david.cgs.game.actions;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class TakeMarketLoanAction extends InputAction {

    public long principal;
    public int days;

    public TakeMarketLoanAction() {
    }

    public TakeMarketLoanAction(int playerId, long principal, int days) {
        this.playerId = playerId;
        this.principal = principal;
        // A term of zero or less becomes 60 days here; execute repeats the fallback because the
        // no-argument constructor leaves days at 0.
        this.days = days <= 0 ? 60 : days;
    }

    @Override
    public String describe() {
        return "TakeMarketLoan(principal=" + this.principal + ", days=" + this.days + ')';
    }

    @Override
    public void execute(GameState gs) {
        if (gs == null || this.principal <= 0L) {
            return;
        }
        CountryState country = resolveSourceCountry(gs);
        if (country == null) {
            return;
        }
        if (country.marketDefaultCooldown > 0 || country.creditRating < 0.15f) {
            return; // blocked by credit state
        }
        long cap = country.getMaxMarketLoan();
        // A request above the cap is cut down to the cap rather than refused.
        long grant = Math.min(this.principal, cap);
        if (grant <= 0L) {
            return;
        }
        float interest = country.getMarketInterestRate();
        int term = this.days > 0 ? this.days : 60;
        // Total repayable = principal x (1 + rate*term)
        long totalDebt = Math.round(((double) interest * term + 1.0) * grant);
        long dailyPayment = Math.max(1L, totalDebt / term);
        country.addGold(grant);
        country.marketDebt += totalDebt;
        country.marketDailyPayment += dailyPayment;
        // Debt and daily payment add up across loans, while the remaining days become the longer
        // of the old and new terms.
        country.marketDebtDaysRemaining = Math.max(country.marketDebtDaysRemaining, term);
        // The rating is updated after the new debt is recorded, so it reflects this loan.
        country.updateCreditRating();
    }
}

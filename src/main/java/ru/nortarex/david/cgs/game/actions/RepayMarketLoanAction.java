/*
 * Pays down the acting country's market debt from its gold and spreads whatever remains over the
 * days left on the loan, then refreshes the credit rating.
 */
package ru.nortarex.david.cgs.game.actions;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class RepayMarketLoanAction extends InputAction {

    public long amount;

    public RepayMarketLoanAction() {
    }

    public RepayMarketLoanAction(int playerId, long amount) {
        this.playerId = playerId;
        this.amount = amount;
    }

    @Override
    public void execute(GameState state) {
        if (state == null) return;

        CountryState c = resolveSourceCountry(state);
        if (c == null || c.marketDebt <= 0) return;

        long req = amount;
        long max = c.marketDebt;
        // A non-positive or oversized amount means paying the whole debt; gold then caps it.
        // Asking 300 of a 1000 debt with 200 gold pays 200.
        long pay = req > 0 && req < max ? req : max;
        pay = Math.min(pay, Math.max(0L, c.getGold()));
        if (pay <= 0) return;

        c.addGold(-pay);
        c.marketDebt = Math.max(0L, c.marketDebt - pay);
        // The reset branch also keeps the division below from running with zero days left.
        if (c.marketDebt == 0 || c.marketDebtDaysRemaining <= 0) {
            c.marketDebt = 0;
            c.marketDailyPayment = 0;
            c.marketDebtDaysRemaining = 0;
            c.marketMissedPayments = 0;
        } else {
            // 800 left over 10 days gives 80 a day, and the payment is never less than 1.
            c.marketDailyPayment = Math.max(1L, c.marketDebt / c.marketDebtDaysRemaining);
        }

        c.updateCreditRating();
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("RepayMarketLoan(");
        sb.append("amount=").append(amount);
        sb.append(')');
        return sb.toString();
    }
}

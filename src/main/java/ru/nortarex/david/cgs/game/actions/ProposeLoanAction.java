/*
 * Moves gold from a lender to a debtor and records a repayable loan between two powers. execute
 * validates the terms and picks the lender from proposerIsLender. It may ask AiBrain whether the
 * counterparty agrees. It then transfers the principal and appends one Loan to both sides' lists
 * before recording an agreement for each side. canProposeLoan is the shared eligibility check.
 */
package ru.nortarex.david.cgs.game.actions;

import app.editor.WarManager;

import java.util.HashSet;
import java.util.Set;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;

/**
 * Loan offer to another power.
 *
 * <p>Application direction:
 * <ul>
 *   <li>{@link #proposerIsLender} true — proposer gives gold now; debtor repays daily.</li>
 *   <li>{@link #proposerIsLender} false — proposer requests gold from the lender.</li>
 * </ul>
 */
public class ProposeLoanAction extends InputAction {
    public String counterpartyName;
    /** True when proposer lends; false when proposer borrows. */
    public boolean proposerIsLender;
    public long principal;
    public long dailyRepayment;
    public int days;
    public Set<Long> collateralPixels;

    public ProposeLoanAction() {}

    public ProposeLoanAction(int playerId, String counterpartyName, boolean proposerIsLender,
            long principal, long dailyRepayment, int days, Set<Long> collateralPixels) {
        this.playerId = playerId;
        this.counterpartyName = counterpartyName;
        this.proposerIsLender = proposerIsLender;
        this.principal = principal;
        this.dailyRepayment = dailyRepayment;
        this.days = days;
        // The collateral set is copied, so later changes to the caller's set do not reach this
        // action. A null set becomes an empty one.
        this.collateralPixels = collateralPixels != null ? new HashSet<>(collateralPixels) : new HashSet<>();
    }

    /**
     * Whether a loan may be proposed between two distinct countries; refused when hasBorder holds for them.
     */
    public static boolean canProposeLoan(GameState s, CountryState proposer, CountryState counterparty) {
        if (s == null || proposer == null || counterparty == null || proposer == counterparty) return false;
        if (proposer.getName().equals(counterparty.getName())) return false;
        WarManager wm = s.warManager;
        // Unlike the lease and purchase guards, this one allows the loan when there is no
        // WarManager or either name is unknown to it. Only hasBorder between two known ids refuses
        // it.
        if (wm == null) return true;
        int propId = wm.findNameId(proposer.getName());
        int cpId = wm.findNameId(counterparty.getName());
        if (propId == -1 || cpId == -1) return true;
        if (wm.hasBorder(propId, cpId)) return false;
        return true;
    }

    @Override
    public String describe() {
        return "ProposeLoan(counterparty=" + counterpartyName
                + " isLender=" + proposerIsLender
                + " principal=" + principal + " daily=" + dailyRepayment
                + " days=" + days + " collateralPx="
                + (collateralPixels != null ? collateralPixels.size() : 0) + ")";
    }

    @Override
    public void execute(GameState s) {
        if (s == null || counterpartyName == null) return;
        // A zero or negative principal, repayment or term rejects the whole offer before any
        // country is looked up.
        if (principal <= 0L || dailyRepayment <= 0L || days <= 0) return;

        CountryState proposer = resolveSourceCountry(s);
        CountryState counterparty = s.countriesByName.get(counterpartyName);
        if (proposer == null || counterparty == null) return;
        if (!canProposeLoan(s, proposer, counterparty)) return;

        CountryState lender = proposerIsLender ? proposer : counterparty;
        CountryState debtor = proposerIsLender ? counterparty : proposer;

        // The lender must hold the full principal. For example, with principal 500, a lender
        // holding 499 gold aborts the action and nothing changes.
        if (lender.getGold() < principal) return;

        // The consent check is skipped for package-approved actions, NPC counterparties and games
        // without an aiBrain. The counterparty is passed first, together with whether it, not the
        // proposer, is the lender.
        if (!packageApproved && !s.isNpc(counterparty.getName()) && s.aiBrain != null
                && !AiBrain.shouldProposeTreaty(counterparty, proposer,
                        !proposerIsLender, principal, dailyRepayment, days, collateralPixels)) {
            return;
        }

        lender.addGold(-principal);
        debtor.addGold(principal);

        // Debtor comes before lender in the Loan arguments. The same Loan instance is added to
        // both lists, so both sides hold one shared record.
        CountryState.Loan loanGiven = new CountryState.Loan(
                debtor.getName(), lender.getName(), principal, dailyRepayment, days, collateralPixels);
        lender.loansGiven.add(loanGiven);
        debtor.loansTaken.add(loanGiven);

        lender.recordAgreement(s, "loan_given", debtor.getName(),
                null, principal, dailyRepayment, days, treatyId);
        debtor.recordAgreement(s, "loan_taken", lender.getName(),
                null, principal, dailyRepayment, days, treatyId);
    }
}

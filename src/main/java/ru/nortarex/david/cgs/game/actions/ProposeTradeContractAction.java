/*
 * Records a trade contract between the acting country and a named counterparty after validating
 * the input, fixing a unit price and, in some cases, checking the counterparty's AI trade budget.
 * execute resolves the source, looks up the counterparty by name and takes the price from
 * unitPrice or from the market quote. It then appends a TradeContract to the source's list only,
 * and records mirrored agreements on both countries. quote is public and static, so it can be
 * called without an instance.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.ResourceMarket;

/**
 * Предложение торгового контракта: source покупает или продаёт resource
 * контрагенту counterpartyName; соглашение записывается у обеих сторон.
 */
public class ProposeTradeContractAction extends InputAction {
    /** true = source покупает resource, false = продаёт. */
    public boolean buying;
    public String counterpartyName;
    public long amount;
    public String resource;
    /** Единичная цена за единицу; 0 = рыночная котировка. */
    public int unitPrice;

    public ProposeTradeContractAction() {}

    public ProposeTradeContractAction(int playerId, String counterpartyName, String resource,
                                      boolean buying, long amount, int unitPrice) {
        this.playerId = playerId;
        this.counterpartyName = counterpartyName;
        this.resource = resource;
        this.buying = buying;
        this.amount = amount;
        this.unitPrice = unitPrice;
    }

    @Override
    public void execute(GameState gameState) {
        CountryState source = resolveSourceCountry(gameState);
        // A missing name or resource, or an amount of zero or less, ends the action silently:
        // nothing is written and nothing is logged.
        if (source == null || counterpartyName == null || resource == null || amount <= 0) return;
        CountryState other = gameState.countriesByName.get(counterpartyName);
        // The identity check stops a country from contracting with itself.
        if (other == null || other == source) return;
        // A protected counterparty always gets the market quote, even when unitPrice is set, and
        // skips the AI budget check.
        boolean exempt = gameState.isProtected(other.getName());
        // Рыночная котировка, не меньше 1.
        int quote = quote(source, other, resource, buying);
        // The quote is clamped, so a quote of 0 or less becomes 1 and a contract never carries a
        // non-positive price.
        quote = Math.max(1, quote);
        // Examples: unitPrice 50 with an unprotected counterparty gives 50; unitPrice 50 with a
        // protected one gives the quote; unitPrice 0 always gives the quote.
        int price = (unitPrice > 0 && !exempt) ? unitPrice : quote;
        // AI-контрагент может отклонить контракт.
        if (!packageApproved && !exempt && gameState.aiBrain != null) {
            // A rejection returns before any list or agreement is touched, so a refused contract
            // leaves no partial state.
            if (!AiBrain.isWithinTradeBudget(other, source, resource, buying, amount, price)) return;
        }
        // The list is created lazily because it may still be null on a country that has never had
        // a contract.
        if (source.tradeContracts == null) source.tradeContracts = new ArrayList<>();
        source.tradeContracts.add(new CountryState.TradeContract(
                counterpartyName, resource, buying, amount, price));
        String type = buying ? "contract_buy" : "contract_sell";
        source.recordAgreement(gameState, type,
                other.getName(), resource, amount, price, 0, treatyId);
        // The counterparty's agreement type is the opposite of the source's: a buy for one side is
        // a sell for the other, with the same amount, price and treatyId.
        other.recordAgreement(gameState, buying ? "contract_sell" : "contract_buy",
                source.getName(), resource, amount, price, 0, treatyId);
        if (AppSupport.platformConfig != null) {
            // The action is logged only when the contract was actually recorded.
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }

    @Override
    public String describe() {
        return "ProposeTradeContract(" + (buying ? "buy " : "sell ") + amount + " " + resource
                + " @" + (unitPrice > 0 ? unitPrice : "quote") + " with " + counterpartyName + ")";
    }

    /** Рыночная котировка сделки. */
    public static int quote(CountryState source, CountryState other, String resource, boolean buying) {
        ResourceMarket m = ResourceMarket.getInstance();
        // When selling, the arguments are swapped, so the first country passed to getTradeCost is
        // always the buying side.
        return buying ? m.getTradeCost(source, other, resource) : m.getTradeCost(other, source, resource);
    }
}

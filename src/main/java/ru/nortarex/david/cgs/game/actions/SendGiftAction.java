/*
 * Moves a percentage of one resource, or of gold, from the acting country to a target. The gift's
 * market value is then converted into relation and influence gains, and diplomacy points are
 * charged. Checks for cooldown and diplomacy points run before any transfer, and the points,
 * agenda and gift day are only updated after a transfer succeeds.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Отправить подарок: страна-источник отдаёт {@code percent}% своего ресурса {@code resourceKey} (один вид за раз).
 * <p>Стоимость в дипломатических очках: {@link WarBalance#giftDiplomacyCost(CountryState, CountryState)}.
 */
public class SendGiftAction extends InputAction {

    public String targetCountryName;
    public String resourceKey;
    public int percent;

    public SendGiftAction() { }

    public SendGiftAction(int playerId, String targetCountryName, String resourceKey, int percent) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.resourceKey = resourceKey;
        this.percent = percent;
    }

    @Override
    public String describe() {
        return "SendGift(target=" + targetCountryName + " res=" + resourceKey + " pct=" + percent + "%)";
    }

    @Override
    public void execute(GameState state) {
        CountryState gv = resolveSourceCountry(state);
        if (gv == null) return;
        CountryState getaway = state.countries.get(targetCountryName);
        if (getaway == null) return;
        // Clamps to 0..100. Example: percent 25 with 1003 gold sends 250, since the product is
        // truncated toward zero.
        int pct = Math.min(100, Math.max(0, percent));
        if (pct <= 0) return;
        int cd = gv.giftCooldownRemaining(targetCountryName, state.day);
        if (cd > 0) return;
        // Points are only checked here and deducted at the end, so any later early return costs
        // nothing.
        long dip = WarBalance.giftDiplomacyCost(gv, getaway);
        if (gv.getDiplomacyPoints() < dip) return;

        long sent;
        if ("gold".equals(resourceKey)) {
            sent = (long) (pct / 100.0 * gv.getGold());
            if (sent <= 0) return;
            if (!gv.spendGold(sent)) return;
            getaway.addGold(sent);
        } else {
            // Non-gold resources use deductResourceAmount with no success check, so the amount
            // sent is what was computed from the current stock.
            sent = (long) (pct / 100.0 * gv.getResourceAmount(resourceKey));
            if (sent <= 0) return;
            gv.deductResourceAmount(resourceKey, sent);
            getaway.addResourceAmount(resourceKey, sent);
        }
        // Bonuses are based on the market value of the gift
        long mv = WarBalance.giftMarketValue(resourceKey, sent, ResourceMarket.getInstance());
        // Influence is read before adding so the gain is computed from the pre-gift level.
        int infBefore = getaway.getInfluence(gv.getName());
        int relG = WarBalance.giftRelationGain(mv, getaway);
        if (relG > 0) {
            getaway.modifyAiRelation(gv.getName(), relG);
            // The relation gain is applied in both directions with the same amount.
            gv.modifyAiRelation(getaway.getName(), relG);
        }
        int infA = WarBalance.giftInfluenceGain(infBefore, mv, getaway);
        if (infA > 0) getaway.addInfluence(gv.getName(), infA);
        gv.addDiplomacyPoints(-dip);
        InstitutionRules.applyAgenda(gv, 4, 3);
        if (gv.lastGiftDay != null) {
            gv.lastGiftDay.put(targetCountryName, state.day);
        }
        AppSupport.app.log("InputAction", describe());
    }
}

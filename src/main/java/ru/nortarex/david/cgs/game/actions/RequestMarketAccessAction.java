/*
 * Asks a target country to open its market to the acting country in exchange for diplomacy points.
 * execute returns without effect on a missing or identical target, existing access, a low relation
 * outside an approved package, or too few points. On success, the target grants access and both
 * sides record the agreement under treatyId.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import com.badlogic.gdx.backends.android.b_2;

import ru.nortarex.david.cgs.game.AiBrain;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class RequestMarketAccessAction extends InputAction {
    /** Базовая цена запроса доступа на рынок, в дипо-пойнтах. Подлежит мультипликатору дипо. */
    public static final int ACCESS_DP_COST_BASE = 20;
    /** Мин. отношения к цели, при которых она принимает запрос. */
    public static final int ACCESS_RELATION_REQ = 40;

    public String targetCountryName;

    public RequestMarketAccessAction() {
    }

    public RequestMarketAccessAction(int playerId, String targetCountryName) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
    }

    /** Итоговая стоимость запроса доступа на рынок — базовая × мультипликатор дипо. */
    public static long askCost(CountryState c) {
        // With a multiplier of 1.25 the cost is round(25) = 25; a null country pays the base 20.
        return c == null ? ACCESS_DP_COST_BASE
                : Math.round(c.getDiplomacyCostMultiplier() * ACCESS_DP_COST_BASE);
    }

    @Override
    public void execute(GameState state) {
        CountryState self = resolveSourceCountry(state);
        if (self == null) return;
        CountryState target = state.countries.get(targetCountryName);
        if (target == null || target == self) return;

        String sourceName = self.getName();
        if (target.hasMarketAccessTo(sourceName)) return;

        // В одобренном пакете порог отношений не проверяется.
        if (!packageApproved && target.getAiRelation(sourceName) < ACCESS_RELATION_REQ) return;

        long cost = askCost(self);
        if (self.getDiplomacyPoints() < cost) return;

        // Points are spent before the check below, so a request stopped there still costs them.
        self.addDiplomacyPoints(-cost);
        // Без пакета и контакта решение остаётся за ИИ цели.
        boolean gatekeptByHall = !packageApproved && !state.hasContact(target.getName())
                && state.aiBrain != null
                && !AiBrain.isFriendlyEnough(target, self);
        if (gatekeptByHall)
            return;
        // Access is granted by the target, and the two records mirror each other as access_got and
        // access_given.
        target.grantMarketAccess(sourceName);
        self.recordAgreement(state, "access_got", target.getName(), null, 0, 0, 0, treatyId);
        target.recordAgreement(state, "access_given", self.getName(), null, 0, 0, 0, treatyId);
        b_2 log = AppSupport.platformConfig;
        if (log != null) log.log("InputAction", describe());
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("RequestMarketAccess(");
        sb.append("target=").append(targetCountryName);
        sb.append(')');
        return sb.toString();
    }
}

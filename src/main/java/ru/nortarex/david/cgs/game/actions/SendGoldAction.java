/*
 * Transfers a fixed amount of gold from the acting country to a target and rewards the sender with
 * relation and influence. The reward comes either as a lump bonus or gradually through repeated
 * map clicks counted per target. A failed payment only logs, and a payment tied to a treaty is
 * recorded on both sides.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.IntReducer;


import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.MapHelpers;

public class SendGoldAction extends InputAction {

    public String targetCountryName;

    /**
     * Amount moved on every execution; spendGold decides whether the sender can afford it.
     */
    public long goldCost;

    public int relationBoost;

    public int influenceBoost;

    /**
     * True, which is also the default for the no-argument constructor, selects click mode; false
     * applies relationBoost and influenceBoost at once.
     */
    public boolean mapClick = true;

    public SendGoldAction() { }

    public SendGoldAction(int playerId, String targetCountryName, long goldCost, int relationBoost, int influenceBoost) {
        this(playerId, targetCountryName, goldCost, relationBoost, influenceBoost, true);
    }

    public SendGoldAction(int playerId, String targetCountryName, long goldCost, int relationBoost, int influenceBoost, boolean mapClick) {
        this.playerId         = playerId;
        this.targetCountryName = targetCountryName;
        this.goldCost         = goldCost;
        this.relationBoost     = relationBoost;
        this.influenceBoost    = influenceBoost;
        this.mapClick         = mapClick;
    }

    @Override
    public String describe() {
        return "SendGold(target=" + targetCountryName
                + " cost=" + goldCost
                + (mapClick ? " click" : " lump rel=+" + relationBoost + " infl=+" + influenceBoost) + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null) return;

        CountryState target = state.countries.get(targetCountryName);
        if (target == null) return;

        // Attempt to spend gold
        if (!source.spendGold(goldCost)) { // not enough gold
            AppSupport.app.log("InputAction", describe());
            return;
        }

        // Grant gold to target
        target.addGold(goldCost);
        // The agenda hook runs for each successful payment in either mode.
        InstitutionRules.applyAgenda(source, 4, 3);

        // Record the transfer if it is part of a treaty
        if (treatyId != 0L) {
            // A treatyId of 0 means the transfer is outside a treaty and leaves no agreement
            // record.
            source.recordAgreement(state, "gold_given", target.getName(), null, goldCost, 0L, 0, treatyId);
            target.recordAgreement(state, "gold_received", source.getName(), null, goldCost, 0L, 0, treatyId);
        }

        // Apply relation and influence boosts
        if (!mapClick) {
            // Lump grant: apply the fixed bonuses at once
            if (relationBoost > 0) {
                // The lump relation bonus is mutual, while influence goes only to the sender's
                // standing in the target.
                target.modifyAiRelation(source.getName(), relationBoost);
                source.modifyAiRelation(target.getName(), relationBoost);
            }
            if (influenceBoost > 0) {
                target.addInfluence(source.getName(), influenceBoost);
            }
        } else {
            // Map click: relation +1 after enough clicks, influence +influenceBoost after a larger number of clicks
            int currentRel = target.getAiRelation(source.getName());
            // Relation threshold grows with the current (non-negative) relation
            int currentClicksRel = (Integer) MapHelpers.computeEntry(source.financeRelationClicks, targetCountryName, new IntReducer(0));
            // Example: a relation of 0 or below needs 3 clicks, relation 20 gives round(3 × 2.33)
            // = 7, and relation 30 gives 9. Once the threshold is reached, the counter resets to 0
            // and both sides gain 1, unless the relation is already 100 or more.
            int thresholdRel = Math.round(3.0f * (1.0f + Math.max(0, currentRel) / 15.0f));
            if (thresholdRel < 1) thresholdRel = 1;
            if (currentRel < 100 && currentClicksRel >= thresholdRel) {
                source.financeRelationClicks.put(targetCountryName, 0);
                target.modifyAiRelation(source.getName(), 1);
                source.modifyAiRelation(target.getName(), 1);
            }

            // Click-mode influence is only tracked when influenceBoost is positive, so with 0 no
            // influence counter is touched.
            if (influenceBoost > 0) {
                int currentInf = target.getInfluence(source.getName());
                int currentClicksInf = (Integer) MapHelpers.updateEntry(source.financeInfluenceClicks, targetCountryName, new IntReducer(0));
                // Influence base threshold: 9 clicks, scaled by current influence like the relation threshold
                int baseThresholdInf = Math.round(9.0f * (1.0f + Math.max(0, currentInf) / 15.0f));
                int thresholdInf = Math.max(1, baseThresholdInf);

                if (currentInf < 100 && currentClicksInf >= thresholdInf) {
                    source.financeInfluenceClicks.put(targetCountryName, 0);
                    target.addInfluence(source.getName(), influenceBoost);
                }
            }
        }
        AppSupport.app.log("InputAction", describe());
    }
}

/*
 * Records a building's tier option only after checking it against the country's pending tier
 * choice, so a stale tier or an unknown option id changes nothing.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.core.Align;

import java.util.HashMap;

import ru.nortarex.david.cgs.game.CostCalculator;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.UpgradeRegistry;

/**
 * The player's answer to a tier milestone: which option they picked for a building's tier.
 * Stores the choice and recomputes the base incomes.
 */
public class ChooseTierOptionAction extends InputAction {

    public String buildingKey;
    public int tier;
    public String optionId;

    public ChooseTierOptionAction() {}

    public ChooseTierOptionAction(int pid, String buildingKey, int tier, String optionId) {
        this.playerId = pid;
        this.buildingKey = buildingKey;
        this.tier = tier;
        this.optionId = optionId;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("ChooseTierOption(").append(buildingKey)
                .append("@").append(tier).append(" -> ");
        return Align.appendWithSuffix(optionId, ")", sb);
    }

    @Override
    public void execute(GameState gs) {
        CountryState cs = resolveSourceCountry(gs);
        if (cs == null || buildingKey == null || optionId == null) return;

        UpgradeRegistry.TierChoice tc = cs.pendingTierChoice(buildingKey);
        // The pending choice must be for exactly this tier; an answer for another milestone is
        // dropped.
        if (tc == null || tc.tier != tier) return;
        // optionId must name an option that CostCalculator.findOption finds in that pending
        // choice.
        if (CostCalculator.findOption(tc, optionId) == null) return;

        if (cs.tierChoices == null) cs.tierChoices = new HashMap<>();
        // The map is created on first use; the key combines tier and building, so a second choice
        // for the same pair replaces the first.
        cs.tierChoices.put(CostCalculator.tierKey(tier, buildingKey), optionId);
        // Apply the chosen option to the base incomes right away.
        cs.recomputeBaseIncomes();
        AppSupport.platformConfig.log("InputAction", describe());
    }
}

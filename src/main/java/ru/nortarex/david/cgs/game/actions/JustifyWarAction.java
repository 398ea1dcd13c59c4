/*
 * Starts a war justification by one country against another, identified by map color keys. It
 * records an optional war goal and reports the result through success and resultMessage. execute
 * refuses the action when there is no war manager, the target nation or source country is missing,
 * the two are already at war, or a non-aggression pact is in force. It also refuses when the
 * country cannot pay the diplomacy cost. Otherwise it charges the cost and starts a justification
 * whose length grows with target size. It sets the war goal, adds infamy, lowers the target's
 * opinion, and shows toasts to whichever side is the local player. describeWarGoal turns the goal
 * into readable text for those toasts.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MapAreas;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

public class JustifyWarAction extends InputAction {

    public int playerColorKey;
    public int targetColorKey;

    public String warGoalReason = "";
    public int claimCells;
    public float claimShare;

    /**
     * These are outputs written by execute and read afterwards. They are left at their defaults
     * until execute runs, and the early exits for a missing war manager or target leave
     * resultMessage null.
     */
    public transient boolean success;
    public transient String resultMessage;

    public JustifyWarAction(int playerId, int playerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.playerColorKey = playerColorKey;
        this.targetColorKey = targetColorKey;
    }

    public JustifyWarAction(int playerId, int playerColorKey, int targetColorKey, String warGoalReason, int claimCells, float claimShare) {
        this(playerId, playerColorKey, targetColorKey);
        this.warGoalReason = warGoalReason != null ? warGoalReason : "";
        this.claimCells = claimCells;
        this.claimShare = claimShare;
    }

    public JustifyWarAction() {
    }

    /**
     * The relation penalty is base + round(scale × clamped claim share); for example a share of
     * 0.5 gives 18 + 11 = 29 and a full share gives 40.
     */
    private static final int RELATION_HIT_BASE = 18;
    private static final int RELATION_HIT_CLAIM_SCALE = 22;

    /**
     * Builds the goal text as the quoted reason, then " — " and a summary of the claim. The
     * summary is added only when cells are claimed. An empty reason with zero cells yields an
     * empty string, which execute uses to skip the goal line.
     */
    public static String describeWarGoal(String reason, int claimCells, float claimShare, NationInfo target) {
        StringBuilder sb = new StringBuilder();
        if (reason != null && !reason.isEmpty()) {
            sb.append('"').append(reason).append('"');
        }
        if (claimCells > 0) {
            if (sb.length() > 0) sb.append(" — ");
            GameState gs = GameState.instance;
            WarManager warManager = gs != null ? gs.warManager : null;
            sb.append(LanguageManager.format(
                "jw_goal_summary",
                UiDraw.describeCount(claimCells, warManager != null && target != null
                    ? warManager.averageNeighbourValue(target.id) : MapAreas.current.defaultValue),
                String.format(Locale.US, "%.1f", claimShare * 100f),
                target != null ? target.getDisplayName() : ""));
        }
        return sb.toString();
    }

    private String describeWarGoal(NationInfo target) {
        return describeWarGoal(warGoalReason, claimCells, claimShare, target);
    }

    @Override
    public String describe() {
        return new StringBuilder("JustifyWarAction(attacker=")
                   .append(Integer.toHexString(this.playerColorKey))
                   .append(" defender=").append(Integer.toHexString(this.targetColorKey)).append(")").toString();
    }

    @Override
    public void execute(GameState gameState) {
        if (gameState.warManager == null) {
            this.success = false;
            return;
        }

        CountryState playerCountry = resolveSourceCountry(gameState);
        WarManager warManager = gameState.warManager;
        NationInfo targetNation = warManager.getPlayerByColor(targetColorKey);

        if (targetNation == null || playerCountry == null) {
            this.success = false;
            return;
        }

        // If warManager.hasBorder reports a link between the two color keys, the action fails with
        // the already-at-war message.
        if (warManager.hasBorder(playerColorKey, targetColorKey)) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_already_war");
            return;
        }

        ConcurrentHashMap<String, CountryState> worldCountries = gameState.countriesByName;
        CountryState targetCountry = worldCountries.get(targetNation.name);

        int currentTurn = gameState.day;
        // A pact in either direction blocks the action, so a pact held only by the target still
        // counts.
        if (playerCountry.hasNonAggressionPactWith(targetNation.name, currentTurn)
            || (targetCountry != null && targetCountry.hasNonAggressionPactWith(playerCountry.getName(), currentTurn))) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("tt_dip_pact_war_blocked");
            return;
        }

        // The cost is 70 scaled by the country's diplomacy multiplier and rounded; for example a
        // multiplier of 1.2 costs 84 points.
        long justificationCost = Math.round(70f * playerCountry.getDiplomacyCostMultiplier());
        if (playerCountry.getDiplomacyPoints() < justificationCost) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_no_cb_or_diplo");
            return;
        }
        // Points are spent only after every refusal check has passed, and no later step can fail,
        // so a charged action always starts a justification.
        playerCountry.addDiplomacyPoints(-justificationCost);

        CountryState targetCount2 =
            worldCountries.get(targetNation.name);
        // A target missing from the country map counts as size 0, giving the minimum duration.
        long targetSize = (targetCount2 != null) ? targetCount2.getTerritorySize() : 0L;
        float baseTurns = 60;
        // Larger targets take longer to justify, capped at 240 extra turns
        int durationTurns = (int) ((Math.min(240.0f, targetSize / 10.0f) + baseTurns) * 0.8f);

        playerCountry.startJustification(targetColorKey, durationTurns);
        playerCountry.setWarGoal(targetColorKey, warGoalReason, claimCells, claimShare);
        // The claim share is clamped to 0–1 for both penalties, so infamy ranges from 3 to 9; a
        // share of 0.5 adds 6.
        float relationMult = Math.max(0f, Math.min(1f, claimShare));
        playerCountry.addInfamy(3f + 6f * relationMult);
        // Relations are not changed when the target is missing or is the acting country itself.
        if (targetCount2 != null && targetCount2 != playerCountry) {
            int hit = RELATION_HIT_BASE + Math.round(RELATION_HIT_CLAIM_SCALE * relationMult);
            targetCount2.modifyAiRelation(playerCountry.getName(), -hit);
            if (playerCountry == gameState.playerCountry) {
                targetCount2.syncPlayerRelation(targetCount2.getAiRelation(playerCountry.getName()));
            }
        }

        this.success = true;
        this.resultMessage = LanguageManager.translate("dip_justify_war") + " -> " + targetNation.getDisplayName();

        // In the tutorial the local player's justification completes at once
        boolean finishNow = gameState.tutorialActive && playerCountry == gameState.playerCountry;
        // finishJustification runs after startJustification and setWarGoal, so the war goal is
        // already stored when the justification completes.
        if (finishNow) {
            playerCountry.finishJustification(gameState.day);
            TutorialManager.getInstance().onClickEvent("dip_justify_war_done", Analytics.EventCategory.CLICK_UI);
        }

        CountryState localPlayer = gameState.playerCountry;
        // The local player as target gets a warning naming the aggressor. Only when the aggressor
        // is the local player do they get the started or finished toast with the goal text.
        if (targetCount2 == localPlayer) {
            MapScreen screen = MapScreen.instance;
            if (screen != null)
                screen.showToast(LanguageManager.translate("dip_justify_target_warning_desc").replace("{0}", playerCountry.getLocalizedName()));
        } else if (playerCountry == localPlayer && MapScreen.instance != null) {
            String key = finishNow ? "tut_justify_done_toast" : "dip_justify_started_toast";
            String base = LanguageManager.translate(key);
            String goal = describeWarGoal(targetNation);
            String msg = goal.isEmpty() ? base : base + "\n" + goal;
            MapScreen.instance.showToast(msg);
        }

        AppSupport.platformConfig.log("InputAction", describe() + " -> " + this.resultMessage);
    }
}

/*
 * Validates and declares a war from the player's colour key on a target key. The outcome is
 * reported through the transient success flag and a translated resultMessage, read after execute.
 * Checks run in a fixed order, each ending with its own message: war manager, self-target, already
 * at war, unknown target, same alliance, peace conference, recent fighting, then a casus belli for
 * local or allied keys. On success the war goal is cleared and, for the player's own country,
 * statistics and the tutorial are updated. On failure a consumed casus belli is restored.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.game.GameStatistics;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.TutorialManager;

/**
 * Declares war on a target country.
 */
public class DeclareWarAction extends InputAction {

    public int playerColorKey;
    public int targetColorKey;

    /**
     * Both fields are transient, so Java serialization skips them. They are outputs written on
     * every path of execute, not part of the order itself.
     */
    public transient String resultMessage;
    /** True if the war was actually declared. */
    public transient boolean success;

    public DeclareWarAction() {
    }

    public DeclareWarAction(int playerId, int playerColorKey, int targetColorKey) {
        this.playerId = playerId;
        this.playerColorKey = playerColorKey;
        this.targetColorKey = targetColorKey;
    }

    @Override
    public void execute(GameState state) {
        WarManager mgr = state.warManager;
        if (mgr == null) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_no_warmgr");
            return;
        }

        if (playerColorKey == targetColorKey) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_war_self");
            return;
        }

        // Check if already at war
        if (mgr.isAtWar(playerColorKey, targetColorKey)) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_already_war");
            return;
        }

        // Find the target nation by color
        NationInfo targetInfo = mgr.getPlayerByColor(targetColorKey);
        if (targetInfo == null) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_unknown_target");
            return;
        }

        // The source country is resolved only after the war-manager checks. The alliance test
        // matches the target by name against state.countries.
        CountryState src = resolveSourceCountry(state);
        // Нельзя объявить войну собственному альянсу.
        if (src.isInSameAlliance(targetInfo.name, state.countries)) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("dip_allied");
            return;
        }
        // Пока идёт мирная конференция, войну объявить нельзя.
        if (mgr.peaceConferenceActive) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("map_peace_conf");
            return;
        }
        // Проверяем ДО траты повода — не тратим его впустую.
        if (mgr.wasRecentlyFought(playerColorKey, targetColorKey)) {
            this.success = false;
            this.resultMessage = LanguageManager.translate("action_no_shared_border");
            return;
        }
        int turn = state.day;
        boolean usedCasusBelli = false;
        // Only keys the war manager reports as local or allied must pay with a casus belli still
        // valid on the current day. Other keys skip this block and declare without one, leaving
        // usedCasusBelli false.
        if (mgr.isLocalOrAllied(playerColorKey)) {
            if (src.hasCasusBelliAgainst(targetColorKey, turn)) {
                src.consumeCasusBelliAgainst(targetColorKey);
                usedCasusBelli = true;
            } else {
                this.success = false;
                this.resultMessage = LanguageManager.translate("action_no_cb_or_diplo");
                return;
            }
        }

        // A stated war goal against this target with a non-empty reason is passed as "stated:"
        // plus the reason, so a reason of claims becomes "stated:claims". Otherwise declareWar
        // gets null.
        String casusBelliReason = null;
        if (src.hasWarGoalAgainst(targetColorKey)
                && src.warGoalReason != null && !src.warGoalReason.isEmpty()) {
            casusBelliReason = "stated:" + src.warGoalReason;
        }

        WarManager.War war;
        if (casusBelliReason != null) {
            war = mgr.declareWar(playerColorKey, targetColorKey, casusBelliReason, false);
        } else {
            war = mgr.declareWar(playerColorKey, targetColorKey, null, false);
        }

        // A null War means the manager refused the declaration. war.to supplies the display name
        // at the end of the success message.
        if (war != null) {
            this.success = true;
            src.clearWarGoal();
            this.resultMessage = LanguageManager.translate("action_war_declared") + war.to.getDisplayName() + "!";
            // Track diplomacy stats for player.
            if (resolveSourceCountry(state) == state.playerCountry) {
                GameStatistics stats = GameStatistics.getInstance();
                stats.enemiesMade++;
                stats.save();
                TutorialManager.getInstance().onClickEvent("dip_declare_war_done", Analytics.EventCategory.CLICK_UI);
            }
        } else {
            this.success = false;
            // Rollback повода: если война не объявилась, игрок не должен терять повод.
            // Возвращаем его в список с TTL=1825 (5 лет).
            if (usedCasusBelli) {
                // The restored entry expires at turn + 1825. For example, a refusal on day 100
                // gives an expiry day of 1925, and hasCasusBelli is set again.
                src.casusBelliTargets.put(targetColorKey, turn + 5 * 365);
                src.hasCasusBelli = true;
            }
            this.resultMessage = LanguageManager.translate("action_no_shared_border");
        }
        AppSupport.platformConfig.log("InputAction", describe() + " \u2192 " + resultMessage);
    }

    @Override
    public String describe() {
        // The defender key is appended with Integer.toHexString directly, since only the closing
        // bracket follows it.
        StringBuilder sb = new StringBuilder("DeclareWar(attacker=");
        LayoutMath.appendHex(playerColorKey, " defender=", sb);
        sb.append(Integer.toHexString(targetColorKey)).append(")");
        return sb.toString();
    }
}

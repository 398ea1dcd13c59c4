/*
 * Fires an attack from one colour-keyed country at another at a map point. execute passes the
 * stored fields to the war manager's fireAt and then logs describe(). It does nothing when the
 * state has no war manager, or when attacks require war and the two keys are not at war. Epoch
 * progress and the tutorial click event go only to the issuing player when that player is the
 * local one, so orders carried out for other players do not advance the local player's progress.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.TutorialManager;

/**
 * Player click attack order.
 */
public class ClickAttackAction extends InputAction {

    public int playerColorKey;
    public int targetColorKey;
    public float power;
    public int clickX, clickY;
    public boolean isNaval = false;

    public ClickAttackAction() {
    }

    public ClickAttackAction(int playerId, int playerColorKey, int targetColorKey, float power, int clickX, int clickY, boolean isNaval) {
        this.playerId = playerId;
        this.playerColorKey = playerColorKey;
        this.targetColorKey = targetColorKey;
        this.power = power;
        this.clickX = clickX;
        this.clickY = clickY;
        this.isNaval = isNaval;
    }

    @Override
    public void execute(GameState state) {
        WarManager mgr = state.warManager;
        if (mgr == null) return;
        // When attacks require war, a click only attacks a country already at war with the player.
        if (state.attackRequiresWar && !mgr.isAtWar(playerColorKey, targetColorKey)) return;
        // The two trailing 1f arguments are fixed values passed to fireAt for every click attack.
        mgr.fireAt(playerColorKey, targetColorKey, power, clickX, clickY, isNaval, 1f, 1f);
        int debugLevel = UiDraw.debugLevel;
        AppSupport.platformConfig.log("InputAction", describe());
        // Only reward the local player's own action.
        if (playerId == state.localPlayerId) {
            EpochManager.getInstance().addProgress(2f, 2);
            TutorialManager.getInstance().onClickEvent("map_war_enemy", Analytics.EventCategory.ATTACK_ENEMY);
        }
    }

    @Override
    public String describe() {
        // Builds text such as ClickAttack(player=<hex> target=<hex> at 120,45 naval=false).
        // appendHex receives each key together with the text that follows it.
        StringBuilder sb = new StringBuilder("ClickAttack(player=");
        LayoutMath.appendHex(playerColorKey, " target=", sb);
        LayoutMath.appendHex(targetColorKey, " at ", sb);
        sb.append(clickX).append(",").append(clickY);
        sb.append(" naval=").append(isNaval).append(")");
        return sb.toString();
    }
}

/*
 * Adds clicks toward an air-defence build for a country at a map point. execute hands the colour
 * key, the click position and the click count to the war manager's addClickPoints and then logs
 * describe(). It returns before logging when the state has no war manager.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Adds clicks to the air-defence build counter for a country.
 */
public class ClickBuildAirDefenseAction extends InputAction {

    public int colorKey;
    public int clickX;
    public int clickY;
    /**
     * Number of clicks this single action contributes. It is forwarded as given, with no range
     * check here.
     */
    public int clicksAdded;

    public ClickBuildAirDefenseAction() {
    }

    public ClickBuildAirDefenseAction(int playerId, int colorKey, int clickX, int clickY, int clicksAdded) {
        this.playerId = playerId;
        this.colorKey = colorKey;
        this.clickX = clickX;
        this.clickY = clickY;
        this.clicksAdded = clicksAdded;
    }

    @Override
    public void execute(GameState state) {
        WarManager mgr = state.warManager;
        if (mgr == null) return;
        mgr.addClickPoints(colorKey, clickX, clickY, clicksAdded);
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("ClickBuildAirDefense(player=");
        LayoutMath.appendHex(colorKey, " at ", sb);
        sb.append(clickX).append(",").append(clickY);
        sb.append(" clicksOut=").append(clicksAdded).append(")");
        return sb.toString();
    }
}

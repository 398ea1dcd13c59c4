package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.LayoutMath;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

/**
 * Adds clicks to the earthwork-fortification build counter for a country.
 *
 * <p>Depending on the game state the clicks are either applied immediately via
 * {@link app.editor.WarManager#addClickAt} or added as planned clicks via
 * {@link app.editor.WarManager#addPlannedClick}, after which planned forts are started.</p>
 */
public class ClickFortifyAction extends InputAction {

    public int colorKey;
    public int clickX;
    public int clickY;
    public int clicksAdded;


    public ClickFortifyAction() {
    }

    public ClickFortifyAction(int playerId, int colorKey, int clickX, int clickY, int clicksAdded) {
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
        if (state.instantFortify) {
            mgr.addClickAt(colorKey, clickX, clickY, clicksAdded);
        } else {
            mgr.addPlannedClick(colorKey, clickX, clickY, clicksAdded);
            mgr.startPlannedForts(colorKey);
        }
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("ClickFortify(player=");
        LayoutMath.appendHex(colorKey, " at ", sb);
        sb.append(clickX).append(",").append(clickY);
        sb.append(" clicksOut=").append(clicksAdded).append(")");
        return sb.toString();
    }
}

/*
 * Builds a vassal land transfer for the local player from the stored world id, direction flag and
 * province ids. It hands the transfer to the diplomacy panel, then shows a translated outcome
 * message on that same panel.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import java.util.AbstractSet;
import java.util.HashSet;

import ru.nortarex.david.cgs.game.actions.VassalLandAction;

/**
 * Sends a vassal land transfer action and shows the matching message.
 */
public final class VassalLandTask implements Runnable {
    public final DiplomacyPanel3 view;
    public final String worldId;
    public final boolean vassalToOverlord;
    public final AbstractSet<Long> provinceIds;
    public final boolean recovery;

    public VassalLandTask(DiplomacyPanel3 view, String worldId, boolean vassalToOverlord, AbstractSet<Long> provinceIds, boolean recovery) {
        this.view = view;
        this.worldId = worldId;
        this.vassalToOverlord = vassalToOverlord;
        this.provinceIds = provinceIds;
        this.recovery = recovery;
    }

    @Override
    public final void run() {
        // Reads the player id when the task runs, not when it is constructed.
        int myId = ru.nortarex.david.cgs.game.GameState.getInstance().localPlayerId;
        // The ids are copied into a new HashSet, so later changes to the caller's set do not reach
        // the dispatched action.
        VassalLandAction land = new VassalLandAction(myId, worldId, vassalToOverlord, new HashSet<>(provinceIds));
        view.dispatchAction(land);
        // recovery takes precedence over the direction and always selects the red revolt message;
        // otherwise the land taken or given message is shown in green.
        String key = recovery ? "dip_vassal_msg_revolted" : (vassalToOverlord ? "dip_vassal_msg_land_taken" : "dip_vassal_msg_land_given");
        view.showMessage(ru.nortarex.david.cgs.game.LanguageManager.translate(key), recovery ? Color.RED : Color.GREEN);
    }
}

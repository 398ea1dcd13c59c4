/*
 * Told the land painted for a vassal transfer: the cells go to (or are taken from) the named
 * vassal by a VassalLandAction through the diplomacy panel; a reset reopens the panel.
 */
package app.ui;

import java.util.AbstractSet;
import java.util.HashSet;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.VassalLandAction;

public final class VassalTransferRunnable implements MapScreen.Callback2 {
    public final DiplomacyPanel3 panel;
    public final String vassalName;
    public final boolean take;

    public VassalTransferRunnable(DiplomacyPanel3 panel, String vassalName, boolean take) {
        this.panel = panel;
        this.vassalName = vassalName;
        this.take = take;
    }

    @Override
    public void onReset() {
        panel.setVisible(true);
    }

    @Override
    public void onSelectionChanged(AbstractSet selection) {
        HashSet<Long> cells = new HashSet<>();
        for (Object o : selection) if (o instanceof Long) cells.add((Long) o);
        VassalLandAction action = new VassalLandAction(GameState.getInstance().localPlayerId, vassalName, take, cells);
        if (panel.actionHandler != null) panel.actionHandler.forward(action);
        else action.execute(GameState.getInstance());
        panel.setVisible(true);
    }
}

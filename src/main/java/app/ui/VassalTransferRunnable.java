/*
 * Told the land painted for a vassal transfer: the cells go to (or are taken from) the named
 * vassal by a VassalLandTask (its action through the diplomacy panel, and its message); a reset
 * reopens the panel.
 */
package app.ui;

import java.util.AbstractSet;
import java.util.HashSet;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.WarBalance;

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
        // a take that lifts the vassal's liberty desire to 100 ends in its revolt (VassalLandAction)
        GameState state = GameState.getInstance();
        CountryState me = state.playerCountry, vassal = state.countries.get(vassalName);
        NationInfo nation = state.warManager != null ? state.warManager.getPlayerByColor(state.warManager.findNameId(vassalName)) : null;
        boolean revolt = take && me != null && vassal != null && vassal.getLibertyDesire()
                + WarBalance.invasionValue(me, vassal, cells.size(), nation != null ? nation.pixels : 0L) >= 100f;
        new VassalLandTask(panel, vassalName, take, cells, revolt).run();
        panel.setVisible(true);
    }
}

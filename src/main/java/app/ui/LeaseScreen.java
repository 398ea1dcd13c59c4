/*
 * A lease request for land of one country: the painted territories, their appraisal and the
 * daily rent shown. Its rows stand on the territory deals panel (owner), which it refreshes.
 */
package app.ui;

import java.util.AbstractSet;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;

public final class LeaseScreen extends Panel {
    public CountryState selectedCountry;
    public AbstractSet selectedTerritories;
    public TerritoryAppraiser.Appraisal appraisal;
    public long dailyRent, displayedRent;
    public boolean dirty;
    public TerritoryScreen owner;

    public void refresh() {
        dirty = false;
        if (owner != null) owner.refreshView();
    }
}

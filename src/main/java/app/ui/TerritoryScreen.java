/*
 * A territory deal with one country: the land painted for a lease (with its appraisal, daily rent
 * and cost) or for a purchase (appraisal, price, cost and fee), and a preview appraisal.
 */
package app.ui;

import java.util.AbstractSet;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;

public final class TerritoryScreen extends Panel {
    public CountryState country;
    public AbstractSet leaseSelection, selection, previewSelection;
    public TerritoryAppraiser.Appraisal leaseAppraisal, purchaseAppraisal, previewAppraisal;
    public long leaseDailyRent, leaseRentCost;
    public long purchasePrice, purchaseCost, purchaseFee;
    public boolean needsRefresh;

    public void refreshView() {
        needsRefresh = false;
    }
}

/*
 * A territory deal with one country (the diplomacy panel's agreements button opens it): the land
 * painted for a lease of the player's land to that country (with its appraisal, daily rent and
 * cost), for a lease of that country's land to the player (the LeaseScreen request) or for a
 * purchase of that country's land (appraisal, price, cost and fee), and a preview appraisal. The
 * painting goes through the map's province selection with the Lease/Purchase selection listeners
 * and TerritoryLeaseListener; the offer row then sends ProposeTerritoryLeaseAction,
 * RequestTerritoryLeaseAction or ProposeTerritoryPurchaseAction.
 */
package app.ui;

import java.util.AbstractSet;
import java.util.HashSet;

import app.editor.MapScreen;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryLeaseAction;
import ru.nortarex.david.cgs.game.actions.ProposeTerritoryPurchaseAction;
import ru.nortarex.david.cgs.game.actions.RequestTerritoryLeaseAction;

public final class TerritoryScreen extends TitledPanel {
    public CountryState country;
    public AbstractSet leaseSelection, selection, previewSelection;
    public TerritoryAppraiser.Appraisal leaseAppraisal, purchaseAppraisal, previewAppraisal;
    public long leaseDailyRent, leaseRentCost;
    public long purchasePrice, purchaseCost, purchaseFee;
    public boolean needsRefresh;
    public final LeaseScreen leaseRequest = new LeaseScreen();

    public TerritoryScreen() {
        super("dip_diplomatic_agreements");
        leaseRequest.owner = this;
    }

    /** Opens the deals with the country; no land is picked yet. */
    public void open(CountryState country) {
        this.country = country;
        leaseSelection = selection = previewSelection = null;
        leaseAppraisal = purchaseAppraisal = previewAppraisal = null;
        leaseDailyRent = leaseRentCost = purchasePrice = purchaseCost = purchaseFee = 0L;
        leaseRequest.selectedCountry = country;
        leaseRequest.selectedTerritories = null;
        leaseRequest.appraisal = null;
        leaseRequest.dailyRent = leaseRequest.displayedRent = 0L;
        children.clear();
        setVisible(true);
        refreshView();
    }

    /** The listeners call it when the painted land or its figures changed. */
    public void refreshView() {
        needsRefresh = false;
        if (country == null) return;
        children.clear();
        layoutRows();
        if (!visible) setVisible(true);
    }

    @Override
    public void layoutRows() {
        final MapScreen screen = MapScreen.instance;
        final CountryState player = GameState.getInstance().playerCountry;
        if (country == null || screen == null || player == null) return;
        addRow(country.getLocalizedName(), UiDraw.accentColor, null);
        addRow(LanguageManager.translate("territory_lease_paint"), null, new Runnable() {
            @Override
            public void run() {
                // the player's own land, leased to the country
                setVisible(false);
                screen.openProvinceSelection(country.id, player.id, "lease", null, false, new LeaseSelectionListener(TerritoryScreen.this));
            }
        });
        if (leaseAppraisal != null && leaseSelection != null && !leaseSelection.isEmpty()) {
            addRow(LanguageManager.format("territory_lease_offer", leaseSelection.size(), leaseDailyRent), UiDraw.highlightColor,
                    new Runnable() {
                        @Override
                        public void run() {
                            screen.sendAction(new ProposeTerritoryLeaseAction(GameState.getInstance().localPlayerId, country.getName(),
                                    toPixels(leaseSelection), leaseDailyRent, ProposeTerritoryLeaseAction.DEFAULT_LEASE_DAYS));
                            leaseSelection = null;
                            leaseAppraisal = null;
                            refreshView();
                        }
                    });
        }
        addRow(LanguageManager.translate("territory_lease_request_paint"), null, new Runnable() {
            @Override
            public void run() {
                // the country's land, leased to the player
                setVisible(false);
                screen.openProvinceSelection(player.id, country.id, "lease", null, false, new TerritoryLeaseListener(leaseRequest));
            }
        });
        final LeaseScreen request = leaseRequest;
        if (request.appraisal != null && request.selectedTerritories != null && !request.selectedTerritories.isEmpty()) {
            addRow(LanguageManager.format("territory_lease_request_offer", request.selectedTerritories.size(), request.displayedRent),
                    UiDraw.highlightColor, new Runnable() {
                        @Override
                        public void run() {
                            screen.sendAction(new RequestTerritoryLeaseAction(GameState.getInstance().localPlayerId, country.getName(),
                                    toPixels(request.selectedTerritories), request.dailyRent, ProposeTerritoryLeaseAction.DEFAULT_LEASE_DAYS));
                            request.selectedTerritories = null;
                            request.appraisal = null;
                            refreshView();
                        }
                    });
        }
        addRow(LanguageManager.translate("territory_purchase_paint"), null, new Runnable() {
            @Override
            public void run() {
                // the country's land, bought by the player
                setVisible(false);
                screen.openProvinceSelection(player.id, country.id, "purchase", null, false, new PurchaseSelectionListener(TerritoryScreen.this));
            }
        });
        if (purchaseAppraisal != null && selection != null && !selection.isEmpty()) {
            addRow(LanguageManager.format("territory_purchase_offer", selection.size(), purchaseCost), UiDraw.highlightColor,
                    new Runnable() {
                        @Override
                        public void run() {
                            screen.sendAction(new ProposeTerritoryPurchaseAction(GameState.getInstance().localPlayerId, country.getName(),
                                    toPixels(selection), purchaseCost + purchaseFee));
                            selection = null;
                            purchaseAppraisal = null;
                            refreshView();
                        }
                    });
        }
        addRow(LanguageManager.translate("menu_close"), null, new Runnable() {
            @Override
            public void run() {
                setVisible(false);
            }
        });
    }

    /** The painted cells as the pixel keys the deal actions carry. */
    private static HashSet<Long> toPixels(AbstractSet painted) {
        HashSet<Long> out = new HashSet<>();
        for (Object o : painted) if (o instanceof Long) out.add((Long) o);
        return out;
    }
}

/*
 * Grants a parcel of the acting country's tiles to another country for a daily rent over a set
 * term. execute resolves the lessor and validates the deal with canOpenLease. For NPC lessees it
 * caps the rent at suggestedDailyRent; otherwise it may ask AiBrain whether the lessee can afford
 * it. It then calls openLease, which moves the tiles, stores the lease on the lessor and records
 * an agreement for each side. The rent helpers run the TerritoryAppraiser value through
 * DAILY_RENT_YIELD and the purchase influence discount.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.WarManager;
import app.editor.NationInfo;


import java.util.ArrayList;
import java.util.Set;

import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.AiBrain;

/**
 * Lease clause of a diplomatic deal: «YOU» (proposer) grant a land parcel to «THEM»
 * (counterparty) at a daily rent for a fixed term. The parcel's tiles move to the lessee.
 *
 * <p>Leases are refused between countries for which {@code hasBorder} holds.
 *
 * <p>Symmetric to {@link ProposeTerritoryPurchaseAction} in layout: static guards
 * {@link #canLeaseTo}/{@link #canOpenLease} for validation, static mutation {@link #openLease}.
 */
public class ProposeTerritoryLeaseAction extends InputAction {
    /** Daily rent as a fraction of the parcel's asset value. */
    public static final float DAILY_RENT_YIELD = 0.002f;
    /** Default lease term in days. */
    public static final int DEFAULT_LEASE_DAYS = 365;
    /**
     * Floor for every rent these helpers return, so a rent is never suggested at zero.
     */
    private static final long MIN_RENT = 1L;
    public String lesseeCountryName;
    public Set<Long> pixels;
    /** Rent per day the lessee pays the lessor. */
    public long dailyRent;
    public int daysRequested;

    public ProposeTerritoryLeaseAction() {}
    public ProposeTerritoryLeaseAction(int playerId, String lesseeCountryName, Set<Long> pixels,
                                       long dailyRent, int daysRequested) {
        this.playerId = playerId;
        this.lesseeCountryName = lesseeCountryName;
        // The pixel set is kept by reference, not copied.
        this.pixels = pixels;
        this.dailyRent = dailyRent;
        this.daysRequested = daysRequested;
    }

    /**
     * Basic guard: distinct countries known to the war manager without hasBorder between them.
     */
    public static boolean canLeaseTo(GameState s, CountryState lessor, CountryState lesse) {
        if (s == null || lessor == null || lesse == null) return false;
        if (lessor.getName().equals(lesse.getName())) return false;
        WarManager wm = s.warManager;
        // A missing WarManager, or a name it does not know, refuses the lease, unlike the loan
        // guard, which allows it.
        if (wm == null) return false;
        int lId = wm.findNameId(lessor.getName());
        int leId = wm.findNameId(lesse.getName());
        if (lId == -1 || leId == -1) return false;
        return !wm.hasBorder(lId, leId);
    }

    /** Full validation of a proposed lease. */
    public static boolean canOpenLease(GameState s, CountryState lessor, CountryState lesse,
                                       Set<Long> pixels, long dailyRent, int daysRequested) {
        if (s == null || lessor == null || lesse == null || lesse == lessor
                || pixels == null || pixels.isEmpty() || dailyRent <= 0L || daysRequested <= 0) return false;
        if (!canLeaseTo(s, lessor, lesse)) return false;
        WarManager wm = s.warManager;
        // Repeats the id lookup from canLeaseTo to get the ids needed for the tile checks. lId ==
        // leId also refuses two names that map to one id.
        if (wm == null) return false;
        int lId = wm.findNameId(lessor.getName());
        int leId = wm.findNameId(lesse.getName());
        if (lId == -1 || leId == -1 || lId == leId) return false;
        java.util.Set<Long> lessorTiles = wm.ownerSets.get(lId);
        if (lessorTiles == null || lessorTiles.isEmpty()) return false;
        // Every requested tile must currently belong to the lessor. A single null or foreign tile
        // rejects the whole parcel.
        for (Long p : pixels) {
            if (p == null || !lessorTiles.contains(p)) return false;
        }
        NationInfo li = wm.getPlayerByColor(lId);
        // With a positive maxTiles the parcel must be smaller than it. For example, with maxTiles
        // 10 a 10-tile parcel is refused and a 9-tile one passes.
        if (li != null && li.pixels > 0 && pixels.size() >= li.pixels) return false;
        return true;
    }

    /** Daily rent from the parcel's asset value, with the lessor's influence discount. */
    public static long expectedDailyRent(long assetDailyRate, CountryState lesse, CountryState lessor) {
        if (assetDailyRate <= 0L) return MIN_RENT;
        // Example: an asset value of 100000 gives 100000 × 0.002 = 200, and influence 50 takes 15%
        // off to give 170. An asset of 100 rounds to 0, is lifted to 1, and the outer max keeps
        // the result at MIN_RENT or above.
        long r = Math.max(MIN_RENT,
                ProposeTerritoryPurchaseAction.discountedPrice(
                        Math.max(1L, Math.round(assetDailyRate * (double) DAILY_RENT_YIELD)), lesse, lessor));
        return r;
    }

    /** Moves the parcel to the lessee, records the lease and both sides' agreements. */
    public static void openLease(GameState s, CountryState lessor, CountryState lesse,
                                  Set<Long> pixels, long dailyRent, int daysRequested, long agreementId) {
        // Performs no validation and assumes a non-null WarManager. Callers must have passed
        // canOpenLease first, as execute does.
        WarManager wm = s.warManager;
        int lesseId = wm.findNameId(lesse.getName());
        int lessorId = wm.findNameId(lessor.getName());
        // The lessee's id goes first, matching the buyer-first order of the purchase action's
        // transfer.
        wm.transferTiles(lesseId, lessorId, pixels); // parcel moves to the lessee
        if (lessor.territoryLeases == null) lessor.territoryLeases = new ArrayList<>();
        lessor.territoryLeases.add(new CountryState.TerritoryLease(
                lesse.getName(), pixels, dailyRent, daysRequested));
        // Called after the list changes, so the version moves with each added lease.
        CountryState.bumpLeaseListVersion();
        lessor.recordAgreement(s, "lease_out", lesse.getName(),
                null, pixels.size(), dailyRent, daysRequested, agreementId);
        lesse.recordAgreement(s, "lease_in", lessor.getName(),
                null, pixels.size(), dailyRent, daysRequested, agreementId);
    }

    /** Suggested daily rent for the lessor's parcel. */
    public static long suggestedDailyRent(GameState s, WarManager wm, CountryState lessor,
                                           CountryState lesse, Set<Long> pixels) {
        if (s == null || lessor == null) return MIN_RENT;
        long asset = TerritoryAppraiser.appraise(s, wm, lessor, pixels).value;
        return expectedDailyRent(asset, lesse, lessor);
    }

    @Override
    public String describe() {
        return "ProposeTerritoryLease(to=" + lesseeCountryName
                + " px=" + (pixels != null ? pixels.size() : 0)
                + " rent=" + dailyRent + "/day x" + daysRequested + ")";
    }

    @Override
    public void execute(GameState s) {
        CountryState lessor = resolveSourceCountry(s);
        if (lessor == null || lesseeCountryName == null) return;
        CountryState lesse = s.countriesByName.get(lesseeCountryName);
        // canOpenLease also rejects a lessee missing from countriesByName, so lesse is non-null
        // from here on.
        if (!canOpenLease(s, lessor, lesse, pixels, dailyRent, daysRequested)) return;
        long rent = dailyRent;
        if (s.isNpc(lesse.getName())) {
            // NPC lessees pay no more than the suggested rent.
            long suggested = suggestedDailyRent(s, s.warManager, lessor, lesse, pixels);
            // For example, an offered rent of 500 per day against a suggested 170 opens at 170. A
            // lower offer is kept as it is.
            rent = Math.min(rent, suggested);
        } else if (!packageApproved && s.aiBrain != null) {
            if (!AiBrain.isRentAffordable(lesse, lessor, pixels, rent)) return;
        }
        openLease(s, lessor, lesse, pixels, rent, daysRequested, treatyId);
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }
}

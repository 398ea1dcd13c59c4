/*
 * Transfers a parcel of another country's tiles to the acting country, paid in gold or by handing
 * over a parcel of the buyer's own. Before any state changes, execute runs a fixed chain of
 * refusals: country and border checks, ownership of both parcels, and a rule that neither side may
 * give away all its tiles. It then moves the gold and tiles and records an agreement on each side.
 * The lease action's rent also goes through discountedPrice.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.WarManager;
import app.editor.NationInfo;


import java.util.Set;

import ru.nortarex.david.cgs.game.TerritoryAppraiser;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.AiBrain;

/**
 * Land cession clause of a diplomatic deal: «YOU» (proposer) buy a parcel off «THEM»
 * (counterparty) for gold, or swap it for a parcel of your own. Ownership moves
 * immediately — tiles flip to the new owner in the WarManager.
 *
 * <p>Purchases are refused between countries for which {@code hasBorder} holds.
 *
 * <p>Price model: {@link TerritoryAppraiser} asset value, discounted by up to
 * {@link #INFLUENCE_DISCOUNT_MAX} by the seller's influence value for the buyer.
 */
public class ProposeTerritoryPurchaseAction extends InputAction {
    /**
     * Largest fraction taken off the price, reached at influence 100.
     */
    public static final float INFLUENCE_DISCOUNT_MAX = 0.30f;
    public static final float BARTER_VALUE_TOLERANCE = 0.20f;

    public String sellerCountryName;
    public Set<Long> pixels;
    public long goldOffered;
    /**
     * When non-empty, this makes execute a swap, and goldOffered is ignored.
     */
    public Set<Long> barterPixels; // Territorial swap in return

    public ProposeTerritoryPurchaseAction() {}
    public ProposeTerritoryPurchaseAction(int playerId, String sellerCountryName,
                                          Set<Long> pixels, long goldOffered) {
        this.playerId = playerId;
        this.sellerCountryName = sellerCountryName;
        this.pixels = pixels;
        this.goldOffered = goldOffered;
    }
    public ProposeTerritoryPurchaseAction(int playerId, String sellerCountryName,
                                          Set<Long> pixels, Set<Long> barterPixels) {
        this.playerId = playerId;
        this.sellerCountryName = sellerCountryName;
        this.pixels = pixels;
        this.barterPixels = barterPixels;
    }

    private static boolean allOwnedBy(WarManager wm, int colorKey, Set<Long> tiles) {
        java.util.Set<Long> owned = wm.ownerSets.get(colorKey);
        // A country with no tiles on record owns nothing, so any non-empty parcel fails. An empty
        // parcel passes when the owner has tiles.
        if (owned == null || owned.isEmpty()) return false;
        for (Long p : tiles) {
            if (p == null || !owned.contains(p)) return false;
        }
        return true;
    }

    /**
     * Basic guard: distinct countries known to the war manager without hasBorder between them.
     */
    public static boolean canPurchaseFrom(GameState s, CountryState buyer, CountryState seller) {
        if (s == null || buyer == null || seller == null) return false;
        if (buyer.getName().equals(seller.getName())) return false;
        WarManager wm = s.warManager;
        if (wm == null) return false;
        int bId = wm.findNameId(buyer.getName());
        int sId = wm.findNameId(seller.getName());
        if (bId == -1 || sId == -1) return false;
        return !wm.hasBorder(bId, sId);
    }

    /**
     * Base price reduced by up to INFLUENCE_DISCOUNT_MAX by the seller's influence value for the buyer.
     */
    public static long discountedPrice(long basePrice, CountryState buyer, CountryState seller) {
        if (basePrice <= 0L) return 0L;
        int inf = 0;
        if (seller != null && buyer != null && buyer.getName() != null) {
            inf = Math.max(0, Math.min(100, seller.getInfluence(buyer.getName())));
        }
        // Influence is first clamped to 0..100. For example, influence 50 gives 0.15, so a base of
        // 1000 becomes round(0.85 × 1000) = 850. Any positive base stays at least 1.
        double discount = inf * (double) INFLUENCE_DISCOUNT_MAX / 100.0;
        return Math.max(1L, Math.round((1.0 - discount) * basePrice));
    }

    /** Appraised value of the seller's parcel after the influence discount. */
    public static long effectivePrice(GameState s, CountryState buyer, CountryState seller,
                                      Set<Long> pixels) {
        if (s == null || seller == null) return 0L;
        long asset = TerritoryAppraiser.appraise(s, s.warManager, seller, pixels).value;
        return discountedPrice(asset, buyer, seller);
    }

    /** Barter fair if the offered value is within BARTER_VALUE_TOLERANCE of the other side's parcel value. */
    public static boolean isFairBarter(long yourValue, long theirValue) {
        // Example: their value 1000 gives a tolerance of 200, so offers from 800 to 1200 are fair.
        // The tolerance never drops below 1.
        long tol = Math.max(1L, Math.round(theirValue * (double) BARTER_VALUE_TOLERANCE));
        return Math.abs(yourValue - theirValue) <= tol;
    }

    private static boolean wouldStrand(WarManager wm, int colorKey, int removeCount) {
        java.util.Set<Long> owned = wm.ownerSets.get(colorKey);
        // Giving away as many tiles as are owned is refused. For example, an owner of 5 tiles
        // cannot part with all 5.
        if (owned != null) return removeCount >= owned.size();
        // Without an owner set, the limit falls back to a positive maxTiles. With neither, the
        // transfer is never refused here.
        NationInfo info = wm.getPlayerByColor(colorKey);
        return info != null && info.pixels > 0 && removeCount >= info.pixels;
    }

    @Override
    public String describe() {
        boolean barter = barterPixels != null && !barterPixels.isEmpty();
        return "ProposeTerritoryPurchase(from=" + sellerCountryName
                + " px=" + (pixels != null ? pixels.size() : 0)
                + (barter ? " barter=" + barterPixels.size() + "px" : " gold=" + goldOffered) + ")";
    }

    @Override
    public void execute(GameState s) {
        CountryState buyer = resolveSourceCountry(s);
        if (buyer == null || sellerCountryName == null) return;
        if (pixels == null || pixels.isEmpty()) return;
        CountryState seller = s.countriesByName.get(sellerCountryName);
        if (seller == null || seller == buyer) return;
        if (!canPurchaseFrom(s, buyer, seller)) return;
        WarManager wm = s.warManager;
        if (wm.dirty6) return;
        int bId = wm.findNameId(buyer.getName());
        int sId = wm.findNameId(seller.getName());
        // Two names resolving to the same id are refused, just as the same country is.
        if (bId == sId) return;
        boolean isBarter = barterPixels != null && !barterPixels.isEmpty();
        // A gold purchase needs a positive offer. A swap ignores goldOffered entirely.
        if (!isBarter && goldOffered <= 0L) return;
        if (!allOwnedBy(wm, sId, pixels)) return;
        if (isBarter && !allOwnedBy(wm, bId, barterPixels)) return;
        if (wouldStrand(wm, sId, pixels.size())) return;
        if (isBarter && wouldStrand(wm, bId, barterPixels.size())) return;
        boolean sellerIsNpc = s.isNpc(seller.getName());
        // The seller's appraisal after the buyer's influence discount. It serves only as the
        // fair-swap benchmark for NPC sellers.
        long sellerWillingPrice = effectivePrice(s, buyer, seller, pixels);
        long valuation;
        if (isBarter) {
            // In a swap, the buyer's parcel is appraised and compared with the seller's discounted
            // price. For example, 900 against 1000 passes and 700 fails.
            valuation = TerritoryAppraiser.appraise(s, wm, buyer, barterPixels).value;
            // An NPC seller only accepts a swap within BARTER_VALUE_TOLERANCE.
            if (sellerIsNpc && !isFairBarter(valuation, sellerWillingPrice)) return;
        } else {
            valuation = goldOffered;
            if (buyer.getGold() < goldOffered) return;
        }
        // Non-NPC sellers are asked through AiBrain with the gold or swap valuation, unless the
        // action is package-approved or there is no aiBrain. NPC sellers accept any positive gold
        // offer the buyer can pay.
        if (!packageApproved && !sellerIsNpc && s.aiBrain != null
                && !AiBrain.isPurchaseAffordable(seller, buyer, pixels, valuation)) return;
        if (isBarter) {
            // Both transfers put the receiving id first. The seller's parcel goes to the buyer,
            // then the buyer's parcel goes to the seller.
            wm.transferTiles(bId, sId, pixels);
            wm.transferTiles(sId, bId, barterPixels);
            // Each side records the tile count it received before the count it gave.
            buyer.recordAgreement(s, "land_swapped", seller.getName(),
                    null, pixels.size(), barterPixels.size(), 0, treatyId);
            seller.recordAgreement(s, "land_swapped", buyer.getName(),
                    null, barterPixels.size(), pixels.size(), 0, treatyId);
        } else {
            // Gold is spent before anything else moves, so a failed spend leaves both countries
            // and all tiles untouched.
            if (!buyer.spendGold(goldOffered)) return;
            seller.addGold(goldOffered);
            wm.transferTiles(bId, sId, pixels);
            buyer.recordAgreement(s, "land_bought", seller.getName(),
                    null, pixels.size(), goldOffered, 0, treatyId);
            seller.recordAgreement(s, "land_sold", buyer.getName(),
                    null, pixels.size(), goldOffered, 0, treatyId);
        }
        if (AppSupport.platformConfig != null) {
            AppSupport.platformConfig.log("InputAction", describe());
        }
    }
}

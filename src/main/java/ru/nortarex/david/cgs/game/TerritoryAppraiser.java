/*
 * Prices a set of packed map cells for a purchaser as a base term plus population and income
 * terms. The base grows with WarBalance.scaledCount of the cells, with their deposit richness and
 * with the share of cells for which WarManager.isAdjacentToOwned holds. The other two terms take
 * the purchaser's totals, scaled by how much of its weighted territory the cells cover on the
 * WarManager grids. appraise returns an immutable Appraisal holding the total and these inputs,
 * and influenceBonus separately maps influence to a capped fraction.
 */
package ru.nortarex.david.cgs.game;

import app.editor.IntGrid;
import app.editor.WarManager;
import deposits.DepositField;
import app.editor.Easing;

import java.util.HashMap;
import java.util.Set;

public final class TerritoryAppraiser {
    public static final class Appraisal {
        public final long value;
        public final float perCell;
        public final int cells;
        public final float resMul;
        public final float coast;
        public final long pop;
        public final long prod;
        public Appraisal(long value, float perCell, int cells, float resMul,
                float coast, long pop, long prod) {
            this.value = value; this.perCell = perCell; this.cells = cells;
            this.resMul = resMul; this.coast = coast; this.pop = pop; this.prod = prod;
        }
        @Override public final String toString() {
            return new StringBuilder("Appraisal{").append("value=").append(value)
                    .append(", perCell=").append(perCell).append(", cells=").append(cells)
                    .append(", resMul=").append(resMul).append(", coast=").append(coast)
                    .append(", pop=").append(pop).append(", prod=").append(prod)
                    .append('}').toString();
        }
    }
    public static final Appraisal EMPTY = new Appraisal(0, 0f, 0, 1f, 0f, 0, 0);

    public static Appraisal appraise(GameState gs, WarManager wm,
            CountryState purchaser, Set<Long> cells) {
        // Null state or no cells yields the shared EMPTY; a null wm or purchaser is allowed and
        // only drops the terms that need it.
        if (gs == null || cells == null || cells.isEmpty()) return EMPTY;

        // Appraisal.cells reports cFp rather than cells.size(), and perCell divides by cFp as
        // well.
        int cFp = WarBalance.scaledCount(cells.size());

        // === РЕСУРСЫ ===
        int resourceCount = GameState.resourceKeys.length;
        float[] kVals;
        if (gs.deposits != null) {
            DepositField deposits = gs.deposits;
            // сумма залежей, попавших в набор клеток, по индексу ресурса
            kVals = new float[11];
            if (!cells.isEmpty()) {
                for (int i = 0; i < deposits.siteCount; i++) {
                    // Cell keys pack x into the high 32 bits and y into the low 32, so each
                    // deposit coordinate is packed the same way before the set lookup.
                    if (cells.contains((long) deposits.siteX[i] << 32 | deposits.siteY[i] & 0xffffffffL)) {
                        kVals[deposits.siteKind[i]] += deposits.siteValue[i];
                    }
                }
            }
        } else {
            kVals = new float[resourceCount];
        }
        HashMap resMap = new HashMap();
        for (int i = 0; i < resourceCount; i++) {
            resMap.put(GameState.resourceKeys[i], GameState.scaleValue(kVals[i]));
        }
        float resMul;
        if (resMap.isEmpty()) resMul = 1f;
        else {
            float excess = 0f;
            // Only the part of each scaled amount above 1.0 counts, e.g. values 1.4 and 0.8 add
            // 0.4.
            for (Float v : (java.util.Collection<Float>) resMap.values()) {
                if (v != null && v.floatValue() > 1.0f) excess += v.floatValue() - 1.0f;
            }
            resMul = Easing.scaleClamped(excess, 0.25F, 1f, 3.0f);
        }

        // === ПОБЕРЕЖЬЕ И ТЕРРИТОРИЯ ПОКУПАТЕЛЯ ===
        int ownerNameId;
        if (wm != null && purchaser != null)
             ownerNameId = wm.findNameId(purchaser.getName());
        else ownerNameId = -1;
        IntGrid colorGrid; if (wm != null) colorGrid = wm.colorGrid; else colorGrid = null;
        IntGrid ownerGrid; if (wm != null) ownerGrid = wm.ownerGrid2; else ownerGrid = null;
        long coreCells = 0;
        long nonCoreCells = 0;
        int coastCount = 0;
        for (Long k : cells) {
            if (k == null) continue;
            int kx = (int)(k >>> 32), ky = (int) (long) k;
            if (wm != null && wm.isAdjacentToOwned(kx, ky)) {
                coastCount++;
            }
            if (ownerNameId == -1) continue;
            if (colorGrid == null) continue;
            if (ky < 0 || ky >= colorGrid.height || kx < 0 || kx >= colorGrid.width) continue;
            // Only cells whose colorGrid id equals the purchaser's id go on. Those outside
            // ownerGrid or matching it there count as core, and the rest as non-core.
            if (colorGrid.get(kx, ky) != ownerNameId) continue;
            // клетки, не принадлежащие покупателю по второй сетке, идут с весом 0.1
            if (ownerGrid != null && ky < ownerGrid.height && kx < ownerGrid.width
                    && ownerGrid.get(kx, ky) != ownerNameId) nonCoreCells++;
            else coreCells++;
        }
        // cells is non-empty here, so this never divides by zero; null entries still count in the
        // denominator.
        float coast = (float) coastCount / cells.size();

        // === ЭКОНОМИКА ===
        long popValue = 0, prodValue = 0;

        // Доля территории покупателя, приходящаяся на набор клеток
        float actualCells = (nonCoreCells * 0.1F + coreCells) / Math.max(0.000001F, WarBalance.speedSquared());
        float soldCoreSize = purchaser == null ? 0
                : (purchaser.coreTerritorySize) + 0.1F * Math.max(0, purchaser.territorySize - purchaser.coreTerritorySize);
        float discountPct;
        // Example: 8 core and 20 non-core cells with speedSquared 1 give 10; a purchaser with core
        // size 50 and territory 150 gives 50 + 10 = 60, so discountPct is about 0.167. The share
        // is capped at 1 and is 0 when the size is zero.
        if (soldCoreSize > 0) discountPct = Math.min(1.0F, actualCells / soldCoreSize);
        else discountPct = 0;
        if (purchaser != null) {
            popValue = (long)(purchaser.getTotalPopulation() * discountPct);
        }

        if (purchaser != null) {
            long treasuryValue = purchaser.getLastNetGoldIncome() + 5L * purchaser.getIronIncome();
            long netIncome = treasuryValue + 10L * purchaser.getOilIncome();
            prodValue = (long)(netIncome * discountPct);
        }

        // === ИТОГИ ===
        double base = cFp * 1200.0 * resMul * (0.35F * coast + 1.0F);
        // Example: cFp 4, resMul 1 and coast 0.5 give base 4 × 1200 × 1.175 = 5640. With prodValue
        // 20 and popValue 1000, the total is 6000 + 10000 + 5640 = 21640, and perCell is 5410. The
        // total never falls below zero.
        long rawValue = (long) Math.max(0.0, Math.round(prodValue * 300.0 + (popValue * 10.0 + base)));

        float perCell;
        if (cFp > 0) perCell = (float) rawValue / cFp;
        else perCell = 0.0F;

        return new Appraisal(rawValue, perCell, cFp, resMul, coast, popValue, prodValue);
    }
    public static float influenceBonus(CountryState buyer, CountryState seller) {
        if (buyer == null || seller == null) return 0f;
        int inf = buyer.getInfluence(seller.getName());
        if (inf <= 0) return 0f;
        // Half a percent per influence point, capped at 0.4 from 80 points on; e.g. 30 points give
        // 0.15.
        return Math.min(0.4f, inf * 0.005f);
    }
}

/*
 * Aggregates trade contracts for display by turning each contract's amount and locked price into a
 * value and adding it to per-resource totals. accumulateTrades groups contracts by resource, then
 * by partner and direction, into TradeSummary and TradeGroup records, and adds buy value, sell
 * value and contract count into a caller's array. applyTradesToMarket adds the same amounts and
 * values onto rows that already exist in a TradeOverview holder. The two comparators sort the
 * results. tradeStateHash folds the viewer's contracts, and every other country's contracts with
 * the viewer, into one number that a caller can compare against an earlier value to see whether
 * anything changed.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.ResourceMarket;

public final class TradeLedger {

    public final ArrayList entries;
    public int sampleCount;
    public boolean hasData;
    public long totalValue;
    public long minTime;
    public long maxTime;
    /** Largest total traded value first, then by resource order. */
    public static final Comparator<TradeSummary> summaryOrder =
            (t1, t2) -> {
                // The operands are swapped so larger totals sort first: if t1 totals 500 and t2
                // totals 200, this compares 200 with 500, gets a negative result and puts t1
                // ahead.
                final long r1 = t2.buyValue + t2.sellValue;
                final long r2 = t1.buyValue + t1.sellValue;
                final int cmp = Long.compare(r1, r2);
                // Ties fall back to registry order, and resources missing from the registry carry
                // Integer.MAX_VALUE, so they sort last.
                return cmp != 0 ? cmp : Integer.compare(t1.order, t2.order);
            };
    /** Buying groups first, then largest value, then partner name. */
    public static final Comparator<TradeGroup> groupOrder =
            (g1, g2) -> {
              if (g1.buying != g2.buying) return g1.buying ? -1 : 1;
              final int cmp = Long.compare(g2.value, g1.value);
              // Partner is never null here when the groups come from accumulateTrades, because it
              // skips contracts without a partner.
              return cmp != 0 ? cmp : g1.partner.compareTo(g2.partner);
            };

    public TradeLedger() {
        this.entries = new ArrayList<>();
    }

    /**
     * Counts only contracts whose counterparty equals targetCountry; reverseDir swaps buy and sell
     * so the list can be read from the counterparty's side. A resource with no existing row in
     * balance.outer.rows is dropped and no row is added. balance must be non-null once any
     * contract passes the filters.
     */
    public static void applyTradesToMarket(List contracts, String targetCountry, boolean reverseDir, TradeOverview.Holder balance) {
        if (contracts == null || targetCountry == null) return;
        for (int i = 0; i < contracts.size(); i++) {
            final CountryState.TradeContract c = (CountryState.TradeContract) contracts.get(i);
            if (c == null || c.resource == null) continue;
            if (!targetCountry.equals(c.counterpartyName)) continue;
            final long totalAmount = contractValue(c);
            if (totalAmount <= 0) continue;
            final String resource = c.resource;
            final boolean buying = c.buying;
            final boolean effective = reverseDir ? !buying : buying;
            final long px = Math.max(0, c.lockedPrice);
            // A negative locked price counts as 0, so 40 units at price 3 add 120 but at price -3
            // add 0 value while still adding 40 to the amount.
            final long totalValue = contractValue(c) * px;
            TradeOverview.ResourceRow stockQuant = null;
            for (int r = 0; r < balance.outer.rows.size(); r++) {
                // Row lookup ignores case, so a contract for "Iron" updates a row for "iron".
                if (balance.outer.rows.get(r).resource.equalsIgnoreCase(resource)) {
                    stockQuant = balance.outer.rows.get(r);
                    break;
                }
            }
            if (stockQuant == null) continue;
            if (effective) {
                stockQuant.buyAmount += totalAmount;
                stockQuant.buyValue += totalValue;
            } else {
                stockQuant.sellAmount += totalAmount;
                stockQuant.sellValue += totalValue;
            }
        }
    }

    /**
     * Appends to and mutates summaries in place; totals needs three slots: [0] buy value, [1] sell
     * value, [2] contract count. A null targetCountry keeps every counterparty. When localCountry
     * is non-null, each contract is read from the counterparty's side: partner becomes
     * localCountry and the direction flips.
     */
    public static void accumulateTrades(ArrayList summaries, long[] totals, List contracts, String targetCountry, String localCountry) {
        if (contracts == null) return;
        final boolean perspectiveFlip = localCountry != null;
        for (int i = 0; i < contracts.size(); i++) {
            final CountryState.TradeContract c = (CountryState.TradeContract) contracts.get(i);
            if (c == null || c.resource == null || c.counterpartyName == null) continue;
            if (targetCountry != null && !targetCountry.equals(c.counterpartyName)) continue;
            final long totalAmount = contractValue(c);
            if (totalAmount <= 0) continue;
            final String partner = perspectiveFlip ? localCountry : c.counterpartyName;
            if (partner == null) continue;
            final boolean rawBuying = c.buying;
            // With localCountry "A", a contract whose holder buys from B is recorded as a sale to
            // partner "A".
            final boolean effective = perspectiveFlip ? !rawBuying : rawBuying;
            final long totalValue = contractValue(c) * Math.max(0, c.lockedPrice);
            final String resource = c.resource;
            int resIdx = -1;
            if (resource != null) {
                final ResourceMarket mRegistry = ResourceMarket.getInstance();
                final int rc = mRegistry.getResourceCount();
                // Case-insensitive registry lookup, so the summary takes the registry's spelling
                // and its index as sort order.
                for (int r = 0; r < rc; r++) {
                    if (mRegistry.getResourceName(r).equalsIgnoreCase(resource)) {
                        resIdx = r;
                        break;
                    }
                }
            }
            // An unregistered resource keeps its raw text as the summary key.
            final String resourceName =
                    resIdx >= 0 ? ResourceMarket.getInstance().getResourceName(resIdx) : resource;
            TradeSummary resGroup = null;
            for (int r = 0; r < summaries.size(); r++) {
                if (((TradeSummary) summaries.get(r)).resource.equals(resourceName)) {
                    resGroup = (TradeSummary) summaries.get(r);
                    break;
                }
            }
            if (resGroup == null) {
                resGroup = new TradeSummary();
                resGroup.resource = resourceName;
                // Integer.MAX_VALUE places unregistered resources after all registered ones in
                // summaryOrder.
                resGroup.order = resIdx >= 0 ? resIdx : Integer.MAX_VALUE;
                summaries.add(resGroup);
            }

            TradeGroup pg = null;
            for (int p = 0; p < resGroup.groups.size(); p++) {
                final TradeGroup existing = resGroup.groups.get(p);
                // Groups are keyed by partner and direction together, so one partner can hold both
                // a buy and a sell group under the same resource.
                if (existing.buying == effective && existing.partner.equals(partner)) {
                    pg = existing;
                    break;
                }
            }
            if (pg == null) {
                pg = new TradeGroup();
                pg.partner = partner;
                pg.buying = effective;
                resGroup.groups.add(pg);
            }
            pg.amount += totalAmount;
            pg.value += totalValue;
            pg.count++;
            if (effective) {
                resGroup.buyAmount += totalAmount;
                resGroup.buyValue += totalValue;
                totals[0] += totalValue;
            } else {
                resGroup.sellAmount += totalAmount;
                resGroup.sellValue += totalValue;
                totals[1] += totalValue;
            }
            // Every contract that passed the filters is counted once, whichever direction it has.
            totals[2] += 1;
        }
    }

    /**
     * Returns 0 for a non-positive totalAmount; otherwise it scales the amount by (T -
     * elapsed_days) / T in integer arithmetic. With elapsed_days at 0 this returns the amount
     * itself, e.g. 730 * 365 / 365 = 730, and Math.max keeps the divisor at least 1.
     */
    public static long contractValue(CountryState.TradeContract c) {
        final long totalAmount = c.totalAmount;
        if (totalAmount <= 0) return 0;

        final int T = 365;
        final int elapsed_days = 0;
        return totalAmount * (T - elapsed_days) / Math.max(1, T);
    }

    /**
     * Folds each non-null contract's resource, counterparty, direction, amount and locked price
     * into hash with multiplier 31, in list order, so reordering the list changes the result. A
     * non-null contextName keeps only contracts with that counterparty. A null list returns hash *
     * 31 + 1, unlike an empty list, which returns hash unchanged.
     */
    public static long contractHash(String contextName, long hash, List contracts) {
        if (contracts == null) return hash * 31 + 1;
        for (int i = 0; i < contracts.size(); i++) {
            final CountryState.TradeContract c = (CountryState.TradeContract) contracts.get(i);
            if (c == null) continue;
            if (contextName != null && !contextName.equals(c.counterpartyName)) continue;
            hash = hash * 31 + (c.resource == null ? 0 : c.resource.hashCode());
            hash = hash * 31 + (c.counterpartyName == null ? 0 : c.counterpartyName.hashCode());
            // Direction maps to 1 or 2 so that neither side adds zero.
            hash = hash * 31 + (c.buying ? 1 : 2);
            hash = hash * 31 + c.totalAmount;
            hash = hash * 31 + c.lockedPrice;
        }
        return hash;
    }

    /**
     * Seeds with 17 and every contract of the viewer, which must be non-null. For each other
     * country that has contracts, it mixes in the name and only the contracts whose counterparty
     * is the viewer. A null worldSnapshot hashes the viewer alone.
     */
    public static long tradeStateHash(
            final CountryState viewer, final ConcurrentHashMap worldSnapshot) {
        long hash = contractHash(null, 17, viewer.tradeContracts);
        if (worldSnapshot != null) {
            final String viewerName = viewer.getName();
            for (final CountryState city : (Collection<CountryState>) worldSnapshot.values()) {
                // The viewer is skipped here because all its contracts were already hashed above.
                if (city == null || city == viewer) continue;
                final List<CountryState.TradeContract> cc = city.tradeContracts;
                if (cc == null || cc.isEmpty()) continue;
                // The name is mixed in even when none of this country's contracts name the viewer.
                hash = hash * 31 + (long) (city.getName() == null ? 0 : city.getName().hashCode());
                hash = contractHash(viewerName, hash, city.tradeContracts);
            }
        }
        return hash;
    }

    /**
     * Per-resource totals built by accumulateTrades; order is the registry index or
     * Integer.MAX_VALUE, and groups holds one TradeGroup per partner and direction.
     */
    public static final class TradeSummary {
        public String resource;
        public int order;
        public long buyAmount;
        public long sellAmount;
        public long buyValue;
        public long sellValue;
        public final ArrayList<TradeGroup> groups;

        public TradeSummary() {
            this.groups = new ArrayList();
        }
    }

    /**
     * Sums the contracts for one partner and direction under a resource; count is how many
     * contracts were merged into it.
     */
    public static final class TradeGroup {
        public String partner;
        public boolean buying;
        public long amount;
        public long value;
        public int count;
    }
}

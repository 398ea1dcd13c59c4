/*
 * A country's trade by resource: one row per resource with the amounts and values bought and
 * sold under contract (TradeLedger adds the contracts into it).
 */
package app.ui;

import java.util.ArrayList;

public final class TradeOverview {
    public static final class ResourceRow {
        public final String resource;
        public long buyAmount, buyValue, sellAmount, sellValue;

        public ResourceRow(String resource) {
            this.resource = resource;
        }
    }

    /** Hands the overview to the ledger. */
    public static final class Holder {
        public final TradeOverview outer;

        public Holder(TradeOverview outer) {
            this.outer = outer;
        }
    }

    public final ArrayList<ResourceRow> rows = new ArrayList<>();
}

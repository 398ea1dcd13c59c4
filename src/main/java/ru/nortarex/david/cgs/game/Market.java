/*
 * Market prices for valuing resources in gold.
 */
package ru.nortarex.david.cgs.game;

public class Market {

    /** The market whose prices are read; null reads the game's current market. */
    public final ResourceMarket source;

    public Market() {
        this(null);
    }

    public Market(ResourceMarket source) {
        this.source = source;
    }

    public int unitPrice(String resource) {
        return (source != null ? source : ResourceMarket.getInstance()).getBasePrice(resource);
    }
}

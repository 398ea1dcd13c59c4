/*
 * Market prices for valuing resources in gold.
 */
package ru.nortarex.david.cgs.game;

public class Market {

    public int unitPrice(String resource) {
        return ResourceMarket.getInstance().getBasePrice(resource);
    }
}

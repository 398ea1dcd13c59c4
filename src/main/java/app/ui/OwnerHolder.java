/*
 * Holds one fixed reference to a CountryPanel.
 */
package app.ui;

/**
 * Keeps a reference to a country panel.
 */
public final class OwnerHolder {
    public final CountryPanel owner;
    /** The level picker the owner's button row sets. */
    public final ResourceCost outer = new ResourceCost();

    public OwnerHolder(CountryPanel o) {
        owner = o;
    }
}

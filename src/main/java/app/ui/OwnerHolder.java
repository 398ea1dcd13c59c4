/*
 * Holds one fixed reference to a CountryPanel.
 */
package app.ui;

/**
 * Keeps a reference to a country panel.
 */
public final class OwnerHolder {
    public final CountryPanel owner;

    public OwnerHolder(CountryPanel o) {
        owner = o;
    }
}

/*
 * Receives the provinces painted in claim mode on the MapScreen and makes them the diplomacy
 * panel's claimed provinces; a reset keeps the previous claims.
 */
package app.ui;

import app.editor.MapScreen;

import java.util.AbstractSet;

public final class OwnerStore implements MapScreen.Callback2 {
    public final DiplomacyPanel3 owner;

    public OwnerStore(DiplomacyPanel3 owner) {
        this.owner = owner;
    }

    @Override
    public final void onSelectionChanged(AbstractSet selection) {
        owner.claimedProvinces.clear();
        owner.claimedProvinces.addAll(selection);
    }

    @Override
    public final void onReset() {
    }
}

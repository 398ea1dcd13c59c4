/*
 * Mirrors the map selection into the diplomacy panel; both a reset and a selection change end in
 * DiplomacyPanel3.confirmJustifyWar.
 */
package app.ui;

import app.editor.MapScreen;

import java.util.AbstractSet;

/** Keeps the diplomacy panel's contributors in sync with the map selection. */
public final class SelectionListener implements MapScreen.Callback2 {

    public final DiplomacyPanel3 screen;

    public SelectionListener(DiplomacyPanel3 owner) {
        screen = owner;
    }

    @Override public final void onReset() {
        DiplomacyPanel3.confirmJustifyWar(screen);
    }

    @Override public final void onSelectionChanged(AbstractSet selected) {
        DiplomacyPanel3 diplomacy = screen;
        // Clearing first leaves contributors holding exactly the new selection, with nothing kept
        // from earlier.
        diplomacy.contributors.clear();
        diplomacy.contributors.addAll(selected);
        DiplomacyPanel3.confirmJustifyWar(diplomacy);
    }
}

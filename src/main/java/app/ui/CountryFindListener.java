/*
 * Applies text from the input dialog as CountrySelectScreen.findQuery and calls filterItems, so
 * the list updates at once. Cancelling changes nothing.
 */
package app.ui;

import app.editor2.NumberInputDialog;

/** Text-entry listener: stores the entered text (or "" for none) as the screen's find query and refilters its items. */
public final class CountryFindListener implements NumberInputDialog.Listener2 {
    public final CountrySelectScreen screen;
    public CountryFindListener(CountrySelectScreen screen) { this.screen = screen; }

    @Override public void onCancelled() {
        // no-op
    }

    @Override
    public void onTextEntered(String rawInput) {
        // Null becomes "", so findQuery is never null after an entry.
        String query = rawInput == null ? "" : rawInput;
        this.screen.findQuery = query;
        this.screen.filterItems();
    }
}

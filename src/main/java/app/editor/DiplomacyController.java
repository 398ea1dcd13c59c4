/*
 * The internal politics panel's shown state, one instance made on first use (the diplomacy actions
 * show and hide it); it also finds a country's flag slot for the course view.
 */
package app.editor;

public final class DiplomacyController {
    public static DiplomacyController instance;
    public boolean shown;

    public static DiplomacyController getInstance() {
        if (instance == null) instance = new DiplomacyController();
        // shown while the panel is open (it also closes by its close square and with other panels)
        MapScreen screen = MapScreen.instance;
        instance.shown = screen != null && screen.countryInfoPanel != null
                && screen.countryInfoPanel.visible;
        return instance;
    }

    /** Shows or hides the internal politics panel (the country info) for the diplomacy panel's country. */
    public void setShown(boolean shown) {
        this.shown = shown;
        MapScreen screen = MapScreen.instance;
        if (screen == null || screen.countryInfoPanel == null) return;
        if (shown) screen.countryInfoPanel.showCountry(screen.activePanel.country);
        else screen.countryInfoPanel.setShown(false);
    }

    /** The country's flag, or -1. */
    public int findSlot(String countryName) {
        MapScreen screen = MapScreen.instance;
        return screen != null ? screen.findSlot(countryName) : -1;
    }
}

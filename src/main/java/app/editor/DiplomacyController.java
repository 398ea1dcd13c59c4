/*
 * The diplomacy overview's shown state, one instance made on first use (the diplomacy actions
 * show and hide it); it also finds a country's flag slot for the course view.
 */
package app.editor;

public final class DiplomacyController {
    public static DiplomacyController instance;
    public boolean shown;

    public static DiplomacyController getInstance() {
        if (instance == null) instance = new DiplomacyController();
        return instance;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /** The country's flag, or -1. */
    public int findSlot(String countryName) {
        MapScreen screen = MapScreen.instance;
        return screen != null ? screen.findSlot(countryName) : -1;
    }
}

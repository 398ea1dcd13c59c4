/*
 * Holder of the listener a city-naming prompt reports to.
 */
package dialogs;

public final class NameInputDialog {
    private NameInputDialog() {
    }

    /** Told when the prompt opens and when a name was entered. */
    public interface CityNameListener {
        void onStart();

        void onNameEntered(String name);
    }
}

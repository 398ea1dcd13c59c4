/*
 * The hint overlay shown over the map (at most one at a time: current); closing the country info
 * panel hides it.
 */
package app.ui;

public class HintOverlay extends Panel {
    public static HintOverlay current;

    public static HintOverlay current() {
        return current;
    }

    public final void setShown(boolean shown) {
        setVisible(shown);
        if (!shown && current == this) current = null;
        if (shown) current = this;
    }
}

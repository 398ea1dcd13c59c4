/*
 * The detail popup the country info panel opens beside itself; closing the panel hides it.
 */
package app.ui;

public class DetailPopup extends Panel {

    public final void setShown(boolean shown) {
        setVisible(shown);
    }
}

/*
 * The one shared popup panel of the diplomacy views; setActive shows or hides it.
 */
package app.ui;

public final class PopupPanel extends Panel {
    private static PopupPanel instance;

    public static PopupPanel getInstance() {
        if (instance == null) instance = new PopupPanel();
        return instance;
    }

    public void setActive(boolean active) {
        setVisible(active);
    }
}

/*
 * The map's context menu: open while shown.
 */
package ui;

public final class ContextMenu extends Popup {
    public boolean open;

    @Override
    public void open() {
        super.open();
        open = true;
    }

    @Override
    public void close() {
        super.close();
        open = false;
    }
}

/*
 * A shop list over the map: items in rows, the selected one highlighted; choosing an item asks
 * for confirmation (confirmPending), and purchase hands the confirmed item to its action.
 */
package ui;

import java.util.ArrayList;

import app.game.SoundManager;
import app.ui.TitledPanel;

public final class ShopPanel extends TitledPanel {
    public static final class Item {
        public String title;
        public boolean available = true;
        public Runnable action;
    }

    public final ArrayList<Item> items = new ArrayList<>();
    public Item selectedItem, pendingItem;
    public boolean confirmPending;
    public long confirmShownAt;

    public ShopPanel() {
        super("shop_title");
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        SoundManager.getInstance().play(effect);
    }

    public void moveSelection(int dir) {
        if (items.isEmpty()) return;
        int i = Math.max(0, Math.min(items.size() - 1, items.indexOf(selectedItem) + dir));
        selectedItem = items.get(i);
    }

    /** Asks to confirm the item. */
    public void select(Item item) {
        selectedItem = pendingItem = item;
        confirmPending = true;
        confirmShownAt = System.currentTimeMillis();
    }

    public void purchase(Item item) {
        if (item == null || !item.available) return;
        if (item.action != null) item.action.run();
        pendingItem = null;
    }
}

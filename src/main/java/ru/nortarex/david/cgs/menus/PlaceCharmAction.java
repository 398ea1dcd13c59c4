/*
 * The cancel step for a ChainMenu charm. It clears the dialog's disabled flag and places the
 * entry's item with its drop name and x, using SCREEN_TOP when the drop target is null.
 */
package ru.nortarex.david.cgs.menus;

import ru.nortarex.david.cgs.game.CharmCollection;

public final class PlaceCharmAction implements Runnable {

    public PlaceCharmAction(ChainMenu dialog, ChainMenu.Chain entry) {
        this.dialog = dialog;
        this.entry = entry;
    }

    public final ChainMenu dialog;
    public final ChainMenu.Chain entry;

    @Override
    public void run() {
        dialog.disabled = false;
        CharmCollection collection = CharmCollection.getInstance();
        CharmCollection.Item item = entry.item;
        CharmCollection.Target dropTarget = entry.dropTarget;
        if (dropTarget == null) {
            dropTarget = CharmCollection.Target.SCREEN_TOP;
        }
        collection.place(item, dropTarget, entry.dropName, entry.dropX);
        // The entry is then reset and marked uninitialized, but it stays in the dialog's items.
        entry.state = 0;
        entry.initialized = false;
    }

}

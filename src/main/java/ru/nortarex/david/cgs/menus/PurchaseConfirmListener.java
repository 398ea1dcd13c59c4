/*
 * Routes a ChainMenu dialog request to the main menu's confirm dialog, wrapping the confirm and
 * cancel actions in one MenuActionBridge.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.MenuActionBridge;

public final class PurchaseConfirmListener implements ChainMenu.Dialog {

    public PurchaseConfirmListener(MainMenu menu) {
        this.menu = menu;
    }

    public final MainMenu menu;

    @Override
    public void show(String title, String name, String confirmMessage, String cancelMessage, DeleteCharmAction onConfirm, PlaceCharmAction onCancel) {
        var confirmDialog = menu.confirmDialog;
        if (confirmDialog != null) {
            confirmDialog.show(title, name, confirmMessage, cancelMessage, new MenuActionBridge(onConfirm, onCancel));
        } else {
            // With no confirm dialog the cancel action runs at once. PlaceCharmAction then clears
            // pendingRelease and places the charm.
            onCancel.run();
        }
    }

}

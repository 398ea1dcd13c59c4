/*
 * Adapts a confirm dialog's two outcomes to two menu actions: confirming runs the PlaceCharmAction
 * and cancelling runs the DeleteCharmAction.
 */
package app.ui;

import app.editor2.ConfirmDialog;

import ru.nortarex.david.cgs.menus.DeleteCharmAction;
import ru.nortarex.david.cgs.menus.PlaceCharmAction;

public final class MenuActionBridge implements ConfirmDialog.ConfirmListener {
    public final DeleteCharmAction primaryAction;
    public final PlaceCharmAction secondaryAction;

    /**
     * Neither argument is checked, so a null action fails only when its dialog outcome fires.
     */
    public MenuActionBridge(DeleteCharmAction primaryAction, PlaceCharmAction secondaryAction) {
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    @Override
    public final void onConfirm() {
        secondaryAction.run();
    }

    @Override
    public final void onCancel() {
        primaryAction.run();
    }
}

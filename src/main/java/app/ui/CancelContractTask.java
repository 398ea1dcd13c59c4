/*
 * Cancels a trade contract. When the panel's screenRef is set, it sends a
 * CancelTradeContractAction through the ref's owner, built from the id and the contract's
 * resource, side, total amount and locked price.
 */
package app.ui;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.CancelTradeContractAction;

/** DeleteConfirmCallback -- sends a cancel action for the contract when a screen reference is set, then shows the cancelled notice. */
public final class CancelContractTask implements Runnable {
    public final DeleteConfirmCallback panel;
    public final String contractId; public final CountryState.TradeContract request;
    public CancelContractTask(DeleteConfirmCallback panel, String id, CountryState.TradeContract c) {
        this.panel = panel; this.contractId = id; this.request = c;
    }

    @Override public void run() {
        // Without a screen reference no action is sent, but the cancelled notice below still
        // shows.
        final MapScreen.ScreenRef holder = panel.screenRef;
        if (holder != null) {
            holder.owner.sendAction(
                new CancelTradeContractAction(0, this.contractId, this.request.resource, this.request.buying, this.request.totalAmount, (int) this.request.lockedPrice));
        }
        DeleteConfirmCallback.showNotice(LanguageManager.translate("trade_contract_cancelled"));
    }
}

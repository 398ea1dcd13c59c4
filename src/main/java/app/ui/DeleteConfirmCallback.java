/*
 * The trade contracts held with one country: a row per contract of the player's with that
 * counterparty, each cancelling it (CancelContractTask), and a close row.
 */
package app.ui;

import app.editor.MapScreen;
import app.editor.NationInfo;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class DeleteConfirmCallback extends TitledPanel {
    public final MapScreen.ScreenRef screenRef;
    public NationInfo counterparty;

    public DeleteConfirmCallback(MapScreen.ScreenRef screenRef) {
        super("trade_contracts_title");
        this.screenRef = screenRef;
    }

    /** The resource's name as the trade lists show it. */
    public static String labelFor(String resource) {
        return ProductionPanel.resourceLabel(resource);
    }

    /** A short notice over the map. */
    public static void showNotice(String text) {
        MapScreen screen = MapScreen.instance;
        if (screen != null) screen.showToast(text);
    }

    /** Shows the contracts with this country. */
    public void onSelect(NationInfo nation) {
        counterparty = nation;
        children.clear();
        layoutRows();
    }

    @Override
    public void layoutRows() {
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null || counterparty == null) return;
        for (CountryState.TradeContract c : player.tradeContracts) {
            if (c == null || !counterparty.name.equals(c.counterpartyName)) continue;
            String side = LanguageManager.translate(c.buying ? "trade_buy" : "trade_sell");
            addRow(side + " " + labelFor(c.resource) + " x" + c.totalAmount, null,
                    new CancelContractTask(this, c.counterpartyName, c));
        }
        addRow(LanguageManager.translate("menu_close"), null, new Runnable() {
            @Override
            public void run() {
                setVisible(false);
            }
        });
    }
}

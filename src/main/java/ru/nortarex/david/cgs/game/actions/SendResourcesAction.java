/*
 * Ships a capped amount of a tradable resource from the acting country to a partner allowed by
 * canSend. It then improves the receiver's relation toward the sender in proportion to the
 * shipment's market value relative to the receiver's gross gold. A toast is shown when the local
 * player receives.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.MapScreen;
import app.editor.UiDraw;


import app.ui.AgreementHistory;

import ru.nortarex.david.cgs.game.AllianceHelper;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.ResourceMarket;

public class SendResourcesAction extends InputAction {
    public String receiverName;
    public String resource;
    public long amount;

    public SendResourcesAction() { }

    public SendResourcesAction(int playerId, String receiverName, String resource, long amount) {
        this.playerId = playerId;
        this.receiverName = receiverName;
        this.resource = resource;
        this.amount = amount;
    }

    @Override
    public String describe() {
        return "SendResources(to=" + receiverName + ", " + amount + " " + resource + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState sender = resolveSourceCountry(state);
        if (sender == null || receiverName == null || resource == null || amount <= 0) return;
        // Gold and manpower cannot be sent through this action.
        if ("gold".equalsIgnoreCase(resource) || "manpower".equalsIgnoreCase(resource)) return;

        CountryState receiver = state.countries.get(receiverName);
        if (!canSend(sender, receiver)) return;

        long available = Math.max(0L, sender.getResourceAmount(resource));
        // Sends at most what the sender holds. Example: asking for 500 with 120 in stock sends
        // 120.
        long sent = Math.min(amount, available);
        if (sent <= 0) return;

        sender.deductResourceAmount(resource, sent);
        receiver.addResourceAmount(resource, sent);

        int resourcePrice = Math.max(1, ResourceMarket.getInstance().getPrice(resource));
        long goodwillSize = sent * resourcePrice;
        long relationCap = Math.max(1L, receiver.lastGrossGold);
        // Integer math clamped to 1..8. Example: 100 units at price 30 is 3000; with gross gold
        // 100 that gives 12000 / 3000 = 4, plus 1 makes 5, while with gross gold 1000 it gives 1.
        int boost = (int) Math.max(1L, Math.min(8L, goodwillSize * 4L / (30L * relationCap) + 1L));
        receiver.modifyAiRelation(sender.getName(), boost);
        // Only the receiver's relation changes. When the sender is the player, the receiver's
        // resulting value is also synced as the player relation.
        if (sender == state.playerCountry) receiver.syncPlayerRelation(receiver.getAiRelation(sender.getName()));

        if (receiver == state.playerCountry && MapScreen.instance != null) {
            MapScreen.instance.showToast(LanguageManager.format("alliance_toast_resources_received",
                    sender.getLocalizedName(), UiDraw.formatNumber(sent), AgreementHistory.resourceName(resource)));
        }
        if (AppSupport.app != null) AppSupport.app.log("InputAction", describe());
    }

    /**
     * Sending needs distinct countries, a receiver that still owns territory, and an alliance, a
     * type-0 agreement or a puppet link in either direction.
     */
    public static boolean canSend(CountryState sender, CountryState receiver) {
        if (sender == null || receiver == null || sender == receiver || receiver.getTerritorySize() <= 0) return false;
        return AllianceHelper.areAllied(sender, receiver)
                || AllianceHelper.haveAgreement(sender, receiver, 0)
                || (receiver.isPuppet() && sender.getName().equals(receiver.getPuppetMasterName()))
                || (sender.isPuppet() && receiver.getName().equals(sender.getPuppetMasterName()));
    }
}

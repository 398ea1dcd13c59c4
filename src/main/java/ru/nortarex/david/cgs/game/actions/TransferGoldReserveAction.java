/*
 * Moves gold from the acting country to a named target, but only when the two share an alliance or
 * the target is flagged as an ally. The amount is capped at the sender's current gold. When the
 * local player's country is the sender or the receiver, a coin sound plays and a toast appears if
 * a map screen exists. A non-positive request, an unknown target, a refused pairing, a zero cap or
 * a failed spend each end the action with no gold moved.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.MapScreen;
import app.editor.UiDraw;
import app.game.SoundManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Transfers gold reserves from one country to an allied country.
 */
public class TransferGoldReserveAction extends InputAction {

    public String targetCountryName;
    public long amount;

    public TransferGoldReserveAction() {
        super();
    }

    public TransferGoldReserveAction(int playerId, String targetCountryName, long amount) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.amount = amount;
    }

    // Constructor with an explicit source country
    public TransferGoldReserveAction(int playerId, String sourceCountryName, String targetCountryName, long amount) {
        this.playerId = playerId;
        // sourceCountryName is the inherited field that resolveSourceCountry reads alongside
        // playerId.
        this.sourceCountryName = sourceCountryName;
        this.targetCountryName = targetCountryName;
        this.amount = amount;
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        // A zero or negative requested amount is dropped before any lookup.
        if (source != null && amount > 0) {
            CountryState target = state.countries.get(targetCountryName);
            if (target != null) {
                // Check if same alliance or the target is an ally
                boolean allowed = source.isInSameAlliance(target.getName(), state.countries) ||
                                  target.isAlly();
                if (!allowed) {
                    AppSupport.logger.log("TransferGoldReserveAction", "Failed: " + source.getName() + " and " + target.getName() + " are not in the same alliance.");
                    return;
                }

                // Perform the transfer
                long actual = Math.min(amount, Math.max(0, source.getGold()));
                // The target is credited only after spendGold reports success, so a refused spend
                // leaves both balances as they were.
                if (actual > 0 && source.spendGold(actual)) {
                    target.addGold(actual);
                    AppSupport.logger.log("TransferGoldReserveAction", source.getName() + " transferred " + actual + "g reserve to ally " + target.getName());

                    // Play a coin sound and show a toast if the human player is involved
                    CountryState humanPlayer = state.playerCountry;
                    // Feedback runs only after the transfer has succeeded. The branches are
                    // exclusive, so a transfer between two non-player countries makes no sound.
                    if (humanPlayer != null) {
                        SoundManager.SoundEffect coinsSfx = SoundManager.SoundEffect.COINS;
                        if (source == humanPlayer) {
                            // We gave money to ally
                            MapScreen scr = MapScreen.instance;
                            // MapScreen.instance can be null here, in which case only the sound
                            // plays.
                            if (scr != null) {
                                scr.showToast(LanguageManager.format("toast_evacuated_reserves", UiDraw.formatGold(actual), target.getLocalizedName()));
                            }
                            SoundManager.getInstance().play(coinsSfx);
                        } else if (target == humanPlayer) {
                            // We received money from ally
                            MapScreen scr = MapScreen.instance;
                            if (scr != null) {
                                scr.showToast(LanguageManager.format("toast_ally_received_reserves", source.getLocalizedName(), UiDraw.formatGold(actual)));
                            }
                            SoundManager.getInstance().play(coinsSfx);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String describe() {
        // The source country is not part of the description.
        return "TransferGoldReserve(to=" + targetCountryName + ", amount=" + amount + ")";
    }
}

/*
 * Sets or clears a standing trade order for one resource on the acting country. Two maps, keyed by
 * the lower-cased resource name, hold the order: one stores the mode as an ordinal and the other a
 * normalized threshold index. An ordinal outside TradeOrderUtil.modes is treated as OFF. OFF
 * removes both entries, so the two maps always hold the same keys after this action.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import java.util.HashMap;
import java.util.Locale;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.TradeOrderUtil;

public class SetTradeOrderAction extends InputAction {
    public String resource;
    public int modeOrdinal;        // TradeOrderMode ordinal
    /**
     * Passed through TradeOrderUtil.normalizeThreshold before it is stored, while describe labels
     * the raw value.
     */
    public int thresholdIdx;

    public SetTradeOrderAction() {
    }

    public SetTradeOrderAction(int player, String resource, int modeOrdinal, int thresholdIdx) {
        this.playerId = player;
        this.resource = resource;
        this.modeOrdinal = modeOrdinal;
        this.thresholdIdx = thresholdIdx;
    }

    @Override
    public void execute(GameState state) {
        CountryState c = resolveSourceCountry(state);
        if (c == null || resource == null || resource.isEmpty()) return;
        String key = resource.toLowerCase(Locale.ROOT);
        if (c.tradeOrderMode == null) c.tradeOrderMode = new HashMap<>();
        if (c.tradeOrderThresholdIdx == null) c.tradeOrderThresholdIdx = new HashMap<>();

        // A modeOrdinal of -1, or one equal to modes.length, falls back to OFF and so clears the
        // order.
        TradeOrderUtil.TradeOrderMode mode = (modeOrdinal >= 0 && modeOrdinal < TradeOrderUtil.modes.length)
            ? TradeOrderUtil.modes[modeOrdinal] : TradeOrderUtil.TradeOrderMode.OFF;

        // OFF clears the order entirely; other modes store ordinal + threshold.
        if (mode == TradeOrderUtil.TradeOrderMode.OFF) {
            c.tradeOrderMode.remove(key);
            c.tradeOrderThresholdIdx.remove(key);
        } else {
            c.tradeOrderMode.put(key, mode.ordinal());
            c.tradeOrderThresholdIdx.put(key, TradeOrderUtil.normalizeThreshold(thresholdIdx));
        }
        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        TradeOrderUtil.TradeOrderMode m =
            (modeOrdinal >= 0 && modeOrdinal < TradeOrderUtil.modes.length)
                ? TradeOrderUtil.modes[modeOrdinal] : TradeOrderUtil.TradeOrderMode.OFF;
        // describe repeats the same fallback as execute, so the logged mode matches what was
        // stored.
        return "SetTradeOrder(" + resource + " " + m + " @" + TradeOrderUtil.thresholdLabel(thresholdIdx) + ")";
    }
}

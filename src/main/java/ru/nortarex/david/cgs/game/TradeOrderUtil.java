/*
 * Standing trade orders of a resource: off, buy below a stock threshold, or sell above one. The
 * threshold is an index into a fixed list of stock levels.
 */
package ru.nortarex.david.cgs.game;

public final class TradeOrderUtil {

    public enum TradeOrderMode { OFF, BUY, SELL }

    public static final TradeOrderMode[] modes = TradeOrderMode.values();

    /** Stock levels a threshold index stands for. */
    public static final int[] THRESHOLDS = {100, 500, 1000, 5000, 10000, 50000};

    public static int normalizeThreshold(int index) {
        return Math.max(0, Math.min(THRESHOLDS.length - 1, index));
    }

    public static String thresholdLabel(int index) {
        return String.valueOf(THRESHOLDS[normalizeThreshold(index)]);
    }
}

/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class TradeOrderUtil {

    public static class TradeOrderMode {
    }
}

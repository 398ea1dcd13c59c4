/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class ColonyRules {

    public static class CityRef {
    }

    public static class ColonyResult {
    }

    public static class DenyReason {
    }
}

/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class CharmCollection {

    public static class Item {
    }

    public static class Target {
    }
}

/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class CharmManager {

    public static class Placement {
    }
}

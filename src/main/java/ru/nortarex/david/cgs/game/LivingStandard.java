/*
 * TODO p4
 */
package ru.nortarex.david.cgs.game;

public class LivingStandard {

    public static class Breakdown {
    }
}

/*
 * Square kilometres one map cell stands for at the current balance scale.
 */
package ru.nortarex.david.cgs.game;

public final class WorldScale {

    public static float areaFactor() {
        return 100f / Math.max(0.01f, WarBalance.scaleSquared());
    }
}

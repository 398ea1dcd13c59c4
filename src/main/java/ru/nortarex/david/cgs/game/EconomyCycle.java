/*
 * The economic cycle's phases (depression .. boom, from WarBalance.cycleZone) and how fast cities
 * grow in each.
 */
package ru.nortarex.david.cgs.game;

public final class EconomyCycle {

    /** City growth a click adds, by cycle phase. */
    public static final float[] cityGrowthByPhase = {0.5f, 0.8f, 1f, 1.2f, 1.5f};

    public static int phaseOf(float cycleValue) {
        return Math.max(0, Math.min(cityGrowthByPhase.length - 1, WarBalance.cycleZone(cycleValue)));
    }
}

/*
 * Maps a city's wear to the share of value it removes.
 */
package ru.nortarex.david.cgs.game;

/**
 * Wear curve.
 */
public final class WearCurve {

    private WearCurve() {
    }

    /** The wear as a fraction, kept within 0..1. */
    public static float apply(float wear) { return Math.max(0f, Math.min(1f, wear)); }
}

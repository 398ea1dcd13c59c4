/*
 * Centres a span inside another. (Lives in this package because the game's code was compiled
 * there.)
 */
package com.badlogic.gdx.scenes.scene2d.actions;

/**
 * Centring.
 */
public final class ActionUtil {

    private ActionUtil() {
    }

    /** (outer - inner) / div + origin. */
    public static float centerX(float outer, float inner, float div, float origin) { return (outer - inner) / div + origin; }
}

/*
 * A HUD panel that slides in and out: while it is not idle its rectangles take touches.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;

public final class AnimatedPanel {
    public enum Phase {
        IDLE, OPENING, OPEN, CLOSING
    }

    public Phase state = Phase.IDLE;
    public final ArrayList<Rectangle> bounds = new ArrayList<>();
}

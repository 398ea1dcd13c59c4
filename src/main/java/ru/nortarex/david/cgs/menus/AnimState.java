/*
 * The slide animation state of a card or panel that grows out of a base line: while phase is not
 * IDLE, extent is the height shown below baseY. CardTray places its slots below baseY + extent
 * while it is not idle.
 */
package ru.nortarex.david.cgs.menus;

public final class AnimState {
    public enum Phase {
        IDLE, OPENING, OPEN, CLOSING
    }

    public Phase phase = Phase.IDLE;
    public int baseY;
    public int extent;
}

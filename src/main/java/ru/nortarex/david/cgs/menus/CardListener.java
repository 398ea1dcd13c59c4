/*
 * What the card tray asks of the HUD: a card's action ran, and where on screen a card flies to.
 */
package ru.nortarex.david.cgs.menus;

import app.ui.Notice;

public interface CardListener {
    void onCardActivated(Notice notice, boolean paid);

    /** Writes the screen point the card flies to into out; false when it has none. */
    boolean resolvePosition(Notice notice, float[] out);
}

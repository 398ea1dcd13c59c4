/*
 * The country picker's action-links button.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import ui.cell.TextButton;

/**
 * A TextButton subclass whose constructor hands its bounds, label, fill and text colours and click
 * task unchanged to TextButton.
 */
public final class CardTooltip extends TextButton {
    public CardTooltip(int x, int y, int w, int h, String text, Color fill, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fill, textColor, onClick);
    }
}

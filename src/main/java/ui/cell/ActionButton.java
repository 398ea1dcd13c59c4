/*
 * A Button whose drawing can be overridden through a SpriteBatch: the panel's draw call on the
 * game's batch comes to draw(SpriteBatch, x, y), which a screen may override (the age screen
 * recolours its confirm button each frame).
 */
package ui.cell;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class ActionButton extends Button {

    public ActionButton(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fillColor, textColor, onClick);
    }

    /** Draws the button; the batch is the game's shared batch. */
    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        super.draw(batch, offsetX, offsetY);
    }
}

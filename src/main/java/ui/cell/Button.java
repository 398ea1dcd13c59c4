/*
 * A TextButton that can be switched off (enabled false: it ignores taps and draws dimmed, as a
 * non-interactive button does) and marked modal (a button laid over others as a cover).
 * The short constructor makes a plain labelled box with no action.
 */
package ui.cell;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.editor.UiDraw;

public class Button extends TextButton {
    public boolean modal;

    public Button(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fillColor, textColor, onClick);
    }

    public Button(int x, int y, int w, int h, Color fillColor, String title) {
        super(x, y, w, h, title, fillColor, UiDraw.textColor, null);
        this.title = title;
    }

    /** Shows the title as the button's text. */
    public void setTitle(String title) {
        this.title = title;
        setText(title);
    }

    @Override
    public void act() {
        if (enabled) super.act();
    }

    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        boolean wasInteractive = interactive;
        interactive = wasInteractive && enabled;
        try {
            super.draw(batch, offsetX, offsetY);
        } finally {
            interactive = wasInteractive;
        }
    }
}

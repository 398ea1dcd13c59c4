/*
 * A row of the country selection's option list: a button whose switch follows a checker, with
 * toggleValue easing between 0 (off) and 1 (on); Type is the keyboard a text row asks for.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import ui.cell.Button;

public class ListEntry extends Button {

    /** The keyboard a text entry asks for. */
    public enum Type {
        TEXT, NUMBER
    }

    /** Reads whether the option is on. */
    public interface Checker {
        boolean get();
    }

    public Checker checker;
    public float toggleValue;

    public ListEntry(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fillColor, textColor, onClick);
    }
}

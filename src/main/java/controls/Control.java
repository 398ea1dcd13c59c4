/*
 * A stepper control of the diplomacy panel (decrease, increase, confirm): a button.
 */
package controls;

import com.badlogic.gdx.graphics.Color;

import ui.cell.Button;

public class Control extends Button {

    public Control(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fillColor, textColor, onClick);
    }
}

/*
 * A panel's plain button (the diplomacy panel keeps four): a Button with the standard constructor.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

import ui.cell.Button;

public class PanelButton extends Button {

    public PanelButton(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, text, fillColor, textColor, onClick);
    }
}

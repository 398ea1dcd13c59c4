/*
 * The screen's size and background colour, read by the menu background: every member is
 * UiDraw's, backgroundColor being its themed canvas background.
 */
package ui;

import app.editor.UiDraw;

import com.badlogic.gdx.graphics.Color;

public final class Screen extends UiDraw {
    /** The plain background behind the menu, in the current theme. */
    public static final Color backgroundColor = canvasBgColor;

    private Screen() {
    }
}

/*
 * Base of the map's small modal popups: shown while up, a transition for its open and close, the
 * pointer position over it, and a close. A tap outside closes it.
 */
package ui;

import app.effects.Transition;

public abstract class Popup {
    public boolean shown;
    public final Transition transition = new Transition();
    public int x, y, width, height;
    public int mouseX, mouseY;

    public void open() {
        shown = true;
        transition.show();
    }

    public void close() {
        shown = false;
        transition.hide();
    }

    public boolean contains(int px, int py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    public void touchDown(int px, int py) {
        mouseX = px;
        mouseY = py;
    }

    public void touchDragged(int px, int py) {
        mouseX = px;
        mouseY = py;
    }

    public void touchUp(int px, int py) {
        if (!contains(px, py)) close();
    }
}

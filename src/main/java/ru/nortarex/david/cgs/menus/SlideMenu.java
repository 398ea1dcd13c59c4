/*
 * A menu that slides in from the screen edge with a list of entries. Its MenuButtons read
 * selectedId and start the slide-out by setting state OUT, zeroing stateTime and calling
 * onStateChanged, the hook a concrete menu overrides to react to the new state. listener is the
 * object the menu was opened for; without one a selection only closes the menu.
 */
package ru.nortarex.david.cgs.menus;

public class SlideMenu {
    public enum State {
        IDLE, IN, SHOWN, OUT
    }

    public State state = State.IDLE;
    public float stateTime;
    public String selectedId;
    public Object listener;

    /** Called after every change of state; nothing to do in the base menu. */
    public void onStateChanged() {
    }
}

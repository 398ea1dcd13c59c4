/*
 * The screens the game object has shown, the current one on top.
 */
package app.screen;

import com.badlogic.gdx.Screen;

import java.util.ArrayList;

public final class ScreenStack {
    public final ArrayList<Screen> stack = new ArrayList<>();
    /** The screen shown now, or null. */
    public Screen current;

    public void push(Screen s) {
        if (current != null) stack.add(current);
        current = s;
    }

    public Screen pop() {
        current = stack.isEmpty() ? null : stack.remove(stack.size() - 1);
        return current;
    }
}

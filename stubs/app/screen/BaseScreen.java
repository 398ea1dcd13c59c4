/*
 * Adapter (outside code): libGDX's ScreenAdapter, which the game's code names BaseScreen (and x.n_2).
 * Its shrunk callbacks e(), k(float) and o(int, int) are show, render and resize: the real
 * callbacks are routed to them, so a screen that overrides e, k or o is reached by the game loop.
 */
package app.screen;

import com.badlogic.gdx.ScreenAdapter;

public class BaseScreen extends ScreenAdapter {
    @Override
    public void show() {
        e();
    }

    @Override
    public void render(float delta) {
        k(delta);
    }

    @Override
    public void resize(int width, int height) {
        o(width, height);
    }

    /** show */
    public void e() {
    }

    /** render */
    public void k(float delta) {
    }

    /** resize */
    public void o(int width, int height) {
    }
}

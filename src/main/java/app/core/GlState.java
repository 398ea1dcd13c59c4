/*
 * Clears the screen at the start of a frame. Screens name the same step in several ways (clear,
 * clearColor, setClearColor, clearScreen); each sets the GL clear colour and clears the colour
 * buffer through Gdx.gl.
 */
package app.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

public final class GlState {

    private GlState() {
    }

    /** Sets the clear colour and clears the colour buffer. */
    public static void clear(float r, float g, float b, float a) {
        Gdx.gl.glClearColor(r, g, b, a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }

    public static void clear(Color color) {
        clear(color.r, color.g, color.b, color.a);
    }

    public static void clearColor(float r, float g, float b, float a) {
        clear(r, g, b, a);
    }

    public static void clearColor(Color color) {
        clear(color);
    }

    public static void setClearColor(Color color) {
        clear(color);
    }

    public static void clearScreen(float r, float g, float b, float a) {
        clear(r, g, b, a);
    }
}

/*
 * Clears the screen to a colour.
 */
package app.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;

/**
 * Sets the GL clear colour from the Color's RGBA components, then clears only the colour buffer,
 * leaving depth and stencil untouched.
 */
public final class ScreenUtil {
    private ScreenUtil() {
    }

    public static void clear(Color c) {
        Gdx.gl.glClearColor(c.r, c.g, c.b, c.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
}

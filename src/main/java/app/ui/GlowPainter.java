/*
 * Draws soft round glows through a sprite batch in its current colour: the shared soft circle
 * texture stretched over a square centred on a point. The menu keeps one instance.
 */
package app.ui;

import app.editor.RingPainter;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class GlowPainter {
    private static final GlowPainter instance = new GlowPainter();

    public static GlowPainter getInstance() {
        return instance;
    }

    /** Draws a glow of the given radius centred on (x, y). */
    public final void draw(SpriteBatch batch, int x, int y, int radius) {
        RingPainter.fillEllipse(batch, x, y, radius, radius);
    }
}

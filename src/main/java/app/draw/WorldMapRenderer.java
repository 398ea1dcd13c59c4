/*
 * Shared static state of the world-map menu background: the painted mask and its screen
 * rectangle, the textures of a running page transition, the glow effects spawned on the map and
 * the animation clocks that BackgroundManager.update advances. draw shows the map texture once one
 * is loaded and reports whether it drew anything, so the caller can fall back to its plain fill.
 */
package app.draw;

import app.graphics.Bitmap2;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;

public final class WorldMapRenderer {

    /** Animation clock in seconds, kept below 100000 by BackgroundManager. */
    public static float time;
    /** Page transition progress in seconds, or -1 while no transition runs. */
    public static float transition = -1.0F;
    public static Texture oldTexture;
    public static Texture newTexture;
    public static Bitmap2 transitionSource;
    /** Screen x and y to spawn the next effect at; Integer.MIN_VALUE means the screen centre. */
    public static int focusX = Integer.MIN_VALUE;
    public static int focusY = Integer.MIN_VALUE;
    /** Set once the effect for the current focus has been spawned. */
    public static boolean focusPending;
    /** 0 while the map is shown, any other value while it is hidden. */
    public static int state;
    public static float visibility;
    public static float phase;
    /** Mask of the highlighted country; idle effects are spawned only while one is set. */
    public static Bitmap2 highlight;
    public static float idleTimer;
    public static float idleInterval = 16.0F;
    public static float coverageTimer;
    /** Painted mask and the screen rectangle it is drawn into. */
    public static Bitmap2 mask;
    public static int maskX;
    public static int maskY;
    public static int maskWidth;
    public static int maskHeight;
    /** Screen rectangle left out of the coverage count (a menu panel over the map). */
    public static int exclusionX;
    public static int exclusionY;
    public static int exclusionWidth;
    public static int exclusionHeight;
    public static long pixelTotal;
    public static long unlitPixels;
    public static float introTimer;
    public static int introStage;
    public static final ArrayList<Effect> effects = new ArrayList<>();

    /** A glow spreading from a point of the map; dropped by BackgroundManager after 1.1 s. */
    public static final class Effect {
        public final int x;
        public final int y;
        public float age;

        public Effect(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    private WorldMapRenderer() {
    }

    /** True when a map is loaded and its current focus has not been spawned yet. */
    public static boolean isReady() {
        return mask != null && newTexture != null && !focusPending;
    }

    /** Spawns an effect at screen x, on the focus row or the vertical centre of the map. */
    public static void spawnAt(int x) {
        int y = focusY != Integer.MIN_VALUE ? focusY : maskY + maskHeight / 2;
        effects.add(new Effect(x, y));
    }

    /**
     * Draws the map into its rectangle moved by x and y, crossfading from the old texture while a
     * transition runs. Returns false, drawing nothing, while no map texture is loaded.
     */
    public static boolean draw(k_2 batch, float alpha, float x, float y, float padX, float padY) {
        Texture map = newTexture;
        if (map == null || maskWidth <= 0 || maskHeight <= 0) return false;
        float left = maskX + x - padX;
        float bottom = maskY + y - padY;
        float width = maskWidth + padX * 2.0F;
        float height = maskHeight + padY * 2.0F;
        float a = alpha * visibility;
        if (transition >= 0.0F && oldTexture != null) {
            float blend = Math.min(1.0F, transition / 1.55F);
            batch.G(1.0F, 1.0F, 1.0F, a * (1.0F - blend));
            batch.B(oldTexture, left, bottom, width, height);
            a *= blend;
        }
        batch.G(1.0F, 1.0F, 1.0F, a);
        batch.B(map, left, bottom, width, height);
        return true;
    }
}

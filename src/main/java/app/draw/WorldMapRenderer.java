/*
 * Shared static state of the world-map menu background: the painted mask and its screen
 * rectangle, the textures of a running page transition, the glow effects spawned on the map and
 * the animation clocks that BackgroundManager.update advances. The map itself is the title menu's
 * homepage world map (MenuWorldMap): draw hands it this class's clocks (its sway and page turn run
 * on time and transition), draws it and takes back its mask and rectangle for the coverage count.
 * It reports whether it drew anything, so the caller can fall back to its plain fill.
 */
package app.draw;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public final class WorldMapRenderer {

    /** Animation clock in seconds, kept below 100000 by BackgroundManager. */
    public static float time;
    /** Page transition progress in seconds, or -1 while no transition runs. */
    public static float transition = -1.0F;
    public static Texture oldTexture;
    public static Texture newTexture;
    public static Pixmap transitionSource;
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
    public static Pixmap highlight;
    public static float idleTimer;
    public static float idleInterval = 16.0F;
    public static float coverageTimer;
    /** Painted mask and the screen rectangle it is drawn into. */
    public static Pixmap mask;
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

    /** Set while a page turn of the homepage map runs on transition. */
    private static boolean pageTurn;

    /**
     * Draws the homepage world map shifted by x and y (the menu's tilt) with padX and padY of
     * overscan, fading in with visibility. Returns false, drawing nothing, while no map is loaded.
     */
    public static boolean draw(SpriteBatch batch, float alpha, float x, float y, float padX, float padY) {
        // A page turn the map starts (introProgress 0) runs until BackgroundManager ends transition.
        if (!pageTurn && MenuWorldMap.introProgress >= 0.0F) {
            pageTurn = true;
            transition = MenuWorldMap.introProgress;
        }
        if (pageTurn) {
            if (transition < 0.0F) pageTurn = false;
            MenuWorldMap.introProgress = transition;
        }
        MenuWorldMap.animTime = time;
        boolean drawn = MenuWorldMap.drawMenuMap(batch, alpha * visibility, x, y, padX, padY);
        mask = MenuWorldMap.maskPixmap;
        maskX = MenuWorldMap.mapX;
        maskY = MenuWorldMap.mapY;
        maskWidth = MenuWorldMap.mapW;
        maskHeight = MenuWorldMap.mapH;
        pixelTotal = MenuWorldMap.totalPixels;
        return drawn;
    }
}

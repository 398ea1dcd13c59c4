/*
 * Particle effects of the title menu.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;

public final class MenuEffects {
    private MenuEffects() {
    }

    /** A spark: position, velocity in pixels a second, remaining and full life in seconds, size, colour. */
    public static final class Spark {
        public float x, y, vx, vy, life;
        public final float maxLife, size;
        public final Color color;

        public Spark(float x, float y, float vx, float vy, float life, float size, Color color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.maxLife = life;
            this.size = size;
            this.color = color;
        }
    }
}

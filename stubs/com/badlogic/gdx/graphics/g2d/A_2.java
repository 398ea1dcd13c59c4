/*
 * Adapter (outside code): libGDX's TextureRegion under the shrunk name A_2 that the game's code
 * uses; each one-letter member forwards to the real TextureRegion member.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Texture;

public class A_2 extends TextureRegion {
    public A_2() {
    }

    public A_2(Texture texture, int x, int y, int width, int height) {
        super(texture, x, y, width, height);
    }

    /** setRegion(x, y, width, height) */
    public void c(int x, int y, int width, int height) {
        setRegion(x, y, width, height);
    }

    /** flip(false, y) */
    public void a(boolean y) {
        flip(false, y);
    }
}

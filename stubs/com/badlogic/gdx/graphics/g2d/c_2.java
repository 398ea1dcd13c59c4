/*
 * Adapter (outside code): a SpriteBatch kind of the shrunk libGDX build, named c_2, with a sprite
 * call Q that reports whether it drew the sprite. The libGDX 1.11 jars hold no such batch and the
 * game never makes one (ArmyPlansBar only tests for it), so it stays abstract here.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Texture;

public abstract class c_2 extends SpriteBatch {
    public abstract boolean Q(Texture texture, float x, float y, float width, float height, int srcWidth, int srcHeight);
}

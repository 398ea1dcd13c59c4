/*
 * Adapter (outside code): libGDX's SpriteBatch under the shrunk name k_2 that the game's code uses;
 * each one-letter member forwards to the real SpriteBatch member.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class k_2 extends SpriteBatch {
    public k_2() {
    }

    public k_2(int size, ShaderProgram defaultShader) {
        super(size, defaultShader);
    }
}

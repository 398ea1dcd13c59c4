/*
 * Adapter (outside code): libGDX's SpriteBatch under the shrunk name k_2 that the game's code uses;
 * each one-letter member forwards to the real SpriteBatch member.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

public class k_2 extends SpriteBatch {
    public k_2() {
    }

    public k_2(int size, ShaderProgram defaultShader) {
        super(size, defaultShader);
    }

    /** begin */
    public void g() {
        begin();
    }

    /** end */
    public void u() {
        end();
    }

    /** setColor */
    public void H(Color tint) {
        setColor(tint);
    }

    /** setColor */
    public void G(float r, float g, float b, float a) {
        setColor(r, g, b, a);
    }

    /** setPackedColor */
    public void I(float packedColor) {
        setPackedColor(packedColor);
    }

    /** setProjectionMatrix */
    public void J(Matrix4 projection) {
        setProjectionMatrix(projection);
    }

    /** setTransformMatrix */
    public void L(Matrix4 transform) {
        setTransformMatrix(transform);
    }

    /** setShader */
    public void K(ShaderProgram shader) {
        setShader(shader);
    }

    /** getShader */
    public ShaderProgram E() {
        return getShader();
    }

    /** setBlendFunctionSeparate */
    public void F(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
        setBlendFunctionSeparate(srcColor, dstColor, srcAlpha, dstAlpha);
    }

    /** draw(Texture, x, y, width, height) */
    public void B(Texture texture, float x, float y, float width, float height) {
        draw(texture, x, y, width, height);
    }

    /** draw(TextureRegion, x, y, width, height) */
    public void i(TextureRegion region, float x, float y, float width, float height) {
        draw(region, x, y, width, height);
    }

    /** draw(Texture, x, y, width, height, u, v, u2, v2) */
    public void l(Texture texture, float x, float y, float width, float height, float u, float v, float u2, float v2) {
        draw(texture, x, y, width, height, u, v, u2, v2);
    }

    /** draw(Texture, spriteVertices, offset, count) */
    public void t(Texture texture, float[] spriteVertices, int offset, int count) {
        draw(texture, spriteVertices, offset, count);
    }

    /** the 16-argument draw */
    public void C(Texture texture, float x, float y, float originX, float originY, float width, float height,
            float scaleX, float scaleY, float rotation, int srcX, int srcY, int srcWidth, int srcHeight,
            boolean flipX, boolean flipY) {
        draw(texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, srcX, srcY, srcWidth,
                srcHeight, flipX, flipY);
    }

    /** draw(Texture, x, y, width, height, srcX, srcY, srcWidth, srcHeight, false, flipY) */
    public void D(Texture texture, float x, float y, float width, float height, int srcX, int srcY, int srcWidth,
            int srcHeight, boolean flipY) {
        draw(texture, x, y, width, height, srcX, srcY, srcWidth, srcHeight, false, flipY);
    }
}

/*
 * Wraps a texture that can be created from a file on first use, and draws it through the sprite
 * batch SpriteBatch. A source FileHandle, its pixel format and a filter value are kept until ensureLoaded
 * builds the texture. Every draw path calls ensureLoaded first, directly or through chooseTexture,
 * so width and height are set before use. chooseTexture switches to alternateTexture whenever the
 * batch color is not white.
 */
package app.draw;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.files.FileHandle;

import app.core.AppException;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class LazyTexture {

    public Texture texture;

    public int width, height;

    /**
     * Optional second texture, used while the batch color is not white.
     */
    public Texture alternateTexture;

    /* --- Lazy loading fields ---
     * When set, ensureLoaded() creates the texture on first use.
     * Null after first load. */

    public FileHandle source;
    /**
     * Filter value passed as both arguments of setTexture when the lazy texture is built.
     */
    public int size;
    public Pixmap.Format pixelFormat;


    /**
     * Clearing source first stops a later ensureLoaded from recreating the texture after it is
     * disposed.
     */
    public final void release() {

        source = null;
        if (texture != null) texture.dispose();
        texture = (null);
    }

    public LazyTexture() {
    }
    
    public LazyTexture(int filter, Texture image) {
        setTexture(image, filter, filter);
    }

    public LazyTexture(Texture image) {
        setTexture(image, 2, 2);
    }


    /** Draw stretched to the given size, optionally flipped vertically. */
    public final void drawStretched(SpriteBatch batch, float x, float y, float w, float h, boolean flipY) {
        ensureLoaded();
        // Uses the whole texture as the source region; width and height are read only after
        // ensureLoaded has set them.
        batch.draw(chooseTexture(batch), x, y, 0.0F, 0.0F, w, h, 1.0F, 1.0F, 0.0F, 0, 0, width, height, false, flipY);
    }

    /** Draw at the given size using the whole texture. */
    public final void drawAtSize(SpriteBatch batch, int x, int y, int w, int h) {
        ensureLoaded();

        drawRegion(batch, x, y, 0, 0, w, h, 1, 1, 0, 0, width, height, true);
    }

    /** Draw the whole texture stretched to the given size, as drawAtSize does. */
    public final void draw(SpriteBatch batch, float x, float y, float w, float h) {
        ensureLoaded();
        drawSubRegion(x, y, w, h, 0, 0, width, height, batch);
    }

    /** Same as drawStretched. */
    public final void draw(SpriteBatch batch, float x, float y, float w, float h, boolean flipY) {
        drawStretched(batch, x, y, w, h, flipY);
    }

    public final void ensureLoaded() {
        FileHandle src = source;
        if (src == null) return;
        // Cleared before loading, so a failing file is tried only once and a nested call returns
        // at once.
        source = null; // mark as loaded (prevent re-entry)
        Texture tex;
        try {
            tex = new Texture(src, pixelFormat, false);
        } catch (AppException e) {
            AppSupport.platformConfig.error("ImageManager", "ERROR LOADING IMAGE: " + src.path(), e);
            // Create a small magenta placeholder so nothing else crashes
            Pixmap placeholder = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            placeholder.setColor(1f, 0f, 1f, 1f);
            placeholder.fill();
            tex = new Texture(placeholder);
            placeholder.dispose();
        }
        setTexture(tex, size, size);
    }

    /** Set the internal texture and its filters. */
    public final void setTexture(Texture t, int hasDefaultIds, int sizeId) {

        texture = t;

        t.setFilter(Texture.TextureFilter.values()[hasDefaultIds - 1], Texture.TextureFilter.values()[sizeId - 1]);
        t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Full texture size, used as the source rectangle by drawStretched and drawAtSize.
        width = t.getTextureData().getWidth();
        height = t.getTextureData().getHeight();
    }

    /** Draws a region of the texture with the given origin, scale and rotation. */
    /** drawRegion at a float position (rounded to whole pixels). */
    public final void drawRegion(SpriteBatch batch, float x, float y, int offX, int offY, int w, int h, float scaleX, float scaleY, float angle, int srcY, int srcW, int srcH, boolean flipY) {
        drawRegion(batch, Math.round(x), Math.round(y), offX, offY, w, h, scaleX, scaleY, angle, srcY, srcW, srcH, flipY);
    }

    public final void drawRegion(SpriteBatch batch, int x, int y, int offX, int offY, int w, int h, float scaleX, float scaleY, float angle, int srcY, int srcW, int srcH, boolean flipY) {
        batch.draw(chooseTexture(batch), x, y, offX, offY, w, h, scaleX, scaleY, angle, 0, srcY, srcW, srcH, false, flipY);
    }

    /**
     * Choose which texture instance to bind based on the current batch color.
     * When the batch color is pure white (1,1,1) the original texture is used;
     * otherwise the alternate texture is returned if available.
     */
    public final Texture chooseTexture(SpriteBatch batch) {
        ensureLoaded();
        Texture alt = alternateTexture;
        if (alt == null) return texture;
        Color c = batch.getColor();
        // Each RGB channel must be at least 0.999, so a tint of (1, 1, 0.9) selects the alternate
        // texture. Alpha is not checked.
        return (c.r >= 0.999f && c.g >= 0.999f && c.b >= 0.999f)
                ? texture : alt;
    }

    /** Draw a source region stretched to the given size, flipped vertically. */
    public final void drawSubRegion(float x, float y, float w, float h, int srcX, int srcY, int srcW, int srcH, SpriteBatch batch) {

        // Always flipped vertically, with unit scale and no rotation.
        batch.draw(chooseTexture(batch), x, y, 0.0F, 0.0F, w, h, 1.0F, 1.0F, 0.0F, srcX, srcY, srcW, srcH, false, true);
    }
}

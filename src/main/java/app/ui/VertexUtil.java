/*
 * Supplies low-level drawing helpers: raw four-vertex quads built on the 1×1 pixel image, a line
 * with a faint glow drawn on top, and a mapping from a time value to a vertical pixel position.
 * All quads share one static vertex buffer, so each drawQuad overwrites the data from the previous
 * call.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class VertexUtil {
    /**
     * Holds four vertices of five floats each: x, y, packed colour, u and v.
     */
    public static final float[] vertexBuffer = new float[20];
    public static final Color scratchColor = new Color();

    /**
     * Writes one vertex and returns the next free index: 0, 5, 10, 15.
     */
    public static int putVertex(float x, float y, int index, float packedColor) {
        vertexBuffer[index] = x;
        vertexBuffer[index + 1] = y;
        vertexBuffer[index + 2] = packedColor;
        // Every vertex samples the centre of the texture, so the quad takes its colour from
        // packedColor alone.
        vertexBuffer[index + 3] = 0.5f;
        vertexBuffer[index + 4] = 0.5f;
        return index + 5;
    }

    public static void drawQuad(SpriteBatch batch,
                                 float x1, float y1,
                                 float x2, float y2,
                                 float x3, float y3,
                                 float x4, float y4,
                                 float packedColor) {
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        pixel.ensureLoaded();
        Texture texture = pixel.texture;
        int index = 0;
        index = putVertex(x1, y1, index, packedColor);
        index = putVertex(x2, y2, index, packedColor);
        index = putVertex(x3, y3, index, packedColor);
        putVertex(x4, y4, index, packedColor);
        batch.draw(texture, vertexBuffer, 0, 20);
    }

    public static void drawThickLine(float x1, float y1, float x2, float y2, float thickness, float alpha, Color color, SpriteBatch batch) {
        if (alpha <= 0f) return;

        UiDraw.drawSegment(x1, y1, x2, y2, thickness, alpha, color, batch);

        // The glow offset is at least 1 px, and the glow is drawn at 42% of the line colour's
        // alpha.
        float glowExtra = Math.max(1f, UiDraw.scaledFloat(1f));

        Color glowColor = scratchColor.set(
                color.r,
                color.g,
                color.b,
                color.a * 0.42f
        );
        UiDraw.drawSegment(x1, y1, x2 + glowExtra, y2, thickness, alpha, glowColor, batch);

        if (y2 > glowExtra) {
            UiDraw.drawSegment(
                    x1,
                    y1,
                    x2,
                    y2 - glowExtra,
                    thickness,
                    alpha,
                    glowColor,
                    batch
            );
        }
    }

    public static float lerpTimeToPixel(long t, long minT, long maxT,
                                         int bottom, int height) {
        // The span is at least 1, so minT equal to maxT does not divide by zero. Larger times map
        // to smaller values: with minT 0, maxT 100, t 25, bottom 10 and height 200, the result is
        // 10 + 200 − 50 = 160. Times outside the range extrapolate past the band.
        float span = Math.max(1L, maxT - minT);
        float ratio = (float) (t - minT) / span;
        return bottom + height - ratio * height;
    }
}

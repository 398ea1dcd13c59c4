/*
 * Draws small overlay shapes through a sprite batch: bordered dots, dotted paths along a
 * seven-point polyline, and ring strokes. It also maps a point through a camera. Every dot is the
 * same soft circle texture stretched over an ellipse's bounding box, tinted by setBatchColor.
 * Instance methods write into reusable fields (tmpColor, transform, pathX/pathY) rather than
 * allocating, so each call overwrites what the previous call left there.
 */
package app.editor;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class RingPainter {
    /**
     * These palette colors are shared, mutable Color instances, so changing a component here
     * changes it for every caller; helpers copy or scale them instead.
     */
    public static final Color colorSuccess = new Color(0.32f, 0.90f, 0.42f, 1.0f);

    public static final Color colorWarning = new Color(0.98f, 0.72f, 0.25f, 1.0f);

    public static final Color colorDanger = new Color(0.92f, 0.28f, 0.22f, 1.0f);

    public static final Color colorHighlight = new Color(0.98f, 0.90f, 0.62f, 1.0f);

    public static final Color colorShadow = new Color(0.10f, 0.08f, 0.06f, 1.0f);

    public static final Color colorDark = new Color(0.07f, 0.06f, 0.05f, 1.0f);

    public static final Color colorLight = new Color(0.98f, 0.95f, 0.86f, 1.0f);

    public boolean visible;
    public float progress;
    public float speed;
    public int count;
    public long lastTime;
    public boolean paused;
    public boolean flagged;
    public long duration;
    public long elapsed;
    public long timestamp;
    public String text;

    public int padding;
    public float scale;
    public int kind;
    public String label;
    public int hoverIndex = Integer.MIN_VALUE;
    public int selectedIndex = -1;

    /**
     * Fixed-size scratch arrays are allocated once per instance and never resized in the shown
     * code.
     */
    public final int[] cellIndices = new int[4];

    public int pressedIndex = -1;
    public final int[] pointIds = new int[40];
    public final float[] pointWeights = new float[40];
    public final Object lock = new Object();
    public final StringBuilder textBuffer = new StringBuilder(320);

    public static void drawBorderedDot(SpriteBatch batch, float x, float y,
                                       float radius, float alpha) {
        // The border grows with the dot but never drops below a scaled minimum; for radius 10 it
        // is 3.5 if the scaled 1.2 is smaller, giving an outer radius of 13.5.
        float borderWidth = Math.max(UiDraw.scaled(1.2f), radius * 0.35f);
        float outerRadius = radius + borderWidth;
        // The dark disc must be drawn first so the light disc covers its center and only a ring of
        // border shows.
        setBatchColor(batch, colorDark, 0.90f * alpha);
        fillEllipse(batch, x, y, outerRadius, outerRadius);
        setBatchColor(batch, colorLight, alpha);
        fillEllipse(batch, x, y, radius, radius);
    }

    public static void fillEllipse(SpriteBatch batch, float cx, float cy, float rx, float ry) {
        // The texture is stretched to a 2rx by 2ry box centered on (cx, cy), so unequal radii give
        // an ellipse.
        ImageManager.getImage(ImageAssets.softCircleGlowTexture)
                .draw(batch, cx - rx, cy - ry, rx * 2.0f, ry * 2.0f, false);
    }

    public static void setBatchColor(SpriteBatch batch, Color c, float alpha) {
        // Only the alpha is scaled; the RGB components pass through unchanged.
        batch.setColor(c.r, c.g, c.b, c.a * alpha);
    }

    public final Vector3 transform = new Vector3();
    public final Color tmpColor = new Color();
    public final float[] startX = new float[7];
    public final float[] startY = new float[7];
    /**
     * drawDashedPath reads all seven points on every call, so callers must fill every entry; a
     * repeated point yields a zero-length segment, which is skipped.
     */
    public final float[] pathX = new float[7];
    public final float[] pathY = new float[7];

    /**
     * Places dots at a fixed spacing along the polyline in pathX/pathY,
     * carrying the leftover spacing over from one segment to the next.
     */
    public final void drawDashedPath(float dotRadius, float dotAlpha, float patternShift,
                                     Color dotColor, SpriteBatch batch) {
        float segmentLength =
                UiDraw.scaled(6.5f);
        float patternLength = segmentLength;
        setBatchColor(batch, dotColor, dotAlpha);
        // The starting phase is wrapped into one spacing interval, so any shift scrolls the dots
        // smoothly.
        float ditherPhase = patternShift % patternLength;
        for (int segment = 0; segment + 1 < 7; segment++) {
            float startX = pathX[segment];
            float startY = pathY[segment];
            float endX = pathX[segment + 1];
            float endY = pathY[segment + 1];
            float segmentDx = endX - startX;
            float segmentDy = endY - startY;
            float segmentDistance = (float) Math.sqrt(segmentDx * segmentDx + segmentDy * segmentDy);
            if (segmentDistance < 0.001f) {
                continue;
            }
            float distanceIntoPattern = ditherPhase;
            while (distanceIntoPattern <= segmentDistance) {
                float t = distanceIntoPattern / segmentDistance;
                fillEllipse(batch,
                        startX + segmentDx * t,
                        startY + segmentDy * t,
                        dotRadius, dotRadius);
                distanceIntoPattern += patternLength;
            }
            // Carrying the overshoot keeps spacing even across corners: a segment 10 long starting
            // at phase 2 gets dots at 2 and 8.5, and the next segment starts at 5.
            ditherPhase = distanceIntoPattern - segmentDistance;
        }
    }

    /**
     * Only these three fields are cleared; counters, indices and timing fields keep their values.
     */
    public final void reset() {
        this.visible = false;
        this.label = null;
        this.lastTime = 0L;
    }

    public final void drawRingStroke(float cx, float cy, float radius, float strokeWidth,
                                     float parentAlpha, Color strokeColor, SpriteBatch batch) {
        // The color is copied into tmpColor so the caller's color, possibly a shared palette
        // constant, is not altered by the alpha scaling.
        tmpColor.set(strokeColor.r, strokeColor.g, strokeColor.b, strokeColor.a * parentAlpha);
        UiDraw.drawRing(cx, cy,
                radius + strokeWidth / 2.0f,
                Math.max(0.0f, radius - strokeWidth / 2.0f),
                0.0f, 360.0f, tmpColor, batch);
    }

    /**
     * Passes (x, y) through the camera with the y axis flipped on both sides
     * and leaves the result in transform.
     */
    public final void drawAtOffset(OrthographicCamera cam, float x, float y, float cellAreaHeight, float elementY) {
        Vector3 vec = transform;
        vec.set(x, cellAreaHeight - y, 0.0f);
        cam.project(vec);
        // With cellAreaHeight 100 and y 30, the camera sees y 70, and the projected y is then
        // subtracted from elementY.
        vec.y = elementY - vec.y;
    }
}

/*
 * Holds the pan and zoom state of a graph view and maps between world and screen coordinates:
 * screen = origin + (world - offset) * scale, where scale is Theme.uiScale(1) times zoom. zoomAt
 * inverts that mapping to keep the point under the cursor fixed, and clampOffset then bounds the
 * pan. The segment helpers draw solid or dashed connectors whose dash size follows the same scale.
 */
package app.editor2;

import app.editor.Theme;
import app.util.MathUtil;

import events.EventGraph;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;

import java.util.HashSet;

public final class TimelineView {
    public EventGraph graph; public EventGraph.EventNode selectedNode;
    /**
     * offsetX and offsetY are the world coordinates shown at originX, originY; clampOffset reads
     * dragX and dragY as the viewport size in screen pixels.
     */
    public float zoom, offsetX, offsetY; public int dragX, dragY, originX, originY;
    public HashSet visited;
    public static final com.badlogic.gdx.graphics.Color accentBlue = Color.valueOf("4a90d9ff"), accentOrange = Color.valueOf("b07a2cff"), accentPurple = Color.valueOf("a34f8cff"), accentNavy = Color.valueOf("2c6fa5ff"), highlightBlue = Color.valueOf("4a90d9ff");
    public static float computeOptionY(EventGraph.EventNode node, int optionIndex) {
        // node.event must not be null; at most five options are placed, and a bad index or an
        // empty list falls back to rank + 34.
        int optionCount = node.event.options == null ? 0 : node.event.options.size(); int optionLimit = 5;
        if (optionIndex < 0 || optionCount <= 0 || optionIndex >= Math.min(optionCount, optionLimit)) return node.rank + 34.0f;
        int visibleOptions = Math.min(optionCount, optionLimit);
        // The visible block spans (n - 1) * 4 + n * 11, so three options give 8 + 33 = 41.
        return MathUtil.spacedPosition(optionIndex, 15.0f, a_2.a(68.0f, (visibleOptions - 1) * 4.0f + visibleOptions * 11.0f, 2.0f, node.rank), 5.5f);
    }

    public void clampOffset() {
        if (graph == null) return;
        // Floored at 0.01 so the viewport division never divides by zero.
        float scale = Math.max(0.01f, getScale());
        float viewportWidth = dragX / scale;
        float viewportHeight = dragY / scale;
        // Allows panning 40% of a viewport before zero; dragX 800 at scale 2 gives 400 world units
        // and a minOffsetX of -160.
        float panMarginX = viewportWidth * 0.4f;
        float panMarginY = viewportHeight * 0.4f;
        float minOffsetX = -panMarginX;
        float maxOffsetX = MathUtil.maxPan(viewportWidth, 0.6f, graph.nodeCount, minOffsetX);
        float minOffsetY = -panMarginY;
        float maxOffsetY = MathUtil.maxPan(viewportHeight, 0.6f, graph.firstId, minOffsetY);
        offsetX = Math.max(minOffsetX, Math.min(maxOffsetX, offsetX));
        offsetY = Math.max(minOffsetY, Math.min(maxOffsetY, offsetY));
    }

    public float getScale() { return Theme.uiScale(1) * zoom; }

    // Horizontal line segment, solid or dashed.
    public void drawHorizontalSegment(SpriteBatch batch, int startX, int endX, int centerY, int thickness, Color color, boolean dashed) {
        int left = Math.min(startX, endX);
        int right = Math.max(startX, endX);
        int length = right - left;
        if (length < 1) return;
        // For even thickness, the band holds one more pixel before centerY than after it.
        int bandY = centerY - thickness / 2;
        if (!dashed) {
            Theme.fillRect(batch, left, bandY, length, thickness, color);
            return;
        }
        // At scale 1, dashes are 9 long with gaps of 6, so 0..35 draws 0-9, 15-24 and a last dash
        // cut to 30-35.
        int dashLength = Math.max(3, Math.round(getScale() * 9.0f));
        int gapLength = Math.max(2, Math.round(getScale() * 6.0f));
        for (int dashStart = left; dashStart < right; dashStart += dashLength + gapLength) {
            Theme.fillRect(batch, dashStart, bandY, Math.min(dashLength, right - dashStart), thickness, color);
        }
    }

    // Vertical line segment, solid or dashed.
    public void drawVerticalSegment(SpriteBatch batch, int centerX, int startY, int endY, int thickness, Color color, boolean dashed) {
        int top = Math.min(startY, endY);
        int bottom = Math.max(startY, endY);
        // Same banding and dash sizes as the horizontal helper, applied along y.
        int bandX = centerX - thickness / 2;
        int length = bottom - top;
        if (length < 1) return;
        if (!dashed) {
            Theme.fillRect(batch, bandX, top, thickness, length, color);
            return;
        }
        int dashLength = Math.max(3, Math.round(getScale() * 9.0f));
        int gapLength = Math.max(2, Math.round(getScale() * 6.0f));
        for (int dashStart = top; dashStart < bottom; dashStart += dashLength + gapLength) {
            Theme.fillRect(batch, bandX, dashStart, thickness, Math.min(dashLength, bottom - dashStart), color);
        }
    }

    // Zooms around the given screen point so that it stays in place.
    public void zoomAt(int x, float amount, int y) {
        float scale = Math.max(0.01f, getScale());
        // World point under the cursor, captured before the zoom changes.
        float focusWorldX = offsetX + (x - originX) / scale;
        float focusWorldY = offsetY + (y - originY) / scale;
        // Negative amounts zoom in by 12%; zero or positive amounts zoom out to 89%. Zoom is
        // clamped to 0.35..1.8, so 1.7 * 1.12 = 1.904 becomes 1.8.
        float step = amount < 0 ? 1.12f : 0.89f;
        zoom = Math.max(0.35f, Math.min(1.8f, zoom * step));

        float updatedScale = Math.max(0.01f, getScale());
        // Solves for the offset that puts the captured world point back under the cursor;
        // clampOffset may still move it.
        offsetX = focusWorldX - (x - originX) / updatedScale;
        offsetY = focusWorldY - (y - originY) / updatedScale;
        clampOffset();
    }

    /**
     * Rounds to the nearest pixel.
     */
    public int worldToScreenX(float worldX) { return originX + Math.round((worldX - offsetX) * getScale()); }
    public int worldToScreenY(float worldY) { return originY + Math.round((worldY - offsetY) * getScale()); }

}

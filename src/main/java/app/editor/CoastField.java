/*
 * Loads a painted coastline distance field from a scenario's bg_painted_fields.png and
 * bg_painted.json, keeps the latest one in a one-entry static cache, and answers distance queries
 * in world coordinates. getCached is the entry point and calls loadField on a cache miss. sample
 * blends a 4x4 block of readAlpha values into a signed distance, and solveZeroPoint calls sample
 * again and again to slide a point onto the level where that distance is zero. Grid row 0 is the
 * top of the map, so every world-to-grid conversion flips y.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.backends.android.b_2;

import java.nio.ByteBuffer;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;
import app.util.MathHelper;

public final class CoastField {
    public final byte[] alpha;
    public final int width;
    public final int height;
    public final float worldWidth;
    public final float worldHeight;
    public final float cellPx;
    public final float sdfRange;
    public final float originX;
    public final float originY;
    /**
     * lastKey and lastField form the cache; both are written only inside the synchronized
     * getCached.
     */
    public static String lastKey;
    public static CoastField lastField;

    public CoastField(byte[] alpha, int width, int height, float worldWidth, float worldHeight, float cellPx, float sdfRange, float ox, float oy) {
        this.alpha = alpha;
        this.width = width;
        this.height = height;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.cellPx = cellPx;
        this.sdfRange = sdfRange;
        this.originX = ox;
        this.originY = oy;
    }

    public static synchronized CoastField getCached(float canonicalWidth, String paintedPrefix, float canonicalHeight) {
        if (paintedPrefix == null || paintedPrefix.isEmpty()) {
            return null;
        }
        // Sizes are truncated to int, so 1920.6 x 1080.2 and 1920.0 x 1080.0 with the same prefix
        // share the key "<prefix>|1920x1080".
        String key = paintedPrefix + "|" + ((int) canonicalWidth) + "x" + ((int) canonicalHeight);
        if (key.equals(lastKey)) {
            return lastField;
        }
        CoastField field = loadField(canonicalWidth, paintedPrefix, canonicalHeight);
        // A failed load stores null under the key, so later requests for the same key return null
        // without retrying; a different key replaces the single entry.
        lastField = field;
        lastKey = key;
        return field;
    }

    public static int sampleCell(int[][] cells, int width, int height, float worldX, float worldY) {
        int cx = (int) Math.floor(worldX);
        // y is flipped: with height 100, worldY 0.5 lands in row 99, worldY 100 in row 0, and
        // worldY 0 gives row 100, which is out of range.
        int cy = (int) Math.floor(((float) height) - worldY);
        if (cx < 0 || cy < 0 || cx >= width || cy >= height) {
            // Integer.MIN_VALUE marks any point outside the grid.
            return Integer.MIN_VALUE;
        }
        return cells[cy][cx];
    }

    public static CoastField loadField(float canonicalWidth, String paintedPrefix, float canonicalHeight) {
        Pixmap fields = null;
        CoastField coastField;
        try {
            FileHandle jsonFile = ScenarioFileResolver.resolveFile(paintedPrefix + "bg_painted.json");
            FileHandle fieldsFile = PaintedMap.resolveSources(paintedPrefix, "bg_painted_fields.png", PaintedMap.hasLogger());
            // Both files must exist and the JSON must carry a positive canonicalWidth, or no field
            // is built.
            if (!jsonFile.exists() || !fieldsFile.exists()) {
                return null;
            }
            JsonValue json = new JsonReader().parse(jsonFile);
            float canonicalEntry = json.getFloat("canonicalWidth", 0.0f);
            if (canonicalEntry <= 0.0f) {
                return null;
            }
            fields = new Pixmap(fieldsFile);
            int w = fields.getWidth();
            int h = fields.getHeight();
            byte[] alpha = new byte[(w * h)];
            ByteBuffer buf = fields.getPixels();
            // RGBA8888 data is read straight from the buffer, taking the first byte of each 4-byte
            // pixel; other formats go through getPixel and keep its top 8 bits.
            if (fields.getFormat() == Pixmap.Format.RGBA8888) {
                for (int i = 0; i < w * h; i++) {
                    alpha[i] = buf.get(i * 4);
                }
            } else {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = fields.getPixel(x, y);
                        alpha[(y * w) + x] = (byte) (p >>> 24);
                    }
                }
            }
            float[] off = PaintedMap.readOffset(json);
            // Cells are scaled by the ratio of the requested width to the JSON's canonicalWidth,
            // so 4000 over 2000 gives 2; sdfRangeCells defaults to 8.
            coastField = new CoastField(alpha, w, h, canonicalWidth, canonicalHeight, canonicalWidth / canonicalEntry, json.getFloat("sdfRangeCells", 8.0f), off[0], off[1]);
        } catch (Throwable th) {
            try {
                b_2 log = AppSupport.platformConfig;
                if (log != null) {
                    log.error("CoastField", "no painted coast for " + paintedPrefix + ": " + th);
                }
            } finally {
                // The bitmap is released on the failure path too; any throwable, a parse error
                // included, ends in null.
                if (fields != null) {
                    fields.dispose();
                }
            }
            return null;
        }
        fields.dispose();
        return coastField;
    }

    public final float readAlpha(int cx, int cy) {
        // Coordinates are clamped to the edges, so reads outside the grid repeat the border value;
        // masking with 255 makes the byte unsigned, so -1 reads as 1.0.
        return ((float) (this.alpha[(Math.max(0, Math.min(this.height - 1, cy)) * this.width) + Math.max(0, Math.min(this.width - 1, cx))] & 255)) / 255.0f;
    }

    // Cubic B-spline sample of the distance field, scaled to world units.
    public final float sample(float x, float y) {
        // The -0.5 centres samples on cells, and y is flipped as in sampleCell.
        float gx = (x - this.originX) / this.worldWidth * ((float) this.width) - 0.5f;
        float gy = (1.0f - (y - this.originY) / this.worldHeight) * ((float) this.height) - 0.5f;
        int ix = (int) Math.floor(gx);
        int iy = (int) Math.floor(gy);
        float fx = gx - ((float) ix);
        float fy = gy - ((float) iy);
        float ox = 1.0f - fx;
        float nx0 = ox * ox * ox / 6.0f;
        float nx1 = (fx * 3.0f * fx * fx + MathHelper.mulSub(fx, 6.0f, fx, 4.0f)) / 6.0f;
        float nx2 = (ox * 3.0f * ox * ox + MathHelper.mulSub(ox, 6.0f, ox, 4.0f)) / 6.0f;
        float nx3 = fx * fx * fx / 6.0f;
        float oy = 1.0f - fy;
        float ny0 = oy * oy * oy / 6.0f;
        float ny1 = (fy * 3.0f * fy * fy + MathHelper.mulSub(fy, 6.0f, fy, 4.0f)) / 6.0f;
        float ny2 = (3.0f * oy * oy * oy + MathHelper.mulSub(oy, 6.0f, oy, 4.0f)) / 6.0f;
        float ny3 = fy * fy * fy / 6.0f;
        float sdf = 0.0f;
        // Four rows from iy-1 to iy+2, each blending four columns from ix-1 to ix+2 with the x
        // weights, then scaled by that row's y weight.
        for (int r = 0; r < 4; r++) {
            float yw = r == 0 ? ny0 : r == 1 ? ny1 : r == 2 ? ny2 : ny3;
            int py = iy - 1 + r;
            float row = readAlpha(ix - 1, py) * nx0;
            row = readAlpha(ix, py) * nx1 + row;
            row = readAlpha(ix + 1, py) * nx2 + row;
            sdf += (readAlpha(2 + ix, py) * nx3 + row) * yw;
        }
        // A blended 0.5 is the zero level, while 0 and 1 map to minus and plus sdfRange*cellPx.
        // With sdfRange 8 and cellPx 2, 0.75 gives 0.25*2*8*2 = 8.
        return (sdf - 0.5f) * 2.0f * this.sdfRange * this.cellPx;
    }

    // Newton steps towards the zero level of the field; fails if it wanders further than maxDx.
    public final boolean solveZeroPoint(float cx, float cy, float[] out, float maxDx) {
        // Step for the central-difference gradient, in world units.
        float e2 = 0.35f;
        float x = cx;
        float y = cy;
        for (int iter = 0; iter < 5; iter++) {
            float s = sample(x, y);
            if (Math.abs(s) < 0.01f) {
                break;
            }
            float gx = (sample(x + e2, y) - sample(x - e2, y)) / (2.0f * e2);
            float gy = (sample(x, y + e2) - sample(x, y - e2)) / (2.0f * e2);
            float g2 = (gx * gx) + (gy * gy);
            // A squared gradient below 0.04, a slope under 0.2, is too flat to step along.
            if (g2 < 0.04f) {
                return false;
            }
            // Newton step along the gradient: with s = 3, gx = 1 and gy = 0, x moves back by 3.
            x -= (s * gx) / g2;
            y -= (s * gy) / g2;
            float dx = x - cx;
            float dy = y - cy;
            // Distance is measured from the start point, not from the previous step.
            if ((dx * dx) + (dy * dy) > maxDx * maxDx) {
                return false;
            }
        }
        // After at most five steps the value must be within 0.05 of zero; out, which needs room
        // for two floats, is written only on success.
        if (Math.abs(sample(x, y)) > 0.05f) {
            return false;
        }
        out[0] = x;
        out[1] = y;
        return true;
    }
}

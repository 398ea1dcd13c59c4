/*
 * Shared text colors and small layout helpers based on font measurements: digit height, a fit test
 * for two stacked text lines, a compact size derived from the body font, and a solid rectangle
 * fill.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.render2.GlyphLayoutCache;
import app.util.MathUtil;

public final class UiTheme {
    public static final Color textNormal = new Color(0.18F, 0.25F, 0.28F, 1.0F);
    public static final Color textHighlight = new Color(1.0F, 0.85F, 0.2F, 1.0F);
    public static final Color textPositive = new Color(0.52F, 0.86F, 0.46F, 1.0F);
    public static final Color textNegative = new Color(1.0F, 0.5F, 0.44F, 1.0F);
    public static final Color textMuted = new Color(0.72F, 0.8F, 0.83F, 1.0F);
    public static final Color textDim = new Color();
    public static String headerText;
    public static String valueText;
    public static String footerText;
    public static int cachedSize = Integer.MIN_VALUE;

    /** Height of a digit in the given font. */
    public static int digitHeight(BitmapFont font) {
        // A null font falls back to 10 scaled units instead of a measurement.
        if (font == null) return UiDraw.dp(10);
        // Measures the glyph "0" as the height of a digit.
        final String cached = "0";
        return Math.round(GlyphLayoutCache.layout(font, cached, false).height);
    }

    /** Whether two stacked lines of text fit in the given height. */
    public static boolean fitsTwoLines(int tableW) {
        // Stacks the title digit height, a 3dp gap and the body digit height, and compares the sum
        // with tableW minus a 2dp margin.
        final int iconW = digitHeight(UiDraw.titleFont);
        final int textW = digitHeight(UiDraw.bodyFont);
        final int gap = UiDraw.dp(3);
        final int right = UiDraw.dp(2);
        return iconW + gap + textW <= tableW - right;
    }

    public static int compactSize() {
        final int pad = UiDraw.dp(4);
        // The height is floored at 7dp so a very small body font still gives a usable size.
        final int digitH = Math.max(UiDraw.dp(7), digitHeight(UiDraw.bodyFont));
        // Passes the floored height, factor 0.6 and a 4dp pad to MathUtil.scale.
        return MathUtil.scale(digitH, 0.6f, pad);
    }

    public static void fillRect(SpriteBatch batch, int x, int y, int w, int h, Color color) {
        // An empty or negative width or height draws nothing.
        if (w <= 0 || h <= 0) return;
        batch.setColor(color);
        // Draws the solidFill image stretched over the rectangle.
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y, w, h);
    }
}

/*
 * Static drawing helpers shared by the settings widgets: colour blending, row and title heights
 * based on the font line height, fitting and drawing text, a width rule, and a stepped dark
 * gradient.
 */
package ui.settings;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class WidgetUtils {

    public static final Color accentColor = new Color(0.2f, 0.55f, 0.3f, 0.95f);

    /**
     * Every call to lerpColor or withAlpha reuses and returns one of these two instances. Use the
     * result before the next call to the same method and never store it.
     */
    public static final Color blendColor = new Color();
    public static final Color sharedColor = new Color();

    public static Color lerpColor(Color color1, Color color2, float ratio) {
        // A ratio outside 0..1 returns a copy of the nearer endpoint: color1 at or below 0, color2
        // at or above 1.
        if (ratio <= 0f) return blendColor.set(color1);
        if (ratio >= 1f) return blendColor.set(color2);

        float r = MathUtil.interpolate(color2.r, color1.r, ratio, color1.r);
        float g = MathUtil.interpolate(color2.g, color1.g, ratio, color1.g);
        float b = MathUtil.interpolate(color2.b, color1.b, ratio, color1.b);
        float a = MathUtil.interpolate(color2.a, color1.a, ratio, color1.a);
        return blendColor.set(r, g, b, a);
    }

    public static int getRowHeight() {
        return MathUtil.paddedSize(8, getLineHeight(), UiDraw.scaled(26));
    }

    public static int getLineHeight() {
        BitmapFont font = UiDraw.font;
        // Rounds the font's line height up; with no font loaded it falls back to 18 pixels scaled
        // by density and uiScale.
        return (font != null) ? (int) Math.ceil(font.getLineHeight()) : Math.round(18f * UiDraw.density * UiDraw.uiScale);
    }

    public static int getTitleHeight() {
        return MathUtil.paddedSize(14, getLineHeight(), UiDraw.scaled(34));
    }

    public static void drawText(int x, int y, int height, int fitWidth, Color color, SpriteBatch batch, String text) {
        BitmapFont font = UiDraw.font;
        if (font == null || text == null || text.isEmpty()) return;

        // A positive fitWidth lets UiDraw.fitText shorten the text; zero or less draws it whole.
        // UiDraw.layout is left holding the drawn text.
        String resolved = fitWidth > 0 ? UiDraw.fitText(font, text, fitWidth) : text;
        UiDraw.layout.setText(font, resolved);
        UiDraw.drawText(x, UiDraw.centerTextY(font, y, height), color, batch, resolved);
    }

    public static int computeWidth(int max) {
        int scaled = UiDraw.scaled(30);
        // Takes half of max minus 70 scaled pixels, clamps it to 80..150 and adds 60. When scaled
        // returns its input, max 400 gives 130 + 60 = 190 and max 100 gives 80 + 60 = 140.
        return Math.min(UiDraw.scaled(150), Math.max(UiDraw.scaled(80), max / 2 - scaled * 2 - UiDraw.scaled(10))) + scaled * 2;
    }

    public static void drawGradientBar(float alpha, int x, int y, int width, int height, SpriteBatch batch, boolean fromTop) {
        if (width <= 0 || height <= 0 || alpha <= 0.01f) return;
        // Draws seven bands, each height/7 tall and at least 1. Alpha grows with the square of
        // i/6, so band 3 at alpha 0.8 gets 0.8 × 0.25 = 0.2; fromTop swaps which end is darkest.
        int band = Math.max(1, height / 7);
        for (int i = 0; i < 7; i++) {
            float t = i / 6f;
            if (fromTop) t = 1f - t;
            batch.setColor(0f, 0f, 0f, alpha * t * t);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, y + i * band, width, band);
        }
        batch.setColor(Color.WHITE);
    }

    public static Color withAlopha(Color color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static Color withAlpha(Color color, float alpha) {
        return sharedColor.set(color.r, color.g, color.b, color.a * alpha);
    }

    public static int measureText(int measuredWidth, String text) {
        BitmapFont font = UiDraw.font;
        if (font == null || text == null || text.isEmpty()) return 0;
        String resolved = measuredWidth > 0 ? UiDraw.fitText(font, text, measuredWidth) : text;
        UiDraw.layout.setText(font, resolved);
        return (int) UiDraw.layout.width;
    }

}

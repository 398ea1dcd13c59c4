/*
 * Shared drawing helpers for the HUD: theme colors, disc, rectangle and ring-segment fills, text
 * measuring, and the chip row for a land-integration status. The fill helpers copy colors into the
 * static scratchColor, so the caller's Color is never modified but every call reuses the same
 * instance. buildChips fills the single static chipBuffer from an IntegrationState and skips the
 * rebuild while a hash of the inputs and the current font stay the same. measureChip and the
 * height helpers size those chips.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.editor.UiDraw;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import app.ui.CardTray;

public final class HudDrawing {
    public static final Color accentColor = UiDraw.pickColor("1f7fa6ff", "4fc3f7ff");
    public static final Color panelColor = UiDraw.pickColor("f3ebdcff", "262422ff");
    public static final Color shadowColor = UiDraw.pickColor("00000038", "00000052");
    public static final Color scratchColor = new Color();
    public static final Color scratchColor2 = new Color();
    public static final ChipBuffer chipBuffer = new ChipBuffer();

    /**
     * Used on share before it becomes a percent, so 1.3 reads as 100 and -0.2 reads as 0.
     */
    public static float clamp01(float v) {
        if (v < 0f) return 0f;
        return v > 1f ? 1f : v;
    }

    public static void fillDisc(float cx, float cy, float outer, Color c, SpriteBatch b) {
        // A zero or negative radius draws nothing.
        if (outer <= 0f) return;
        Color s = scratchColor;
        s.set(c);
        UiDraw.drawArc(cx, cy, outer, 0.0f, 0.0f, 360.0f, s, b);
    }

    public static void fillRect(SpriteBatch b, int x, int y, int w, int h, Color c, float alpha) {
        // Empty rectangles are skipped. The color's alpha is multiplied by alpha, so 0.5 on an
        // opaque color draws at half opacity, with the pixel image stretched over w by h.
        if (w <= 0 || h <= 0) return;
        b.setColor(c.r, c.g, c.b, c.a * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(b, x, y, w, h);
        b.setColor(Color.WHITE);
    }

    /** Ring segment from fraction {@code a0} to {@code a1} of a full turn, starting at the top. */
    public static void drawArc(SpriteBatch b, float cx, float cy, float innerR, float outerR, float a0, float a1, Color c, float alpha) {
        // Nothing is drawn for an empty or reversed span, or for alpha at or below 0.01.
        if (a1 <= a0 || alpha <= 0.01f) return;
        Color s = scratchColor;
        s.set(c.r, c.g, c.b, c.a * alpha);
        // Fractions become degrees with a -90 shift: a0 0.25 and a1 0.5 give a start of 0 and a
        // span of 90.
        UiDraw.drawArc(cx, cy, outerR, innerR, (a0 * 360.0f) + -90.0f, (a1 - a0) * 360.0f, s, b);
    }

    /** Draws the next segment after {@code a0} and returns where it ends, capped at a full turn. */
    public static float drawArcClamped(SpriteBatch b, float cx, float cy, float innerR, float outerR, float a0, float a1, float limit, Color c, float alpha) {
        // a1 is the segment width here and limit is its minimum. From a0 0.9 with width 0.05 the
        // segment ends at 0.95; from a0 0.98 it is cut at 1.0. A non-positive width returns a0
        // without drawing. The end is still returned when drawArc skips a faint segment.
        float w = Math.max(a1, limit);
        if (w <= 0.0f) return a0;
        float e = Math.min(1.0f, a0 + w);
        drawArc(b, cx, cy, innerR, outerR, a0, e, c, alpha);
        return e;
    }

    public static void addChip(ChipBuffer c, int icon, String text, Color color, boolean underline) {
        int i = c.count;
        // Once the buffer is full, further chips are dropped without notice; a null text is stored
        // as an empty string.
        if (i >= c.texts.length) return;
        c.texts[i] = text != null ? text : "";
        c.values[i] = icon;
        c.colors[i] = color;
        c.flags[i] = underline;
        c.count = i + 1;
    }

    public static int textWidth(BitmapFont font, String text) {
        // A null font, or null or empty text, measures 0. The shared UiDraw.glyphs layout is
        // reused, so its previous content is overwritten.
        if (font == null || text == null || text.isEmpty()) return 0;
        GlyphLayout layout = UiDraw.glyphs;
        layout.setText(font, text);
        return (int) Math.ceil(layout.width);
    }

    public static int chipMinWidth() {
        return LayoutMath.clampBetween(7, chipHeight(), UiDraw.scaled(10));
    }

    public static int chipHeight() {
        BitmapFont small = UiDraw.smallFont;
        // Without a small font, a scaled 13 is used as its line height.
        int line = small != null ? (int) Math.ceil(small.getLineHeight()) : UiDraw.scaled(13);
        return UiDraw.scaled(6) + line;
    }

    public static int measureChip(ChipBuffer c, int i, int maxWidth) {
        int minWidth = chipMinWidth();
        int base = UiDraw.scaled(4) + minWidth;
        // Underlined chips get their padding base through LayoutMath.offset. The text width is
        // capped at maxWidth before the padding is added.
        int pad = LayoutMath.pad(6, 2, c.flags[i] ? LayoutMath.offset(3, chipMinWidth(), base) : base);
        return Math.min(maxWidth, textWidth(UiDraw.smallFont, c.texts[i])) + pad;
    }

    public static int fontLineHeight() {
        BitmapFont font = UiDraw.font;
        // Falls back to a scaled 17 when no font is set.
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.scaled(17);
    }

    public static ChipBuffer buildChips(IntegrationState st) {
        // Cache key over every input that changes the chips.
        long k = 17;
        k = (k * 31) + (st.occupied ? 1 : 0);
        k = (k * 31) + (st.contested ? 1 : 0);
        k = (k * 31) + st.stamp;
        k = (k * 31) + st.deadline;
        k = (k * 31) + (st.isExpired() ? 1 : 0);
        k = (k * 31) + st.days;
        // The share enters as a rounded percent, so a change that keeps the same whole percent
        // does not force a rebuild.
        k = (k * 31) + Math.round(clamp01(st.share) * 100.0f);
        k = (k * 31) + st.unrest;
        k = (k * 31) + Double.doubleToLongBits(st.amount);
        // Adds the rounded unrest percent plus one only while unrest is notable, so a notable
        // level of 0 still differs from the not-notable case.
        long unrestKey = (k * 31) + (st.isUnrestNotable() ? WarBalance.roundPercent(st.unrestLevel) + 1 : 0);
        ChipBuffer c = chipBuffer;
        // Rebuilt only when the key or UiDraw.font changes. Every caller gets the same shared
        // ChipBuffer back and has to read it before the next call with other state.
        if (unrestKey != c.key || c.font != UiDraw.font) {
            c.key = unrestKey;
            c.font = UiDraw.font;
            // Unrest of 3 gives the suffix +2; 1 or less gives none.
            c.suffix = st.unrest > 1 ? "+" + (st.unrest - 1) : "";
            c.count = 0;
            // isCritical and isUnrestNotable both require occupied, so an unoccupied status always
            // gets the running title and never an unrest chip.
            boolean critical = st.isCritical();
            if (st.occupied && !st.contested) {
                c.title = LanguageManager.translate(critical ? "land_integration_chip_title_unrest" : "land_integration_chip_title_unpaid");
                if (st.isUnrestNotable()) {
                    addUnrestChip(c, st, critical);
                } else {
                    addChip(c, ImageAssets.mapIcon, UiDraw.formatAmount(st.amount), CardTray.mutedColor, false);
                }
            } else {
                c.title = LanguageManager.translate(critical ? "land_integration_chip_title_unrest" : "land_integration_chip_title_running");
                if (!st.occupied) {
                    // A share of 0.426 shows as 43.
                    addChip(c, ImageAssets.checkIcon, LanguageManager.format("land_integration_chip_share", String.valueOf(Math.round(clamp01(st.share) * 100.0f))), CardTray.positiveColor, false);
                }
                if (st.isUnrestNotable()) {
                    addUnrestChip(c, st, critical);
                } else if (st.contested) {
                    // Negative day counts show as 0.
                    addChip(c, ImageAssets.hourglassIcon, LanguageManager.format("land_integration_chip_days", String.valueOf(Math.max(0, st.days))), accentColor, false);
                }
            }
            // Every occupied status ends with the deadline chip, underlined until it expires. No
            // branch adds more than two chips, below the capacity of three.
            if (st.occupied) {
                boolean expired = st.isExpired();
                addChip(c, ImageAssets.goldIcon, UiDraw.formatCount(st.deadline), expired ? CardTray.accentColor : CardTray.negativeColor, !expired);
            }
        }
        return c;
    }

    public static void addUnrestChip(ChipBuffer c, IntegrationState st, boolean critical) {
        // Critical unrest is drawn in the negative color and underlined; notable unrest uses the
        // accent color.
        addChip(c, ImageAssets.fireIcon, LanguageManager.format("land_integration_unrest", String.valueOf(WarBalance.roundPercent(st.unrestLevel))), critical ? CardTray.negativeColor : CardTray.accentColor, critical);
    }

    public static final class ChipBuffer {
        /**
         * Starts at Long.MIN_VALUE so the first buildChips call rebuilds.
         */
        public long key = Long.MIN_VALUE;
        public BitmapFont font;
        /**
         * Parallel arrays: slot i holds the text, icon id, color and underline flag of chip i,
         * valid for i below count.
         */
        public final String[] texts = new String[3];
        public final int[] values = new int[3];
        public final Color[] colors = new Color[3];
        public final boolean[] flags = new boolean[3];
        public int count;
        public String title = "";
        public String suffix = "";

        public ChipBuffer() {
        }
    }

    public static final class IntegrationState {
        public boolean occupied;
        public boolean contested;
        public long deadline;
        public long stamp;
        public long now;
        public int days;
        public float share;
        public double amount;
        public float speedFactor;
        public float weight;
        public int index;
        public int unrest;
        public float unrestLevel;

        /**
         * A deadline of 0 or less means there is none. With a deadline of 100, a now of 100
         * already counts as expired.
         */
        public final boolean isExpired() {
            return deadline > 0 && now >= deadline;
        }

        /**
         * Unrest is notable from 0.25 and critical from 0.8, both only for occupied land, so 0.5
         * is notable but not critical.
         */
        public final boolean isUnrestNotable() {
            return occupied && unrestLevel >= 0.25f;
        }

        public final boolean isCritical() {
            return occupied && unrestLevel >= 0.8f;
        }
    }
}

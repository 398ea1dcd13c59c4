/*
 * Draws a framed meter panel for a 0–100 cycle value, animated from the state fields on each
 * instance. Outside code sets those fields, and draw reads them each frame together with a
 * CountryState. The panel holds a colour icon, a speed multiplier, the current zone name, a bar
 * split into coloured spending zones and a row of factor labels. draw paints from back to front:
 * glows, the panel, lightning strikes, outlines, icon and text, the bar and its overlays, the
 * handle, the factor row and then particles. springStep is a separate easing helper that keeps one
 * velocity per channel between calls.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Settings;
import ru.nortarex.david.cgs.game.WarBalance;

import java.util.List;
import java.util.Random;

/**
 * Each instance keeps one meter's animation state. draw refreshes only its label caches, its speed
 * text and its scratch colours, and leaves the other fields to the caller.
 */
public final class CycleMeter {

    /**
     * Zone colours, indexed by zone number in draw's bar loop. That loop reads eight spending
     * thresholds, so the array needs at least eight entries. Entry 3 also seeds baseColor.
     */
    public static final Color[] BAR_COLORS =
        {new Color(0.88f, 0.16f, 0.14f, 1f),
         new Color(0.96f, 0.38f, 0.14f, 1f),
         new Color(0.98f, 0.66f, 0.10f, 1f),
         new Color(0.66f, 0.62f, 0.50f, 1f),
         new Color(0.56f, 0.84f, 0.26f, 1f),
         new Color(0.22f, 0.86f, 0.36f, 1f),
         new Color(0.10f, 0.90f, 0.62f, 1f),
         new Color(1.00f, 0.50f, 0.08f, 1f)};
    /**
     * Both variants are chosen through UiDraw.themeColor. TEXT_DARK fills the handle, while
     * OUTLINE_COLOR and HIGHLIGHT_COLOR are the two passes drawn by drawSegment.
     */
    public static final Color TEXT_DARK = UiDraw.themeColor("241f16ff", "f4f4f6ff");
    public static final Color OUTLINE_COLOR = UiDraw.themeColor("2b2218d9", "050403f2");
    public static final Color HIGHLIGHT_COLOR = UiDraw.themeColor("ffffffe6", "7a7268b3");
    /**
     * COLOR_YELLOW starts the spark and ember gradients, getAlertColor blends COLOR_ORANGE toward
     * COLOR_RED, and COLOR_GREEN and COLOR_PALE colour the decay effects.
     */
    public static final Color COLOR_YELLOW = new Color(1f, 0.93f, 0.55f, 1f);
    public static final Color COLOR_ORANGE = new Color(1f, 0.62f, 0.16f, 1f);
    public static final Color COLOR_RED = new Color(0.94f, 0.28f, 0.08f, 1f);
    public static final Color COLOR_GREEN = new Color(0.34f, 0.94f, 0.46f, 1f);
    public static final Color COLOR_PALE = new Color(0.84f, 1f, 0.76f, 1f);

    /**
     * Bar positions on a 0–100 scale: shownValue is the filled edge and targetValue is where it is
     * heading. valueToPixel clamps both, so values outside the range pin to the bar ends.
     */
    public float shownValue = 50f;
    public float targetValue = 50f;
    /**
     * Stored velocities for springStep: A belongs to calls with first set to true, and B to the
     * rest, so two values can ease independently.
     */
    public float springVelocityA = 0f;
    public float springVelocityB = 0f;
    /**
     * Marker position on the same 0–100 scale. It is drawn only when it lies more than two scaled
     * pixels past the filled edge.
     */
    public float ghostValue = 50f;
    /**
     * Shown as "×n.nn". Values above 1.005 use the positive colour, values below 0.995 the
     * negative one, and anything between is neutral.
     */
    public float speedMultiplier = 1f;
    public float baseValue = 50f;
    public long lastUpdateTime = 0L;
    /**
     * A stage below 3 gives getAlarmLevel its pulsing floor. currentLevel and targetLevel are zone
     * indices passed to WarBalance.cycleZoneName, and the zone-name crossfade runs only while they
     * differ.
     */
    public int stage = 0, currentLevel = 3, targetLevel = 3;
    /**
     * A copy, so tinting or changing it never alters the shared BAR_COLORS entry.
     */
    public final Color baseColor = new Color(BAR_COLORS[3]);
    /**
     * Effect intensities, each tested against 0.01 before use. growthGlow and decayGlow switch the
     * growing and decaying effects on, pulseProgress runs the lightning, heatLevel blends orange
     * toward red, trailStart and trailEnd are fractions of the content width, flashLevel is
     * measured against 0.60 and repairGlow lights the handle.
     */
    public float growthGlow = 0f, heatLevel = 0f, pulseProgress = 0f, decayGlow = 0f,
        repairGlow = 0f, trailStart = 0f, trailEnd = 0f, alarmLevel = 0f, flashLevel = 0f;
    /**
     * Compared against 0.28 in draw: while it is positive, the zone name is still crossfading.
     */
    public float fadeTimer = 0f;
    public boolean hasChanged = false;
    /**
     * speedText is rebuilt only when the rounded percent differs from lastSpeedPercent. Starting
     * at Integer.MIN_VALUE makes the first draw always format it.
     */
    public String speedText = "";
    public int lastSpeedPercent = Integer.MIN_VALUE;

    // Localization keys of the factor labels shown under the bar.
    public static final String[] FACTOR_KEYS = {"cycle_factor_growth", "cycle_factor_build",
        "cycle_factor_budget", "cycle_factor_clicks", "cycle_factor_slump", "cycle_factor_crisis"};

    /**
     * Parallel arrays indexed like FACTOR_KEYS; draw recomputes values, visibility and widths on
     * every call.
     */
    public final float[] factorValues = new float[FACTOR_KEYS.length];
    public final boolean[] factorVisible = new boolean[FACTOR_KEYS.length];
    public final int[] factorWidths = new int[FACTOR_KEYS.length];
    public final String[] factorLabels = new String[FACTOR_KEYS.length];
    /**
     * The rounded value that each cached label was built from.
     */
    public final int[] lastFactorValues = new int[FACTOR_KEYS.length];
    // Order in which factors are dropped when the row is wider than the content.
    public static final int[] DRAW_ORDER = {2, 1, 3, 0, 4, 5};

    /**
     * Draws a line twice: a highlight pass shifted by at least one pixel on both axes, then the
     * dark outline over it, giving an embossed look. Segments shorter than half a pixel in total
     * extent are skipped.
     */
    public static void drawSegment(SpriteBatch batch, float x1, float y1, float x2, float y2, float t0) {
        float dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        if (dx + dy < 0.5f) return;
        float offset = Math.max(1f, UiDraw.scaled(1));
        UiDraw.drawRectOutline(x1 + offset, y1 + offset, x2 + offset, y2 + offset, t0, HIGHLIGHT_COLOR,
            batch);
        UiDraw.drawRectOutline(x1, y1, x2, y2, t0, OUTLINE_COLOR, batch);
    }

    /**
     * Two sines with unrelated rates give an irregular flicker. s1 spans 0.25–0.75 and s2 spans
     * ±0.25, so the sum always stays within 0–1.
     */
    public static float computeWobble() {
        float t = UiEffects.getElapsedSeconds();
        float s1 = (float) Math.sin(t * 7.1f) * 0.25f + 0.5f;
        float s2 = (float) Math.sin(t * 4.3f + 1.7f) * 0.25f;
        return s1 + s2;
    }

    /**
     * When the font is not loaded yet, a height is estimated from UiDraw.scale and fontScale
     * instead.
     */
    public static int getValueFontHeight() { BitmapFont bf = UiDraw.largeFont; return bf != null ? (int) Math.ceil(bf.getLineHeight()) : Math.round(UiDraw.scale * 17f * UiDraw.fontScale); }
    public static int getLabelFontHeight() { BitmapFont bf = UiDraw.smallFont; return bf != null ? (int) Math.ceil(bf.getLineHeight()) : Math.round(UiDraw.scale * 13f * UiDraw.fontScale); }
    /**
     * Sums the vertical layout used in draw: padding on both sides, the value row, the gaps, the
     * 18-unit bar and the factor row. It must change whenever that layout changes.
     */
    public static int getPanelHeight() { return UiDraw.scaled(8) * 2 + getValueFontHeight() + UiDraw.scaled(4) + UiDraw.scaled(4) + UiDraw.scaled(18) + UiDraw.scaled(3) + UiDraw.scaled(5) + getLabelFontHeight(); }
    /**
     * Maps 0–100 to a pixel x. For example, value 75 with regionX 10 and width 200 gives 10 + 0.75
     * × 200 = 160, and value 130 clamps to 210.
     */
    public static float valueToPixel(int regionX, float value, int width) { float p = value / 100f; if (p < 0f) p = 0f; else if (p > 1f) p = 1f; return regionX + p * width; }
    // Integer hash of (seed, index) mapped to [0, 1).
    public static float hashNoise(int seed, int index) { int mixed = seed + index * 1831565813; mixed = (mixed ^ mixed >>> 15) * 739982445; mixed = (mixed ^ mixed >>> 12) * 695872825; mixed = mixed ^ mixed >>> 15; return (mixed >>> 8) / 16777216f; }

    /** Multiplier with two decimals; values away from 1 are passed through withSign. */
    public static String formatSignedFactor(float multiplier) {
        // Locale.ROOT keeps the decimal point regardless of locale. For example, 1.004 prints
        // "1.00" with no sign, while 1.01 goes through withSign with true.
        String base = String.format(java.util.Locale.ROOT, "%.2f", multiplier);
        if (multiplier > 1.005f) return TooltipHelpers.withSign(base, true);
        if (multiplier < 0.995f) return TooltipHelpers.withSign(base, false);
        return base;
    }
    /**
     * Per-particle random tables, filled once by the seeded static block, so particle layouts
     * repeat identically on every run. Sparks use slots 0–8, decay flecks slots 27 down to 16 and
     * embers all 28.
     */
    public static final float[] NOISE_PHASE_X = new float[28];
    public static final float[] NOISE_PHASE_Y = new float[28];
    public static final float[] NOISE_SCALE = new float[28];
    public static final float[] NOISE_OFFSET = new float[28];
    /**
     * Returns the shared tintColorCache. Every call overwrites the previous result, so each result
     * must be used before the next tintColor call.
     */
    public final Color tintColor(Color source, float amount) { return tintColorCache.set(source).lerp(Color.WHITE, amount); }
    /**
     * Edge and position along that edge for lightning strikes 0–4. Both arrays need five entries,
     * one per strike. Sides 0 and 1 start on the top and bottom edges, sides 2 and 3 on the left
     * and right.
     */
    public static final int[] EDGE_SIDES = {1, 0, 3, 1, 2};
    public static final float[] EDGE_OFFSETS = {0.72f, 0.5f, 0.74f, 0.34f, 0.30f};
    /**
     * Scratch colours reused each frame to avoid allocation. getAlertColor, like tintColor, hands
     * out its cache directly.
     */
    public final Color labelColor = new Color();
    public final Color alertColorCache = new Color();
    public final Color pulseColorCache = new Color();
    public final Color glowColorCache = new Color();
    public final Color tintColorCache = new Color();

    static { Random random = new Random(721125L); for (int index = 0; index < 28; index++) { NOISE_PHASE_X[index] = random.nextFloat(); NOISE_PHASE_Y[index] = random.nextFloat(); NOISE_SCALE[index] = 0.35f + random.nextFloat() * 0.4f; NOISE_OFFSET[index] = random.nextFloat(); } }

    /**
     * Calls ensureLoaded on every use, so the pixel texture is ready before any draw that needs
     * it.
     */
    public static Texture getSpriteRegion() { LazyTexture texture = ImageManager.getImage(ImageAssets.pixelImage); texture.ensureLoaded(); return texture.texture; }

    /**
     * Draws the whole meter with its top-left at x, y over the given width. The height always
     * comes from getPanelHeight.
     */
    public final void draw(SpriteBatch batch, CountryState state, int x, int y, int width) {
        int panelHeight = getPanelHeight();
        // Both flags use a 0.01 threshold so that fading glows stop drawing instead of lingering
        // near zero.
        boolean growing = growthGlow > 0.01f;
        boolean decaying = decayGlow > 0.01f;
        if (decaying) {
            UiEffects.drawSoftGlow(batch, x, y, width, panelHeight, COLOR_GREEN.r, COLOR_GREEN.g, COLOR_GREEN.b,
                decayGlow * 0.5f, UiDraw.scaled(12), 0.75f, 0.22f);
        }
        float pulse;
        if (growing) {
            Color alertColor = getAlertColor();
            pulse = computeWobble();
            UiEffects.drawShaderGlow(batch, x, y, width, panelHeight, alertColor.r, alertColor.g, alertColor.b,
                LayoutMath.scaleAffine(pulse, 0.20f, 0.55f, growthGlow), UiDraw.scaled(12));
            Texture pixel = getSpriteRegion();
            // Six stripes stacked beyond the panel's y edge, each fainter than the last: frac runs
            // 1, 5/6, down to 1/6.
            int slats = 6;
            int stepPx = Math.max(1, UiDraw.scaled(3));
            for (int i = 0; i < slats; i++) {
                float frac = 1f - (float) i / slats;
                float alpha = LayoutMath.scaleAffine(pulse, 0.30f, 0.70f, frac * (growthGlow * 0.12f));
                batch.setColor(alertColor.r, alertColor.g, alertColor.b, alpha);
                batch.draw(pixel, x + UiDraw.scaled(6), y - stepPx * (i + 1), width - UiDraw.scaled(12),
                    stepPx);
            }
            batch.setColor(Color.WHITE);

            // Nine sparks spaced evenly across the panel width, each looping upward at its own
            // rate taken from the noise tables.
            float time = UiEffects.getElapsedSeconds();
            int sparkCount = 9;
            float area = width - UiDraw.scaled(24);
            float hue = computeWobble();
            alertColor = getAlertColor();
            for (int i = 0; i < sparkCount; i++) {
                float cycle = NOISE_PHASE_Y[i] + time * (0.90f + NOISE_SCALE[i] * 0.35f);
                // Keeps only the fractional part, so each spark restarts its rise every whole
                // cycle.
                float progress = cycle - (float) Math.floor(cycle);
                float sx = x + UiDraw.scaled(12) + area * (i + 0.5f) / sparkCount
                    + (float) Math.sin(time * 1.9f + i * 2.1f) * UiDraw.scaled(4);
                float sy = y + UiDraw.scaled(2) - progress * UiDraw.scaled(16);
                float size = LayoutMath.scaleAffine(hue, 0.15f, 0.85f, MathUtil.smoothRange(progress, 0.55f, 1f, UiDraw.scaled(15)));
                // Fades in over the first 20% of the rise, then out. For example, at progress 0.1
                // the alpha is 0.9 × growthGlow × 0.8 × 0.5.
                float alpha = (1f - progress) * (growthGlow * 0.8f * (progress < 0.2f ? progress / 0.2f : 1f));
                glowColorCache.set(COLOR_YELLOW).lerp(alertColor, 0.35f + progress * 0.65f);
                UiEffects.drawShaderRect(sx, sy, size, alpha, glowColorCache, batch);
            }
        }

        // Painted after the outer glows so they show only around the panel, and before the
        // lightning and outlines so those sit on top.
        UiDraw.drawPanel(batch, x, y, width, panelHeight, UiDraw.panelFill, UiDraw.panelBorder, UiDraw.scaled(4));

        if (pulseProgress > 0.01f) {
            float brighter = Math.max(1f, UiDraw.scaled(2));
            float darker = Math.max(1f, UiDraw.scaled(1));
            float inset = UiDraw.scaled(5);
            float left = x + inset;
            float right = x + width - inset;
            float top = y + inset;
            float bottom = y + panelHeight - inset;
            for (int strike = 0; strike < 5; strike++) {
                float delay = strike;
                // Staggers the five strikes by a fifth of pulseProgress each. At 0.5, strikes 0
                // and 1 are complete, strike 2 is halfway and strike 3 has not started.
                float local = FadeEffect.saturate((pulseProgress * 5f) - delay);
                // Later strikes have larger delays, so once one has not started, none after it has
                // either.
                if (local <= 0.001f) break;
                local = FadeEffect.easeOut(local);

                // A fixed seed per strike keeps the zigzag shape identical from frame to frame
                // while it grows.
                int seed = 625341585 * (strike + 1);
                int side = EDGE_SIDES[strike];
                float edgePos = EDGE_OFFSETS[strike] + (hashNoise(seed, 0) - 0.5f) * 0.06f;
                float startX;
                float startY;
                float baseAngle;
                // Strikes from the top or bottom reach 14% of the panel height per segment, and
                // side strikes 24%, before the random length factor of 0.7–1.3.
                float range = (side < 2 ? 0.14f : 0.24f) * panelHeight;
                if (side == 0) { startX = x + edgePos * width; startY = top; baseAngle = 1.5707964f; }
                else if (side == 1) { startX = x + edgePos * width; startY = bottom; baseAngle = -1.5707964f; }
                else if (side == 2) { startX = left; startY = y + edgePos * panelHeight; baseAngle = 0f; }
                else { startX = right; startY = y + edgePos * panelHeight; baseAngle = 3.1415927f; }

                int segments = 6;
                float progress = local * segments;
                // Draws only the segments that progress has reached. The newest one is partial,
                // and blend gives its completed fraction.
                for (int segment = 0; segment < segments && progress > segment; segment++) {
                    float blend = Math.min(1f, progress - segment);
                    float angle = baseAngle + (hashNoise(seed, segment + 10) - 0.5f) * 1.4f;
                    float length = range * (0.7f + hashNoise(seed, segment + 30) * 0.6f);
                    float nextX = startX + (float) Math.cos(angle) * length;
                    // Each joint is clamped to the inset rectangle, so strikes never leave the
                    // panel.
                    nextX = nextX < left ? left : nextX > right ? right : nextX;
                    float nextY = startY + (float) Math.sin(angle) * length;
                    nextY = nextY < top ? top : nextY > bottom ? bottom : nextY;

                    // The end comes from MathUtil.lerpClamp using blend, which lets the newest
                    // segment be drawn only partway.
                    float endX = MathUtil.lerpClamp(nextX, startX, blend, startX);
                    float endY = MathUtil.lerpClamp(nextY, startY, blend, startY);
                    // The first three segments use the thicker stroke and later ones the thinner
                    // one.
                    drawSegment(batch, startX, startY, endX, endY, segment < 3 ? brighter : darker);
                    // A single branch grows from the end of the third segment once progress passes
                    // 3. Its side and angle also come from the strike's seed.
                    if (segment == 2 && blend >= 1f) {
                        float branchProgress = FadeEffect.saturate(progress - 3f);
                        if (branchProgress > 0f) {
                            float branchSide = hashNoise(seed, 50) > 0.5f ? 1f : -1f;
                            float branchAngle = angle + branchSide * (0.7f + hashNoise(seed, 51) * 0.5f);
                            float branchLength = range * 0.8f * branchProgress;
                            float branchX = nextX + (float) Math.cos(branchAngle) * branchLength;
                            branchX = branchX < left ? left : branchX > right ? right : branchX;
                            float branchY = nextY + (float) Math.sin(branchAngle) * branchLength;
                            branchY = branchY < top ? top : branchY > bottom ? bottom : branchY;
                            drawSegment(batch, nextX, nextY, branchX, branchY, darker);
                        }
                    }
                    // Each segment starts where the previous one ended, forming a chain.
                    startX = nextX;
                    startY = nextY;
                }
            }
        }

        // The decay outline pulses around 0.30–0.44 of decayGlow, depending on FadeEffect.pulse.
        if (decaying) UiEffects.drawOutline(decayGlow * (0.30f + FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.75f) * 0.14f), x, y, width, panelHeight, UiDraw.scaled(4), COLOR_GREEN, batch);
        if (growing) {
            Color edgeColor = getAlertColor();
            UiEffects.drawOutline(growthGlow * (0.42f + computeWobble() * 0.18f), x, y, width, panelHeight, UiDraw.scaled(4), edgeColor, batch);
        }

        // Content sits 8 scaled units inside the panel and keeps a width of at least 24 scaled
        // units even on narrow panels.
        int contentX = x + UiDraw.scaled(8);
        int contentWidth = Math.max(UiDraw.scaled(24), width - UiDraw.scaled(8) * 2);
        int valueTop = y + UiDraw.scaled(8);
        int valueHeight = getValueFontHeight();
        int iconSize = Math.max(UiDraw.scaled(9), (valueHeight * 3) / 4);
        int iconY = Align.alignOffset(valueHeight, iconSize, 2, valueTop);
        // flashLevel is measured against 0.60, so flashMix rises through the ease as flashLevel
        // falls toward zero.
        float flashMix = flashLevel > 0f ? FadeEffect.easeInOutParam(1f - flashLevel / 0.60f, 0.15f) : 0f;
        if (flashMix > 0.01f) {
            float glowSize = iconSize;
            // tintColor's shared cache is consumed by the round rect on the next line, before any
            // other tint call.
            Color shellColor = tintColor(this.baseColor, 0.25f);
            UiEffects.drawShaderRoundRect(contentX, iconY, glowSize, glowSize, flashMix * 0.90f, UiDraw.scaled(9), shellColor, batch);
        }

        Texture pixel = getSpriteRegion();
        // The icon is a square in baseColor with a translucent white band across its top.
        batch.setColor(baseColor.r, baseColor.g, baseColor.b, 1f);
        batch.draw(pixel, contentX, iconY, iconSize, iconSize);
        batch.setColor(1f, 1f, 1f, 0.32f);
        batch.draw(pixel, contentX + UiDraw.scaled(1), iconY + UiDraw.scaled(1), MathUtil.quantizedOffset(2, iconSize, 1), Math.max(1, iconSize / 4));
        batch.setColor(Color.WHITE);
        UiDraw.drawFrame(contentX, iconY, iconSize, iconSize, UiDraw.scaled(1), UiDraw.panelBorder, batch);

        int valueY = UiDraw.textBaselineY(UiDraw.largeFont, valueTop, valueHeight);
        int textLeft = contentX + iconSize + UiDraw.scaled(7);
        int textRight = contentX + contentWidth;

        // The unit suffix is right-aligned to the content edge, and the speed digits sit one gap
        // to its left.
        String unitText = LanguageManager.translate("cycle_build_speed_suffix");
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.smallFont, unitText);
        int unitWidth = (int) layout.width;

        // Formatting is cached on the rounded percent. For example, 1.234 rounds to 123 and gives
        // "×1.23", and the string is not rebuilt until the percent changes.
        int percent = Math.round(speedMultiplier * 100f);
        if (percent != lastSpeedPercent) { lastSpeedPercent = percent; speedText = String.format(java.util.Locale.ROOT, "\u00D7%.2f", percent / 100f); }
        layout.setText(UiDraw.largeFont, speedText);
        int digitsWidth = (int) layout.width;

        Color speedColor = speedMultiplier > 1.005f ? UiDraw.colorPositive
            : speedMultiplier < 0.995f ? UiDraw.colorNegative : UiDraw.colorNeutral;
        int gap = Math.max(UiDraw.scaled(4), getLabelFontHeight() / 3);
        int unitX = textRight - unitWidth;
        // Shifting by the cap-height difference lines the small unit text up with the baseline of
        // the large digits.
        UiDraw.drawText(unitX, valueY + Math.round(UiDraw.largeFont.getCapHeight() - UiDraw.smallFont.getCapHeight()),
            UiDraw.colorNeutral, batch, unitText);
        UiDraw.drawTextColored(unitX - gap - digitsWidth, valueY, speedColor, batch, speedText);

        // The zone name may use the space between the icon text start and the speed digits, with a
        // minimum given by the 20-scaled-unit argument.
        int labelMax = LayoutMath.fillRemainder(10, unitX - gap - digitsWidth, textLeft, UiDraw.scaled(20));
        // With no fade running, fadeRaw is 1, so only the current zone name is drawn, fully opaque
        // and unshifted.
        float fadeRaw = fadeTimer > 0f ? 1f - fadeTimer / 0.28f : 1f;
        float crossfade = FadeEffect.easeOut(fadeRaw);
        float slideDir = currentLevel >= targetLevel ? 1f : -1f;
        int slideDistance = UiDraw.scaled(6);
        Color labelDraw = labelColor;
        // While fading, the name for targetLevel fades out and slides while the currentLevel name
        // fades in. Both move up or down depending on which level is higher.
        if (fadeRaw < 1f && targetLevel != currentLevel) {
            String oldZone = UiDraw.fitText(UiDraw.largeFont, LanguageManager.translate(WarBalance.cycleZoneName(targetLevel)), labelMax);
            labelDraw.set(UiDraw.labelTextColor);
            labelDraw.a *= 1f - crossfade;
            UiDraw.drawTextColored(textLeft, valueY - Math.round(slideDir * slideDistance * crossfade), labelDraw, batch, oldZone);
        }
        String currentZone = UiDraw.fitText(UiDraw.largeFont, LanguageManager.translate(WarBalance.cycleZoneName(currentLevel)), labelMax);
        labelDraw.set(UiDraw.labelTextColor);
        labelDraw.a *= crossfade;
        UiDraw.drawTextColored(textLeft, valueY + Math.round((1f - crossfade) * slideDir * slideDistance), labelDraw, batch, currentZone);

        int barStartY = MathUtil.clampStep(4, getValueFontHeight(), valueTop) + UiDraw.scaled(4);
        int barHeight = UiDraw.scaled(18);
        Texture bar = getSpriteRegion();
        // The fill track leaves the lowest 7 scaled units of the bar free for the zone strip.
        int trackHeight = Math.max(UiDraw.scaled(4), barHeight - UiDraw.scaled(7));
        batch.setColor(UiDraw.barBackground);
        batch.draw(bar, contentX, barStartY, contentWidth, barHeight);

        // Each spending zone is drawn in its own colour, separated by a thin dark line.
        int gapWidth = Math.max(1, UiDraw.scaled(1));
        // filledEdge is where the previous zone ended. Each zone covers the space from it to its
        // own threshold.
        int filledEdge = contentX;
        for (int zone = 0; zone < 8; zone++) {
            float boundary = zone >= 0 && zone < 8 ? WarBalance.spendingThresholds[zone] : 100f;
            // Thresholds are on the 0–100 scale. For example, a threshold of 25 with a content
            // width of 200 puts the boundary at contentX + 50.
            int boundaryEdge = contentX + (int) (boundary / 100f * contentWidth);
            // A threshold at or below the previous one gives a width of zero, and that zone is
            // skipped.
            int segmentWidth = Math.max(0, boundaryEdge - filledEdge);
            if (segmentWidth > 0) {
                Color zoneTone = BAR_COLORS[zone];
                batch.setColor(zoneTone.r, zoneTone.g, zoneTone.b, 0.88f);
                batch.draw(bar, filledEdge, barStartY + barHeight - UiDraw.scaled(7), segmentWidth,
                    UiDraw.scaled(7));
                // Every zone after the first starts with a thin dark divider.
                if (zone > 0) {
                    batch.setColor(0f, 0f, 0f, 0.38f);
                    batch.draw(bar, filledEdge, barStartY + barHeight - UiDraw.scaled(7), gapWidth,
                        UiDraw.scaled(7));
                }
            }
            filledEdge = boundaryEdge;
        }

        float filledWidth = valueToPixel(contentX, shownValue, contentWidth);
        float targetEdge = valueToPixel(contentX, targetValue, contentWidth);
        float ghostEdge = valueToPixel(contentX, ghostValue, contentWidth);
        // The fill starts at contentX, so a shownValue of 0 or less draws nothing.
        float progressWidth = Math.max(0f, filledWidth - contentX);
        batch.setColor(baseColor.r, baseColor.g, baseColor.b, 1f);
        batch.draw(bar, contentX, barStartY, progressWidth, trackHeight);
        batch.setColor(1f, 1f, 1f, 0.28f);
        batch.draw(bar, contentX, barStartY, progressWidth, Math.max(1, UiDraw.scaled(2)));
        if (growthGlow > 0.01f) {
            Color alertColor = getAlertColor();
            batch.setColor(COLOR_YELLOW.r, COLOR_YELLOW.g, COLOR_YELLOW.b, growthGlow * (0.16f + computeWobble() * 0.14f));
            batch.draw(bar, contentX, barStartY, progressWidth, trackHeight);
            batch.setColor(alertColor.r, alertColor.g, alertColor.b, growthGlow * 0.50f);
            batch.draw(bar, contentX, barStartY + trackHeight - Math.max(1, UiDraw.scaled(2)), progressWidth, Math.max(1, UiDraw.scaled(2)));
        }
        // The gap between shown and target is tinted in baseColor when rising and in the negative
        // colour when falling. Gaps under one pixel are ignored.
        if (Math.abs(targetEdge - filledWidth) >= 1f) {
            float start = Math.min(filledWidth, targetEdge);
            float length = Math.abs(targetEdge - filledWidth);
            if (targetEdge > filledWidth) batch.setColor(baseColor.r, baseColor.g, baseColor.b, 0.34f);
            else batch.setColor(UiDraw.colorNegative.r, UiDraw.colorNegative.g, UiDraw.colorNegative.b, 0.34f);
            batch.draw(bar, start, barStartY, length, trackHeight);
        }
        batch.setColor(Color.WHITE);
        UiDraw.drawFrame(contentX, barStartY, contentWidth, barHeight, UiDraw.scaled(1), UiDraw.panelBorder, batch);

        // trailStart and trailEnd are fractions of the content width, and nothing is drawn unless
        // trailEnd lies past trailStart.
        int effectX = contentX + (int) (trailStart * contentWidth);
        int effectWidth = contentX + (int) (trailEnd * contentWidth) - effectX;
        if (effectWidth > 0) {
            int effectHeight = UiDraw.scaled(3) + trackHeight;
            float trailWobble = FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.75f);
            // Saturated to 0–1 because the pulse and flash terms can push the sum past 1.
            float trailAlpha = FadeEffect.saturate(
                0.70f + trailWobble * 0.18f + (flashLevel > 0f ? FadeEffect.easeInOutParam(1f - flashLevel / 0.60f, 0.15f) : 0f) * 0.45f);
            boolean bright = UiDraw.isHighlighted();
            // glowTone is the shared tint cache and is read before the shell tint on the next
            // lines replaces it.
            Color glowTone = tintColor(baseColor, bright ? 0.22f : 0f);
            float glowAlpha = 0.75f * trailAlpha;
            float glowRadius = UiDraw.scaled(6) + UiDraw.scaled(2) * trailWobble;
            if (glowTone != null) UiEffects.drawShaderGlow(batch, effectX, barStartY + barHeight - UiDraw.scaled(7), effectWidth, effectHeight, glowTone.r, glowTone.g, glowTone.b, glowAlpha * glowTone.a, glowRadius);
            Color shellColor = tintColor(baseColor, bright ? 0.50f : 0.20f);
            UiEffects.drawShaderRoundRect(effectX, barStartY + barHeight - UiDraw.scaled(7), effectWidth, effectHeight, trailAlpha * 0.42f, UiDraw.scaled(9), shellColor, batch);
            Texture lightPixel = getSpriteRegion();
            batch.setColor(baseColor.r, baseColor.g, baseColor.b, 1f);
            batch.draw(lightPixel, effectX, barStartY + barHeight - UiDraw.scaled(7), effectWidth, effectHeight);
            // One-pixel white lines spaced every pixel over the top rows, fading downward like a
            // sheen.
            int columns = Math.max(1, effectHeight / 2);
            for (int i = 0; i < columns; i++) {
                float fraction = 1f - (float) i / columns;
                batch.setColor(1f, 1f, 1f, fraction * (0.40f + trailWobble * 0.14f));
                batch.draw(lightPixel, effectX, barStartY + barHeight - UiDraw.scaled(7) + i, effectWidth, 1f);
            }
            batch.setColor(Color.WHITE);
            Color edgeColor = tintColor(baseColor, 0.65f);
            UiEffects.drawOutline(trailAlpha * 0.60f, effectX, barStartY + barHeight - UiDraw.scaled(7), effectWidth, effectHeight, Math.max(1, UiDraw.scaled(2)), edgeColor, batch);
            UiDraw.drawFrame(effectX, barStartY + barHeight - UiDraw.scaled(7), effectWidth, effectHeight, UiDraw.scaled(1), UiDraw.panelBorder, batch);
        }

        // The ghost marker shows only when it is ahead of the fill by more than two scaled pixels,
        // so it never sits on the handle.
        if (ghostEdge > filledWidth + UiDraw.scaled(2)) {
            batch.setColor(UiDraw.colorNeutral);
            batch.draw(bar, ghostEdge - UiDraw.scaled(1), barStartY - UiDraw.scaled(4), Math.max(1, UiDraw.scaled(2)), UiDraw.scaled(4) + UiDraw.scaled(3));
            batch.setColor(Color.WHITE);
        }

        int handleWidth = UiDraw.scaled(4);
        // The handle is centred on the filled edge.
        int handleX = Math.round(filledWidth - handleWidth / 2f);
        int handleY = barStartY - UiDraw.scaled(3);
        int handleHeight = barHeight + UiDraw.scaled(6);
        if (repairGlow > 0.01f) {
            boolean bright = UiDraw.isHighlighted();
            // tintColor is called again for blockGlow, after the previous tint has already been
            // passed into the call.
            UiEffects.drawShaderRect(filledWidth, handleY + handleHeight / 2f, LayoutMath.scaleAffine(repairGlow, 0.20f, 0.80f, UiDraw.scaled(22)), repairGlow * 0.85f, tintColor(baseColor, 0.55f), batch);
            Color blockGlow = tintColor(baseColor, bright ? 0.40f : 0f);
            float blockAlpha = repairGlow * (bright ? 0.70f : 0.90f);
            float blockRadius = UiDraw.scaled(bright ? 4 : 6);
            if (blockGlow != null) UiEffects.drawShaderGlow(batch, handleX, handleY, handleWidth, handleHeight, blockGlow.r, blockGlow.g, blockGlow.b, blockAlpha * blockGlow.a, blockRadius);
        }
        batch.setColor(TEXT_DARK);
        batch.draw(getSpriteRegion(), filledWidth - handleWidth / 2f, handleY, handleWidth, handleHeight);
        batch.setColor(Color.WHITE);

        // Factor values shown in the row under the bar.
        int rowHeight = UiDraw.scaled(18);
        // The factor row sits below the bar. Its top is derived from the bar's top plus the bar
        // and gap heights.
        int scoreTop = MathUtil.clampStep(5, UiDraw.scaled(3) + rowHeight, barStartY);
        // The trend is scaled so that ±0.15 maps to ±30. For example, a cycleDevTrend of 0.075
        // gives 15, and with cycleGrowthHeld at 20 the growth term is max(20, 15) = 20, for a
        // factor of 20. A negative trend is added as a penalty.
        float trend = WarBalance.clamp(state.cycleDevTrend / 0.15f, -1f, 1f) * 30f;
        float cycleGrowthHeld = state.cycleGrowthHeld;
        float growth = Math.max(cycleGrowthHeld > 0f ? Math.min(cycleGrowthHeld, 30f) : 0f, Math.max(0f, trend));
        factorValues[0] = Math.min(0f, trend) + growth;
        List<?> underConstruction = state.underConstruction;
        // Construction counts toward 8 at four or more projects: two projects give 4. The held
        // value is capped at 8, and the larger of the two wins.
        float region = underConstruction == null ? 0f
            : WarBalance.clamp(underConstruction.size() / 4f, 0f, 1f) * 8f;
        float cycleBuildHeld = state.cycleBuildHeld;
        float buildRate = Math.max(region, cycleBuildHeld > 0f
            ? Math.min(cycleBuildHeld, 8f) : 0f);
        factorValues[1] = buildRate;
        factorValues[2] = WarBalance.netIncomeScore(state);
        float devTarget = WarBalance.cycleTarget(state.cycleDevelopment);
        factorValues[3] = WarBalance.clamp(state.cycleClickTempo, 0f, 1f) * devTarget;
        factorValues[4] = WarBalance.cycleDistressPenalty(state);
        // The crisis factor is the negated velocityY from Settings.
        factorValues[5] = -Settings.getInstance().velocityY;

        // Labels are rebuilt only when their rounded value changes; if the row is too wide,
        // factors are dropped in DRAW_ORDER until it fits.
        int separatorWidth = UiDraw.scaled(12);
        // Zero-valued factors after rounding are hidden, and only visible ones add to the row
        // width.
        int visibleCount = 0;
        int totalWidth = 0;
        for (int i = 0; i < factorValues.length; i++) {
            int displayed = Math.round(factorValues[i]);
            factorVisible[i] = displayed != 0;
            if (!factorVisible[i]) continue;
            // The null check covers a label that has never been built.
            if (displayed != lastFactorValues[i] || factorLabels[i] == null) {
                lastFactorValues[i] = displayed;
                factorLabels[i] = LanguageManager.translate(FACTOR_KEYS[i])
                    + (displayed > 0 ? " +" : " ") + displayed;
            }
            layout.setText(UiDraw.smallFont, factorLabels[i]);
            factorWidths[i] = (int) layout.width;
            totalWidth += factorWidths[i];
            visibleCount++;
        }
        // Drops factors in DRAW_ORDER, each with one separator, until the row fits. For example,
        // widths 60, 50 and 70 for factors 0, 1 and 2, with a separator of 12 and content width
        // 150, give 204; dropping factor 2 leaves 122, which fits.
        if (visibleCount != 0) {
            int used = totalWidth + separatorWidth * (visibleCount - 1);
            for (int d = 0; d < DRAW_ORDER.length && used > contentWidth; d++) {
                int i = DRAW_ORDER[d];
                if (!factorVisible[i]) continue;
                factorVisible[i] = false;
                used -= factorWidths[i] + (visibleCount > 1 ? separatorWidth : 0);
                visibleCount--;
            }
            int factorY = UiDraw.textBaselineY(UiDraw.smallFont, scoreTop, getLabelFontHeight());
            // contentX is reused as the drawing cursor here, so later code must not read it as the
            // content's left edge.
            for (int i = 0; i < factorValues.length; i++) {
                if (!factorVisible[i]) continue;
                // Stops at the first label that would cross textRight, as a final guard after the
                // dropping pass.
                if (contentX + factorWidths[i] > textRight) break;
                // The colour follows the sign of the unrounded value.
                UiDraw.drawText(contentX, factorY, factorValues[i] >= 0f ? UiDraw.colorPositive : UiDraw.colorNegative, batch, factorLabels[i]);
                contentX += factorWidths[i] + separatorWidth;
            }
        }

        // Twelve slow green flecks rising from the panel edge, using noise slots 27 down to 16.
        // Each is drawn as a faint larger halo with a pale core.
        if (decaying) {
            Texture fleck = getSpriteRegion();
            float particleTime = UiEffects.getElapsedSeconds();
            float maxRise = UiDraw.scaled(30);
            for (int index = 0; index < 12; index++) {
                int slot = 27 - index;
                float cycle = NOISE_PHASE_Y[slot] + particleTime * (0.14f + NOISE_SCALE[slot] * 0.16f);
                float progress = cycle - (float) Math.floor(cycle);
                float alpha = (1f - progress) * (decayGlow * 0.80f * (progress < 0.25f ? progress / 0.25f : 1f));
                if (alpha < 0.02f) continue;
                float baseX = x + UiDraw.scaled(10) + NOISE_PHASE_X[slot] * (width - UiDraw.scaled(20));
                float px = MathUtil.smoothBlend((float) Math.sin(particleTime * 1.1f + slot * 1.7f), UiDraw.scaled(4), progress, baseX);
                float py = y + UiDraw.scaled(2) - progress * maxRise;
                float size = Math.max(1f, UiDraw.scaled(2) + NOISE_OFFSET[slot] * UiDraw.scaled(2) * (1f - progress * 0.50f));
                batch.setColor(COLOR_GREEN.r, COLOR_GREEN.g, COLOR_GREEN.b, alpha * 0.28f);
                batch.draw(fleck, px - (size + UiDraw.scaled(4)) / 2f, py - (size + UiDraw.scaled(4)) / 2f, size + UiDraw.scaled(4), size + UiDraw.scaled(4));
                batch.setColor(COLOR_PALE.r, COLOR_PALE.g, COLOR_PALE.b, alpha);
                batch.draw(fleck, px - size / 2f, py - size / 2f, size, size);
            }
            batch.setColor(Color.WHITE);
        }

        // Twenty-eight embers that fade in over the first 15% of their rise and shift from yellow
        // toward orange, or toward red once heatLevel exceeds 0.5.
        if (growing) {
            Texture fleck = getSpriteRegion();
            float particleTime = UiEffects.getElapsedSeconds();
            int maxRise = UiDraw.scaled(38);
            int area = UiDraw.scaled(3);
            Color embers = heatLevel > 0.5f ? COLOR_RED : COLOR_ORANGE;
            for (int index = 0; index < 28; index++) {
                float cycle = NOISE_PHASE_Y[index] + particleTime * NOISE_SCALE[index];
                float progress = cycle - (float) Math.floor(cycle);
                float alpha = (1f - progress) * (growthGlow * (progress < 0.15f ? progress / 0.15f : 1f));
                if (alpha < 0.02f) continue;
                float baseX = x + UiDraw.scaled(8) + NOISE_PHASE_X[index] * (width - UiDraw.scaled(16));
                float px = MathUtil.smoothBlend((float) Math.sin(particleTime * 2.3f + index * 1.9f), area, progress, baseX);
                float py = y + UiDraw.scaled(3) - progress * maxRise;
                float size = Math.max(1f, UiDraw.scaled(2) + NOISE_OFFSET[index] * UiDraw.scaled(3) * (1f - progress * 0.60f));
                pulseColorCache.set(COLOR_YELLOW).lerp(embers, progress);
                batch.setColor(pulseColorCache.r, pulseColorCache.g, pulseColorCache.b, alpha);
                batch.draw(fleck, px - size / 2f, py - size / 2f, size, size);
            }
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Orange at a heatLevel of 0 and red at 1. It returns the shared alertColorCache, so each call
     * replaces the previous result.
     */
    public final Color getAlertColor() { return alertColorCache.set(COLOR_ORANGE).lerp(COLOR_RED, heatLevel); }

    /**
     * Returns 1 while alarmLevel is positive, otherwise 0. Below stage 3, it never falls under
     * 0.30 plus 0.30 times FadeEffect.pulse.
     */
    public final float getAlarmLevel() { float base = alarmLevel > 0f ? 1f : 0f; return stage < 3 ? Math.max(base, 0.30f + FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.75f) * 0.30f) : base; }

    /**
     * Eases current toward target using the stored velocity chosen by first, and writes the
     * updated velocity back. Call it once per frame per channel with the frame's dt.
     */
    public final float springStep(float current, float target, boolean first, float smoothTime, float dt) {
        float velocity = first ? springVelocityA : springVelocityB;
        // smoothTime is floored at 0.0001 so that a zero value cannot divide by zero.
        float omega = 2f / Math.max(0.0001f, smoothTime);
        float omegaDt = omega * dt;
        float exponent = 1f / (0.235f * omegaDt * omegaDt * omegaDt + MathUtil.smoothBlend(omegaDt, 0.48f, omegaDt, omegaDt + 1f));
        // The update works on the offset from the target and adds the target back afterwards.
        float delta = current - target;
        float temp = LayoutMath.scaleAffine(omega, delta, velocity, dt);
        velocity = MathUtil.smoothRange(omega, temp, velocity, exponent);
        float result = target + (delta + temp) * exponent;
        // Stop at the target instead of overshooting it.
        if (target - current > 0f == result > target) {
            result = target;
            velocity = 0f;
        }
        if (first) springVelocityA = velocity;
        else springVelocityB = velocity;
        return result;
    }
}

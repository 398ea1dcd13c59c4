/*
 * Draws a menu button in two layouts: a full tile with a frame and an optional icon stacked above
 * a scaled label, and a compact strip with the icon and label side by side. draw takes colors and
 * a hover amount from the item's state, paints the background through drawFrame or drawPanel, then
 * asks a TextScaler for a label scale; a zero scale means the text does not fit, and the icon may
 * then be dropped or shown alone. Highlight slides a selection rectangle between items over
 * several frames, and draw reads its smoothed position to decide which item counts as checked.
 * ShakeEffect offsets and fades a batch between paired apply and restore calls. VERTEX_BUFFER and
 * TEMP_COLOR are shared static scratch objects that every call reuses, so calls must not
 * interleave across threads.
 */
package ru.nortarex.david.cgs.menus;

import ui.cell.TextButton;
import app.core.AlignMath;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.SmoothPoint;
import app.util.MathUtil;
import app.render2.GlyphLayoutCache;
import app.ui.ArmyPlansBar;
import app.ui.ShapePainter;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.LinkedHashSet;

import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.graphics.Texture;

public class MenuItem extends TextButton {

    public static final Color GREEN = UiDraw.themeColor("2d7a45ff", "5cc27aff");
    public static final Color BASE_TINT = ShapePainter.colorEconomy;
    public static final Color ALT_TINT = ShapePainter.colorPolitics;
    public static final Color THIRD_TINT = ShapePainter.colorMilitary;
    public static final Color TEAL = UiDraw.themeColor("1d6e6aff", "52bdb7ff");
    /**
     * This is the same Color object as GREEN, not a copy, so changing one changes both.
     */
    public static final Color SELECTED_GREEN = MenuItem.GREEN;
    public static final Color RED = UiDraw.themeColor("a3203fff", "e3627dff");
    public static final Color BROWN = UiDraw.themeColor("8a5a1eff", "d49a52ff");
    public static final Color PURPLE = UiDraw.themeColor("5f4a9cff", "a48fe0ff");
    public static final Color OLIVE = UiDraw.themeColor("6b7a2aff", "b5c46aff");
    /**
     * These translucent overlays are used for the inner top line in drawFrame, the top line of
     * drawBar, and the light top edge and shadow bottom edge in drawBorder and drawOutlined.
     */
    public static final Color WHITE_FAINT = UiDraw.themeColor("ffffff99", "ffffff14");
    public static final Color WHITE_DIM = UiDraw.themeColor("ffffff59", "ffffff47");
    public static final Color WHITE_FAINTEST = UiDraw.themeColor("ffffff42", "ffffff38");
    public static final Color SHADOW = UiDraw.themeColor("00000047", "0000004d");
    /**
     * Sized for exactly the 12 vertices drawArrow writes, at 5 floats each: 6 for the solid
     * triangle, 1 at its own line, and 5 more in the nested call, giving 12 * 5 = 60.
     */
    public static final float[] VERTEX_BUFFER = new float[60];
    /**
     * Scratch tint reused by drawFaded, so its contents are overwritten on the next faded draw and
     * must not be kept.
     */
    public static final Color TEMP_COLOR = new Color();
    /**
     * Mode 0 with its own empty key set: measureWidth returns 0, the divisor in fit clamps to 1,
     * and the width limit becomes the inset width itself.
     */
    public static final TextScaler EMPTY_SCALER = new TextScaler(0, new LinkedHashSet<String>());
    public static final TextScaler FIRST_SCALER;
    public static final TextScaler SECOND_SCALER;
    /**
     * -1 means no icon; draw also treats an index whose image ImageManager cannot return as no
     * icon.
     */
    public int index = -1;
    /**
     * Selects the drawPanel layout with the icon beside the text, and makes draw ignore the
     * highlight.
     */
    public boolean compact;
    /**
     * In the full layout a non-null value replaces the bottom border with an accent bar; in the
     * compact layout the bar is drawn only when this is set.
     */
    public Color accentColor;
    /**
     * Translated on every draw; null leaves only the icon, if any.
     */
    public String labelKey;
    /**
     * When set and animating, draw works out the checked look from the highlight's position rather
     * than from focus.
     */
    public Highlight highlight;

    static {
        // Both compact scalers measure the same set of keys.
        LinkedHashSet<String> keys;
        // Mode 1 reserves width for an icon and mode 2 does not; compact draw tries FIRST_SCALER
        // first. Because both share one set, adding a key changes the size that both caches
        // compare.
        FIRST_SCALER = new TextScaler(1, keys = new LinkedHashSet<String>());
        SECOND_SCALER = new TextScaler(2, keys);
    }

    public MenuItem(int x, int y, int width, int height, Runnable action) {
        // The label is passed as null because the text comes from labelKey at draw time.
        super(x, y, width, height, null, UiDraw.buttonColor, UiDraw.textColor, action);
    }

    /**
     * draw shows the focus arrow only when this returns true, and this class always returns false.
     */
    public boolean isSelectable() {
        return false;
    }

    public boolean isFocused() {
        return this.selected;
    }

    /**
     * Returning true makes draw treat the item as disabled, with no focus, raise or hover.
     */
    public boolean isChecked() {
        return false;
    }

    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        boolean checked;
        int iconIndex;

        if (!this.visible) {
            return;
        }
        boolean disabled = isChecked() || !this.interactive;
        // isAnimating also clears the highlight's finished flags, so calling it here updates that
        // shared state.
        boolean highlighted = !this.compact && this.highlight != null && this.highlight.isAnimating();
        boolean focused = isFocused() && !disabled && !highlighted;
        boolean raised = this.smooth && !disabled;
        float hoverAmount;
        // Hover fades as animValue grows, scaled by the animated value: animValue 0.1 with an
        // animated value of 1 gives (1 - 0.4) * 1 = 0.6, and any animValue of 0.25 or more gives
        // 0.
        if (disabled || focused || (highlighted && isFocused())) {
            hoverAmount = 0.0f;
        } else {
            float animated = getAnimatedValue();
            hoverAmount = (1.0f - Math.min(1.0f, this.animValue * 4.0f)) * animated;
        }
        int x = this.x;
        int y = this.y + offsetY;
        int width = this.width;
        int height = this.height;
        if (!highlighted || disabled) {
            checked = focused;
        } else {
            Highlight hl = this.highlight;
            checked = false;
            // Below half progress a fading highlight no longer checks the item. Example: item
            // x=100, width=80, highlight left=120, width 80: min(200,180) - max(120,100) = 60,
            // doubled to 120, which is at least 80 - dp(6), so the item is checked.
            if (hl.getProgress() >= 0.5f) {
                SmoothPoint sp = hl.animation;
                float left = sp.getSmoothX();
                // Checked when the sliding highlight covers at least about half of this item.
                checked = (Math.min(sp.getSmoothY() + left, x + width) - Math.max(left, x)) * 2.0f >= width - UiDraw.dp(6);
            }
        }
        // Priority is disabled, then checked, then normal text color.
        Color labelColor = disabled ? UiDraw.disabledTextColor : checked ? UiDraw.selectedTextColor : UiDraw.textColor;
        if (this.index < 0 || ImageManager.getImage(this.index) == null) {
            iconIndex = -1;
        } else {
            iconIndex = this.index;
        }
        boolean hasIcon = iconIndex >= 0;
        String text = this.labelKey != null ? LanguageManager.translate(this.labelKey) : null;
        int contentHeight;
        if (this.compact) {
            int contentY = drawPanel(batch, x, y, width, height, focused, raised, hoverAmount, disabled, UiDraw.selectionColor, this.accentColor);
            // The height below the panel's content y, minus the padding that the accent bar may
            // use.
            contentHeight = height - getPadding();
            float scale = text != null ? FIRST_SCALER.fit(width, contentHeight) : 0.0f;
            // If the icon-aware scaler rejects the text, the text-only scaler is tried; the icon
            // survives only when that one fails too, in which case the icon is drawn alone with no
            // text.
            if (text != null && scale <= 0.0f) {
                scale = SECOND_SCALER.fit(width, contentHeight);
                hasIcon = hasIcon && scale <= 0.0f;
            }
            drawLabel(scale, hasIcon ? iconIndex : -1, x, contentY, width, contentHeight, labelColor, batch, scale > 0.0f ? text : null);
            batch.setColor(Color.WHITE);
            return;
        }
        // When accentColor is null the text color fills its place and the last argument tells
        // drawFrame to draw a plain bottom border with a widening underline.
        int contentY2 = drawFrame(batch, x, y, width, height, focused, raised, hoverAmount, disabled, UiDraw.selectionColor, this.accentColor != null ? this.accentColor : UiDraw.textColor, this.accentColor != null);
        if (highlighted) {
            Highlight hl2 = this.highlight;
            float progress = hl2.getProgress();
            // Paints only the part of the sliding rectangle that overlaps this item horizontally,
            // at the highlight's stored slot y and height, with alpha scaled by progress.
            if (progress > 0.001f) {
                SmoothPoint sp = hl2.animation;
                int left = Math.round(sp.getSmoothX());
                int l = Math.max(left, x);
                int r = Math.min(Math.round(sp.getSmoothY()) + left, x + width);
                if (r > l) {
                    drawOutlined(batch, ImageManager.getImage(ImageAssets.pixelImage), l, hl2.slotX, r - l, hl2.slotY, UiDraw.selectionColor, progress);
                    batch.setColor(Color.WHITE);
                }
            }
        } else if (focused && isSelectable()) {
            float centerX = x + (width / 2.0f);
            float arrowHalfWidth = UiDraw.dpF(12.0f);
            float arrowHeight = UiDraw.dpF(5.0f);
            Color labelColorTemp = UiDraw.selectionColor;
            drawArrow(centerX, contentY2, arrowHalfWidth, arrowHeight, labelColorTemp, batch);
        }
        // The label area starts one border pixel below the frame's y and stops before the bottom
        // padding.
        int labelBgTop = contentY2 + Math.max(1, UiDraw.dp(1));
        int labelBgHeight = (height - Math.max(1, UiDraw.dp(1))) - getPadding();
        float scale2 = text != null ? EMPTY_SCALER.fit(width, labelBgHeight) : 0.0f;
        if (scale2 > 0.0f) {
            BitmapFont font = UiDraw.font;
            float capH = font.getCapHeight();
            // Cap height plus half of any extra line spacing, scaled; fit in TextScaler uses the
            // same line size.
            float lineSize = (capH + (Math.max(0.0f, font.getLineHeight() - capH) * 0.5f)) * scale2;
            int iconGap = UiDraw.dp(2);
            int iconSize2 = hasIcon ? Math.min(UiDraw.dp(20), Math.round((labelBgHeight - (UiDraw.dp(2) * 2)) - iconGap - lineSize)) : 0;
            // Centers the icon, gap and text block vertically, and pins it to the top of the area
            // when the block is taller than the area.
            int iconY = Math.max(0, (labelBgHeight - Math.round(iconSize2 + (hasIcon ? iconGap : 0) + lineSize)) / 2) + labelBgTop;
            if (hasIcon) {
                drawFaded(batch, iconIndex, AlignMath.center(width, iconSize2, 2, x), iconY, iconSize2, labelColor);
            }
            drawText(batch, text, x + (width / 2), iconY + (hasIcon ? iconSize2 + iconGap : 0), scale2, labelColor);
        } else if (hasIcon) {
            // With no text, the icon alone is up to dp(24), and dp(6) smaller than the area.
            int iconSize3 = Math.min(labelBgHeight - UiDraw.dp(6), UiDraw.dp(24));
            drawFaded(batch, iconIndex, AlignMath.center(width, iconSize3, 2, x), AlignMath.center(labelBgHeight, iconSize3, 2, labelBgTop), iconSize3, labelColor);
        }
        batch.setColor(Color.WHITE);
    }

    /**
     * Returns the y the content should start at, one border pixel lower when altColor is set. The
     * hovered argument only changes alphas; draw passes its disabled flag there.
     */
    public static int drawFrame(SpriteBatch batch, int x, int y, int width, int height, boolean filled, boolean altColor, float hoverAmount, boolean hovered, Color plainColor, Color defaultAccentColor, boolean hasAccentColor) {
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        Color base = UiDraw.textColor;
        int borderPx = Math.max(1, UiDraw.dp(1));
        int accentHeight = getPadding();
        int baseY = y + (altColor ? Math.max(1, UiDraw.dp(1)) : 0);
        if (filled) {
            // A filled item gets the solid drawBorder look instead of the outline, overlay and
            // underline below.
            drawBorder(batch, pixel, x, baseY, width, height, plainColor);
        } else {
            batch.setColor(UiDraw.panelColor);
            pixel.draw(batch, x, baseY, width, height);
            // Raised items get a fixed 0.2 overlay; other items scale 0.08 by hover, and the
            // overlay is skipped when that is nearly zero.
            float alpha = altColor ? 0.2f : 0.08f * hoverAmount;
            if (alpha > 0.001f) {
                batch.setColor(base.r, base.g, base.b, alpha);
                pixel.draw(batch, x, baseY, width, height);
            }
            if (!altColor) {
                batch.setColor(WHITE_FAINT);
                pixel.draw(batch, x + borderPx, baseY + borderPx, width - (borderPx * 2), borderPx);
            }
            // Outline alpha is 0.15 when hovered is set, otherwise it runs from 0.3 to 0.55 as
            // hover goes from 0 to 1.
            batch.setColor(base.r, base.g, base.b, hovered ? 0.15f : 0.3f + (0.25f * hoverAmount));
            pixel.draw(batch, x, baseY, width, borderPx);
            // The bottom border is left out because the accent bar occupies that edge.
            if (!hasAccentColor) {
                pixel.draw(batch, x, (baseY + height) - borderPx, width, borderPx);
            }
            pixel.draw(batch, x, baseY + borderPx, borderPx, height - (borderPx * 2));
            pixel.draw(batch, (x + width) - borderPx, baseY + borderPx, borderPx, height - (borderPx * 2));
            if (hasAccentColor) {
                // Bar height comes from AlignMath.lerp over the one-pixel minimum, hoverAmount and
                // the padding height.
                int barHeight = AlignMath.lerp(Math.max(1, UiDraw.dp(1)), hoverAmount, accentHeight);
                drawBar(batch, pixel, x, (baseY + height) - barHeight, width, barHeight, defaultAccentColor, hovered ? 0.4f : 1.0f);
            } else {
                // The centered underline grows with hover: width 100, dp(4)=4 and hover 0.5 give a
                // 48-pixel bar starting 26 pixels in.
                int barWidth = Math.round((width - UiDraw.dp(4)) * hoverAmount);
                if (barWidth > 0) {
                    batch.setColor(defaultAccentColor.r, defaultAccentColor.g, defaultAccentColor.b, hoverAmount);
                    pixel.draw(batch, ((width - barWidth) / 2) + x, (baseY + height) - accentHeight, barWidth, accentHeight);
                }
            }
        }
        batch.setColor(Color.WHITE);
        return baseY;
    }

    /**
     * Compact counterpart of drawFrame: no base fill and no outline, a lighter overlay (0.16
     * raised, 0.07 times hover otherwise), and an accent bar only when accentColor is non-null.
     */
    public static int drawPanel(SpriteBatch batch, int x, int y, int width, int height, boolean filled, boolean altColor, float hoverAmount, boolean hovered, Color plainColor, Color accentColor) {
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        Color base = UiDraw.textColor;
        int baseY = y + (altColor ? Math.max(1, UiDraw.dp(1)) : 0);
        if (filled) {
            drawBorder(batch, pixel, x, baseY, width, height, plainColor);
        } else {
            float alpha = altColor ? 0.16f : 0.07f * hoverAmount;
            if (alpha > 0.001f) {
                batch.setColor(base.r, base.g, base.b, alpha);
                pixel.draw(batch, x, baseY, width, height);
            }
            if (accentColor != null) {
                int accentHeight = getPadding();
                int barHeight = AlignMath.lerp(Math.max(1, UiDraw.dp(1)), hoverAmount, accentHeight);
                drawBar(batch, pixel, x, (baseY + height) - barHeight, width, barHeight, accentColor, hovered ? 0.4f : 1.0f);
            }
        }
        batch.setColor(Color.WHITE);
        return baseY;
    }

    public static int getPadding() {
        // At least 2 pixels even when dp(3) comes out smaller.
        return Math.max(2, UiDraw.dp(3));
    }

    // Each vertex is x, y, packed color and a fixed texture coordinate.
    public static int putVertex(float x, float y, int offset, float color) {
        float[] buffer = VERTEX_BUFFER;
        buffer[offset] = x;
        buffer[offset + 1] = y;
        buffer[offset + 2] = color;
        // Both texture coordinates are 0.5, so every vertex samples the middle of the pixel
        // texture and shows flat color. The returned offset lets calls nest.
        buffer[offset + 3] = 0.5f;
        buffer[offset + 4] = 0.5f;
        return offset + 5;
    }

    public static void drawBar(SpriteBatch batch, LazyTexture pixel, int x, int y, int width, int height, Color color, float alpha) {
        batch.setColor(color.r, color.g, color.b, alpha);
        pixel.draw(batch, x, y, width, height);
        // A bar no taller than one border pixel stays a single solid line; taller bars get a dim
        // top line faded by the same alpha.
        if (height > Math.max(1, UiDraw.dp(1))) {
            batch.setColor(WHITE_DIM.r, WHITE_DIM.g, WHITE_DIM.b, WHITE_DIM.a * alpha);
            pixel.draw(batch, x, y, width, Math.max(1, UiDraw.dp(1)));
        }
    }

    /**
     * Fills the whole rectangle, then draws a one-pixel light line on top and a shadow line at the
     * bottom.
     */
    public static void drawBorder(SpriteBatch batch, LazyTexture pixel, int x, int y, int width, int height, Color color) {
        int borderPx = Math.max(1, UiDraw.dp(1));
        batch.setColor(color);
        pixel.draw(batch, x, y, width, height);
        batch.setColor(WHITE_FAINTEST);
        pixel.draw(batch, x, y, width, borderPx);
        batch.setColor(SHADOW);
        pixel.draw(batch, x, (y + height) - borderPx, width, borderPx);
    }

    public static void drawLabel(float scale, int iconIndex, int x, int y, int width, int height, Color color, SpriteBatch batch, String text) {
        // Lays the icon, gap and text out as one horizontally centered row. Example: width 200,
        // icon 18, gap 6, text 100 gives startX = (200 - 124) / 2 + x = x + 38.
        int iconSize = iconIndex >= 0 ? MathUtil.clampSize(8, height, UiDraw.dp(18)) : 0;
        // The gap appears only when both an icon and text are present.
        int gap = (iconSize > 0 && text != null) ? UiDraw.dp(6) : 0;
        float textWidth = text != null ? GlyphLayoutCache.getTextWidth(UiDraw.font, text) * scale : 0.0f;
        int startX = (width - Math.round(iconSize + gap + textWidth)) / 2 + x;
        if (iconSize > 0) {
            drawFaded(batch, iconIndex, startX, AlignMath.center(height, iconSize, 2, y), iconSize, color);
        }
        if (text != null) {
            // Centers the text on its cap height scaled by the label scale.
            int startY = Math.round((height - (UiDraw.font.getCapHeight() * scale)) / 2.0f) + y;
            // drawText centers on its x argument, so the x passed here is worked out from half the
            // text width past where the text begins.
            drawText(batch, text, LayoutMath.roundQuotientOffset(textWidth, 2.0f, startX + iconSize + gap), startY, scale, color);
        }
    }

    /**
     * Keeps the item's own index and the inherited icon field equal; it is final so subclasses
     * cannot split them.
     */
    @Override
    public final void setIcon(int index) {
        this.index = index;
        this.icon = index;
    }

    public static void drawText(SpriteBatch batch, String text, int centerX, int iconBaseline, float targetWidth, Color tint) {
        BitmapFont font = UiDraw.font;
        // Width is measured before any rescale and multiplied by targetWidth, so the centering
        // matches the scaled glyphs.
        float textWidth = GlyphLayoutCache.getTextWidth(font, text) * targetWidth;
        float scaleX = font.getData().scaleX;
        float scaleY = font.getData().scaleY;
        // A factor of exactly 1 leaves the font's scale untouched.
        boolean customScale = targetWidth != 1.0f;
        if (customScale) {
            font.getData().setScale(scaleX * targetWidth, targetWidth * scaleY);
        }
        try {
            UiDraw.drawString(centerX - Math.round(textWidth / 2.0f), iconBaseline, tint, batch, text);
        } finally {
            if (customScale) {
                font.getData().setScale(scaleX, scaleY);
            }
        }
    }

    public static void drawFaded(SpriteBatch batch, int iconIndex, int x, int iconBaseline, int closeAlpha, Color color) {
        // When the value from FadeEffect is below 1, its alpha goes into TEMP_COLOR so the
        // caller's Color is never changed.
        float globalAlpha = FadeEffect.popFadeAmount();
        Color tintColor = color;
        if (globalAlpha < 1.0f) {
            tintColor = TEMP_COLOR;
            tintColor.set(color.r, color.g, color.b, color.a * globalAlpha);
        }
        ArmyPlansBar.drawTinted(batch, iconIndex, x, iconBaseline, closeAlpha, tintColor);
    }

    /**
     * Same three layers as drawBorder, but every alpha is multiplied by alpha, so a fading
     * highlight dims evenly.
     */
    public static void drawOutlined(SpriteBatch batch, LazyTexture pixel, int x, int y, int width, int height, Color color, float alpha) {
        int borderPx = Math.max(1, UiDraw.dp(1));
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        pixel.draw(batch, x, y, width, height);
        batch.setColor(WHITE_FAINTEST.r, WHITE_FAINTEST.g, WHITE_FAINTEST.b, WHITE_FAINTEST.a * alpha);
        pixel.draw(batch, x, y, width, borderPx);
        batch.setColor(SHADOW.r, SHADOW.g, SHADOW.b, SHADOW.a * alpha);
        pixel.draw(batch, x, (y + height) - borderPx, width, borderPx);
    }

    public static void drawArrow(float cx, float tipY, float baseWidth, float len, Color color, SpriteBatch batch) {
        // A zero or negative size draws nothing.
        if (len <= 0.0f || baseWidth <= 0.0f) {
            return;
        }
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        // Loaded first because the texture field is read directly below.
        pixel.ensureLoaded();
        Texture tex = pixel.texture;
        float solid = color.toFloatBits();
        float clear = Color.toFloatBits(color.r, color.g, color.b, 0.0f);
        // The base edge lies along tipY from cx - baseWidth/2 to cx + baseWidth/2, and the point
        // sits len away at backY.
        float backY = tipY - len;
        float halfW = baseWidth / 2.0f;
        float leftX = cx - halfW;
        float rightX = cx + halfW;
        // lx is the slanted side's length; eax and eay are a unit vector across that side, which
        // offsets the fading fringe. Example: half width 6 and len 5 give lx of about 7.81, eax
        // 0.64 and eay 0.77.
        float lx = (float) Math.sqrt((halfW * halfW) + (len * len));
        float eax = len / lx;
        float eay = halfW / lx;
        // Solid triangle, drawn as a quad with a repeated corner.
        int offset = putVertex(leftX, tipY, putVertex(cx, backY, putVertex(cx, backY, putVertex(rightX, tipY, putVertex(leftX, tipY, putVertex(cx, backY, 0, solid), solid), solid), solid), solid), solid);
        // Two edge quads that fade out to transparent for a soft outline.
        float outerTipY = tipY - eay;
        offset = putVertex(leftX - eax, outerTipY, offset, clear);
        float outerBackY = backY - eay;
        offset = putVertex(rightX, tipY, putVertex(rightX + eax, outerTipY, putVertex(cx + eax, outerBackY, putVertex(cx, backY, putVertex(cx - eax, outerBackY, offset, clear), solid), clear), clear), solid);
        // The final offset equals the float count, 60 for the 12 vertices.
        batch.draw(tex, VERTEX_BUFFER, 0, offset);
    }

    /**
     * Smallest label scale fit accepts: 0.8 / uiScale capped at 1, with uiScale floored at 0.01.
     * uiScale 1 gives 0.8 and 2 gives 0.4, while 0.5 gives 1, so only text that needs no shrinking
     * passes.
     */
    public static float getFitScale() {
        return Math.min(1.0f, 0.8f / Math.max(0.01f, UiDraw.uiScale));
    }

    /**
     * Sliding selection rectangle: the animation's x is the left edge and its y is the width,
     * while slotX and slotY hold the owner's y and height. active covers a 0.2 s slide and fading
     * covers a 0.12 s fade-out.
     */
    public static final class Highlight {
        public final SmoothPoint animation = new SmoothPoint();
        public MenuItem owner;
        public boolean active;
        public boolean fading;
        public long fadeStart;
        public int slotX;
        public int slotY;
        public boolean pulsing;
        /**
         * While true, the next non-null setTarget jumps straight to the target instead of sliding.
         */
        public boolean initialized = true;

        public final boolean isAnimating() {
            // Clears finished flags as a side effect, so a caller sees false from the first call
            // after both timers have run out.
            if (this.active && (!this.animation.initialized || FadeEffect.easeInOut((System.nanoTime() - this.animation.changeTime) / 1.0E9f / 0.2f) >= 1.0f)) {
                this.active = false;
            }
            if (this.fading && (System.nanoTime() - this.fadeStart) / 1.0E9f >= 0.12f) {
                this.fading = false;
            }
            return this.active || this.fading;
        }

        public final float getProgress() {
            if (!this.fading) {
                return 1.0f;
            }
            // Progress falls from 1 along easeInCubic over 0.12 s after fadeStart.
            float t = ((System.nanoTime() - this.fadeStart) / 1.0E9f) / 0.12f;
            return 1.0f - FadeEffect.easeInCubic(t);
        }

        public final void setTarget(MenuItem target, boolean pulsing) {
            this.pulsing = pulsing;
            // Clearing the target starts a fade only if there was an owner, and leaves the
            // position so the rectangle fades where it stands.
            if (target == null) {
                if (this.owner != null) {
                    this.owner = null;
                    this.fading = true;
                    this.fadeStart = System.nanoTime();
                    return;
                }
                return;
            }
            if (this.initialized || this.owner == null) {
                this.animation.initialized = true;
                this.animation.targetX = target.x;
                this.animation.fromX = target.x;
                this.animation.targetY = target.width;
                this.animation.fromY = target.width;
                this.animation.changeTime = System.nanoTime();
                this.active = false;
                this.fading = false;
                this.initialized = false;
            } else if (target != this.owner) {
                this.animation.setTarget(target.x, target.width);
                this.active = true;
            }
            this.owner = target;
            this.slotX = target.y;
            this.slotY = target.height;
        }

        /**
         * Draws the full sliding rectangle at once, plus a centered arrow when pulsing, except
         * while fading out.
         */
        public final void drawHighlight(SpriteBatch batch) {
            if (!isAnimating()) {
                return;
            }
            float progress = getProgress();
            if (progress <= 0.001f) {
                return;
            }
            SmoothPoint animation = this.animation;
            int left = Math.round(animation.getSmoothX());
            int round = Math.round(animation.getSmoothY());
            LazyTexture img = ImageManager.getImage(ImageAssets.pixelImage);
            Color color = UiDraw.selectionColor;
            MenuItem.drawOutlined(batch, img, left, this.slotX, round, this.slotY, color, progress);
            if (this.pulsing && !this.fading) {
                MenuItem.drawArrow((round / 2.0f) + left, this.slotX, UiDraw.dpF(12.0f), UiDraw.dpF(5.0f), color, batch);
            }
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * For 0.15 s after an index change, apply offsets the batch by up to dp(6) along y, easing
     * out, and pushes a fade; restore must follow each apply in the same frame.
     */
    public static final class ShakeEffect {
        public final Matrix4 savedMatrix = new Matrix4();
        public final Matrix4 shakeMatrix = new Matrix4();
        public long startTime;
        public boolean running;
        public boolean applied;
        public boolean hasOffset;
        public int currentIndex = -1;

        public final boolean isActive() {
            if (this.running && ((System.nanoTime() - this.startTime) / 1.0E9f) >= 0.15f) {
                this.running = false;
            }
            return this.running;
        }

        /**
         * Repeating the current index does nothing; the first assignment from -1 and any switch to
         * 0 stop the animation rather than start it.
         */
        public final void setState(int newIndex) {
            if (newIndex == this.currentIndex) {
                return;
            }
            if (this.currentIndex == -1 || newIndex == 0) {
                this.running = false;
            } else {
                this.startTime = System.nanoTime();
                this.running = true;
            }
            this.currentIndex = newIndex;
        }

        public final void apply(SpriteBatch batch) {
            // Flags are reset first so restore undoes only what this call set up.
            this.hasOffset = false;
            this.applied = false;
            if (batch != null && isActive()) {
                float fade = FadeEffect.easeOut((((float) (System.nanoTime() - this.startTime)) / 1.0E9f) / 0.15f);
                if (fade >= 1.0f) {
                    // Past the end of the ease nothing is pushed, so restore has nothing to undo.
                    return;
                }
                float shiftY = (1.0f - fade) * UiDraw.dp(6);
                if (shiftY > 0.01f) {
                    // Flushed before the matrix changes so geometry queued earlier is not drawn
                    // with the offset.
                    batch.flush();
                    this.savedMatrix.set(batch.getTransformMatrix());
                    this.shakeMatrix.set(this.savedMatrix);
                    this.shakeMatrix.translate(0.0f, shiftY, 0.0f);
                    batch.setTransformMatrix(this.shakeMatrix);
                    // Tells restore to flush again and put savedMatrix back.
                    this.hasOffset = true;
                }
                // Records whether a fade was pushed, so restore pops only a fade that exists.
                this.applied = FadeEffect.pushFade(batch, fade);
            }
        }

        public final void restore(SpriteBatch batch) {
            if (batch == null) {
                return;
            }
            // Undoes in reverse order of apply: the fade first, then the matrix.
            if (this.applied) {
                this.applied = false;
                FadeEffect.popFade(batch);
            }
            if (this.hasOffset) {
                this.hasOffset = false;
                batch.flush();
                batch.setTransformMatrix(this.savedMatrix);
            }
        }
    }

    /**
     * Picks one scale for a whole set of keys, so every label in the group shares the widest
     * translation's size. It keeps two caches: the widest width, keyed by font, font data value,
     * set size and locale, and the fit result, which also depends on the area.
     */
    public static final class TextScaler {
        public final int mode;
        public final LinkedHashSet<String> keys;
        public float cachedWidth = -1.0f;
        public BitmapFont cachedBaseFont;
        public float cachedWidthFontScale;
        public int cachedSetSize = -1;
        public String cachedLocaleB;
        public float scale = 1.0f;
        public BitmapFont cachedFont;
        public float cachedFontScale;
        public int cachedMaxWidth = -1;
        public int cachedMaxHeight = -1;
        public int cachedSetCount = -1;
        public String cachedLocale;

        public TextScaler(int mode, LinkedHashSet<String> keys) {
            this.mode = mode;
            this.keys = keys;
        }

        public final float measureWidth() {
            float max;
            BitmapFont font = UiDraw.font;
            if (font == null) {
                return 0.0f;
            }
            LanguageManager manager = LanguageManager.instance;
            String locale = GameSettings.getInstance().language;
            float fontScale = font.getData().scaleX;
            // A null locale never matches, so the widest width is measured again on every call.
            if (this.cachedWidth < 0.0f || font != this.cachedBaseFont || fontScale != this.cachedWidthFontScale || this.keys.size() != this.cachedSetSize || locale == null || !locale.equals(this.cachedLocaleB)) {
                max = 0.0f;
                for (String key : this.keys) {
                    max = Math.max(max, GlyphLayoutCache.getCachedLayout(font, LanguageManager.translate(key), false).g);
                }
                this.cachedWidth = max;
                this.cachedBaseFont = font;
                this.cachedWidthFontScale = fontScale;
                this.cachedSetSize = this.keys.size();
                this.cachedLocaleB = locale;
            } else {
                max = this.cachedWidth;
            }
            return max;
        }

        public final float fit(int maxWidth, int maxHeight) {
            BitmapFont font = UiDraw.font;
            if (font == null) {
                return 0.0f;
            }
            LanguageManager manager = LanguageManager.instance;
            String locale = GameSettings.getInstance().language;
            float fontScale = font.getData().scaleX;
            if (font != this.cachedFont || fontScale != this.cachedFontScale || maxWidth != this.cachedMaxWidth || maxHeight != this.cachedMaxHeight || this.keys.size() != this.cachedSetCount || locale == null || !locale.equals(this.cachedLocale)) {
                float allowedWidth;
                float allowedHeight;
                float width = measureWidth();
                float capH = font.getCapHeight();
                float heightCorrection = Math.max(0.0f, font.getLineHeight() - capH) * 0.5f;
                float lineSize = Math.max(1.0f, capH + heightCorrection);
                if (this.mode != 0) {
                    int usedWidth;
                    if (this.mode == 1) {
                        // Leave room for an icon beside the text.
                        usedWidth = UiDraw.dp(18) + UiDraw.dp(6);
                    } else {
                        usedWidth = 0;
                    }
                    // Six dp of margin on each side, plus icon room in mode 1. With dp(1)=1,
                    // maxWidth 200 and a widest text of 80: mode 1 gives (200-12-24)/80 = 2.05 and
                    // mode 2 gives 188/80 = 2.35.
                    allowedWidth = (maxWidth - (UiDraw.dp(6) * 2) - usedWidth) / Math.max(1.0f, width);
                    allowedHeight = (maxHeight - UiDraw.dp(4)) / lineSize;
                } else {
                    // Mode 0 reserves dp(20) + dp(2) of height for the icon and gap stacked above
                    // the text, as in the full layout of draw.
                    allowedWidth = LayoutMath.inset(4, 2, maxWidth) / Math.max(1.0f, width);
                    allowedHeight = (LayoutMath.inset(2, 2, maxHeight) - UiDraw.dp(20) - UiDraw.dp(2)) / lineSize;
                }
                float result = Math.min(1.0f, Math.min(allowedWidth, allowedHeight));
                // A scale below getFitScale is stored as 0, which callers read as text that does
                // not fit. With uiScale 1, a result of 0.5 becomes 0.
                this.scale = result >= MenuItem.getFitScale() ? result : 0.0f;
                this.cachedFont = font;
                this.cachedFontScale = fontScale;
                this.cachedMaxWidth = maxWidth;
                this.cachedMaxHeight = maxHeight;
                this.cachedSetCount = this.keys.size();
                this.cachedLocale = locale;
            }
            return this.scale;
        }
    }
}

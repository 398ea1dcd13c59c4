/*
 * Draws and handles a clickable label button with an optional icon. draw runs in a fixed order:
 * press inset and glow, border or frame, highlight overlay, a fit step that may shrink and
 * truncate the label, then the icon and the text. The fit result is kept in the measurement fields
 * and reused while font, width limit, font scale, markup flag and text stay the same. Font scale
 * and colour are changed only for one draw and restored at its end. act gives click feedback and
 * runs onClick or fallbackAction.
 */
package ui.cell;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import com.badlogic.gdx.graphics.Colors;

import app.util.MathUtil;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.game.HapticManager;
import app.game.SoundManager;
import app.game.TouchRouter;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A text-label button that can optionally contain an {@link LazyTexture} icon and respond to clicks.
 * <p>
 * The label may use {@link ColorRegistry colour} markup tags such as {@code [#rrggbb]...[]}.
 * An {@linkplain #setIcon icon index} {@code >= 0} draws an icon beside the text.
 */
public class TextButton extends BaseActor {
    /**
     * Created lazily on the first draw of a selected icon and shared by all buttons afterwards.
     */
    public static ShaderProgram sharedShader;
    public String text2;
    public Color fillColor;
    public Color textColor;
    public int icon = -1;
    public boolean selected = false;
    public boolean centered = false;
    /** Draws a rounded border in place of the plain frame. */
    public boolean bordered = false;
    /** When true, a label wider than the button is scaled down (to no less than 72%) and then cut
     *  with an ellipsis to fit. */
    public boolean wrapping = false;
    /**
     * Runs only when TouchRouter.counter is 1. The constructor does not set this field.
     */
    public Runnable onClick;
    /** Font used instead of the default font when set. */
    public BitmapFont fallbackFont;
    /**
     * Holds the constructor's click handler. act runs it whenever onClick is null or
     * TouchRouter.counter is not 1.
     */
    public Runnable fallbackAction;

    // Fit measurement cache, keyed on font, width limit, font scale, markup flag and text.
    public int cachedWidth, textWidth, textHeight;
    public BitmapFont cachedFont;
    public float cachedScaleX, cachedScaleY;
    public boolean cachedBold;
    public String cachedText, displayText;
    public float shrinkFactor;

    public TextButton(int x, int y, int w, int h, String text, Color fillColor, Color textColor, Runnable onClick) {
        super(x, y, w, h, true, true);
        this.setText2(text);
        this.setFillColor(fillColor);
        this.setTextColor(textColor);
        // The click handler goes into fallbackAction, not onClick, so it fires without the
        // TouchRouter.counter check.
        fallbackAction = onClick;
    }


    /**
     * Cuts a string to {@code len} chars and appends an ellipsis. With markup, every colour tag still
     * open at the cut is closed with {@code []}, and a trailing lone '[' is dropped.
     */
    public static String truncateText(int len, String text, boolean markup) {
        // len must be within text, or substring throws. trim drops whitespace left at the cut.
        String s = text.substring(0, len).trim();
        // scan for open tags not closed before the cut
        if (!markup) return com.esotericsoftware.kryonet.a_2.h(s, "\u2026");
        int depth = 0, lastStart = -1;
        // Each step consumes one token: a whole tag when findTagEnd matches, otherwise a single
        // character. '[]' closes one tag without going below zero, and '[[' is an escaped bracket
        // that leaves depth alone. For example, '[#ff0000]Hello' cut at 12 gives '[#ff0000]Hel'
        // with depth 1, returned as '[#ff0000]Hel[]…'.
        for (int i = 0; i < s.length(); ) {
            int e = findTagEnd(i, s);
            if (e >= 0) {
                if (s.charAt(i + 1) == ']') depth = Math.max(0, depth - 1);
                else if (s.charAt(i + 1) != '[') depth++;
            } else {
                e = i + 1;
            }
            lastStart = i;
            i = e;
        }
        if (depth == 0) return s + '\u2026';
        // a cut that ends on a lone '[': drop it so no dangling bracket leaks.
        if (lastStart == s.length() - 1 && s.charAt(lastStart) == '[') { s = s.substring(0, lastStart).trim(); }
        // rebuild: "[]" per open tag, then a single '…'.
        StringBuilder sb = new StringBuilder(MathUtil.bufferSize(depth, 2, s.length(), 1)).append(s);
        while (depth-- > 0) sb.append("[]");
        return sb.append('\u2026').toString();
    }

    /** Scaled pixels, as UiDraw.scaled. */
    public static int scaled(int v) {
        return UiDraw.scaled(v);
    }

    public static boolean isSimilarColor(Color a, Color b) {
        // Compares only red, green and blue, each within 0.08, and ignores alpha; a null on either
        // side is never similar. (0.5, 0.5, 0.5) and (0.55, 0.45, 0.57) count as similar.
        return !(a == null || b == null)
            && Math.abs(a.r - b.r) < 0.08F
            && Math.abs(a.g - b.g) < 0.08F
            && Math.abs(a.b - b.b) < 0.08F;
    }

    @Override
    public int getIndex() {
        return icon;
    }

    /**
     * Returns the index after a well-formed markup tag starting at start ({@code [[}, {@code []},
     * {@code [#hex]} or a registered colour name), or -1.
     */
    public static int findTagEnd(int start, String text) {
        int len = text.length();
        // A tag needs at least two characters from start, so a '[' at the very end never forms
        // one.
        if (start + 1 >= len || text.charAt(start) != '[') return -1;
        char next = text.charAt(start + 1);
        if (next == '[' || next == ']') return start + 2;
        if (next == '#') {
            // Accepts one to eight hex digits. The closing ']' must come after start + 2 and no
            // later than start + 10, and any non-hex character before it rejects the tag.
            for (int i = start + 2; i < len && i <= start + 10; i++) {
                char c = text.charAt(i);
                if (c == ']') {
                    if (i > start + 2) return i + 1;
                    break;
                }
                if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) break;
            }
            return -1;
        }
        // A named tag ends at the first ']', and the whole name between the brackets must be
        // registered: '[RED]' returns start + 5 only if ColorRegistry has RED.
        for (int i = start + 2; i < len; i++) {
            if (text.charAt(i) != ']') continue;
            String name = text.substring(start + 1, i);
            return Colors.get(name) != null ? i + 1 : -1;
        }
        return -1;
    }

    /** Style flags the menus set on their buttons (primary action, accented menu entry, icon shown). */
    public boolean primary, accented, iconVisible;

    /** The label drawn now; a button whose label follows some state overrides it. */
    public String currentText() {
        return text2;
    }

    /** fireAction under the names the screens call it by. */
    public void trigger() {
        fireAction();
    }

    public void click() {
        fireAction();
    }

    public final void setColor(Color fillColor) {
        setFillColor(fillColor);
    }

    /** Runs the button's action as a tap would, for keyboard activation. */
    public void fireAction() {
        // The constructor stores the handler as fallbackAction; onClick is set only by callers that
        // assign it.
        Runnable action = onClick != null ? onClick : fallbackAction;
        if (action == null) return;
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
        action.run();
    }

    @Override
    public void act() {
        final Runnable ocs = onClick;
        final SoundManager.SoundEffect sound = SoundManager.SoundEffect.BUTTON_CLICK;
        // When onClick is set but TouchRouter.counter is not 1, fallbackAction runs instead, if
        // present. Both paths give the same sound and vibration.
        if (ocs != null && TouchRouter.counter == 1) {
            SoundManager.getInstance().play(sound);
            HapticManager.getInstance().vibrate(4);
            onClick.run();
        }
        else if (fallbackAction != null) {
            SoundManager.getInstance().play(sound);
            HapticManager.getInstance().vibrate(4);
            fallbackAction.run();
        }
    }


    /**
     * Draw a text-label button that can optionally contain an {@link LazyTexture} icon.
     * When {@link #selected} it draws a raised glow and a white label and icon.
     */
    @Override
    public void draw(SpriteBatch batch, int parentAlpha, int parentY) {
        if (!this.visible) return;
        // The screen position is this actor's position plus the two parent offsets.
        final int rootX = this.x + parentAlpha;
        final int rootY = this.y + parentY;
        final int w = this.width;
        final int h = this.height;

        // Non-interactive buttons draw at reduced alpha.
        final float baseAlpha = this.interactive ? 1.0F : 0.45F;

        // Inset of up to 3 scaled px while pressed or selected.
        final float pressAnim = animValue;
        final float dp1 = scaled(3);
        final float maxP = Math.max(pressAnim, this.selected ? 1.0F : 0.0F);
        // The inset is in whole pixels: with scaled(3) = 3, a press value of 0.5 gives 1.5,
        // truncated to 1. Selected forces the full inset.
        final int p = (int) (dp1 * maxP);

        final boolean transparent = Color.CLEAR.equals(this.fillColor);

        // Highlight strength, fading out as the press animation advances.
        float animHi = 0.0F;
        if (this.interactive && !transparent) {
            // The highlight fades to zero once the press animation reaches 0.25. getAnimatedValue
            // 0.8 with a press of 0.1 gives 0.8 × 0.6 = 0.48.
            float selVal = this.getAnimatedValue();
            float pressFade = 1.0F - Math.min(1.0F, pressAnim * 4.0F);
            animHi = selVal * pressFade;
        }

        Color b = UiDraw.baseColor;
        // Glow colour: the base colour, unless the fill colour is clearly none of the stock colours,
        // in which case the fill colour brightened by 40%.
        float fr = b.r, fb = b.b, fg = b.g;
        // Only a fill unlike the base, light, mid and alt colours and white gets its own glow
        // colour, each channel times 1.4 and capped at 1. Such a fill of (0.5, 0.2, 0.1) glows
        // (0.7, 0.28, 0.14).
        if (animHi > 0.01F || (this.selected && !transparent)) {
            boolean light = isSimilarColor(this.fillColor, UiDraw.lightColor)
                    || isSimilarColor(this.fillColor, Color.WHITE)
                    || isSimilarColor(this.fillColor, UiDraw.midColor);
            boolean dark = isSimilarColor(this.fillColor, b)
                    || isSimilarColor(this.fillColor, UiDraw.altColor);
            if (!light && !dark) {
                fr = Math.min(1.0F, this.fillColor.r * 1.4F);
                fb = Math.min(1.0F, this.fillColor.b * 1.4F);
                fg = Math.min(1.0F, this.fillColor.g * 1.4F);
            }
        }
        // Selected, non-transparent buttons always glow at full strength; otherwise the glow
        // follows 60% of the highlight.
        float raisedGlow = Math.max(animHi * 0.6F, this.selected && !transparent ? 1.0F : 0.0F);
        if (raisedGlow > 0.01F) {
            UiEffects.drawGlowLayers(batch, rootX + p, rootY + p, w, h,
                    fr, fg, fb, 0.11F * raisedGlow, scaled(4));
        }

        // Border in the fill colour, at the pressed inset.
        if (!transparent) {
            if (this.interactive) {
                if (this.bordered) {
                    UiDraw.drawRoundedBorder(batch, rootX + p, rootY + p, w, h,
                            this.fillColor, UiDraw.outlineColor, scaled(2));
                } else {
                    // The plain border takes the inset as a separate argument instead of shifting
                    // the origin.
                    UiDraw.drawBorder(rootX, rootY, w, h, p, this.fillColor, batch);
                }
            } else {
                if (this.bordered) {
                    // Non-interactive frames are given baseAlpha 0.45, so they draw dimmed.
                    UiDraw.drawRoundedFrame(baseAlpha, rootX + p, rootY + p, w, h,
                            scaled(2), this.fillColor, UiDraw.outlineColor, batch);
                } else {
                    UiDraw.drawFrame(baseAlpha, rootX, rootY, w, h, p, this.fillColor, batch);
                }
            }
        }

        if (animHi > 0.01F) {
            // The overlay covers the area inset by 4 px: a dark wash, a thin light top line and a
            // glow-coloured bar whose width grows with the highlight. animHi 0.5 with w = 108
            // gives a 50 px bar.
            float animA = animHi * 0.22F;
            batch.setColor(0.0F, 0.0F, 0.0F, animA);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rootX + 4 + p, rootY + 4 + p, w - 8, h - 8);
            batch.setColor(1.0F, 1.0F, 1.0F, animHi * 0.16F);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, rootX + 4 + p, rootY + 4 + p, w - 8, Math.max(1, scaled(2)));
            int bw = (int)((float)(w - 8) * animHi);
            int hh = Math.max(2, scaled(3));
            batch.setColor(fr, fg, fb, animHi);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch,
            	 Align.centerStart((w - 8), bw, 2, rootX + 4 + p),
            	 MathUtil.bottomEdge(rootY, h, 1, hh) - scaled(2) + p, bw, hh);
            // The batch colour is reset to white so later draws are not tinted.
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Font setup
        BitmapFont f = fallbackFont != null ? fallbackFont : UiDraw.defaultFont;
        final String txt = currentText();

        // Step 1: Icon size and gap
        final int iconSize = Math.min(h - scaled(8), scaled(24)); // 24dp capped
        final int gap = scaled(8); // 8dp
        // Width limit example with scaled as identity: w = 200, not centered, an icon of 24 plus a
        // gap of 8 gives 200 - 20 - 32 = 148. When not wrapping, the limit is Integer.MIN_VALUE,
        // which still takes part in the cache key.
        final boolean hasIcon = this.icon >= 0;

        // Step 2: Width available to the label when wrapping; Integer.MIN_VALUE otherwise
        final int limitingWidth = this.wrapping ? w - (centered ?
                scaled(16) + scaled(10) :
                scaled(10) * 2) -
                (hasIcon ? iconSize + gap : 0) :
                Integer.MIN_VALUE;

        // Fit measure, reused while the cache key matches; otherwise shrink/truncate and measure again.
        float savedFontScaleX = 1F;
        // The scale to put back at the end when fitRestore is set. The font data may be the shared
        // default, so a shrink left in place would affect later text drawn with it.
        float savedFontScaleY = 1F;
        boolean fitRestore = false;
        if (txt != null && f != null) {
            GlyphLayout local = UiDraw.layout;
            BitmapFont.BitmapFontData fd = f.getData();
            // On a key hit the stored shrinkFactor is applied again, so drawing matches the cached
            // measurements. The key records the scale before any shrink, which is the scale the
            // font returns to after each draw.
            boolean keyMatch = cachedFont == f
                    && cachedWidth == limitingWidth
                    && cachedScaleX == fd.scaleX
                    && cachedScaleY == fd.scaleY
                    && cachedBold == fd.markupEnabled
                    && (cachedText == txt || txt.equals(cachedText));
            if (keyMatch) {
                if (shrinkFactor != 0F) {
                    savedFontScaleX = fd.scaleX;
                    savedFontScaleY = fd.scaleY;
                    fd.setScale(fd.scaleX * shrinkFactor, fd.scaleY * shrinkFactor);
                    fitRestore = true;
                }
            } else {
                cachedFont = f;
                cachedWidth = limitingWidth;
                cachedScaleX = fd.scaleX;
                cachedScaleY = fd.scaleY;
                cachedBold = fd.markupEnabled;
                cachedText = txt;
                // Resetting before measuring means a label that now fits drops any earlier shrink.
                shrinkFactor = 0F;
                String fitted = txt;
                if (wrapping) {
                    local.setText(f, txt);
                    if (limitingWidth > 0 && local.width > limitingWidth) {
                        savedFontScaleX = f.getData().scaleX;
                        savedFontScaleY = f.getData().scaleY;
                        // The factor is the limit over the measured width, but never below 0.72: a
                        // width of 185 against a limit of 148 gives 0.8, while a width of 300
                        // gives 0.49, which is raised to 0.72.
                        float shrinkFactor = Math.max(0.72F, (float) limitingWidth / local.width);
                        f.getData().setScale(f.getData().scaleX * shrinkFactor,
                                f.getData().scaleY * shrinkFactor);
                        this.shrinkFactor = shrinkFactor;
                        fitRestore = true;
                        // Measure again at the reduced scale; truncate if still too wide.
                        local.setText(f, txt);
                        if (local.width > limitingWidth) {
                            boolean markup = f.getData().markupEnabled;
                            int len = txt.length();
                            fitted = null;
                            // Removes one token per pass and measures again, until the ellipsized
                            // text fits or at most one character is left.
                            while (len > 1) {
                                if (markup) {
                                    // step back to the start of the last token (tag or char)
                                    int i = 0, next = 0, end;
                                    // After this scan, next is the start of the last token before
                                    // len, so setting len to it removes a whole tag instead of
                                    // splitting one.
                                    while (i < len) {
                                        end = findTagEnd(i, txt);
                                        i = end > i ? end : i + 1;
                                        if (i >= len) break;
                                        next = i;
                                    }
                                    len = next;
                                } else {
                                    len--;
                                }
                                fitted = truncateText(len, txt, markup);
                                // trial is the same shared UiDraw.layout as local, which is why
                                // the final text is measured again below.
                                GlyphLayout trial = UiDraw.layout;
                                trial.setText(f, fitted);
                                if (trial.width <= limitingWidth) break;
                            }
                            // This happens only when the text is at most one character long and
                            // the loop never ran.
                            if (fitted == null) fitted = truncateText(len, txt, markup);
                        }
                    }
                }
                local.setText(f, fitted);
                // Measured at the current, possibly reduced, scale and truncated to whole pixels.
                textWidth = (int) local.width;
                textHeight = (int) local.height;
                displayText = fitted;
            }
        }

        // Step 3: Layout calculation
        final int textW = txt != null && f != null ? textWidth : 0;
        final int textH = txt != null && f != null ? textHeight : 0;
        // The gap is counted only when both an icon and text are present.
        final int contentW = (hasIcon ? (iconSize + (textW > 0 ? gap : 0)) : 0) + textW;

        // Step 4: Tint (white when selected)
        final Color tint = (this.selected || this.smooth) ? Color.WHITE : this.textColor;
        final float alpha = tint.a * baseAlpha;
        // Otherwise the icon-and-text block is centred: w = 200, contentW = 100, rootX = 0 and p =
        // 0 place it at x = 50.
        int cx = this.centered ? MathUtil.leftInset(16, rootX, p)
                : (w / 2 + rootX - contentW / 2 + p);
        final int cy = h / 2 + rootY;
        // The text is placed at the vertical centre minus half its measured height, shifted
        // down-right by the inset.
        final int ly = cy - textH / 2 + p;

        // Step 5: Icon drawing
        if (hasIcon) {
            final int iconY = cy - iconSize / 2 + p;
            LazyTexture icon = ImageManager.getImage(this.icon);

            // The shader keeps only the texture alpha times the vertex alpha and writes white, so
            // the icon becomes a white silhouette.
            if (this.selected) {
                if (sharedShader==null)
                    sharedShader = new ShaderProgram(
                        "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "void main() {\n" +
                        "   v_color = a_color;\n" +
                        "   v_texCoords = a_texCoord0;\n" +
                        "   gl_Position = u_projTrans * a_position;\n" +
                        "}\n",
                        "#ifdef GL_ES\n" +
                        "precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "uniform sampler2D u_texture;\n" +
                        "void main() {\n" +
                        "   vec4 texColor = texture2D(u_texture, v_texCoords);\n" +
                        "   gl_FragColor = vec4(1.0, 1.0, 1.0, texColor.a * v_color.a);\n" +
                        "}\n"
                );

                // Draw the icon as a solid white silhouette
                batch.setColor(tint.r, tint.g, tint.b, alpha);
                batch.setShader(sharedShader);
                icon.drawAtSize(batch, cx, iconY, iconSize, iconSize);
                FadeEffect.applyFade(batch);
            } else {
                // Draw the mapped icon in a tint chosen for it
                final int mappedIcon = ImageManager.resolveMapped(this.icon);
                final Color cc = UiDraw.tintForTexture(tint, mappedIcon);
                batch.setColor(cc.r, cc.g, cc.b, alpha);
                ImageManager.getImage(mappedIcon).drawAtSize(batch, cx, iconY, iconSize, iconSize);
            }
            batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Text starts after the icon, plus the gap only when there is text.
            cx += iconSize + (textW > 0 ? gap : 0);
        }

        // Step 6: Text drawing
        if (txt != null && f != null) {
            // Tint the font for this draw and restore its colour afterwards
            final float font_r = f.getColor().r;
            final float font_g = f.getColor().g;
            final float font_b = f.getColor().b;
            final float font_a = f.getColor().a;
            f.setColor(tint.r, tint.g, tint.b, alpha);
            // displayText comes from the fit step, so it may be the shrunk or ellipsized form
            // rather than text2.
            f.draw(batch, displayText, cx, ly);

            f.setColor(font_r, font_g, font_b, font_a);
        }
        // Restore font scale
        if (fitRestore) {
            f.getData().setScale(savedFontScaleX, savedFontScaleY);
        }
    }


    /**
     * Sets whether this button is drawn as selected.
     * @param selected draws a raised glow and a white label and icon
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets the fill and border colour; {@link Color#CLEAR} draws no background or border.
     */
    public final void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Sets the icon.
     * @param icon image index; negative draws no icon
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Sets the label text.
     */
    public final void setText2(String text2) {
        // A new string misses the fit cache on the next draw, because the key compares text by
        // equality.
        this.text2 = text2;
    }

    /**
     * Sets the label colour used when the button is not selected.
     */
    public final void setTextColor(Color textColor) {
        this.textColor = textColor;
    }
}

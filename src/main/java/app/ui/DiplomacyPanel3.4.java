/*
 * Static helpers that draw one HUD panel and measure its parts. They draw label pairs, icon rows,
 * two-column rows, value bars with a marker, percentage bars with threshold marks and a knob,
 * thumbnail buttons, info rows and dividers. Row helpers pass their text through drawLabelPair,
 * fitText or UiKit truncation, so long text is ellipsized to the cell width. Height getters add
 * font line heights and UiKit.px paddings, and fall back to fixed scaled sizes when a font is
 * null, so layout can be measured before fonts exist. drawIconLabel, drawInfoRow and measureText
 * all overwrite UiKit's shared GlyphLayout, so a measurement has to be read right after its own
 * setText call.
 */
package app.ui;

import app.editor.ClickHandler;
import app.editor.DragHandler;
import app.editor.Metrics;
import app.editor.UiKit;
import app.draw.Sprite;
import app.draw.SpriteId;
import app.draw.Sprites;
import app.render2.TextEllipsizer;
import app.layout.Layout;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import app.gfx.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * All shown methods are static and read none of these instance fields; their output depends only
 * on their arguments and on UiKit's shared fonts, colours and scale.
 */
public final class DiplomacyPanel3 extends HudBase {
    public static final Color ACTIVE_COLOR = UiKit.ink;
    public static final Color LABEL_COLOR = UiKit.mutedInk;
    public static final Color colorBlue = UiKit.themed("3359a6ff", "598cf2ff");
    public static final Color BORDER_COLOR = UiKit.separator;
    public final ClickHandler clickHandler;
    public final ui.cell.Button cedeLandButton;
    public final ui.cell.Button btnRemove;
    public final DragHandler actionRow;
    public final ui.cell.Button btnHelp;
    public final ui.cell.Button addButton;
    public final String[] buttonLabels = new String[2];
    public int cachedRight = Integer.MIN_VALUE;
    public int cachedHeight = Integer.MIN_VALUE;
    public int anchorY2 = Integer.MIN_VALUE;
    public int cachedLayoutWidth = Integer.MIN_VALUE;

    public CountryState country;
    public static final String[] RESOURCE_KEYS = {
            "res_gold", "res_iron", "res_coal", "res_oil",
            "res_wood", "res_rubber", "res_aluminum", "res_uranium",
            "res_copper", "res_steel", "res_fuel", "res_ammo",
            "res_parts", "res_electronics", "res_trucks", "res_consumer_goods"
    };

    public String title = null;
    public int maxWidth = -1;
    public int selectedId = -1;
    public final HashSet contributors = new HashSet();
    public int focusRow = -1;
    public int costRow = 0;
    public String caption = null;
    public float fadeAlpha = -1;
    public int artilleryBudget = 20;
    public int scienceRate = 20;

    public int maxIconHeight = 50;
    public int barWidth = 50;
    public int nuclearRowY = 0;
    public int armor = 0;
    public long lastUpdateTime = 0;
    public int elapsed = 0;
    public boolean running;
    public final ArrayList<int[]> rowBounds = new ArrayList<>();

    public int cellIndex = 0;
    public int armyBoxX = 0;
    public int armyRowHeight = 0;
    public int dragStartX2 = 0;
    public int armyRowX = 0;
    public int dealX = 0;
    public float scrollVelocity = 0f;
    public boolean expanded = false;
    public int activeTab = -1;
    public String tooltipText2 = null;

    /**
     * Draws caption t in the small font and LABEL_COLOR, and value s one title line below it in
     * the main font and the given color. Either may be null, and a missing caption moves the value
     * up to the block top.
     */
    public static void drawLabelPair(int x, int y, int width, int height, Color color, k_2 batch, String t, String s) {
        int block;
        // Block height is title line plus large cap height when both are given, large cap height
        // for a value alone, and small cap height otherwise, which includes a caption alone and
        // both null.
        if (t != null && s != null) block = getTitleLineHeight() + getLargeCapHeight();
        else if (s != null) block = getLargeCapHeight();
        else block = getSmallCapHeight();
        // Center the text block vertically in the cell, keeping a small top margin.
        int top = Math.max(UiKit.px(2), Math.round((height - block) / 2f));
        // With block 30 and height 40, top is round(10/2) = 5, so the caption starts at y+5. When
        // the block is taller than the cell, top becomes px(2) and the text runs past the bottom
        // instead of rising above y.
        if (t != null) UiKit.drawCaption(x, y + top, LABEL_COLOR, batch, fitText(width, t, true));
        if (s != null) {
            // The value line is pushed down by one title line only when a caption occupies the
            // line above.
            int Y = y + top + (t != null ? getTitleLineHeight() : 0);
            UiKit.drawText(x, Y, color, batch, UiKit.truncate(UiKit.mainFont, s, width, "…"));
        }
    }

    public static int getBodyLineHeight() {
        // The line height is rounded up so rows never get shorter than the font needs; px(17) is
        // used until the main font is set.
        return UiKit.mainFont != null ? (int) Math.ceil(UiKit.mainFont.getLineHeight()) : UiKit.px(17);
    }

    /**
     * A negative icon means no icon column, and the whole width goes to the label pair. Otherwise
     * the icon is drawn at the left, and the labels start px(7) to its right.
     */
    public static void drawSplitRow(k_2 batch, int x, int y, int width, int height, int icon, Color tint, String c, String ph, Color FlagNation) {
        if (icon < 0) {
            drawLabelPair(x, y, width, height, FlagNation, batch, c, ph);
            return;
        }
        int minimumIconSize = UiKit.px(12);
        int maximumIconSize = UiKit.px(22);
        int preferredIconSize = MathUtil.shrinkAtMost(6, height, maximumIconSize);
        int labels = getTitleLineHeight() + getLargeCapHeight();
        // The icon size is limited by both the cell-derived preference and the label block height,
        // then raised to at least px(12). For example, a preference of 20 with labels of 28 gives
        // 20, and labels of 10 give 12.
        int iconSize = Math.max(minimumIconSize, Math.min(preferredIconSize, labels));
        MenuScreen2.drawIcon(batch, icon, x, Layout.align(height, iconSize, 2, y), iconSize, tint);
        int labelX = x + UiKit.px(7) + iconSize;
        // The label column keeps at least px(10) of width even when the icon leaves less, so
        // narrow cells overflow rather than getting a zero or negative width.
        int labelW = Math.max(UiKit.px(10), width - (labelX - x));
        drawLabelPair(labelX, y, labelW, height, FlagNation, batch, c, ph);
    }

    public static int getTitleLineHeight() {
        // Same rounding as getBodyLineHeight but for the small font, with a px(13) fallback.
        return UiKit.smallFont != null ? (int) Math.ceil(UiKit.smallFont.getLineHeight()) : UiKit.px(13);
    }

    // Two label blocks side by side with a vertical separator between them.
    // The right block is optional: without its texts only the left column is drawn.
    public static void drawDoubleRow(k_2 batch, int x, int y, int width, int height, boolean shaded, int icon, Color tintLeft, String c, String ph, Color colorP, int iconP, String cP, String ph2, Color Plane3) {
        // The shaded backdrop uses a theme-dependent colour and covers the whole row before either
        // column is drawn, so the columns sit on top of it.
        if (shaded) {
            if (UiKit.isDarkTheme()) batch.G(0.24f, 0.23f, 0.22f, 0.5f);
            else batch.G(0.87f, 0.83f, 0.75f, 0.45f);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y, width, height);
            batch.H(Color.WHITE);
        }
        int gap = UiKit.px(10);
        // Integer halving can drop one pixel at the right edge. Width 210 with gap 10 gives halfW
        // 100, and the right column starts at x+110.
        int halfW = (width - gap) / 2;
        drawSplitRow(batch, x, y, halfW, height, icon, tintLeft, c, ph, colorP);
        // The right column and the separator appear only when cP or ph2 is non-null; iconP on its
        // own does not trigger them.
        if (cP != null || ph2 != null) {
            int rightX = x + halfW;
            // The right column always passes a null icon tint, so only the left icon can be tinted
            // by the caller.
            drawSplitRow(batch, rightX + gap, y, halfW, height, iconP, null, cP, ph2, Plane3);
            batch.H(BORDER_COLOR);
            // The 1-pixel separator sits in the middle of the gap and is inset px(4) from the
            // row's top and bottom.
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, rightX + gap / 2, y + UiKit.px(4), UiKit.px(1), height - UiKit.px(8));
            batch.H(Color.WHITE);
        }
    }

    /**
     * Sum of the bar row pieces from drawProgressBar: the taller of the two label lines, px(4) to
     * the bar, px(10) of bar and px(10) of bottom padding. If px(n) returns n and the fallbacks
     * apply, that is 17+4+10+10 = 41.
     */
    public static int getPanelHeight() {
        int body = Math.max(getTitleLineHeight(), getBodyLineHeight());
        int labels = UiKit.px(4) + body;
        int maxIconHeight = UiKit.px(10) + labels;
        return UiKit.px(10) + maxIconHeight;
    }

    /**
     * Draws a caption and right-aligned value on one line, with a horizontal bar below spanning
     * poolSize to ap. The bar shows rawValue clamped to that range and an optional h2 marker, and
     * the method returns y plus getPanelHeight for the next stacked bar.
     */
    public static int drawProgressBar(k_2 batch, int x, int y, int width, int icon, Color tint, String c, String ph, Color mel3, float rawValue, float poolSize, float ap, Color ven, boolean squat, float h2) {
        int barH = UiKit.px(10);

        int leftLabelH = getTitleLineHeight();
        int rightLabelH = getBodyLineHeight();
        int labelH = Math.max(leftLabelH, rightLabelH);
        int anatomyTop = y + labelH + UiKit.px(4);
        // The label row is as tall as the taller of the two fonts, so the caption and value share
        // the baseline UiKit.textTop computes for the main font.
        int labelTop = UiKit.textTop(UiKit.mainFont, y, labelH);

        // label with optional icon
        if (c != null) {
            // fillEndX is where the caption text starts; it moves right past the icon when one is
            // drawn.
            int fillEndX = x;
            if (icon >= 0) {
                int colW = UiKit.px(12);
                int z = getTitleLineHeight();
                int iconSizeEff = Metrics.clampAligned(3, z, labelH, colW);
                // The icon is centred on the small-cap band that ends at the main line's large-cap
                // height, so it lines up with the caption's letters rather than the row top.
                int cy = labelTop + getLargeCapHeight() - getSmallCapHeight() + (getSmallCapHeight() - iconSizeEff) / 2;
                MenuScreen2.drawIcon(batch, icon, x, cy, iconSizeEff, tint);
                fillEndX = MathUtil.advance(5, iconSizeEff, x);
            }
            int mh = getSmallCapHeight();
            int anatomyBase = labelTop + getLargeCapHeight() - mh;
            // The caption may use only the left half of the bar width, minus the icon column,
            // which leaves the right half for the value text.
            String trim = fitText(width / 2 - (fillEndX - x), c, true);
            UiKit.drawCaption(fillEndX, anatomyBase, LABEL_COLOR, batch, trim);
        }

        // value text, right-aligned
        if (ph != null) {
            // The value is skipped entirely while the main font is null.
            BitmapFont font = UiKit.mainFont;
            if (font != null)
                UiKit.drawRightAligned(batch, font, ph, x + width, labelTop, mel3);
        }

        // bar
        batch.H(UiKit.trackFill);
        // The empty track is drawn first across the full width, then the fill over it.
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, anatomyTop, width, barH);
        batch.H(Color.WHITE);
        // The range is at least 1, so the divisions below never divide by zero even when ap is at
        // most poolSize.
        float layoutH = Math.max(1f, ap - poolSize);
        // rawValue is clamped into [poolSize, ap]. If ap is below poolSize, min gives ap and max
        // then gives poolSize, so v equals poolSize.
        float v = Math.max(poolSize, Math.min(ap, rawValue));
        batch.H(ven);
        // In squat mode the fill grows from the centre, to the right for v >= 0 and to the left
        // for negative v. With poolSize -50, ap 50 and v 25, layoutH is 100 and the fill is a
        // quarter of the width right of centre; v = 50 reaches the right edge.
        if (squat) {
            int center = x + width / 2;
            int w = (int) (Math.abs(v) / layoutH * width);
            if (w > 0) {
                if (v >= 0)
                    Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, center, anatomyTop + UiKit.px(1), w, barH - UiKit.px(2));
                else
                    Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, center - w, anatomyTop + UiKit.px(1), w, barH - UiKit.px(2));
            }
            // A px(2) centre line spanning the full bar height marks zero in squat mode.
            batch.H(ACTIVE_COLOR);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, center - UiKit.px(1), anatomyTop, UiKit.px(2), barH);
        } else {
            // In normal mode the fill is proportional to the distance from poolSize. With poolSize
            // 0, ap 200, v 50 and width 120, w is 30 pixels starting px(1) inside the left edge.
            int w = (int) ((v - poolSize) / layoutH * width);
            if (w > 0)
                Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + UiKit.px(1), anatomyTop + UiKit.px(1), MathUtil.shrinkAtLeast(2, w, 0), barH - UiKit.px(2));
        }
        batch.H(Color.WHITE);
        // reference marker
        if (h2 > poolSize && h2 < ap) {
            // The marker is drawn only strictly inside the range, so an h2 equal to poolSize or ap
            // shows nothing. It overhangs the bar by px(3) above and below.
            batch.H(ACTIVE_COLOR);
            int mx = x + (int) ((h2 - poolSize) / layoutH * width);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, mx - UiKit.px(1), anatomyTop - UiKit.px(3), UiKit.px(2), barH + UiKit.px(6));
            batch.H(Color.WHITE);
        }
        // The frame is drawn last so its outline stays on top of the fill and markers.
        UiKit.drawFrame(x, anatomyTop, width, barH, UiKit.px(1), ACTIVE_COLOR, batch);

        return y + getPanelHeight();
    }

    // Percentage bar with a green-to-red fill, marks at 15% and 50%, shaded bounds and a knob.
    public static void drawHealthBar(k_2 batch, int x, int y, int width, int height, int percent, float w) {
        // The knob and the background share the outline colour.
        Color bgColor = UiKit.trackFill;
        Color thumbColor = UiKit.outline;
        Color accentColor = UiKit.knobFill;

        // background
        UiKit.drawBox(batch, x, y, width, height, bgColor, thumbColor, UiKit.px(1));

        // fill (percentage 0..100)
        int clamped = Math.max(0, Math.min(100, percent));
        // Fill width uses the clamped percent, so out-of-range input still fills between 0 and the
        // full width.
        int leftWidth = (int) (width * (clamped / 100f));
        // green -> red gradient by the same percentage
        Color captureLevel = Color.valueOf("91c068ff");
        Color captureColor = Color.valueOf("d44646ff");
        // The fill colour moves from the first colour at percent 0 to the second at percent 100.
        batch.H(new Color(captureLevel).lerp(captureColor, percent / 100f));
        // The fill is inset px(1) on every side so it stays inside the box outline.
        if (leftWidth > 0)
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + UiKit.px(1), y + UiKit.px(1), leftWidth - UiKit.px(2), height - UiKit.px(2));

        Color white = Color.WHITE;
        batch.H(white);
        // Threshold marks at 15% and 50%, reaching past the bar's top and bottom edges.
        int markW = UiKit.px(2);
        // Marks are px(4) taller than the bar and start px(2) above it. With width 200, they are
        // centred at x+30 and x+100.
        int thumbH = height + UiKit.px(4);
        int markY = y - UiKit.px(2);
        batch.H(Color.valueOf("ffffff88"));
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + (int) (width * 0.15f) - markW / 2, markY, markW, thumbH);
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + (int) (width * 0.5f) - markW / 2, markY, markW, thumbH);
        // Next, drawTickMarks gets w as the lower bound and 100 as the upper, so only the span
        // below w is shaded and its max < 100 branch never runs here.
        batch.H(white);

        // shaded area below the lower bound
        drawTickMarks(w, 100f, x, y, width, height, batch);

        // knob
        int gripW = UiKit.px(14);
        int gripH = height + UiKit.px(8);
        // The knob is centred on the end of the fill, then clamped so its centre stays between x
        // and x+width. At 0 percent, gripX is x - gripW/2.
        int gripX = x + leftWidth - gripW / 2;
        gripX = Math.max(x - gripW / 2, Math.min(x + width - gripW / 2, gripX));
        // The knob is px(8) taller than the bar, so this offset makes it overhang by px(4) above
        // and below.
        int gripY = y - (gripH - height) / 2;
        UiKit.drawBox(batch, gripX, gripY, gripW, gripH, accentColor, thumbColor, UiKit.px(1));
    }

    // Percentage bar with a green-to-amber fill, marks at 10%, 25% and 50%, and a knob.
    public static void drawTierBar(k_2 batch, int x, int y, int width, int height, int tierPt) {
        // Same layout as drawHealthBar, without the shaded bounds.
        Color bgColor = UiKit.trackFill;
        Color borderColor = UiKit.outline;
        Color accentColor = UiKit.knobFill;

        UiKit.drawBox(batch, x, y, width, height, bgColor, borderColor, UiKit.px(1));

        int clamped = Math.max(0, Math.min(100, tierPt));
        // tierPt is clamped for the width but not for the colour blend on the next lines.
        int leftWidth = (int) (width * (clamped / 100f));
        Color captureLevel = Color.valueOf("91c068ff");
        Color captureColor = Color.valueOf("d4a017ff");
        batch.H(new Color(captureLevel).lerp(captureColor, tierPt / 100f));
        if (leftWidth > 0)
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + UiKit.px(1), y + UiKit.px(1), leftWidth - UiKit.px(2), height - UiKit.px(2));

        // threshold marks at 10%, 25% and 50%
        int markW = UiKit.px(2);
        int thumbH = height + UiKit.px(4);
        int markY = y - UiKit.px(2);
        batch.H(Color.valueOf("ffffff88"));
        // With width 200, the three marks are centred at x+20, x+50 and x+100.
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + (int) (width * 0.1f) - markW / 2, markY, markW, thumbH);
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + (int) (width * 0.25f) - markW / 2, markY, markW, thumbH);
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + (int) (width * 0.5f) - markW / 2, markY, markW, thumbH);
        batch.H(Color.WHITE);

        int gripW = UiKit.px(14);
        int gripH = height + UiKit.px(8);
        int gripX = x + leftWidth - gripW / 2;
        gripX = Math.max(x - gripW / 2, Math.min(x + width - gripW / 2, gripX));
        int gripY = y - (gripH - height) / 2;
        UiKit.drawBox(batch, gripX, gripY, gripW, gripH, accentColor, borderColor, UiKit.px(1));
    }

    // Shades the parts of the bar below min and above max (both in percent) and marks each bound with a tick.
    public static void drawTickMarks(float min, float max, int x, int y, int width, int height, k_2 batch) {
        // Both bounds are shaded in the caution colour at alpha 0.22 and marked with full-colour
        // ticks.
        Color c = UiKit.caution;
        int inset = UiKit.px(1);
        // The tick is at least 2 pixels wide whatever the UI scale.
        int tickW = Math.max(2, UiKit.px(3));
        int tickTop = y - UiKit.px(3);
        int tickH = UiKit.px(6) + height;
        if (min > 0) {
            // Bounds are percentages of the width, with min capped at 100. Min 30 on width 200
            // puts lx at x+60, and the band from x+inset to lx is shaded.
            int lx = x + (int) (Math.min(100f, min) * width / 100f);
            batch.G(c.r, c.g, c.b, 0.22f);
            // Shading is skipped when the bound falls within the left inset, but the tick is still
            // drawn.
            if (lx > x + inset) Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x + inset, y + inset, lx - (x + inset), height - inset * 2);
            batch.H(c);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, lx - tickW / 2, tickTop, tickW, tickH);
        }
        if (max < 100) {
            // max is floored at 0, and the band runs from rx to the right inner edge.
            int rx = x + (int) (Math.max(0f, max) * width / 100f);
            batch.G(c.r, c.g, c.b, 0.22f);
            if (rx < x + width - inset) Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, rx, y + inset, (x + width - inset) - rx, height - inset * 2);
            batch.H(c);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, rx - tickW / 2, tickTop, tickW, tickH);
        }
        batch.H(Color.WHITE);
    }

    public static int getSpacing() { return UiKit.px(8); }

    /**
     * Draws a small icon, a truncated label beside it, and a horizontal rule filling the rest of
     * the width. Nothing is drawn when the small font or the text is null.
     */
    public static void drawIconLabel(int x, int y, int width, int icon, k_2 batch, String text) {
        if (UiKit.smallFont == null || text == null) return;
        int size = UiKit.px(13);
        // cy is the vertical middle of one title line; the icon, the text and the rule are all
        // centred on it.
        int cy = y + getTitleLineHeight() / 2;
        Color color = LABEL_COLOR;
        batch.H(UiKit.tintForIcon(color, icon));
        // Any exception while resolving or drawing the icon is swallowed, so the label and rule
        // are still drawn without it.
        try {
            Sprite sprite = Sprites.getResolved(icon);
            sprite.drawAtSize(batch, x, cy - size / 2, size, size);
        } catch (Exception ignored) {
        }
        batch.H(Color.WHITE);
        int tx = x + size + UiKit.px(6);
        BitmapFont titleFont = UiKit.smallFont;
        int rightX = x + width;
        // The text gets at least px(20) of width even when the row is narrower, so it may run past
        // x+width.
        int textW = Math.max(UiKit.px(20), rightX - tx);
        String shown = UiKit.truncate(titleFont, text, textW, "…");
        GlyphLayout layout = UiKit.layout;
        layout.setText(UiKit.smallFont, shown);
        int gw = UiKit.textWidth(UiKit.smallFont, shown);
        UiKit.drawSmallLabel(tx, cy - (int) layout.height / 2, color, batch, shown);
        // The rule starts px(8) after the measured text and is drawn only when more than px(8)
        // remains.
        int lx = tx + gw + UiKit.px(8);
        int lw = rightX - lx;
        if (lw > UiKit.px(8)) {
            UiKit.drawRule(batch, lx, cy, lw, UiKit.px(1), UiKit.rule, false);
        }
    }

    /**
     * Draws a button tile: background, hover glow, edge strokes, optional selection stripe, the
     * button itself, then its icon fitted into a px(24) box. Nothing is drawn for a null or
     * invisible button.
     */
    public static void drawThumbnail(k_2 batch, ui.cell.Button button, int icon, boolean rotated, boolean selected) {
        if (button == null || !button.visible) return;
        int x = button.x, y = button.y, width = button.width, height = button.height;
        float onPct = button.getAnimatedValue();
        batch.H(selected ? UiKit.trackFill : UiKit.panelFill);
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y, width + UiKit.px(4), height);
        // hover glow
        if (onPct > 0.01f) {
            // The button's animated value scales the glow alpha up to 0.8; values at or below 0.01
            // draw no glow.
            Color glow = UiKit.glow;
            batch.G(glow.r, glow.g, glow.b, 0.8f * onPct);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y, width + UiKit.px(4), height);
        }
        batch.H(UiKit.outline);
        // Strokes go on the top, left and bottom edges only; the fill extends px(4) past the right
        // edge, which gets no stroke.
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y, width, UiKit.px(2));
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y, UiKit.px(2), height);
        Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y + height - UiKit.px(2), width, UiKit.px(2));
        // left edge stripe without leaking over the strokes
        if (selected) {
            // The stripe is inset px(2) from the top and bottom so it stays between the horizontal
            // strokes.
            batch.H(UiKit.selection);
            Sprites.getImage(SpriteId.pixelImage).drawAtSize(batch, x, y + UiKit.px(2), UiKit.px(3), height - UiKit.px(4));
        }
        batch.H(Color.WHITE);
        button.draw(batch, 0, 0);
        int s = UiKit.px(24);
        Sprite ir = Sprites.getResolved(icon);
        ir.ensureLoaded();
        Texture ti = ir.texture;
        ir.ensureLoaded();
        int tw = ir.width;
        ir.ensureLoaded();
        int th = ir.height;
        if (tw > 0 && th > 0) {
            // One scale factor keeps the aspect ratio. A 48x24 texture in a 24 box gets scale 0.5
            // and draws at 24x12, centred in the button.
            float sc = Math.min((float) s / tw, (float) s / th);
            float dw = tw * sc;
            float dh = th * sc;
            float ix = x + (width / 2f) - (dw / 2f);
            float iy = y + (height / 2f) - (dh / 2f);
            // Icon tint: selection color when selected, accent once hover passes half, idle otherwise.
            batch.H(selected ? UiKit.selection : onPct > 0.5f ? ACTIVE_COLOR : UiKit.iconIdle);
            // Rotated icons pass half their drawn size as the origin, and an angle of 90 when
            // selected or -90 otherwise.
            if (rotated) {
                boolean flipY = true;
                batch.C(ti, ix, iy, dw / 2f, dh / 2f, dw, dh, 1, 1, selected ? 90 : -90, 0, 0, tw, th, false, flipY);
            } else {
                batch.D(ti, ix, iy, dw, dh, 0, 0, tw, th, true);
            }
            batch.H(Color.WHITE);
        }
    }

    /**
     * Draws an optional icon, then "label: " and the value on one line, and returns the x just
     * past the value so callers can continue the line.
     */
    public static int drawInfoRow(int iconId, int startX, int y, k_2 batch, String label, String value) {
        int x = startX;
        if (iconId >= 0) {
            int minSize = UiKit.px(12);
            int iconSize = MathUtil.shrinkAtLeast(2, getBodyLineHeight(), minSize);
            // The icon is at least px(12) and is centred on the large cap height; only the
            // infantry icon gets a tint, others pass null.
            MenuScreen2.drawIcon(batch, iconId, x, (getLargeCapHeight() - iconSize) / 2 + y, iconSize, iconId == SpriteId.infantryIcon ? UiKit.infantryTint : null);
            x = MathUtil.advance(6, iconSize, x);
        }
        String labelStr = com.esotericsoftware.kryonet.a_2.h(label, ": ");
        UiKit.drawLabel(x, y, ACTIVE_COLOR, batch, labelStr);
        if (UiKit.mainFont != null) {
            GlyphLayout layout = UiKit.layout;
            layout.setText(UiKit.mainFont, labelStr);
            // The value is moved past the label only when the main font exists; without it the
            // value starts where the label does.
            x += (int) layout.width;
        }
        UiKit.drawText(x, y, ACTIVE_COLOR, batch, value);
        return x + UiKit.textWidth(UiKit.mainFont, value);
    }

    public static int getCellHeight() { return getTitleLineHeight() + UiKit.px(9); }

    public static void drawDivider(k_2 batch, int x, int y, int width) {
        // The rule sits px(8) below y, the middle of a px(16) band.
        int lineY = y + UiKit.px(16) / 2;
        int half = width / 2;
        Color color = UiKit.rule;
        // The two halves differ only in their final flag, and width - half keeps odd widths whole:
        // 101 splits into 50 and 51.
        UiKit.drawRule(batch, x, lineY, half, UiKit.px(1), color, true);
        UiKit.drawRule(batch, x + half, lineY, width - half, UiKit.px(1), color, false);
    }

    public static void drawFittedText(int index, int focusIndex, int x, int maxWidth, int y, k_2 batch, String text) {
        // Slots narrower than px(24) draw nothing at all.
        if (maxWidth < UiKit.px(24)) return;
        if (index == focusIndex) {
            // focused entry: ellipsized and drawn in its state color
            String shown = UiKit.truncate(UiKit.smallFont, text, maxWidth, "…");
            // The focused entry uses the small font and its index's state colour.
            UiKit.drawSmallLabel(x, y, getStateColor(index), batch, shown);
        } else {
            // Other entries are ellipsized through fitText and drawn as captions in LABEL_COLOR.
            String fitted = fitText(maxWidth, text, true);
            UiKit.drawCaption(x, y, LABEL_COLOR, batch, fitted);
        }
    }

    public static Color getStateColor(int index) {
        // Index 0 maps to colorBlue and 1 to the highlight colour; every other index, including
        // negative ones, gets the caution colour.
        if (index == 0) return colorBlue;
        if (index == 1) return UiKit.highlight;
        return UiKit.caution;
    }

    public static String fitText(int maxWidth, String text, boolean useSmallFont) {
        BitmapFont font = useSmallFont ? UiKit.smallFont : UiKit.mainFont;
        // Null text yields an empty string, and a missing font returns the text unshortened.
        if (text == null) return "";
        String result = font != null ? TextEllipsizer.ellipsize(1, font, text, maxWidth) : text;
        return result;
    }

    /**
     * Width of text in the small font, or 0 when that font is null. The GlyphLayout path rounds
     * its width up, while the other path uses UiKit.textWidth.
     */
    public static int measureText(String text, boolean useTextWidth) {
        BitmapFont font = UiKit.smallFont;
        if (font == null) return 0;
        if (useTextWidth) return UiKit.textWidth(font, text);
        GlyphLayout layout = UiKit.layout;
        layout.setText(UiKit.smallFont, text);
        return (int) Math.ceil(layout.width);
    }

    /**
     * Card height stacked from the bottom: px(10), a title line, px(4), a px(14) bar row, px(4)
     * and a body line. With the fallbacks and px(n) = n, that is 10+13+4+14+4+17 = 62.
     */
    public static int getCardHeight() {
        int valueHeight = getBodyLineHeight();
        int firstRow = UiKit.px(4) + valueHeight;
        int barRow = UiKit.px(14) + firstRow;
        int secondRow = UiKit.px(4) + barRow;
        int labels = getTitleLineHeight() + secondRow;
        return UiKit.px(10) + labels;
    }

    /**
     * Section height: px(8) top padding over a cell row, px(4), a body block of line height plus
     * px(6) spacing passed through MathUtil.advance, px(8), a title line and px(8) more.
     */
    public static int getSectionHeight() {
        int topPad = UiKit.px(8);
        int cell = getCellHeight() + topPad;
        int barTop = UiKit.px(4) + cell;
        int lineSpacing = UiKit.px(6);
        int bodyHeight = MathUtil.advance(6, getBodyLineHeight() + lineSpacing, barTop);
        int afterBody = UiKit.px(8) + bodyHeight;
        int title = getTitleLineHeight() + afterBody;
        return UiKit.px(8) + title;
    }
}

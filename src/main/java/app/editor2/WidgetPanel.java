/*
 * Draws editor widgets through static Theme helpers and records a HitRegion for each one, so a
 * caller can resolve the mouse with findRegionAt and feed the result back through setHoverRegion
 * and setPressed. On the next draw, each widget compares its own index and id against the stored
 * hovered and pressed fields to pick its hover tint or pressed offset. Text is measured and
 * clipped through the shared Theme.layout. Icons go through textRenderer when it has a font;
 * without one, icons are skipped and check boxes fall back to a plain image. Tooltip text is
 * collected during drawing by setTooltip and painted by drawTooltip once the hover has lasted long
 * enough.
 */
package app.editor2;

import app.core.Layout;
import app.editor.Theme;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.util.MathUtil;
import events.WindowRenderer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.esotericsoftware.kryonet.a_2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Immediate-mode editor widgets. Every drawn widget records a hit region so that
 * hover, press and tooltip state can be tracked between frames.
 */
public final class WidgetPanel {
    /**
     * Clip rectangle read by addRegion; while viewHeight is zero or less, the off-screen test is
     * skipped and every region is recorded.
     */
    public int originX, originY, viewWidth, viewHeight;
    public void setBounds(int x, int y, int width, int height) { originX=x; originY=y; viewWidth=width; viewHeight=height; }
    /** Same as setBounds: the clip rectangle for the hit regions that follow. */
    public void setClip(int x, int y, int width, int height) { setBounds(x, y, width, height); }
    /**
     * Optional icon renderer; hasFont and drawGlyph read its font, layout and fontScale, and every
     * icon is skipped while it or its font is null.
     */
    public IconFont textRenderer;
    /**
     * Kept in draw order; findRegionAt searches from the end, so where regions overlap, the widget
     * drawn last wins.
     */
    public final ArrayList<HitRegion> regions = new ArrayList<HitRegion>();
    /**
     * Scratch colours reused by every widget call, so a fill built here is only valid until the
     * next widget starts; that is why the contrast text colour is taken from it at once.
     */
    public final Color tintColor = new Color();
    public final Color dimColor = new Color();
    /**
     * Copied from the region given to setHoverRegion; index and sub are -1 when nothing is
     * hovered.
     */
    public String hoveredId;
    public int hoveredIndex = -1, hoveredSub = -1;
    public HitRegion hoveredRegion;
    /**
     * Compared against 0.4 by drawTooltip; setHoverRegion resets it to zero whenever the hovered
     * row changes.
     */
    public float hoverTime;
    /**
     * Set only by setTooltip, and only for the hovered row; cleared when the hovered row changes.
     */
    public String tooltipText;
    // the pressed row, kept until clearPressed()
    public String pressedId;
    public int pressedIndex = -1, pressedSub = -1;

    /**
     * Every widget registers sub-index 0, so a row counts as hovered only when its id and index
     * match and the hovered sub-index is 0.
     */
    public boolean isHovered(int index, String id) { return id.equals(hoveredId) && hoveredIndex == index && hoveredSub == 0; }
    /**
     * True from setPressed until clearPressed, whichever row was pressed.
     */
    public boolean wasPressed() { return pressedId != null; }
    /** Is this exact row the currently pressed one? */
    public boolean isSelected(HitRegion region) { return pressedId != null && region != null && pressedId.equals(region.id) && region.index == pressedIndex && region.subIndex == pressedSub; }

    /**
     * When hovered, the fill blends 16% toward white while keeping the base alpha; while pressed,
     * the frame and content both shift 2 pixels on each axis. The icon keeps iconColor only when a
     * glyph font exists; otherwise it uses the text colour.
     */
    public void button(SpriteBatch batch, String id, int x, int y, int width, int height, String icon, Color iconColor, String label) {
        addRegion(0, id, 0, x, y, width, height);
        int offset = 0;
        boolean hovered = isHovered(0, id);
        if (isPressingAt(0, id)) offset = 2;
        Color base = Theme.buttonColor;
        Color fill = tintColor.set(base);
        if (hovered) fill.lerp(1, 1, 1, base.a, 0.16f);
        Theme.drawButtonFrame(x, y, width, height, offset, fill, batch);
        Color textColor = Theme.contrastText(fill);
        drawTextLine(batch, x + offset, y + offset, width, height, icon, label, textColor, hasFont() ? iconColor : textColor,
            false);
    }

    /** Flat row with a left-aligned, clipped label; highlighted rows use the bright text colour. */
    public void listItem(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String label, boolean highlighted) {
        addRegion(index, id, 0, x, y, width, height);
        Color background = isHovered(index, id) ? Theme.hoverColor : Theme.buttonColor;
        Theme.fillRect(batch, x, y, width, height, background);
        Theme.strokeRect(batch, x, y, width, height, Theme.lineColor);
        // Scale reset to 1 so ellipsize measures at the scale the text is drawn with.
        Theme.font.getData().setScale(1, 1);
        String text = label == null ? "" : label;
        // 7 scaled pixels of padding on each side, hence 14 off the width and the text starting at
        // x plus 7.
        String title = ellipsize(width - Theme.scaled(14), text);
        Theme.drawText(x + Theme.scaled(7), Theme.centerTextY(Theme.font, y, height), highlighted ? Theme.brightTextColor : Theme.labelColor, batch, title);
    }

    /**
     * Simple dense toggle row. Label and detail share one line when both fit;
     * otherwise only the label is shown.
     */
    public void toggle(SpriteBatch batch, String id, int index, int x, int y, int width, int height, String icon, String label, String detail, boolean checked) {
        addRegion(index, id, 0, x, y, width, height);
        // A checked toggle never takes the hover tint.
        boolean hovered = !checked && isHovered(index, id);

        Color base = checked ? Theme.activeColor : Theme.buttonColor;
        Color fill = tintColor.set(base);
        // A weaker 10% blend toward white than a button's 16%.
        if (hovered) fill.lerp(1, 1, 1, base.a, 0.1f);
        Theme.drawButtonFrame(x, y, width, height, 0, fill, batch);
        Color textColor = Theme.contrastText(fill);
        String labelText = label != null ? label : "";
        String detailText = detail != null ? detail : "";
        boolean hasDetail = !detailText.isEmpty();
        // Either the label alone, the detail alone, or the combined form built by a_2.i from the
        // label, a two-space gap and the detail.
        String line = !hasDetail ? labelText
            : labelText.isEmpty() ? detailText
            : a_2.i(labelText, "  ", detail);
        // fall back to the label alone when label and detail do not fit together
        if (hasDetail && !labelText.isEmpty()) {
            boolean hasIcon = icon != null && hasFont();
            // Same icon size rule as drawTextLine: height minus 12, clamped to 12..20 scaled
            // pixels; a 32-pixel row gives 20, a 24-pixel row gives 12.
            int iconSize = Math.max(Theme.scaled(12), Math.min(height - Theme.scaled(12), Theme.scaled(20)));
            // Mirrors drawTextLine's maxWidth: 8 pixels of padding on each side, plus the icon and
            // its 6-pixel gap when an icon is drawn.
            int innerWidth = width
                - Theme.scaled(16)
                - (hasIcon ? Theme.scaled(6) + iconSize : 0);
            Theme.font.getData().setScale(1, 1);
            // Checked rows are drawn emphasized, so they are measured with Theme.textWidth as
            // drawTextLine will; unchecked rows use measureTextWidth.
            int fullWidth = checked ? Theme.textWidth(Theme.font, line) : measureTextWidth(line);
            if (fullWidth > innerWidth) {
                line = labelText;
            }
        }
        if (!checked) {
            // Written into the dimColor scratch rather than changing the colour returned by
            // contrastText; alpha drops to 82%.
            textColor = dimColor.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.82f);
        }
        drawTextLine(batch, x, y, width, height, icon, line, textColor, textColor, checked);
        // quiet active underline
        if (checked) {
            // At least 2 pixels thick, inset 6 scaled pixels on each side and placed 5 scaled
            // pixels inside the y + height edge.
            int stripeHeight = Math.max(2, Theme.scaled(3));
            Theme.fillRect(batch, x + Theme.scaled(6), y + height
                    - stripeHeight
                    - Theme.scaled(5), width - Theme.scaled(12), stripeHeight, Theme.accentColor);
        }
    }

    /** Flat row with a check box followed by a clipped label. */
    public void toggleLine(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String label, boolean checked) {
        addRegion(index, id, 0, x, y, width, height);
        Theme.fillRect(batch, x, y, width, height, isHovered(index, id) ? Theme.hoverColor : Theme.buttonColor);
        Theme.strokeRect(batch, x, y, width, height, Theme.lineColor);
        int defaultSize = Theme.scaled(14);
        int iconSize = Layout.fitIconSize(10, height, Theme.scaled(18), defaultSize);
        drawCheckBox(batch, x
            + Theme.scaled(8), Align.center(height, iconSize, 2, y), iconSize, checked,
            false);
        Theme.font.getData().setScale(1, 1);
        // Text budget leaves room for the box and 24 scaled pixels of padding around it.
        String clipped = ellipsize(width - iconSize - Theme.scaled(24), label);
        int textX = MathUtil.offsetPast(8, x, iconSize);
        Theme.drawText(Theme.scaled(8) + textX, Theme.centerTextY(Theme.font, y, height), Theme.labelColor, batch, clipped);
    }

    public void compactButton(SpriteBatch batch, String id, int index, int x, int y, int width, int height, String label, boolean selected, Color selectedColor) {
        addRegion(index, id, 0, x, y, width, height);
        // Selection overrides hover; a selected button also takes selectedColor for its border and
        // a contrasting text colour.
        Theme.fillRect(batch, x, y, width, height, selected ? selectedColor : isHovered(index, id) ? Theme.hoverColor : Theme.buttonColor);
        Theme.strokeRect(batch, x, y, width, height, selected ? selectedColor : Theme.lineColor);
        Theme.font.getData().setScale(1, 1);
        // Clipped before measuring, so the centring below uses the width that is actually drawn.
        String clipped = ellipsize(width - Theme.scaled(8), label);
        int textWidth = measureTextWidth(clipped);
        Theme.drawText(x + (width - textWidth) / 2, Theme.centerTextY(Theme.font, y, height), selected ? Theme.contrastText(selectedColor) : Theme.labelColor, batch, clipped);
    }
    /**
     * Returns getRowHeight, the line height plus 4 scaled pixels, as the vertical space used.
     */
    public static int drawHeaderText(SpriteBatch batch, String text, int x, int y) {
        Theme.font.getData().setScale(1, 1);
        String heading = text.toUpperCase(Locale.ROOT);
        Theme.drawText(x, y, Theme.brightTextColor, batch, heading);
        return getRowHeight();
    }

    /**
     * Falls back to 14 scaled pixels with no font; otherwise rounds the font's line height up.
     */
    public static int getLineHeight() { return Theme.font == null ? Theme.scaled(14) : (int)Math.ceil(Theme.font.getLineHeight()); }
    public static int getRowHeight() { return getLineHeight() + Theme.scaled(4); }
    public static int lineHeight() { return getLineHeight(); }

    /**
     * Returns 0 for null, empty or fontless input. Newlines become spaces so the text is measured
     * as one line, and the result is rounded up. Overwrites whatever Theme.layout held.
     */
    public static int measureTextWidth(String text) {
        if (text == null || text.isEmpty() || Theme.font == null) return 0;
        Theme.layout.setText(Theme.font, text.replace('\n', ' '));
        return (int) Math.ceil(Theme.layout.width);
    }
    /** Draws an upper-case label followed by a rule up to the right edge and returns the height used. */
    public static int drawLabelButton(int x, int y, int width, SpriteBatch batch, String label) {
        Theme.font.getData().setScale(1, 1);
        String labelText = label == null ? "" : label.toUpperCase(Locale.ROOT);
        Theme.drawStrongText(x, y, Theme.brightTextColor, batch, labelText);
        int labelWidth = Theme.textWidth(Theme.font, labelText);
        // The rule starts 10 scaled pixels after the label and runs to x + width; with x 0, width
        // 200 and an 80-pixel label, it starts at 90 and is 110 wide.
        int leaderStart = x + labelWidth
            + Theme.scaled(10);
        int leaderWidth = x + width - leaderStart;
        if (leaderWidth > Theme.scaled(12))
            Theme.fillRect(batch, leaderStart, y + ((Theme.font != null ? Math.round(Theme.font.getCapHeight()) : Theme.scaled(8))) / 2, leaderWidth, Math.max(1,Theme.scaled(1)), Theme.lineColor);
        // Height used is the line height plus 10 scaled pixels, whether or not the rule was drawn.
        return Theme.scaled(10) + getLineHeight();
    }
    /**
     * Returns "" for null and the newline-flattened text when it fits. Otherwise it shortens the
     * value with a_2.f and re-measures it with the ellipsis appended, returning the first fit via
     * a_2.h. Once one character is left without a fit, it returns the ellipsis alone. Each attempt
     * re-lays Theme.layout.
     */
    public static String fitText(int maxWidth, String text) { return ellipsize(maxWidth, text); }

    public static String ellipsize(int maxWidth, String text) {
        if (text == null) return "";
        String value = text.replace('\n', ' ');
        Theme.layout.setText(Theme.font, value);
        if (Theme.layout.width <= maxWidth) return value;
        String suffix = "\u2026";
        while (value.length() > 1) {
            value = a_2.f(1, 0, value);
            Theme.layout.setText(Theme.font, value + suffix);
            if (Theme.layout.width <= maxWidth) return a_2.h(value, suffix);
        }
        return suffix;
    }

    /** Natural "icon label" width for one dense row, never less than the given width. */
    public int computeRowWidth(int width, String icon, String label) {
        boolean hasIcon = icon != null && hasFont();
        boolean text = label != null && !label.isEmpty();
        // Here the icon size derives from width minus 12, still clamped to 12..20 scaled pixels.
        int iconSize = Math.max(Theme.scaled(12), Math.min(width - Theme.scaled(12), Theme.scaled(20)));
        // At scale 1 with a 50-pixel label and an icon: 16 + 50 + 20 + 6 = 92, so width 100 comes
        // back unchanged and width 80 becomes 92.
        int natural = Theme.scaled(8) * 2 + (text ? measureTextWidth(label) : 0) + (hasIcon ? iconSize : 0) + (hasIcon && text ? Theme.scaled(6) : 0);
        return Math.max(natural, width);
    }

    public void drawTooltip(SpriteBatch batch) {
        // Needs collected text, a hovered region and at least 0.4 of hover time.
        if (tooltipText == null || hoveredRegion == null || hoverTime < 0.4f) return;
        Theme.font.getData().setScale(1, 1);
        int maxWidth = Theme.scaled(420);
        maxWidth = MathUtil.limitToScreen(40, Theme.screenWidth, maxWidth);
        GlyphLayout layout = Theme.layout;
        layout.setText(Theme.font, tooltipText, Theme.tooltipTextColor, maxWidth - Theme.scaled(16), 8, true);
        // The box adds 8 scaled pixels of horizontal padding per side and 6 vertical.
        int w = (int)layout.width + Theme.scaled(16);
        int h = (int)layout.height + Theme.scaled(12);
        int x = hoveredRegion.x;
        // Placed 6 scaled pixels past the region's y + height edge. If that overruns the screen
        // height minus 4, it flips to the other side of the region. Both axes are then clamped to
        // a 4-pixel margin; the low-edge clamps run last, so they win when the box is larger than
        // the screen.
        int y = hoveredRegion.y + hoveredRegion.height
            + Theme.scaled(6);
        if (y + h > Theme.screenHeight - Theme.scaled(4)) y = hoveredRegion.y - h
            - Theme.scaled(6);
        if (y < Theme.scaled(4)) y = Theme.scaled(4);
        if (x + w > Theme.screenWidth - Theme.scaled(4)) x = Theme.screenWidth - w
            - Theme.scaled(4);
        if (x < Theme.scaled(4)) x = Theme.scaled(4);
        Theme.fillRect(batch, x, y, w, h, Theme.tooltipBackground);
        Theme.strokeRect(batch, x, y, w, h, Theme.lineColor);
        // Draws the layout built above directly; any measurement in between would have replaced
        // it.
        Theme.font.draw(batch, layout, x
            + Theme.scaled(8), y
            + Theme.scaled(6));
        Theme.font.getData().setScale(1, 1);
    }

    /** Colour swatch for a hex value; values shorter than six characters show the placeholder text instead. */
    public void colorSwatch(SpriteBatch batch, String id, int x, int y, int width, int height, String hex, Color fallback, String placeholder) {
        addRegion(0, id, 0, x, y, width, height);
        // Values shorter than six characters count as missing and are never parsed.
        boolean missing = hex == null || hex.length() < 6;
        Color swatch = missing ? fallback : WindowRenderer.parseColor(hex, fallback);
        Theme.fillRect(batch, x, y, width, height, missing ? Theme.emptySwatchColor : swatch);
        // Hover is shown only by a white border.
        Theme.strokeRect(batch, x, y, width, height, isHovered(0, id) ? Color.WHITE : Theme.lineColor);
        if (missing) {
            Theme.font.getData().setScale(1, 1);
            Theme.drawCenteredText(x + width / 2, y + height / 2, Theme.brightTextColor, batch, placeholder);
        }
    }

    /**
     * Restores the initial -1 state, so wasPressed returns false.
     */
    public void clearPressed() { pressedId = null; pressedIndex = -1; pressedSub = -1; }

    public void drawCheckBox(SpriteBatch batch, int x, int y, int size, boolean checked, boolean hovered) {
        // A checked fill wins over hover.
        Color checkFill = checked ? Theme.checkColor : hovered ? Theme.hoverColor : Theme.buttonColor;
        Theme.fillRect(batch, x, y, size, size, checkFill);
        Color checkBorder = checked ? Theme.checkColor : Theme.brightTextColor;
        Theme.drawOutline(x, y, size, size, Math.max(1,Theme.scaled(1)), checkBorder, batch);
        if (!checked) return;
        // With a glyph font, the mark is the iconG glyph at 2 scaled pixels under the box size.
        // Without one, an image covers the centre half: a 16-pixel box gets an 8 by 8 image at
        // x+4, y+4.
        if (hasFont()) drawGlyph(batch, IconFont.CHECK, x + size/2f, y + size/2f, size - Theme.scaled(2), Theme.contrastText(checkFill));
        else {
            Color checkLine = Color.WHITE;
            batch.setColor(checkLine);
            LazyTexture points = ImageManager.getImage(ImageAssets.pixelImage);
            points.drawAtSize(batch, x + size / 4, y + size / 4, size - size / 2, size - size / 2);
            batch.setColor(Color.WHITE);
        }
    }

    /** Draws an optional glyph and a single-line label, centered as a group in the given box. */
    public void drawTextLine(SpriteBatch batch, int x, int y, int width, int height,
        String icon, String label, Color textColor, Color iconColor, boolean emphasized) {
        // Scale reset to 1 so measuring and drawing agree.
        Theme.font.getData().setScale(1, 1);
        boolean hasIcon = icon != null && hasFont();
        boolean hasText = label != null && !label.isEmpty();
        int padding = Theme.scaled(8);
        int iconSize = Math.max(Theme.scaled(12), Math.min(height - Theme.scaled(12), Theme.scaled(20)));
        int iconTextGap = Theme.scaled(6);
        // An icon with no text is drawn alone, centred in the box.
        if (hasIcon && !hasText) {
            drawGlyph(batch, icon, x + width/2f, y + height/2f, iconSize, iconColor);
            return;
        }
        // Nothing is drawn when there is no text and no usable icon.
        if (!hasText) return;
        int maxWidth = width - padding * 2 - (hasIcon ? iconSize + iconTextGap : 0);
        // Emphasized text is measured and truncated with Theme helpers, and plain text with
        // measureTextWidth and ellipsize, so each path is measured the way it is drawn.
        int textW = emphasized
            ? Theme.textWidth(Theme.font, label == null ? "" : label.replace('\n', ' '))
            : measureTextWidth(label);
        // too narrow for readable text: show only the glyph
        if (hasIcon && textW > maxWidth && maxWidth < getLineHeight() * 1.6f) {
            drawGlyph(batch, icon, x + width/2f, y + height/2f, iconSize, iconColor);
            return;
        }
        // The clip width never falls below 10 scaled pixels, so some text still shows when
        // maxWidth is zero or negative.
        String text = emphasized
            ? Theme.truncate(Theme.font, label == null ? "" : label.replace('\n', ' '),
                Math.max(Theme.scaled(10), maxWidth), "\u2026")
            : ellipsize(Math.max(Theme.scaled(10), maxWidth), label);
        textW = emphasized
            ? Theme.textWidth(Theme.font, text)
            : measureTextWidth(text);
        int contentWidth = textW + (hasIcon ? iconSize + iconTextGap : 0);
        // Centres icon and text as one group, but never nearer than the padding to the left edge;
        // width 120, text 40, icon 20 and gap 6 give content 66 and offset max(8, 27) = 27.
        int offsetX = Math.max(padding, (width - contentWidth) / 2);
        int textX = x + offsetX;
        int textY = Theme.centerTextY(Theme.font, y, height);
        if (hasIcon) {
            // The glyph is centred in its own slot, then the text starts past the icon and gap.
            drawGlyph(batch, icon, textX + iconSize/2f, y + height/2f, iconSize, iconColor);
            textX += iconSize + iconTextGap;
        }
        if (emphasized)
            Theme.drawStrongText(textX, textY, textColor, batch, text);
        else
            Theme.drawText(textX, textY, textColor, batch, text);
    }
    public void setTooltip(int index, String id, String text) {
        // Only the hovered row can set the text; null or empty text leaves any earlier value in
        // place.
        if (text != null && !text.isEmpty() && isHovered(index, id)) tooltipText = text;
    }


    /**
     * Non-selectable rows ignore hover and press and use the disabled colours; pressed selectable
     * rows shift frame and text by 2 pixels.
     */
    public void drawSelectable(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String icon, String label, boolean selectable) {
        addRegion(index, id, 0, x, y, width, height);
        boolean hovered = selectable && isHovered(index, id);
        boolean pressedAt = selectable && isPressingAt(index, id);
        Color textColor;
        if (selectable) {
            Color fill = tintColor.set(color);
            if (hovered) fill.lerp(1, 1, 1, color.a, 0.16f);
            Theme.drawButtonFrame(x, y, width, height, pressedAt ? 2 : 0, fill, batch);
            textColor = Theme.contrastText(fill);
        }
        else {
            Theme.drawButtonFrame(x, y, width, height, 0, Theme.disabledColor, batch);
            textColor = Theme.disabledTextColor;
        }
        drawTextLine(batch, x + (pressedAt ? 2 : 0), y + (pressedAt ? 2 : 0), width, height, icon, label, textColor, textColor, false);
    }

    /**
     * Does nothing without a renderer font or text. Scales the font to targetSize divided by
     * fontScale (at least 1) and centres the layout horizontally on centerX. The finally block
     * restores the previous scale, and always resets the colour to white.
     */
    public void drawGlyph(SpriteBatch batch, String text, float centerX, float centerY, int targetSize, Color color) {
        IconFont renderer = textRenderer;
        GlyphLayout layout = renderer == null ? null : renderer.layout;
        BitmapFont glyphFont = renderer == null ? null : renderer.font;
        if (glyphFont == null || text == null || text.isEmpty()) return;
        float previousScaleX = glyphFont.getData().scaleX;
        float previousScaleY = glyphFont.getData().scaleY;
        try {
            glyphFont.getData().setScale(targetSize / Math.max(1, renderer.fontScale), targetSize / Math.max(1, renderer.fontScale));
            glyphFont.setColor(color);
            float y = centerY;
            // When measureBounds returns true, y moves by half the sum of glyphBounds[1] and [3]
            // to centre vertically.
            if (IconFont.measureBounds(glyphFont, text)) y -= (IconFont.glyphBounds[1] + IconFont.glyphBounds[3]) / 2f;
            layout.setText(glyphFont, text);
            glyphFont.draw(batch, layout, centerX - layout.width / 2f, y);
        }
        finally {
            glyphFont.getData().setScale(previousScaleX, previousScaleY);
            glyphFont.setColor(Color.WHITE);
        }
    }

    public boolean hasFont() { return textRenderer != null && textRenderer.font != null; }
    /**
     * Always selectable, never with an icon.
     */
    public void fixedButton(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String text) { drawSelectable(index, x, y, width, height, color, batch, id, null, text, true); }
    public void drawButton(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String text) { fixedButton(index, x, y, width, height, color, batch, id, text); }

    /**
     * A rectangle plus the row identity; index and subIndex tell apart rows that share an id.
     */
    public static final class HitRegion {
        public String id; public int index, subIndex;
        public int x,y,width,height;
    }

    /**
     * All four edges are inclusive, so a region at x 10 with width 20 matches mouseX 10 through
     * 30. Returns null when no region contains the point.
     */
    public HitRegion findRegionAt(int mouseX, int mouseY) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            HitRegion region = regions.get(i);
            if (mouseX >= region.x && mouseX <= region.x + region.width
                && mouseY >= region.y && mouseY <= region.y + region.height) return region;
        }
        return null;
    }



    /**
     * Allocates a new region on every call that survives the clip test.
     */
    public void addHitArea(int index, String id, int subIndex, int x, int y, int width, int height) { addRegion(index, id, subIndex, x, y, width, height); }

    public void addRegion(int index, String id, int subIndex, int x, int y, int width, int height) {
        // skip regions that lie completely outside the clip bounds
        if (viewHeight > 0 && (y + height <= originY || y >= originY + viewHeight || x + width <= originX || x >= originX + viewWidth)) return;
        HitRegion region = new HitRegion();
        region.id = id;
        region.index = index;
        region.subIndex = subIndex;
        region.x = x;
        region.y = y;
        region.width = width;
        region.height = height;
        regions.add(region);
    }

    /**
     * Same sub-index-0 rule as isHovered, checked against the pressed fields.
     */
    public boolean isPressingAt(int index, String id) { return id.equals(pressedId) && pressedIndex == index && pressedSub == 0; }

    public void setHoverRegion(HitRegion region) {
        // hover time restarts whenever the hovered row changes
        if (region == null || hoveredId == null || !hoveredId.equals(region.id) || hoveredIndex != region.index || hoveredSub != region.subIndex) {
            hoverTime = 0;
            tooltipText = null;
        }
        // Passing null clears the region to null and the index and sub to -1.
        hoveredRegion = region;
        hoveredId = region == null ? null : region.id;
        hoveredIndex = region == null ? -1 : region.index;
        hoveredSub = region == null ? -1 : region.subIndex;
    }

    /**
     * The region must not be null; the fields are read directly.
     */
    public void setPressed(HitRegion region) { pressedId = region.id; pressedIndex = region.index; pressedSub = region.subIndex; }

    // ---- The names the event editor calls the widgets above by ----

    /** Vertical offset of clipped content; the event editor resets it after each tab. */
    public int clipOffset;

    public static int labelHeight() { return getLineHeight(); }
    public static int label(SpriteBatch batch, String text, int x, int y) { return drawHeaderText(batch, text, x, y); }
    public static int drawLabel(SpriteBatch batch, String text, int x, int y) { return drawHeaderText(batch, text, x, y); }
    public static int drawFieldLabel(SpriteBatch batch, String text, int x, int y) { return drawHeaderText(batch, text, x, y); }
    public static int sectionHeader(int x, int y, int width, SpriteBatch batch, String label) { return drawLabelButton(x, y, width, batch, label); }
    public static int drawSectionHeader(int x, int y, int width, SpriteBatch batch, String label) { return drawLabelButton(x, y, width, batch, label); }
    public static int textWidth(String text) { return measureTextWidth(text); }

    public void setHelp(int index, String id, String text) { setTooltip(index, id, text); }
    public void drawHexSwatch(SpriteBatch batch, String id, int x, int y, int width, int height, String hex, Color fallback, String placeholder) { colorSwatch(batch, id, x, y, width, height, hex, fallback, placeholder); }
    public void button(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String text) { fixedButton(index, x, y, width, height, color, batch, id, text); }
    public boolean iconsAvailable() { return hasFont(); }
    public boolean isPressed() { return wasPressed(); }
    public boolean hasPressed() { return wasPressed(); }
    public boolean isPressed(HitRegion region) { return isSelected(region); }
    public HitRegion hitTest(int x, int y) { return findRegionAt(x, y); }
    public void setHovered(HitRegion region) { setHoverRegion(region); }
    public boolean hasIcons() { return hasFont(); }
    public boolean isFocused(int index, String id) { return isHovered(index, id); }
    public void hitArea(int index, String id, int subIndex, int x, int y, int width, int height) { addRegion(index, id, subIndex, x, y, width, height); }
    public void registerArea(int index, String id, int subIndex, int x, int y, int width, int height) { addRegion(index, id, subIndex, x, y, width, height); }
    public int buttonWidth(int height, String icon, String label) { return computeRowWidth(height, icon, label); }
    public void drawIcon(SpriteBatch batch, String glyph, float centerX, float centerY, int size, Color color) { drawGlyph(batch, glyph, centerX, centerY, size, color); }

    public void textField(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String text, boolean highlighted) { listItem(index, x, y, width, height, batch, id, text, highlighted); }
    public void drawField(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String text, boolean highlighted) { listItem(index, x, y, width, height, batch, id, text, highlighted); }
    public void drawPlainRow(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String text, boolean highlighted) { listItem(index, x, y, width, height, batch, id, text, highlighted); }
    public void drawRow(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String text, boolean highlighted) { listItem(index, x, y, width, height, batch, id, text, highlighted); }
    public void checkbox(int index, int x, int y, int width, int height, SpriteBatch batch, String id, String label, boolean checked) { toggleLine(index, x, y, width, height, batch, id, label, checked); }
    public void drawHighlighted(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String text) { fixedButton(index, x, y, width, height, color, batch, id, text); }
    public void iconButton(int index, int x, int y, int width, int height, Color color, SpriteBatch batch, String id, String icon, String label, boolean enabled) { drawSelectable(index, x, y, width, height, color, batch, id, icon, label, enabled); }
    public void drawCell(SpriteBatch batch, String id, int index, int x, int y, int width, int height, String label, boolean selected, Color selectedColor) { compactButton(batch, id, index, x, y, width, height, label, selected, selectedColor); }
    public void toggleButton(SpriteBatch batch, String id, int index, int x, int y, int width, int height, String label, boolean selected, Color selectedColor) { compactButton(batch, id, index, x, y, width, height, label, selected, selectedColor); }
    public void drawEntry(SpriteBatch batch, String id, int x, int y, int width, int height, String icon, Color iconColor, String label) { button(batch, id, x, y, width, height, icon, iconColor, label); }
    public void drawToggleRow(SpriteBatch batch, String id, int index, int x, int y, int width, int height, String icon, String label, String detail, boolean checked) { toggle(batch, id, index, x, y, width, height, icon, label, detail, checked); }
}

/*
 * Static drawing helpers for flag-editor widgets: buttons, list items, sliders, panels, color
 * swatches, badges, rules and gradients. They are built from UiDraw primitives and its fonts.
 * Widget methods choose colors from their enabled, selected, hovered and pressed flags, apply a
 * small downward offset while pressed, and hand the icon and label to drawLabelled, which centers
 * them as one block. scratchFill, scratchTint and vertexBuf are shared and overwritten on every
 * call, so all drawing must stay on one thread, and no caller may keep those objects between
 * calls.
 */
package app.flag;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.core.Layout;
import app.editor.UiDraw;
import app.core.Align;

public final class UiPainter {
    /**
     * Each themed color is built once, when the class loads, from two hex strings passed to
     * UiDraw.themed.
     */
    public static final Color ink = UiDraw.themed("2d2a25ff", "0f0e0dff");
    public static final Color paper = UiDraw.themed("ddd5c6ff", "b9b3a9ff");
    public static final Color gold = UiDraw.themed("e3b341ff", "e3b341ff");
    public static final Color panel = UiDraw.themed("e4dbcaff", "262422ff");
    public static final Color panelHover = UiDraw.themed("d8ccb6ff", "34312dff");
    public static final Color accent = UiDraw.themed("8f6400ff", "e3b341ff");
    public static final Color highlight = UiDraw.themed("ece5d7ff", "e3dccdff");
    public static final Color danger = UiDraw.themed("9c2a22ff", "ec7a6fff");
    /** The colours above under the names the government designer uses. */
    public static final Color titleAccent = accent, hoverFill = panelHover, fieldFill = panel, dangerColor = danger;
    /** The colours above under the names the flag editor uses. */
    public static final Color red = danger, dark = ink, light = highlight, cream = paper;
    /** Scratch colour of the flag editor's hue bar, overwritten on each use. */
    public static final Color tmpColor = new Color();
    /**
     * Reused instead of allocating per frame; any method that writes these overwrites values an
     * earlier call may still hold.
     */
    public static final Color scratchFill = new Color();
    public static final Color scratchTint = new Color();
    // Four vertices of five floats each: x, y, packed color, u, v.
    public static final float[] vertexBuf = new float[20];

    /**
     * Draws an accent disc with an outline and a check icon, shifted so its center sits up and to
     * the left of the given point.
     */
    public static void drawBadge(SpriteBatch spriteBatch, int x, int y) {
        float radius = Math.max(UiDraw.dpFloat(8.0f), lineHeightSmall() * 0.42f);
        // Example: a radius of 10 gives an offset of 3.5, so the center is at x - 3.5, y + 3.5;
        // the icon is round(15) = 15 pixels wide with a half-size of 7.5.
        float offset = 0.35f * radius;
        float centerX = x - offset;
        float centerY = y + offset;
        // The outline disc is drawn first and 1.5dp larger, so the accent disc on top leaves a
        // thin ring of it showing.
        drawCircle(centerX, centerY, radius + UiDraw.dpFloat(1.5f), UiDraw.outlineColor, spriteBatch);
        drawCircle(centerX, centerY, radius, accent, spriteBatch);
        int iconSize = Math.round(radius * 1.5f);
        int icon = ImageAssets.checkIcon;
        float half = iconSize / 2.0f;
        drawIconFrame(spriteBatch, icon, Math.round(centerX - half), Math.round(centerY - half), iconSize, UiDraw.isDarkTheme() ? UiDraw.onAccentColorDark : UiDraw.onAccentColor);
    }

    /**
     * Full 360-degree arc with an inner radius of 0, which gives a filled disc.
     */
    public static void drawCircle(float x, float y, float radius, Color color, SpriteBatch spriteBatch) {
        UiDraw.drawArc(x, y, radius, 0.0f, 0.0f, 360.0f, color, spriteBatch);
    }

    /**
     * Same arc with a non-zero inner radius, which draws only the ring between the two radii.
     */
    public static void drawCircleOutline(float x, float y, float outerRadius, float innerRadius, Color color, SpriteBatch spriteBatch) {
        UiDraw.drawArc(x, y, outerRadius, innerRadius, 0.0f, 360.0f, color, spriteBatch);
    }

    /**
     * The top and bottom strips span the full width, and the side strips fill only the height
     * between them, so no corner pixel is painted twice. This matters for translucent colors.
     * Example: 100 by 40 with thickness 2 gives strips at y and y + 38 and sides from y + 2 with
     * height 36.
     */
    /** Fills of an available course row in the governments editor, plain and hovered. */
    public static final Color courseOpen = panel;
    public static final Color courseOpenHover = panelHover;

    public static void drawBorder(int x, int y, int width, int height, int thickness, Color color, SpriteBatch spriteBatch) {
        drawFrame(x, y, width, height, thickness, color, spriteBatch);
    }

    /** A section title in the accent colour over a rule along the bottom of its row. */
    public static void drawSectionHeader(int x, int y, int width, int height, SpriteBatch spriteBatch, String text) {
        drawTruncatedText(x, y, width, height, spriteBatch, text == null ? "" : text.toUpperCase(java.util.Locale.ROOT));
        fillRect(spriteBatch, x, y + height - Math.max(1, UiDraw.scaled(1)), width, Math.max(1, UiDraw.scaled(1)), accent);
    }

    public static void drawFrame(int x, int y, int width, int height, int thickness, Color color, SpriteBatch spriteBatch) {
        fillRect(spriteBatch, x, y, width, thickness, color);
        fillRect(spriteBatch, x, (y + height) - thickness, width, thickness, color);
        // When height is at most twice the thickness, innerHeight is zero or less and fillRect
        // skips the side strips.
        int innerY = y + thickness;
        int innerHeight = height - (thickness * 2);
        fillRect(spriteBatch, x, innerY, thickness, innerHeight, color);
        fillRect(spriteBatch, (x + width) - thickness, innerY, thickness, innerHeight, color);
    }

    /**
     * Builds one quad from four corner colors so the colors blend across it, drawn with the
     * one-pixel pixelImage texture.
     */
    public static void drawGradientQuad(SpriteBatch spriteBatch, float x, float y, float width, float height, Color bottomLeft, Color bottomRight, Color topRight, Color topLeft) {
        LazyTexture image = ImageManager.getImage(ImageAssets.pixelImage);
        // Must run before reading image.texture, which is used directly below.
        image.ensureLoaded();
        Texture texture = image.texture;
        // Corners go bottom-left, bottom-right, top-right, top-left, each five floats later than
        // the last (offsets 0, 5, 10, 15).
        int offset = writeVertex(x, y, 0, bottomLeft.toFloatBits());
        offset = writeVertex(x + width, y, offset, bottomRight.toFloatBits());
        offset = writeVertex(x + width, y + height, offset, topRight.toFloatBits());
        writeVertex(x, y + height, offset, topLeft.toFloatBits());
        // Passes 20 floats, four vertices of five floats each, from the shared buffer.
        spriteBatch.draw(texture, vertexBuf, 0, 4 * 5);
    }

    /**
     * Draws the icon square at (x, y) with the given color, then calls H with Color.WHITE.
     */
    public static void drawIconFrame(SpriteBatch spriteBatch, int icon, int x, int y, int size, Color color) {
        Layout.icon(icon, color, spriteBatch, icon).drawAtSize(spriteBatch, x, y, size, size);
        spriteBatch.setColor(Color.WHITE);
    }

    /**
     * All three line-height helpers use the loaded font's line height rounded up. Before the font
     * exists they fall back to density times a base size times uiScale; the bases are 23, 18 and
     * 14.
     */
    public static int lineHeightLarge() {
        BitmapFont bitmapFont = UiDraw.largeFont;
        if (bitmapFont != null) {
            return (int) Math.ceil(bitmapFont.getLineHeight());
        }
        // Example: density 2 and uiScale 1.5 give round(2 * 23 * 1.5) = 69.
        return Math.round(UiDraw.density * 23.0f * UiDraw.uiScale);
    }

    public static int lineHeightMedium() {
        BitmapFont bitmapFont = UiDraw.mediumFont;
        if (bitmapFont != null) {
            return (int) Math.ceil(bitmapFont.getLineHeight());
        }
        return Math.round(UiDraw.density * 18.0f * UiDraw.uiScale);
    }

    public static int lineHeightSmall() {
        BitmapFont bitmapFont = UiDraw.smallFont;
        if (bitmapFont != null) {
            return (int) Math.ceil(bitmapFont.getLineHeight());
        }
        return Math.round(UiDraw.density * 14.0f * UiDraw.uiScale);
    }

    /**
     * Draws a centered horizontal bar, plus a vertical bar of the same length when plus is true.
     */
    public static void drawPlusMinus(SpriteBatch spriteBatch, Rect rect, boolean plus, Color color) {
        // Example: a 40 by 32 rect gives min 32 / 4 = 8, so with dp(5) at 5 the bars are 16 long;
        // small rects never go below the 5dp floor.
        int halfLength = Math.max(UiDraw.dp(5), Math.min(rect.width, rect.height) / 4);
        int thickness = Math.max(2, UiDraw.dp(2));
        int centerX = rect.width / 2 + rect.x;
        int centerY = rect.height / 2 + rect.y;
        int halfThickness = thickness / 2;
        int length = halfLength * 2;
        fillRect(spriteBatch, centerX - halfLength, centerY - halfThickness, length, thickness, color);
        if (plus) {
            // The vertical bar turns the minus into a plus.
            fillRect(spriteBatch, centerX - halfThickness, centerY - halfLength, thickness, length, color);
        }
    }

    /**
     * Draws a rounded, bevelled button with a centered label. Pressing moves everything down by
     * 2dp, but only when enabled.
     */
    public static void drawButton(SpriteBatch spriteBatch, Rect rect, String str, Color color, boolean enabled, boolean hovered, boolean pressed) {
        int offsetY = 0;
        if (pressed && enabled) {
            offsetY = UiDraw.dp(2);
        }
        // Disabled buttons ignore the given color and take UiDraw.disabledButtonColor, and the
        // bevel strength drops to 0.5.
        Color fill = enabled ? color : UiDraw.disabledButtonColor;
        int y = rect.y + offsetY;
        UiDraw.drawRoundedRect(spriteBatch, rect.x, y, rect.width, rect.height, fill, UiDraw.shadowColor, UiDraw.dp(2));
        UiDraw.drawBevel(enabled ? 1.0f : 0.5f, rect.x, y, rect.width, rect.height, UiDraw.cornerRadius(UiDraw.dp(2)), fill, spriteBatch);
        // The darkening overlay is inset 2dp on every side, so the rounded edge and bevel stay
        // visible; pressed darkens more (alpha 0.18) than hover (0.1).
        if (hovered && enabled) {
            Color overlay = scratchFill;
            overlay.set(0.0f, 0.0f, 0.0f, pressed ? 0.18f : 0.1f);
            int overlayX = rect.x + UiDraw.dp(2);
            int overlayY = rect.y + offsetY + UiDraw.dp(2);
            fillRect(spriteBatch, overlayX, overlayY, rect.width - UiDraw.dp(4), rect.height - UiDraw.dp(4), overlay);
        }
        // scratchTint is set from onAccentColor on every call, so the alpha cut for a disabled
        // button does not carry over to the next button.
        Color textColor = scratchTint;
        textColor.set(UiDraw.onAccentColor);
        if (!enabled) {
            textColor.a *= 0.55f;
        }
        drawLabelled(spriteBatch, rect, offsetY, str, null, -1, textColor, UiDraw.mediumFont);
    }

    /**
     * Draws one line of small header text cut to fit, followed by a horizontal rule across the
     * rest of the width; nothing is drawn while smallFont is null.
     */
    public static void drawTruncatedText(int x, int y, int width, int height, SpriteBatch spriteBatch, String str) {
        BitmapFont bitmapFont = UiDraw.smallFont;
        if (bitmapFont != null) {
            // Keeps 24dp free so the rule below has room.
            String text = UiDraw.ellipsize(bitmapFont, str, width - UiDraw.dp(24), "...");
            UiDraw.drawHeaderText(x, UiDraw.centeredTextY(UiDraw.smallFont, y, height), UiDraw.lineStrongColor, spriteBatch, text);
            // The rule starts 10dp after the text and is drawn only if that point is still left of
            // the right edge.
            int textEnd = UiDraw.textWidth(UiDraw.smallFont, text) + x;
            int lineStart = UiDraw.dp(10) + textEnd;
            int lineEnd = x + width;
            if (lineStart < lineEnd) {
                // A rule fills the space after the text.
                fillRect(spriteBatch, lineStart, height / 2 + y, lineEnd - lineStart, Math.max(1, UiDraw.dp(1)), UiDraw.lineColor);
            }
        }
    }

    /**
     * Draws a list row with an icon and a label. Pressing shifts it down 1dp, and the fill is
     * chosen by selected first, then hovered, then plain panel.
     */
    public static void drawListItem(SpriteBatch spriteBatch, Rect rect, String str, TextureRegion region, int icon, boolean selected, boolean hovered, boolean pressed) {
        int offsetY;
        Color color;
        if (pressed) {
            offsetY = UiDraw.dp(1);
        } else {
            offsetY = 0;
        }
        if (selected) {
            color = UiDraw.selectedItemFill;
        } else if (hovered) {
            color = panelHover;
        } else {
            color = panel;
        }
        fillRect(spriteBatch, rect.x, rect.y + offsetY, rect.width, rect.height, color);
        if (selected) {
            UiDraw.drawBevel(1.0f, rect.x, rect.y + offsetY, rect.width, rect.height, UiDraw.cornerRadius(UiDraw.dp(2)), color, spriteBatch);
        }
        Color textColor = selected ? UiDraw.onAccentColor : UiDraw.textColor;
        // The stacked layout needs a non-empty label; otherwise, or when the row is too short,
        // drawLabelled lays the row out side by side.
        if (str != null && !str.isEmpty() && UiDraw.smallFont != null) {
            int height = rect.height;
            int lineHeight = lineHeightSmall();
            // Tall items stack the icon and the label vertically.
            if (height >= UiDraw.dp(34) + lineHeight) {
                int minIconSize = UiDraw.dp(16);
                int maxIconSize = UiDraw.dp(26);
                // Icon size is derived from the height left after one small line, kept between
                // 16dp and 26dp by Layout.clampDifferenceAlt.
                int iconSize = Layout.clampDifferenceAlt(20, rect.height - lineHeightSmall(), maxIconSize, minIconSize);
                int gap = UiDraw.dp(4);
                // The block being centered vertically is icon, gap and the font's cap height, so
                // the label sits 4dp under the icon.
                int contentHeight = Math.round(UiDraw.smallFont.getCapHeight()) + (iconSize + gap);
                int top = rect.y + offsetY;
                int iconY = Align.center(rect.height, contentHeight, 2, top);
                int iconX = Align.center(rect.width, iconSize, 2, rect.x);
                // A region takes precedence over an icon index, and a negative index means no
                // icon; the label position does not change if nothing is drawn.
                if (region != null) {
                    drawRegionTexture(spriteBatch, region, iconX, iconY, iconSize, iconSize, textColor);
                } else if (icon >= 0) {
                    drawIconFrame(spriteBatch, icon, iconX, iconY, iconSize, textColor);
                }
                // The label gets the full row width minus 8dp, then is centered by its measured
                // width.
                String text = UiDraw.fitText(UiDraw.smallFont, str, rect.width - UiDraw.dp(8));
                int textWidth = measureText(UiDraw.smallFont, text);
                UiDraw.drawSmallText(Align.center(rect.width, textWidth, 2, rect.x), iconY + iconSize + gap, textColor, spriteBatch, text);
                return;
            }
        }
        drawLabelled(spriteBatch, rect, offsetY, str, region, icon, textColor, UiDraw.smallFont);
    }

    /**
     * Lays out an optional icon and an optional label side by side, centered together. The icon
     * comes from the region, or from the icon index when the region is null and the index is 0 or
     * more. Nothing is drawn when the font is null.
     */
    public static void drawLabelled(SpriteBatch spriteBatch, Rect rect, int offsetY, String str, TextureRegion region, int icon, Color color, BitmapFont bitmapFont) {
        boolean hasText;
        String text;
        int iconSize;
        if (bitmapFont != null) {
            boolean hasIcon = true;
            if (region == null && icon < 0) {
                hasIcon = false;
            }
            if (str == null || str.isEmpty()) {
                hasText = false;
            } else {
                hasText = true;
            }
            // The icon size follows the rect height, bounded between 12dp and 20dp by
            // Layout.clampDifferenceAlt; with no icon it takes no space.
            if (hasIcon) {
                int minIconSize = UiDraw.dp(12);
                iconSize = Layout.clampDifferenceAlt(14, rect.height, UiDraw.dp(20), minIconSize);
            } else {
                iconSize = 0;
            }
            // The 7dp gap exists only when both icon and text are present, so a lone icon or lone
            // label is centered exactly.
            int gap = (!hasIcon || !hasText) ? 0 : UiDraw.dp(7);
            // Example with dp(1) = 1: width 200 and a 20-pixel icon leave 164, and the text is
            // fitted to 164 - 7 = 157; very narrow rects still get at least 10dp.
            int available = (rect.width - UiDraw.dp(16)) - iconSize;
            if (hasText) {
                text = UiDraw.fitText(bitmapFont, str, Math.max(UiDraw.dp(10), available - gap));
            } else {
                text = "";
            }
            // Icon and text are centered together as one block.
            int left = Align.center(rect.width, iconSize + gap + measureText(bitmapFont, text), 2, rect.x);
            if (hasIcon) {
                // The icon is centered on the rect's height, with the pressed offset,
                // independently of the text baseline.
                int iconY = Align.center(rect.height, iconSize, 2, rect.y + offsetY);
                if (region != null) {
                    drawRegionTexture(spriteBatch, region, left, iconY, iconSize, iconSize, color);
                } else {
                    drawIconFrame(spriteBatch, icon, left, iconY, iconSize, color);
                }
            }
            if (hasText) {
                int textY = UiDraw.centeredTextY(bitmapFont, rect.y + offsetY, rect.height);
                int textX = left + iconSize + gap;
                // Only the small font is drawn through drawSmallText; any other font goes through
                // drawText.
                if (bitmapFont == UiDraw.smallFont) {
                    UiDraw.drawSmallText(textX, textY, color, spriteBatch, text);
                } else {
                    UiDraw.drawText(textX, textY, color, spriteBatch, text);
                }
            }
        }
    }

    /**
     * Fills the rect, then for a selected panel adds an accent frame at least 2 pixels thick.
     */
    public static void drawPanel(SpriteBatch spriteBatch, Rect rect, boolean selected, boolean hovered) {
        fillRect(spriteBatch, rect.x, rect.y, rect.width, rect.height, hovered ? panelHover : panel);
        if (selected) {
            drawFrame(rect.x, rect.y, rect.width, rect.height, Math.max(2, UiDraw.dp(2)), accent, spriteBatch);
        }
    }

    /**
     * Draws the region stretched to the given box, with H called with color before the draw and
     * with Color.WHITE after it; a null region draws nothing.
     */
    public static void drawRegionTexture(SpriteBatch spriteBatch, TextureRegion region, int x, int y, int width, int height, Color color) {
        if (region != null) {
            spriteBatch.setColor(color);
            spriteBatch.draw(region, x, y, width, height);
            spriteBatch.setColor(Color.WHITE);
        }
    }

    /**
     * Draws a bordered option cell with a label and an optional region. The border is thicker and
     * accent-colored when selected, and the background is filled only when selected or hovered
     * while enabled.
     */
    // The names the flag editor calls some helpers below by.
    public static void drawButton(SpriteBatch spriteBatch, Rect rect, String str, TextureRegion region, Color color, boolean enabled, boolean selected, boolean hovered, boolean pressed) {
        drawSlider(spriteBatch, rect, str, region, color, enabled, selected, hovered, pressed);
    }

    public static void drawAvatar(SpriteBatch spriteBatch, Rect rect, int rgba, boolean selected, boolean hovered) {
        drawColorSwatch(spriteBatch, rect, rgba, selected, hovered);
    }

    public static void drawCross(SpriteBatch spriteBatch, Rect rect, boolean plus, Color color) {
        drawPlusMinus(spriteBatch, rect, plus, color);
    }

    public static void drawTextureRegion(SpriteBatch spriteBatch, int icon, int x, int y, int size, Color color) {
        drawIconFrame(spriteBatch, icon, x, y, size, color);
    }

    public static void drawTextureRegion(SpriteBatch spriteBatch, Texture texture, int x, int y, int width, int height) {
        drawTexture(spriteBatch, texture, x, y, width, height);
    }

    public static int lineHeight() {
        return lineHeightMedium();
    }

    public static int textWidth(BitmapFont bitmapFont, String str) {
        return measureText(bitmapFont, str);
    }

    public static void drawSlider(SpriteBatch spriteBatch, Rect rect, String str, TextureRegion region, Color color, boolean enabled, boolean selected, boolean hovered, boolean pressed) {
        int offsetY;
        Color borderColor;
        int thickness;
        if (pressed && enabled) {
            offsetY = UiDraw.dp(1);
        } else {
            offsetY = 0;
        }
        // Unselected, unhovered cells draw no background, so whatever is behind them shows through
        // the frame.
        if (selected) {
            fillRect(spriteBatch, rect.x, rect.y + offsetY, rect.width, rect.height, UiDraw.selectedFill);
        } else if (hovered && enabled) {
            fillRect(spriteBatch, rect.x, rect.y + offsetY, rect.width, rect.height, UiDraw.hoverFill);
        }
        // Math.max keeps lines at least one pixel thick on low-density screens where dp(1) could
        // round to 0.
        int thinThickness = Math.max(1, UiDraw.dp(1));
        if (selected) {
            borderColor = accent;
        } else if (hovered && enabled) {
            borderColor = UiDraw.lineStrongColor;
        } else {
            borderColor = UiDraw.lineColor;
        }
        if (selected) {
            thickness = Math.max(2, UiDraw.dp(2));
        } else {
            thickness = thinThickness;
        }
        drawFrame(rect.x, rect.y + offsetY, rect.width, rect.height, thickness, borderColor, spriteBatch);
        Color textColor = scratchTint;
        // A null color falls back to UiDraw.textColor, and a disabled cell always uses the
        // disabled text color whatever was passed.
        textColor.set(color != null ? color : UiDraw.textColor);
        if (!enabled) {
            textColor.set(UiDraw.disabledTextColor);
        }
        drawLabelled(spriteBatch, rect, offsetY, str, region, -1, textColor, UiDraw.smallFont);
    }

    /**
     * Skips zero or negative sizes; drawFrame and the rule in drawTruncatedText rely on this when
     * their computed sizes collapse.
     */
    public static void fillRect(SpriteBatch spriteBatch, int x, int y, int width, int height, Color color) {
        if (width > 0 && height > 0) {
            UiDraw.fillRect(spriteBatch, x, y, width, height, color);
        }
    }

    /**
     * Draws the whole texture, scaled into the given box; a null texture draws nothing.
     */
    public static void drawTexture(SpriteBatch spriteBatch, Texture texture, int x, int y, int width, int height) {
        if (texture == null) {
            return;
        }
        spriteBatch.setColor(Color.WHITE);
        // The source rectangle starts at 0, 0 and takes its size from texture.i, so the full image
        // is used.
        spriteBatch.draw(texture, x, y, width, height, 0, 0, texture.getTextureData().getWidth(), texture.getTextureData().getHeight(), false, true);
    }

    /**
     * Draws a round swatch of an RGBA8888 color, with a theme-dependent rim and an accent ring
     * when selected.
     */
    public static void drawSwatch(SpriteBatch spriteBatch, Rect rect, int rgba, boolean selected, boolean hovered) {
        drawColorSwatch(spriteBatch, rect, rgba, selected, hovered);
    }

    public static void drawColorSwatch(SpriteBatch spriteBatch, Rect rect, int rgba, boolean selected, boolean hovered) {
        float centerX = rect.x + rect.width / 2.0f;
        float centerY = rect.y + rect.height / 2.0f;
        // The 2.5dp margin leaves room for the hover growth of 1dp and the selection ring drawn
        // outside the disc.
        float radius = Math.min(rect.width, rect.height) / 2.0f - UiDraw.dpFloat(2.5f);
        if (hovered && !selected) {
            radius = UiDraw.dpFloat(1.0f) + radius;
        }
        // The ring runs from radius + 1.5dp to radius + 3.5dp, leaving a 1.5dp gap around the
        // disc.
        if (selected) {
            drawCircleOutline(centerX, centerY, UiDraw.dpFloat(3.5f) + radius, UiDraw.dpFloat(1.5f) + radius, accent, spriteBatch);
        }
        Color fill = scratchFill;
        fill.set(rgba);
        // Alpha is forced to 1 so translucent colors still show as a solid disc.
        fill.a = 1.0f;
        drawCircle(centerX, centerY, radius, fill, spriteBatch);
        boolean dark = UiDraw.isDarkTheme();
        Color rim = scratchTint;
        // A faint rim keeps the swatch visible against a similar background.
        if (dark) {
            rim.set(1.0f, 1.0f, 1.0f, 0.22f);
        } else {
            rim.set(0.0f, 0.0f, 0.0f, 0.22f);
        }
        // The rim is a ring at least one pixel wide just inside the disc edge, white in the dark
        // theme and black otherwise, both at alpha 0.22.
        drawCircleOutline(centerX, centerY, radius, radius - Math.max(1.0f, UiDraw.dpFloat(1.0f)), rim, spriteBatch);
    }

    /**
     * Returns the rounded-up width of the string in the given font, using the shared
     * UiDraw.glyphLayout; a null font, null string or empty string gives 0.
     */
    public static int measureText(BitmapFont bitmapFont, String str) {
        if (bitmapFont == null || str == null) {
            return 0;
        }
        if (str.isEmpty()) {
            return 0;
        }
        GlyphLayout glyphLayout = UiDraw.glyphLayout;
        // The shared layout is overwritten here, so a caller must not rely on its earlier
        // contents.
        glyphLayout.setText(bitmapFont, str);
        return (int) Math.ceil(glyphLayout.width);
    }

    /**
     * Writes one vertex into vertexBuf and returns the offset of the next vertex, five floats
     * later.
     */
    public static int writeVertex(float x, float y, int offset, float packedColor) {
        float[] buffer = vertexBuf;
        buffer[offset] = x;
        buffer[offset + 1] = y;
        buffer[offset + 2] = packedColor;
        // Every vertex gets u and v of 0.5, so the whole quad samples the middle of the one-pixel
        // texture and only the vertex colors vary.
        buffer[offset + 3] = 0.5f;
        buffer[offset + 4] = 0.5f;
        return offset + 5;
    }

    /**
     * Integer rectangle whose right and bottom edges are exclusive, as used by maxX, maxY and
     * contains.
     */
    public static final class Rect {
        public int height;
        public int width;
        public int x;
        public int y;

        public final int maxY() {
            return this.y + this.height;
        }

        /**
         * Half-open test: a point on maxX or maxY is outside, and a rect with zero or negative
         * width or height contains nothing.
         */
        public final boolean contains(int px, int py) {
            return this.width > 0 && this.height > 0 && px >= this.x && px < this.maxX() && py >= this.y && py < this.maxY();
        }

        public final int maxX() {
            return this.x + this.width;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}

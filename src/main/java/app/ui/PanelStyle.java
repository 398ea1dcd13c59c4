/*
 * Shared drawing helpers for UI panels: theme colors, font metrics with fallbacks for when no font
 * is loaded, and rectangles, borders and icons drawn by stretching ImageAssets.pixelImage or a
 * resolved texture. Every helper that calls H with a color calls it again with Color.WHITE before
 * returning, so the helpers can be chained. ButtonRow lays out labelled buttons across a fixed
 * width. Each RowButton folds the owner's levelIndex into a band to decide which button is
 * selected, and writes a new level back when a different button is pressed.
 */
package app.ui;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.UiDraw;
import app.game.HapticManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

public final class PanelStyle {
    /**
     * Scratch colors reused by drawBorderedBox and RowButton.draw; each use overwrites them, so a
     * value read from here is only good until the next dimmed draw.
     */
    public static final Color tempColor = new Color();
    public static final Color tempColor2 = new Color();
    
    /**
     * Each theme color is built by UiDraw.themeColor from a pair of hex strings; which one applies
     * is decided there.
     */
    public static final Color accentColor = UiDraw.themeColor("b8860bff", "d9a72eff");
    public static final Color lightBackground = UiDraw.themeColor("fbf1d6ff", "2c2718ff");
    public static final Color darkBackground = UiDraw.themeColor("3a342aff", "8f8a80ff");
    /**
     * These hold the same Color objects UiDraw.panelBackground and panelBorder referenced at class
     * initialisation; mutating those objects shows here, but reassigning the UiDraw fields later
     * does not.
     */
    public static final Color bodyColor = UiDraw.panelBackground;
    public static final Color borderColor = UiDraw.panelBorder;
    public static final Color mutedColor = UiDraw.themeColor("7d7262ff", "9c968aff");

    /**
     * Rounds the medium font's cap height, falling back to scaled(10) when that font is null; the
     * small variant falls back to scaled(7).
     */
    public static int getLargeCapHeight() {
        return UiDraw.mediumFont != null ? Math.round(UiDraw.mediumFont.getCapHeight()) : UiDraw.scaled(10);
    }

    public static int getSmallCapHeight() {
        return UiDraw.smallFont != null ? Math.round(UiDraw.smallFont.getCapHeight()) : UiDraw.scaled(7);
    }

    /**
     * Only the first character is uppercased; null and empty input come back as given, and if the
     * first character is unchanged by toUpperCase the same instance is returned, so "Army" is
     * returned as is while "army" becomes "Army".
     */
    public static String capitalize(String raw) {
        if (raw != null && !raw.isEmpty()) {
            char first = Character.toUpperCase(raw.charAt(0));
            return first == raw.charAt(0) ? raw : first + raw.substring(1);
        } else {
            return raw;
        }
    }

    /**
     * A selected box gets the light fill and an accent border at least 2 thick; otherwise it gets
     * the body fill, an optional overlay dim and a border at least 1 thick.
     */
    public static void drawBorderedBox(float darkenAlpha, int x, int y, int width, int height,
                                       SpriteBatch batch, boolean selected) {
        if (selected) {
            fillRegion(batch, x, y, width, height, lightBackground);
            drawBorder(x, y, width, height, Math.max(2, UiDraw.scaled(2)),
                    accentColor, batch);
        } else {
            fillRegion(batch, x, y, width, height, bodyColor);
            // Values at or below 0.01 skip the dim pass.
            if (darkenAlpha > 0.01f) {
                tempColor.set(UiDraw.overlayColor);
                // The overlay's own alpha is scaled by darkenAlpha clamped to 1: overlay alpha 0.6
                // with darkenAlpha 0.5 gives 0.3, while darkenAlpha 2 keeps the full 0.6.
                tempColor.a *= Math.min(1.0f, darkenAlpha);
                fillRegion(batch, x, y, width, height, tempColor);
            }

            drawBorder(x, y, width, height, Math.max(1, UiDraw.scaled(1)),
                    borderColor, batch);
        }
    }

    /**
     * Zero or negative sizes draw nothing and leave the batch untouched.
     */
    public static void fillRegion(SpriteBatch batch, int x, int y, int width, int height, Color color) {
        if (width > 0 && height > 0) {
            batch.setColor(color);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Draws four strips of thickness size: full-width ones at y and at y + height - size, and side
     * strips between them only, height - 2 * size tall, so corners are covered once. For a 100x40
     * box with size 2, the sides are 2x36 starting at y + 2.
     */
    public static void drawBorder(int x, int y, int width, int height, int size, Color color,
                                  SpriteBatch batch) {
        if (width > 0 && height > 0 && size > 0) {
            batch.setColor(color);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, size);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y + height - size, width, size);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y + size, size, height - size * 2);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + width - size, y + size, size, height - size * 2);
            batch.setColor(Color.WHITE);
        }
    }

    public static void drawScaledIcon(SpriteBatch batch, int imageId, int x, int y, int size, Color iconColor) {
        // A negative imageId, a non-positive size, a null texture or a texture with no width or
        // height draws nothing.
        if (imageId >= 0 && size > 0) {
            LazyTexture texture = ImageManager.getResolved(imageId);
            if (texture != null) {
                texture.ensureLoaded();
                float iconWidth = texture.width;
                texture.ensureLoaded();
                float iconHeight = texture.height;
                if (!(iconWidth <= 0.0F) && !(iconHeight <= 0.0F)) {
                    // The smaller ratio fits the icon inside a size-by-size square while keeping
                    // its aspect: a 64x32 texture with size 24 scales by 0.375 to 24x12, with
                    // horizontal offset (24 - 24) / 2 = 0 and vertical placement from
                    // Align.center.
                    float scale = Math.min((float) size / iconWidth, (float) size / iconHeight);
                    int drawWidth = Math.round(iconWidth * scale);
                    int drawHeight = Math.round(iconHeight * scale);
                    int drawX = x + (size - drawWidth) / 2;
                    int drawY = Align.center(size, drawHeight, 2, y);
                    // The tint comes from UiDraw.tintFor, which also gets the image id, not from
                    // iconColor directly.
                    batch.setColor(UiDraw.tintFor(iconColor, imageId));
                    texture.drawAtSize(batch, drawX, drawY, drawWidth, drawHeight);
                    batch.setColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Subtracting 0.01 before ceil keeps a height such as 18.004 at 18 instead of 19, while 18.5
     * still becomes 19. Without a font the height is density * 22 * uiScale, rounded, for example
     * 44 at density 2 and uiScale 1. The medium and small variants use 18 and 14.
     */
    public static int getLargeLineHeight() {
        return UiDraw.largeFont != null ? (int) Math.ceil(UiDraw.largeFont.getLineHeight() - 0.01F) : Math.round(UiDraw.density * 22.0F * UiDraw.uiScale);
    }

    public static int getMediumLineHeight() {
        return UiDraw.mediumFont != null ? (int) Math.ceil(UiDraw.mediumFont.getLineHeight() - 0.01F) : Math.round(UiDraw.density * 18.0F * UiDraw.uiScale);
    }

    public static int getSmallLineHeight() {
        return UiDraw.smallFont != null ? (int) Math.ceil(UiDraw.smallFont.getLineHeight() - 0.01F) : Math.round(UiDraw.density * 14.0F * UiDraw.uiScale);
    }

    /**
     * uiScale above 1 is applied at 70 percent on top of scaled: uiScale 2 gives a factor of 1.7,
     * and any uiScale at or below 1 gives exactly 1.
     */
    public static int scaleForUi(int dimension) {
        float sizeFactor = 1.0f + (Math.max(1.0f, UiDraw.uiScale) - 1.0f) * 0.7f;
        return Math.round(sizeFactor * UiDraw.scaled(dimension));
    }

    /**
     * Measures through the shared UiDraw.glyphLayout, which this call overwrites, and truncates
     * the width to an int. A null font or text measures as 0.
     */
    public static int measureTextWidth(BitmapFont font, String text) {
        if (font != null && text != null) {
            UiDraw.glyphLayout.setText(font, text);
            return (int) UiDraw.glyphLayout.width;
        } else {
            return 0;
        }
    }

    /**
     * A row of labelled buttons that fills exactly width from x; its inner RowButtons read the
     * owner and both selection colors when they act and draw.
     */
    public static final class ButtonRow {
        public final ButtonRow.RowButton[] buttons;
        public final OwnerHolder owner;
        public final Color selectedColor;
        public final Color selectedTextColor;

        // Обычный конструктор с двумя цветами
        public ButtonRow(int x, int y, int width, int height, String[] labels,
                         final OwnerHolder owner,
                         Color selectedColor, Color selectedTextColor) {
            this.owner = owner;
            this.selectedColor = selectedColor;
            this.selectedTextColor = selectedTextColor;
            this.buttons = new RowButton[labels.length];
            int[] buttonWidths = new int[labels.length];
            int totalNaturalWidth = 0;

            int buttonIndex;
            for (buttonIndex = 0; buttonIndex < labels.length; ++buttonIndex) {
                BitmapFont font = UiDraw.mediumFont;
                int textWidth = font != null
                        ? UiDraw.measureText(font, labels[buttonIndex])
                        : UiDraw.scaled(30);
                // Natural width is the label's text width, or scaled(30) when no medium font is
                // loaded, plus scaled(16) of padding.
                buttonWidths[buttonIndex] = UiDraw.scaled(16) + textWidth;
                totalNaturalWidth += buttonWidths[buttonIndex];
            }

            // оставшаяся ширина, делится между кнопками
            buttonIndex = width - totalNaturalWidth;

            // buttonWidth is the running left edge of the next button, starting at x.
            for (int buttonWidth = x, i = 0; i < labels.length; ++i) {
                int buttonRowWidth;
                // When the labels fit, the spare width is shared evenly and the remainder goes one
                // unit each to the first buttons: spare 10 over 3 buttons adds 4, 3 and 3.
                if (buttonIndex >= 0) {
                    buttonRowWidth =
                            buttonWidths[i]
                                    + (buttonIndex / labels.length
                                    + (i < buttonIndex % labels.length ? 1 : 0));
                } else {
                    // When they don't fit, each button gets a share of width proportional to its
                    // natural width, never less than scaled(24).
                    buttonRowWidth =
                            Math.max(
                                    UiDraw.scaled(24),
                                    Math.round(
                                            (float) buttonWidths[i] / (float) totalNaturalWidth
                                                    * (float) width));
                }

                // The last button takes whatever is left up to x + width, so the row always ends
                // exactly there, absorbing rounding and minimum-width differences.
                if (i == labels.length - 1) {
                    buttonRowWidth = x + width - buttonWidth;
                }

                this.buttons[i] =
                        new RowButton(buttonWidth, y, buttonRowWidth, height, i, labels[i]);
                buttonWidth += buttonRowWidth;
            }
        }

        public final class RowButton extends BaseActor {
            public final String label;
            public final int index;

            public RowButton(int xx, int yy, int ww, int hh, int index, String label) {
                super(xx, yy, ww, hh, true, true);
                this.index = index;
                this.label = label;
            }

            @Override
            public final void act() {
                if (interactive) {
                    // levelIndex is folded into a band (100 and above to 2, 10 to 99 to 1, lower
                    // to 0) and compared with this button's index. Pressing the already selected
                    // button does nothing, not even the click sound.
                    int currentIndexx =
                            owner.outer.levelIndex >= 100
                                    ? 2
                                    : (owner.outer.levelIndex >= 10 ? 1 : 0);
                    if (currentIndexx != index) {
                        SoundManager.player()
                                .play(SoundManager.SoundEffect.BUTTON_CLICK);
                        HapticManager.getInstance().vibrate(4);
                        ResourceCost outer = owner.outer;
                        // The new level comes from ResourceCost.levels at this button's index, and
                        // refresh runs only after it is stored.
                        outer.levelIndex = ResourceCost.levels[index];
                        outer.refresh();
                    }
                }
            }

            @Override
            public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
                if (visible) {
                    int rx = x + offsetX;
                    int ry = y + offsetY;
                    int rw = width;
                    int rh = height;
                    // The same banding as in act picks the selected button, so a levelIndex of 25
                    // selects index 1.
                    int currentLevelIndex =
                            owner.outer.levelIndex >= 100
                                    ? 2
                                    : (owner.outer.levelIndex >= 10 ? 1 : 0);
                    boolean isSelected = currentLevelIndex == index;

                    if (isSelected) {
                        PanelStyle.fillRegion(batch, rx, ry, rw, rh, selectedColor);
                    } else {
                        PanelStyle.fillRegion(batch, rx, ry, rw, rh,
                                UiDraw.separatorColor);
                        // Unselected buttons are dimmed by the overlay alpha times the larger of
                        // getAnimatedValue() and animValue, using the shared tempColor.
                        float hover = Math.max(getAnimatedValue(), animValue);
                        if (hover > 0.01F) {
                            PanelStyle.tempColor.set(UiDraw.overlayColor);
                            PanelStyle.tempColor.a *= hover;
                            PanelStyle.fillRegion(batch, rx, ry, rw, rh,
                                    PanelStyle.tempColor);
                        }
                    }

                    Color frameColorLocal = UiDraw.frameColor;
                    PanelStyle.drawBorder(
                            rx, ry, rw, rh,
                            Math.max(1, UiDraw.scaled(1)),
                            frameColorLocal,
                            batch
                    );

                    int textMaxW = rw - UiDraw.scaled(8);

                    if (isSelected) {
                        UiDraw.drawCenteredText(
                                batch,
                                label,
                                rx + rw / 2,
                                ry + rh / 2,
                                textMaxW,
                                selectedTextColor
                        );
                    } else {
                        // Unselected labels switch to lightText once getAnimatedValue() passes
                        // 0.5.
                        Color labelColor =
                                getAnimatedValue() > 0.5f
                                        ? UiDraw.lightText
                                        : UiDraw.darkText;
                        UiDraw.drawCenteredTextWithColor(
                                batch,
                                label,
                                rx + rw / 2,
                                ry + rh / 2,
                                textMaxW,
                                labelColor
                        );
                    }
                }
            }
        }
    }
}

/*
 * Runs the country-selection screen: it keeps a master country list, narrows and sorts it into a
 * filtered list from a typed query, and draws rows, buttons, flags and fitted text with shared
 * static helpers. Keyboard input goes through onKeyDown, which works one way while the search
 * picker is open (disabled is true) and another way otherwise. updateAnimation runs every frame
 * and eases the scroll position, the toggle values, a rolling dice face and the picker fade toward
 * their targets. The text helpers all reuse UiDraw.sharedLayout, so each call overwrites the
 * layout the previous call measured.
 */
package app.ui;

import app.core.Align;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.NationInfo;
import app.editor.Navigation;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.TextButton;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public final class CountrySelectScreen extends HudBase {

    public static final Color textColor;
    public static final Color accentColor;
    public static final Color hostColor;
    public static final Color disabledColor;
    public static final Color highlightColor2;
    public static final Color offColor;
    public static final Color tierMidColor;
    public static final Color onColor;

    public String description;
    public String gameName;
    public String filterText;
    public String emptyText;
    public TextButton aiDisableOption;
    public String actionLabel;
    public int barX;
    public int listX;
    public int barWidth;
    public int listY;
    public int barLimit;
    public int flagY;
    public int row1Y;
    public int dataY;
    public String countryName;
    public int descY;
    public int colorKeyY;
    public int listWidth;
    public int contentLeft;
    public int detailY;
    public int listHeight;
    public int contentWidth;
    public int headerY;
    public int footerY;
    public int actionOffset;
    public int actionHeight;
    public int columnWidth;
    public int columnIndex;
    public int baseY;
    public int bottomY;
    public int clickX;
    public int blockY;
    public int detailHeight;
    public int statsY;
    public StatsPanel statsPanel;
    public SearchPanel searchPanel;
    public ListEntry detailView;
    public int fadeTimer;
    public ListEntry sortEntry;
    public TextButton playButton;
    public TextButton resetButton;
    /**
     * Null until a name is chosen; menuItems and headerLineCount start empty and zero.
     */
    public String selectedName = null;
    public final ArrayList menuItems = new ArrayList<>();
    public int headerLineCount = 0;
    /**
     * Starts at index 2, and switchTab compares new tab requests against it.
     */
    public int difficultyIndex = 2;
    public final Difficulty[] difficulties;
    /**
     * When false, hitTestRow never reports the colorKeyY row.
     */
    public boolean dirty;
    public int anchor;
    public boolean autoPlay;
    public boolean pendingStart;
    public String countryTitle;
    public final ArrayList entries;
    public final int[] bounds;
    public boolean animating;
    public boolean expanded;
    public final ArrayList pendingItems;
    public final HashMap cache;
    public float lineX;
    /**
     * The scroll target; lineX eases toward it in updateAnimation.
     */
    public float currentScroll;
    public boolean mouseOverStatus;
    public boolean disabled;
    /**
     * Runs from 0 to 1 and follows disabled, reaching 1 while the picker is open.
     */
    public float fadeAmount;
    public String findQuery;
    public boolean sortByWeight;
    public final ArrayList allCountries;
    public final ArrayList filteredCountries;
    public float listScroll;
    /**
     * Set to -1 when nothing is selected, for example right after filterItems.
     */
    public int selectedIndex;
    public boolean dragging;
    public int hoverIndex;
    public int diceFace;
    public float diceTimer;
    public float delayTime;
    public final Random random;
    public int rowCount;
    public boolean hasExtraRow;
    public int entryCount;
    /**
     * These parallel arrays hold the preview entries, and entryCount is the next free slot;
     * addPreviewEntry stops after 32.
     */
    public final int[] entryX;
    public final int[] entryY;
    public final int[] entryWidth;
    public final NationInfo[] countryRows;
    public final String[] entryLabels;
    public final String[] previewValues;
    public int statCount;
    /**
     * These parallel arrays take at most five entries, counted by statCount.
     */
    public final String[] statLabels;
    public final int[] statY;
    public final String[] statValues;
    public final Navigation.BackAction listener;

    public interface ValueCheck {
        boolean get();
    }

    /**
     * Lists with zero or one element are left alone; anything longer is sorted with the comparator
     * from toWeightedMap.
     */
    public static void sortList(ArrayList list) {
        if (list.size() > 1) {
            Collections.sort(list, toWeightedMap(list));
        }
    }

    /**
     * Drops "[]" and any tag of the form "[#...]" and keeps every other character, so
     * "[#ff0000]Red[]" becomes "Red" while "[b]" stays. When no ']' follows, indexOf returns -1,
     * neither test passes and the '[' is kept.
     */
    public static String stripBracketTags(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '[') {
                int end = text.indexOf(93, i);
                if (end == i + 1 || (end > i + 1 && text.charAt(i + 1) == '#')) {
                    // The loop's ++i then moves past the closing bracket.
                    i = end;
                    continue;
                }
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Returns the width truncated to an int, or 0 when the font or text is null.
     */
    public static int measureTextWidth(BitmapFont font, String text) {
        if (font == null || text == null) {
            return 0;
        }
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(font, text);
        return (int) layout.width;
    }

    public static void drawItemIcon(int x, int y, int w, int h, NationInfo nation, k_2 batch) {
        // The flag image is looked up from both the nation's code and its flag fields.
        int imageId = CountryFlagManager.getInstance().findFlagId(nation.code, nation.flag);
        batch.H(Color.WHITE);
        UiDraw.drawFramedImage(batch, imageId, x, y, w, h,
                UiDraw.panelFill, UiDraw.borderColor, Math.max(1, UiDraw.scaled(1)));
        batch.H(Color.WHITE);
    }

    /**
     * Levels up to 50 map onto 1..5 (0 gives 1, 25 gives 3, 50 gives 5); above 50 the slope is 0.9
     * per 10 levels, so 51 gives round(5.9) = 6 and 60 gives 14.
     */
    public static int levelToIndex(int level) {
        if (level <= 50) {
            return Math.round(1.0f + (float) level / 12.5f);
        }
        return Math.round((50.0f + (float) (level - 50) * 9.0f) / 10.0f);
    }

    public static void drawColoredText(k_2 batch, BitmapFont font, String text, int x, int y, Color color) {
        if (font == null || text == null) {
            return;
        }
        // The four components are copied instead of keeping the returned reference, so the
        // original color can be restored even if getColor hands back the font's live Color.
        Color previous = font.getColor();
        float r = previous.r;
        float g = previous.g;
        float b = previous.b;
        float a = previous.a;
        font.setColor(color);
        font.draw(batch, text, x, y);
        font.setColor(r, g, b, a);
    }

    /**
     * Only indexes 1 to 5 have translated labels; any other value shows "-".
     */
    public static String tierLabel(int tierIndex) {
        switch (tierIndex) {
            case 1:
                return LanguageManager.translate("country_sel_tier_1");
            case 2:
                return LanguageManager.translate("country_sel_tier_2");
            case 3:
                return LanguageManager.translate("country_sel_tier_3");
            case 4:
                return LanguageManager.translate("country_sel_tier_4");
            case 5:
                return LanguageManager.translate("country_sel_tier_5");
            default:
                return "-";
        }
    }

    /**
     * Rounds to two decimals, then removes trailing zeros but keeps at least one decimal: 1.5
     * gives "1.5", 2.0 gives "2.00", then "2", then "2.0". Zero is rebuilt with scale 0 so it also
     * ends up as "0.0".
     */
    public static String formatRating(float value, boolean asPercent) {
        BigDecimal plain = new BigDecimal(String.format(Locale.US, "%.2f", value));
        plain = plain.signum() == 0
                ? new BigDecimal(BigInteger.ZERO, 0)
                : plain.stripTrailingZeros();
        if (plain.scale() < 1) {
            plain = plain.setScale(1);
        }
        String text = plain.toPlainString();
        // Values within 0.005 of 1 are returned uncolored. Otherwise colorizeValue gets true when
        // value > 1 and asPercent agree, for example 1.2 with asPercent or 0.8 without it.
        if (Math.abs(value - 1.0f) < 0.005f) {
            return text;
        }
        return MenuScreen2.colorizeValue(text, (value > 1.0f) == asPercent);
    }

    /**
     * Shrinks the font when text is wider than maxWidth, but not below minScale, then truncates
     * what still does not fit. The finally block restores the font's scale even if drawing throws.
     */
    public static void drawFittedText(k_2 batch, BitmapFont font, String text, int x, int top, int bottom,
            int maxWidth, Color color, float minScale) {
        if (font == null || text == null) {
            return;
        }
        float previousScaleX = font.getData().scaleX;
        float previousScaleY = font.getData().scaleY;
        try {
            int width = measureTextWidth(font, text);
            if (width > maxWidth && width > 0) {
                // With width 200, maxWidth 150 and minScale 0.8, the ratio is 149/200 = 0.745, so
                // the scale is raised to 0.8 and truncateText removes the rest.
                float scale = Math.max(minScale, (maxWidth - 1.0f) / (float) width);
                font.getData().setScale(previousScaleX * scale, scale * previousScaleY);
                text = truncateText(maxWidth, font, text);
            }
            drawColoredText(batch, font, text, x, UiDraw.centerTextY(font, top, bottom), color);
        } finally {
            font.getData().setScale(previousScaleX, previousScaleY);
        }
    }

    public static void drawIcon(k_2 batch, int x, int y, int size) {
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, size, size);
    }

    /**
     * Below 100 gives offColor, exactly 100 gives textColor, 101 to 200 gives tierMidColor, and
     * above 200 gives onColor.
     */
    public static String tierColorText(int level) {
        if (level < 100) {
            return toHexTag(offColor);
        }
        if (level == 100) {
            return toHexTag(textColor);
        }
        if (level <= 200) {
            return toHexTag(tierMidColor);
        }
        return toHexTag(onColor);
    }

    /**
     * Draws a scaled 20-pixel chevron flush against rightX and returns its left edge, so callers
     * can lay out further content to its left.
     */
    public static int drawRightIcon(int rightX, int rowHeight, int rowY, Color color, k_2 batch) {
        int iconSize = UiDraw.scaled(20);
        batch.H(UiDraw.iconTint(color, ImageAssets.chevronRightIcon));
        ImageManager.getImage(ImageAssets.chevronRightIcon)
                .drawAtSize(batch, rightX - iconSize,
                        Align.center(rowY, iconSize, 2, rowHeight),
                        iconSize, iconSize);
        batch.H(Color.WHITE);
        return rightX - iconSize;
    }

    /**
     * The border is highlighted when the title is non-blank. A blank title shows fallbackText in
     * accentColor. The close badge is only reserved when reserveBadge is set and there is a title.
     */
    public static void drawEntryRow(k_2 batch, int x, int y, int w, int h, String title, String fallbackText,
            int mouseX, int mouseY, boolean reserveBadge) {
        boolean hasTitle = title != null && !title.trim().isEmpty();
        UiDraw.drawPanel(batch, x, y, w, h,
                isInRect(mouseX, mouseY, x, y, w, h) ? UiDraw.hoverFill : UiDraw.panelFill,
                hasTitle ? highlightColor2 : UiDraw.borderColor, UiDraw.scaled(1));

        int iconSize = UiDraw.scaled(22);
        batch.H(UiDraw.iconTint(hasTitle ? hostColor : accentColor,
                ImageAssets.searchIcon));
        ImageManager.getImage(ImageAssets.searchIcon).drawAtSize(batch,
                x + UiDraw.scaled(3), Align.center(h, iconSize, 2, y), iconSize, iconSize);
        batch.H(Color.WHITE);

        int badgeWidth = reserveBadge && hasTitle ? UiDraw.scaled(30) : 0;
        int textX = x + UiDraw.scaled(26);
        String displayText = hasTitle ? title.trim() : fallbackText;
        if (UiDraw.bodyFont != null) {
            // The text's available width is taken from the row width, the fixed 34 and the badge
            // width, so a long query never runs under the close icon.
            displayText = truncateText(MathUtil.availableWidth(34, w, badgeWidth), UiDraw.bodyFont, displayText);
            UiDraw.drawText(textX, UiDraw.centerTextY(UiDraw.bodyFont, y, h),
                    hasTitle ? textColor : accentColor, batch, displayText);
        }

        if (badgeWidth > 0) {
            int badgeX = x + w - badgeWidth;
            boolean close = isInRect(mouseX, mouseY, badgeX, y, badgeWidth, h);
            // The close icon is two thirds of the smaller of badge width and row height; a 30
            // wide, 40 high badge gives 20.
            int closeSize = Math.min(badgeWidth, h) * 2 / 3;
            batch.H(UiDraw.iconTint(close ? UiDraw.highlightColor : accentColor,
                    ImageAssets.closeIcon));
            ImageManager.getImage(ImageAssets.closeIcon).drawAtSize(batch,
                    Align.center(badgeWidth, closeSize, 2, badgeX),
                    Align.center(h, closeSize, 2, y), closeSize, closeSize);
            batch.H(Color.WHITE);
        }
    }

    public static void drawButton(k_2 batch, int x, int y, int w, int h, String label, boolean selected,
            int mouseX, int mouseY) {
        boolean hovered = isInRect(mouseX, mouseY, x, y, w, h);
        if (selected) {
            UiDraw.drawPanel(batch, x, y, w, h, highlightColor2, UiDraw.borderColor,
                    UiDraw.scaled(1));
        } else {
            UiDraw.drawPanel(batch, x, y, w, h,
                    hovered ? UiDraw.hoverFill : UiDraw.panelFill, UiDraw.borderColor,
                    UiDraw.scaled(1));
        }
        drawCenteredText(x + w / 2, y, h, w - UiDraw.scaled(8),
                selected ? UiDraw.selectedTextColor : accentColor, UiDraw.buttonFont, batch, label);
    }

    public static void drawCenteredText(int centerX, int y, int height, int maxWidth, Color color, BitmapFont font,
            k_2 batch, String text) {
        if (font == null || text == null) {
            return;
        }
        float previousScaleX = font.getData().scaleX;
        float previousScaleY = font.getData().scaleY;
        try {
            int width = measureTextWidth(font, text);
            if (width > maxWidth && width > 0) {
                // Unlike drawFittedText, this uses a fixed minimum scale of 0.8 and measures again
                // after truncating, so centering uses the width actually drawn.
                float scale = Math.max(0.8f, (maxWidth - 1.0f) / (float) width);
                font.getData().setScale(previousScaleX * scale, scale * previousScaleY);
                text = truncateText(maxWidth, font, text);
                width = measureTextWidth(font, text);
            }
            drawColoredText(batch, font, text, centerX - width / 2, UiDraw.centerTextY(font, y, height), color);
        } finally {
            font.getData().setScale(previousScaleX, previousScaleY);
        }
    }

    /**
     * Returns "" for null text and the text unchanged without a font. Text that already fits is
     * returned as is, with no ellipsis.
     */
    public static String truncateText(int maxWidth, BitmapFont font, String text) {
        if (text == null) {
            return "";
        }
        if (font == null) {
            return text;
        }
        GlyphLayout layout = UiDraw.sharedLayout;
        layout.setText(font, text);
        if (layout.width <= maxWidth) {
            return text;
        }
        // Each pass measures the helper's result with an ellipsis appended and returns the first
        // version that fits, trimmed. If only one character is left without fitting, that
        // character is returned without an ellipsis.
        while (text.length() > 1) {
            text = com.esotericsoftware.kryonet.a_2.f(1, 0, text);
            layout.setText(font, text + "\u2026");
            if (layout.width <= maxWidth) {
                return text.trim() + "\u2026";
            }
        }
        return text;
    }

    public static int computeListWidth() {
        int padding = UiDraw.scaled(32);
        return MathUtil.paddedSize(12, getDefaultLineHeight(), padding);
    }

    /**
     * Returns a row id: 0 flagY, 5 row1Y, 1 dataY, 2 descY, 3 colorKeyY (only while dirty), 4
     * detailY, or -1 if the point is outside the bar horizontally or on no row. When rows overlap,
     * the first check that matches wins.
     */
    public final int hitTestRow(int mouseX, int mouseY) {
        if (mouseX < barX || mouseX > barX + barWidth) {
            return -1;
        }
        if (isInRow(mouseY, flagY)) {
            return 0;
        }
        if (isInRow(mouseY, row1Y)) {
            return 5;
        }
        if (isInRow(mouseY, dataY)) {
            return 1;
        }
        if (isInRow(mouseY, descY)) {
            return 2;
        }
        if (dirty && isInRow(mouseY, colorKeyY)) {
            return 3;
        }
        if (isInRow(mouseY, detailY)) {
            return 4;
        }
        return -1;
    }

    public final boolean onKeyDown(int keyCode) {
        if (!visible) {
            return false;
        }
        // While the picker is open every key is consumed and returns true, so none of the normal
        // shortcuts below run.
        if (disabled) {
            if (keyCode == 111 || keyCode == 4) {
                cancelPendingChoice();
            } else if (keyCode == 19) {
                // Codes 19 and 20 move the selection by one; with no selection (-1) both land on
                // index 0, and scrollToItem receives the value unclamped.
                scrollToItem(selectedIndex >= 0 ? selectedIndex - 1 : 0);
            } else if (keyCode == 20) {
                scrollToItem(selectedIndex >= 0 ? selectedIndex + 1 : 0);
            } else if (keyCode == 66 || keyCode == 160) {
                if (selectedIndex >= 0 && selectedIndex < filteredCountries.size()) {
                    handleItemPick((NationInfo) filteredCountries.get(selectedIndex));
                } else if (filteredCountries.size() == 1) {
                    handleItemPick((NationInfo) filteredCountries.get(0));
                }
            } else if (keyCode == 67 || keyCode == 112) {
                if (findQuery != null && !findQuery.isEmpty()) {
                    // filterItems afterwards rebuilds the list and clears the selection.
                    findQuery = com.esotericsoftware.kryonet.a_2.f(1, 0, findQuery);
                    filterItems();
                }
            }
            return true;
        }
        switch (keyCode) {
            case 4:
            case 111:
                if (listener != null) {
                    listener.run();
                }
                return true;
            case 34:
                openSearch();
                return true;
            // Two codes map to each tab index, 0 through 3.
            case 145:
            case 8:
                switchTab(0);
                return true;
            case 146:
            case 9:
                switchTab(1);
                return true;
            case 147:
            case 10:
                switchTab(2);
                return true;
            case 148:
            case 11:
                switchTab(3);
                return true;
            // Code 62 is consumed without any action.
            case 62:
                return true;
            case 66:
            case 160:
                // Enter triggers playButton normally, and aiDisableOption while animating.
                if (!animating) {
                    if (playButton != null) {
                        playButton.trigger();
                    }
                    return true;
                }
                if (aiDisableOption != null) {
                    aiDisableOption.trigger();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        // Hiding clears the picker, fade, drag, hover and dice state, so the next show starts
        // clean; super runs after the reset.
        if (!visible) {
            disabled = false;
            fadeAmount = 0.0f;
            dragging = false;
            hoverIndex = -1;
            diceTimer = 0.0f;
        }
        super.setVisible(visible);
    }

    public final boolean isInRow(int mouseY, int rowY) {
        // -1073741824 marks a row that is not laid out
        return rowY != -1073741824 && mouseY >= rowY && mouseY <= rowY + barLimit && isInViewport(mouseY);
    }

    /**
     * Adds a small line with 16 scaled pixels of spacing, an optional extra row, then two default
     * lines, with 5 scaled pixels after the first.
     */
    public final int computeContentHeight() {
        int height = getSmallLineHeight() + UiDraw.scaled(8);
        height += UiDraw.scaled(8);
        if (hasExtraRow) {
            height += getDefaultLineHeight() + UiDraw.scaled(5);
        }
        height += getDefaultLineHeight() + UiDraw.scaled(5);
        height += getDefaultLineHeight();
        return height;
    }

    @Override
    public final void updateAnimation(float deltaTime) {
        super.updateAnimation(deltaTime);
        if (!isActive()) {
            return;
        }
        // Clamping the step to 0.1 s keeps a long frame stall from making the easing jump.
        float dt = deltaTime > 0.1f ? 0.1f : deltaTime;
        float delta = currentScroll - lineX;
        if (Math.abs(delta) > 0.5f) {
            // Each frame covers a fraction of the remaining gap; at 1/60 s that is about 0.27.
            // Gaps of 0.5 or less snap to the target, and applyScroll only runs when lineX
            // actually changes.
            float factor = Math.min(1.0f, 16.0f * dt);
            lineX += delta * factor;
            applyScroll();
        } else if (delta != 0.0f) {
            lineX = currentScroll;
            applyScroll();
        }
        for (int i = 0; i < entries.size(); ++i) {
            ListEntry e = (ListEntry) entries.get(i);
            if (e.checker == null) {
                continue;
            }
            // Entries without a checker are skipped; the others move their toggleValue toward 1 or
            // 0 at rate 7, depending on the checker.
            float target = e.checker.get() ? 1.0f : 0.0f;
            if (e.toggleValue < target) {
                e.toggleValue = MathUtil.approachUp(dt, 7.0f, e.toggleValue, target);
            } else if (e.toggleValue > target) {
                e.toggleValue = MathUtil.approachDown(dt, 7.0f, e.toggleValue, target);
            }
        }
        if (diceTimer > 0.0f) {
            diceTimer = Math.max(0.0f, diceTimer - dt);
            delayTime -= dt;
            if (delayTime <= 0.0f) {
                delayTime = 0.07f;
                int next = random.nextInt(6) + 1;
                // A random face equal to the current one is moved on cyclically (6 becomes 1), so
                // the die visibly changes every 0.07 s while rolling.
                diceFace = next == diceFace ? diceFace % 6 + 1 : next;
            }
        }
        float target = disabled ? 1.0f : 0.0f;
        if (fadeAmount != target) {
            // At 6 units per second a full fade between 0 and 1 takes about 0.17 s.
            float delta2 = dt * 6.0f;
            fadeAmount = fadeAmount < target ? Math.min(target, fadeAmount + delta2)
                    : Math.max(target, fadeAmount - delta2);
        }
        updateResetLabel();
    }

    public final void addPreviewEntry(NationInfo nation, int mouseX, int mouseY, int color, String fallbackText,
            String someText) {
        // Calls beyond 32 entries are silently dropped; the third int is stored into entryWidth.
        if (entryCount >= 32) {
            return;
        }
        entryX[entryCount] = mouseX;
        entryY[entryCount] = mouseY;
        entryWidth[entryCount] = color;
        countryRows[entryCount] = nation;
        entryLabels[entryCount] = fallbackText;
        previewValues[entryCount] = someText;
        ++entryCount;
    }

    /**
     * Inclusive test against the band from clickX + contentLeft to contentLeft + contentWidth.
     */
    public final boolean isInViewport(int mouseY) {
        return mouseY >= clickX + contentLeft && mouseY <= contentLeft + contentWidth;
    }

    public final void addTabEntry(int mouseX, String value, String someText) {
        if (statCount >= 5) {
            return;
        }
        statLabels[statCount] = value;
        statY[statCount] = mouseX;
        statValues[statCount] = someText;
        ++statCount;
    }

    /**
     * Unlike isInRow, this is true for a partial overlap: any part of the row's height inside the
     * band counts.
     */
    public final boolean overlapsViewport(int rowY, int rowHeight) {
        if (rowY == -1073741824) {
            return false;
        }
        return rowHeight + rowY > clickX + contentLeft && rowY < contentLeft + contentWidth;
    }

    public final void switchTab(int tabType) {
        // While isFeatureActive reports true, tab changes are refused with the denied sound.
        if (isFeatureActive()) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            return;
        }
        // Picking the current tab again does nothing unless isDifficultyChanged reports a change
        // for index 0 or 1.
        if (tabType == difficultyIndex && !isDifficultyChanged(0)
                && !isDifficultyChanged(1)) {
            return;
        }
        selectOption(tabType);
        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
    }

    public final void filterItems() {
        filteredCountries.clear();
        // The query is trimmed and lower-cased with Locale.ROOT, so " FR " matches "fr" in a name
        // or code. An empty or null query keeps every country.
        String query = findQuery == null ? "" : findQuery.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < allCountries.size(); ++i) {
            NationInfo nation = (NationInfo) allCountries.get(i);
            if (query.isEmpty()) {
                filteredCountries.add(nation);
                continue;
            }
            String name = nation.getDisplayName();
            // The code is only checked when the display name does not match, so a country is never
            // added twice.
            if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                filteredCountries.add(nation);
            } else {
                String code = nation.code;
                if (code != null && code.toLowerCase(Locale.ROOT).contains(query)) {
                    filteredCountries.add(nation);
                }
            }
        }
        if (sortByWeight) {
            Collections.sort(filteredCountries, toWeightedMap(filteredCountries));
        } else {
            Collections.sort(filteredCountries, new NameComparator());
        }
        // Scroll and selection are reset because old indexes would point into the previous list.
        listScroll = 0.0f;
        selectedIndex = -1;
        refreshList();
    }
}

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

import app.core.Input2;
import app.core.AppSupport;
import app.core.Align;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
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
import app.editor.MapScreen;
import editor.UiUtil;
import editor.WorldStats;
import app.effects.Transition;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import app.editor.TextUtil;
import ui.cell.BaseActor;
import widget.Clickable;
import app.core.Budget;
import app.editor.LayoutMath;
import app.editor.PanelState;
import java.util.Iterator;
import app.editor2.NumberInputDialog;
import app.util.GridMath;
import app.editor.CompatUtils;
import app.editor.mapmodel.SectionConfig;
import ru.nortarex.david.cgs.game.GovernmentForm;
import app.draw.LazyTexture;
import app.editor.WarManager;
import com.badlogic.gdx.graphics.GL20;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import app.editor.Easing;
import app.editor.UiKit;
import app.core.Layout;
import ui.cell.Widget;
import app.editor.ActionHandler;
import ui.cell.Button;
import app.editor.KeyedComparator;
import editor.Panels.EntryItem;
import editor.Panels.ResourceSet;
import editor.Panels.ScreenListener;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.WarBalance;
import java.util.Collection;
import java.util.IdentityHashMap;

public final class CountrySelectScreen extends Panel {    public static final Color offColor;
    public static final Color tierMidColor;
    public static final Color onColor;

    public String description;
    public String gameName;
    public String filterText;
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
    public int anchor;
    public boolean pendingStart;
    public String countryTitle;
    public final int[] bounds;
    public final ArrayList pendingItems;
    public final HashMap cache;
    public float lineX;
    /**
     * The scroll target; lineX eases toward it in updateAnimation.
     */
    public float currentScroll;
    public boolean mouseOverStatus;
    public boolean sortByWeight;
    public float diceTimer;
    public final Random random;
    public int rowCount;
    public boolean hasExtraRow;
    public final ScreenListener listener;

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

    public static void drawItemIcon(int x, int y, int w, int h, NationInfo nation, SpriteBatch batch) {
        // The flag image is looked up from both the nation's code and its flag fields.
        int imageId = CountryFlagManager.getInstance().findFlagId(nation.tag, nation.color);
        batch.setColor(Color.WHITE);
        UiDraw.drawFramedImage(batch, imageId, x, y, w, h,
                UiDraw.panelFill, UiDraw.borderColor, Math.max(1, UiDraw.scaled(1)));
        batch.setColor(Color.WHITE);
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

    public static void drawColoredText(SpriteBatch batch, BitmapFont font, String text, int x, int y, Color color) {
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
        return TooltipHelpers.colorizeValue(text, (value > 1.0f) == asPercent);
    }

    /**
     * Shrinks the font when text is wider than maxWidth, but not below minScale, then truncates
     * what still does not fit. The finally block restores the font's scale even if drawing throws.
     */
    public static void drawFittedText(SpriteBatch batch, BitmapFont font, String text, int x, int top, int bottom,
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

    public static void drawIcon(SpriteBatch batch, int x, int y, int size) {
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
    public static int drawRightIcon(int rightX, int rowHeight, int rowY, Color color, SpriteBatch batch) {
        int iconSize = UiDraw.scaled(20);
        batch.setColor(UiDraw.iconTint(color, ImageAssets.chevronRightIcon));
        ImageManager.getImage(ImageAssets.chevronRightIcon)
                .drawAtSize(batch, rightX - iconSize,
                        Align.center(rowY, iconSize, 2, rowHeight),
                        iconSize, iconSize);
        batch.setColor(Color.WHITE);
        return rightX - iconSize;
    }

    /**
     * The border is highlighted when the title is non-blank. A blank title shows fallbackText in
     * accentColor. The close badge is only reserved when reserveBadge is set and there is a title.
     */
    public static void drawEntryRow(SpriteBatch batch, int x, int y, int w, int h, String title, String fallbackText,
            int mouseX, int mouseY, boolean reserveBadge) {
        boolean hasTitle = title != null && !title.trim().isEmpty();
        UiDraw.drawPanel(batch, x, y, w, h,
                isInRect(mouseX, mouseY, x, y, w, h) ? UiDraw.hoverFill : UiDraw.panelFill,
                hasTitle ? highlightColor2 : UiDraw.borderColor, UiDraw.scaled(1));

        int iconSize = UiDraw.scaled(22);
        batch.setColor(UiDraw.iconTint(hasTitle ? hostColor : accentColor,
                ImageAssets.searchIcon));
        ImageManager.getImage(ImageAssets.searchIcon).drawAtSize(batch,
                x + UiDraw.scaled(3), Align.center(h, iconSize, 2, y), iconSize, iconSize);
        batch.setColor(Color.WHITE);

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
            batch.setColor(UiDraw.iconTint(close ? UiDraw.highlightColor : accentColor,
                    ImageAssets.closeIcon));
            ImageManager.getImage(ImageAssets.closeIcon).drawAtSize(batch,
                    Align.center(badgeWidth, closeSize, 2, badgeX),
                    Align.center(h, closeSize, 2, y), closeSize, closeSize);
            batch.setColor(Color.WHITE);
        }
    }

    public static void drawButton(SpriteBatch batch, int x, int y, int w, int h, String label, boolean selected,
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
            SpriteBatch batch, String text) {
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
     * Returns a row id: 0 aggRowY, 5 row1Y, 1 battleRowY, 2 devRowY, 3 epidemicRowY (only while
     * dirty), 4 revoltRowY, or -1 if the point is outside the bar horizontally or on no row. When
     * rows overlap, the first check that matches wins.
     */
    public final int hitTestRow(int mouseX, int mouseY) {
        if (mouseX < barX || mouseX > barX + barWidth) {
            return -1;
        }
        if (isInRow(mouseY, aggRowY)) {
            return 0;
        }
        if (isInRow(mouseY, row1Y)) {
            return 5;
        }
        if (isInRow(mouseY, battleRowY)) {
            return 1;
        }
        if (isInRow(mouseY, devRowY)) {
            return 2;
        }
        if (dirty && isInRow(mouseY, epidemicRowY)) {
            return 3;
        }
        if (isInRow(mouseY, revoltRowY)) {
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
            pickerOpen = listOpen = false;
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
                String code = nation.tag;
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

    /*
     * Lays out and drives a country-selection panel: a centred panel with a title, search box, two
     * tabs and a list, plus a detail area whose rows are sized for one of several size modes and
     * shifted by a scroll offset. computeLayout fills the row heights and offsets that layoutSections
     * and applyScroll later read, so it has to run before them. layoutSections rebuilds the entry
     * arrays that hitTestEntry searches, packing related-country lists into rows of clickable entries
     * with tooltips. A country picker is opened and closed through shared picker fields, and helpers
     * report difficulty text, player readiness and the rectangle for the multiplayer player list.
     */

    /**
     * Layout results live in public integer fields; each *BaseY field is an unscrolled position, and
     * applyScroll derives the matching *Y field from it.
     */


    // One colour per difficulty level, from the easiest to the hardest.
    public static final Color[] DIFFICULTY_COLORS = {
            UiDraw.themeColor("3F7F33ff", "7ed17aff"),
            UiDraw.themeColor("6B7419ff", "c3d66bff"),
            UiDraw.themeColor("946A12ff", "e8c15fff"),
            UiDraw.themeColor("A3281Fff", "ec756dff")
    };
    /**
     * Set by layoutSections to the widest section label plus 12 dp, but never more than a third of
     * the usable detail width.
     */
    public int labelColumnWidth;

    /*
     * Builds and drives a pre-game setup screen: from the screen size it lays out a header, a left
     * settings column, a right country-info panel and a bottom bar with play and back buttons, then
     * pushes the chosen settings into the shared GameState. loadLabels is the full rebuild: it
     * translates the text, computes the geometry, creates buttons wired to numbered ScreenAction
     * codes, opens the HUD and ends by calling applySettings. Slider values and toggles live in this
     * object's fields and reach GameState only through applySettings and applyDifficulty. touchDragged
     * sends each drag, in a fixed priority, to the popup, an active slider or the list scroll.
     */
    public String titleText;
    public String subtitleText;
    public int panelX;
    public int panelY;
    public int titleY;
    public int titleHeight;
    public int panelWidth;
    public int panelHeight;
    public int contentHeight;
    public int nameY;
    public int searchX;
    public int searchY;
    public int infoY;
    public int searchWidth;
    public int leftPanelX;
    public String hintText;
    public int noteY;
    public int searchHeight;
    public int tabY;
    public int leftPanelWidth;
    public int tabWidth;
    public int scrollLimit;
    public int tabHeight;
    public int detailX;
    public int actionHandlerBaseY;
    public int tabLeftX;
    public String neighborsLabel;
    public int headerBaseY;
    public int tabRightX;
    public int detailWidth;
    public String alliesLabel;
    public int nameBaseY;
    public String sectionLabel;
    public int actionLinksBaseY;
    public String footerLabel;
    public int flagBaseY;
    public int topPanelY;
    public String overlordLabel;
    public int statsBaseY;
    public String noLabel;
    public int infoBaseY;
    public int minListHeight;
    public int topPanelHeight;
    public int aiDisableOptionBaseY;
    public int closeButtonX;
    public int epidemicsOptionBaseY;
    public int closeButtonY;
    public int bottomPanelY;
    public String tooltipHint;
    public int noteBaseY;
    public int closeButtonSize;
    public int footerBaseY;
    public int countryPanelBaseY;
    public int nameRowOffset;
    public int detailViewBaseY;
    public int flagRowOffset;
    public int buttonBaseY;
    public int tabCount;
    public int statsRowOffset;
    public int resetButtonBaseY;
    public int infoRowOffset;
    /**
     * applyScroll adds this value minus the scroll offset to every base Y.
     */
    public int contentTop;
    public int entriesOffset;
    public int selectedTab;
    public int nameRowHeight;
    public int flagHeight;
    public int flagRowHeight;
    public int statsRowHeight;
    public int sectionHeaderHeight;
    public CardTooltip actionLinks;
    public int infoRowHeight;
    public int entryHeight;
    public int entryGap;
    /**
     * Rows given to the neighbour section; extraRowCount is the budget shared by the four one-row
     * sections that follow it, and computeLayout sets both from the size mode.
     */
    public int primaryRowCount;
    public int extraRowCount;
    public int hoverTicks;
    public ListEntry button;
    /**
     * While this is null, layoutSections lays out only the first section and shows no empty-list
     * label.
     */
    public NationInfo selectedCountry;
    public final ArrayList neighborEntries = new ArrayList<>();
    public final ArrayList allyEntries = new ArrayList<>();
    public final ArrayList sectionEntries = new ArrayList<>();
    public final ArrayList footerEntries = new ArrayList<>();
    public final ArrayList overlordEntries = new ArrayList<>();
    public int animStep = 0;
    public float animTime = 0.0F;
    /**
     * Index into difficulties and DIFFICULTY_COLORS whose tooltip shows the live strength and
     * period.
     */
    public int currentDifficulty = 2;
    public float currentPeriod;
    public float currentStrength;
    public boolean hostSpectating;
    /**
     * applyScroll copies four slots, so both slot arrays must hold at least four values.
     */
    public final int[] slotBaseY;
    public final int[] slotY;
    public boolean hasPlayerList;
    public final ArrayList players;
    public final HashMap flagCache;
    public float targetScroll;
    public boolean pickerOpen;
    public String searchQuery;
    public boolean searchFocused;
    public final ArrayList pickerCountries;
    public float pickerScroll;
    public int pickerHover;
    public boolean pickerDragging;
    public int pickerPressed;
    public int pickerRowHeight;
    public boolean showExtraLine;
    public boolean wideLayout;
    public int labelCount;
    /**
     * Y of a free entry row below the last laid-out section, or -1 when no such row exists.
     */
    public int spareRowY;
    public final Color panelColor;

    /**
     * Rebuilds the detail entries from scratch: the neighbour section gets primaryRowCount rows,
     * then up to extraRowCount one-row sections follow in a fixed order, and finally a check
     * records whether an empty row is left over.
     */
    public final void layoutSections() {
        // The counters are reset first so that entries from an earlier layout never reach
        // hitTestEntry.
        this.entryCount = 0;
        this.statCount = 0;
        this.hoverEntry = -1;
        this.spareRowY = -1;

        BitmapFont font = UiDraw.smallFont;
        // Without a small font or a positive detail width nothing is laid out, and entryCount
        // stays 0.
        if (font != null && this.detailWidth > 0) {
            int x = UiDraw.dp(24) + this.detailX;
            int width = UiUtil.minusPadding(24, 2, this.detailWidth);
            String[] labels = {
                    this.neighborsLabel,
                    this.overlordLabel,
                    this.sectionLabel,
                    this.alliesLabel,
                    this.footerLabel
            };

            int labelWidth = 0;
            for (int i = 0; i < 5; i++) {
                labelWidth = Math.max(labelWidth, measureTextWidth(font, labels[i]));
            }
            // Example at density 1: usable width 600 and widest label 250 give min(262, 200), so
            // the column is 200.
            int columnWidth = Math.min(UiDraw.dp(12) + labelWidth, width / 3);
            this.columnOffset = this.labelColumnWidth = columnWidth;

            int textX = x + columnWidth;
            int textWidth = width - columnWidth;
            // The first row sits below the detail padding, the entriesOffset from computeLayout
            // and one section header.
            int y = UiDraw.dp(24) + this.detailY + this.entriesOffset + this.sectionHeaderHeight;
            int step = this.entryHeight + this.entryGap;

            ArrayList list = this.neighborEntries;
            // The "no" text appears only when a country is selected and it has no neighbours.
            this.addSectionLabel(y, this.neighborsLabel,
                    this.selectedCountry != null && list.isEmpty() ? this.noLabel : null);
            // Math.max(1, ...) keeps one row of height even for an empty list, so the placeholder
            // text still gets its own row.
            int nextY = y + Math.max(1, this.layoutEntries(textX, y, textWidth, this.primaryRowCount, list)) * step;
            // With no country selected the other sections and the spare-row check are skipped, so
            // spareRowY stays -1.
            if (this.selectedCountry == null) {
                return;
            }

            // The remaining sections get one row each while rows are left.
            int rowBudget = this.extraRowCount;
            // Order is overlord, section, allies, footer; with a budget of 1, only the first
            // non-empty one of these is shown.
            if (rowBudget > 0 && !this.overlordEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.overlordLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.overlordEntries);
                nextY += step;
                rowBudget--;
            }

            if (rowBudget > 0 && !this.sectionEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.sectionLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.sectionEntries);
                nextY += step;
                rowBudget--;
            }

            if (rowBudget > 0 && !this.allyEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.alliesLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.allyEntries);
                nextY += step;
                rowBudget--;
            }

            // The footer is last, so the budget is not decremented after it.
            if (rowBudget > 0 && !this.footerEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.footerLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.footerEntries);
                nextY += step;
            }

            // This is the same addRows expression computeLayout uses for entriesHeight, but
            // started from the absolute section top, so bottomY is where the reserved entry area
            // ends.
            int sectionTop = UiDraw.dp(24) + this.detailY + this.entriesOffset + this.sectionHeaderHeight;
            int rows = this.primaryRowCount;
            int height = this.entryHeight;
            int gap = this.entryGap;
            int bottomY = MathUtil.addRows(gap, height, this.extraRowCount,
                    (rows - 1) * gap + (rows * height + sectionTop));
            // A spare row is reported only if at least one entry exists and a full entryHeight
            // fits between nextY and bottomY.
            this.spareRowY = this.entryCount > 0 && bottomY - nextY >= height ? nextY : -1;
        }
    }

    /**
     * Moves every row and widget by one shift; for example contentTop 100 and lineX 40 give a
     * shift of 60, so a row with base 200 lands at 260. Call it again whenever lineX changes.
     */
    public final void applyScroll() {
        int shift = this.contentTop - (int) this.lineX;
        // the slider rows and the difficulty strip layoutRows stacks, where the drawing and the
        // touch code read them
        this.row1Y = this.firstRowY + shift;
        this.aggRowY = this.thirdRowY + shift;
        this.battleRowY = this.fourthRowY + shift;
        this.devRowY = this.fifthRowY + shift;
        this.epidemicRowY = this.optionalRowY != -1073741824 ? shift + this.optionalRowY : -1073741824;
        this.revoltRowY = this.eighthRowY + shift;
        this.countryPosY = this.slotGridHeight + shift;
        for (int i = 0; i < 4; i++) {
            this.slotY[i] = this.slotBaseY[i] + shift;
            this.boundsA[i] = this.sectionTitleY[i];
            this.boundsB[i] = this.separatorY[i];
            this.boundsC[i] = this.sectionTitleY[i] + shift;
        }

        this.headerY = this.headerBaseY + shift;
        this.nameY = this.nameBaseY + shift;
        this.flagY = this.flagBaseY + shift;
        this.statsY = this.statsBaseY + shift;
        this.infoY = this.infoBaseY + shift;
        // -1073741824 marks a row that is not shown
        this.noteY = this.noteBaseY != -1073741824 ? shift + this.noteBaseY : -1073741824;
        this.footerY = this.footerBaseY + shift;

        // Widgets are moved by the same shift so they stay aligned with the text rows.
        this.placeButton(this.actionHandler, this.actionHandlerBaseY + shift);
        this.placeButton(this.diplomacyButton, this.actionLinksBaseY + shift);
        this.placeButton(this.aiDisableOption, this.aiDisableOptionBaseY + shift);
        this.placeButton(this.epidemicsOption, this.epidemicsOptionBaseY + shift);
        this.placeButton(this.countryPanel, this.countryPanelBaseY + shift);
        this.placeButton(this.detailView, this.detailViewBaseY + shift);
        this.placeButton(this.seedOption, this.buttonBaseY + shift);
        this.placeButton(this.resetButton, shift + this.resetButtonBaseY);
    }

    /**
     * Centres the panel on screen and stacks the title, search box, tabs and list from the top,
     * each placed relative to the one above it.
     */
    public final void layoutPanel() {
        int screenWidth = UiDraw.width;
        int screenHeight = UiDraw.height;
        int margin = UiDraw.dp(18);
        this.panelWidth = MathUtil.clampSize(60, screenWidth, UiDraw.dp(560));
        int height = this.panelHeight = MathUtil.clampSize(60, screenHeight, UiDraw.dp(620));
        // Centring example: a screen 1000 wide with a panel 560 wide gives panelX 220.
        this.panelX = (screenWidth - this.panelWidth) / 2;
        this.panelY = (screenHeight - height) / 2;

        int titleHeight = MathUtil.atLeast(12, getDefaultLineHeight(), UiDraw.dp(34));
        int buttonSize = this.checkSize = this.closeButtonSize = UiDraw.dp(26);
        int buttonRight = MathUtil.rightAligned(this.panelX, this.panelWidth, margin, buttonSize);
        this.checkX = this.closeButtonX = UiDraw.dp(4) + buttonRight;
        int top = this.panelY + margin;
        // The close button is centred on the title row and then raised by 8 dp.
        this.checkY = this.closeButtonY = TextUtil.centerOffset(titleHeight, this.closeButtonSize, 2, top) - UiDraw.dp(8);

        this.bodyX = this.searchX = this.panelX + margin;
        this.bodyY = this.searchY = this.panelY + margin + titleHeight;
        int doubleMargin = margin * 2;
        this.bodyWidth = this.searchWidth = this.panelWidth - doubleMargin;
        this.clearHeight = this.searchHeight = getHeaderHeight();

        this.iconSize = this.tabHeight = MathUtil.atLeast(10, getSmallLineHeight(), UiDraw.dp(24));
        // Two tabs share the search width; the right tab starts 8 dp after the end of the left
        // one.
        this.columnWidth = this.tabWidth = MathUtil.splitWidth(8, this.searchWidth, 2);
        this.tabY = UiDraw.dp(8) + this.searchY + this.searchHeight;
        int tabLeftEnd = (this.tabLeftX = this.searchX) + this.tabWidth;
        this.tabRightX = UiDraw.dp(8) + tabLeftEnd;

        this.itemHeight = this.minListHeight = MathUtil.atLeast(16, getDefaultLineHeight(), UiDraw.dp(38));
        this.listX = this.panelX + margin;
        this.listWidth = this.panelWidth - doubleMargin;
        this.listY = UiDraw.dp(10) + this.tabY + this.tabHeight;
        int footerHeight = UiDraw.dp(10) + getSmallLineHeight();
        // The list fills the space down to the footer, but never less than minListHeight. Example:
        // panelY 50, height 620, margin 18, footer 30 and listY 200 give 422.
        this.listHeight2 = Math.max(this.minListHeight,
                this.panelY + this.panelHeight - margin - footerHeight - this.listY);
        // Runs last because the list height has just changed.
        this.clampScroll();
    }

    /**
     * Returns false for an empty list; otherwise every player must be ready and must have a colour
     * chosen.
     */
    public final boolean allPlayersReady() {
        ArrayList list = this.players;
        if (list.isEmpty()) {
            return false;
        }
        for (NetworkProtocol.PlayerInfo info : (ArrayList<NetworkProtocol.PlayerInfo>) list) {
            if (!info.ready) {
                return false;
            }
            // The host needs no colour while hostSpectating is set.
            if (info.isHost && this.hostSpectating || info.selectedColorKey != -1) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the tag for the given level's colour, picks the localized name (levels 0, 1 and 3
     * have their own keys, any other value uses the medium name), and passes both with "[]" to
     * TextUtil.replaceAppend before formatting into country_sel_diff.
     */
    public final String difficultyLabel(int index) {
        StringBuilder builder = new StringBuilder().append(toHexTag(DIFFICULTY_COLORS[index]));
        int difficulty = index;
        String name;
        if (difficulty == 0) {
            name = LanguageManager.get("country_sel_diff_vlow");
        } else if (difficulty == 1) {
            name = LanguageManager.get("country_sel_diff_low");
        } else if (difficulty == 3) {
            name = LanguageManager.get("country_sel_diff_high");
        } else {
            name = LanguageManager.get("country_sel_diff_med");
        }
        return LanguageManager.format("country_sel_diff", TextUtil.replaceAppend(name, "[]", builder));
    }

    /**
     * Writes x, y, width and height into rect[0..3], so rect needs at least four slots. It returns
     * false and leaves rect untouched when the list is hidden or empty.
     */
    public final boolean computePlayerListRect(int[] rect) {
        if (!this.hasPlayerList || this.players.isEmpty()) {
            return false;
        }

        int visibleCount = this.getVisiblePlayerCount();
        boolean scrollable = visibleCount < this.players.size();
        rect[0] = this.detailX;
        rect[1] = UiDraw.dp(12) + this.detailY + this.detailHeight;
        rect[2] = this.detailWidth;

        int padding = UiDraw.dp(28);
        // When not every player fits, one small text line plus 4 dp is added below the visible
        // rows.
        int listHeight = UiUtil.stackHeight(4, UiDraw.dp(30), visibleCount, padding)
                + (scrollable ? UiDraw.dp(4) + this.getSmallLineHeight() : 0);
        rect[3] = UiDraw.dp(24) + listHeight;
        return true;
    }

    /**
     * The current level shows the live strength and period; any other level shows its preset
     * values.
     */
    public final String getDifficultyTooltip(int index) {
        Difficulty difficulty = this.difficulties[index];
        boolean current = index == this.currentDifficulty;
        float strength = current ? this.currentStrength : difficulty.strength;
        float period = current ? this.currentPeriod : difficulty.period;
        // Economy scales with strength relative to the preset, so doubling strength doubles
        // economy.
        float economy = difficulty.economy * strength / difficulty.strength;
        float normalStrength = difficulty.normalStrength;
        // Example: strength 1.2 against normalStrength 1.0 gives 20; colorBySign gets -20, so the
        // colouring treats a higher value as negative.
        int percent = Math.round((strength / normalStrength - 1.0F) * 100.0F);
        StringBuilder builder = new StringBuilder().append(LanguageManager.get("country_sel_tt_diff"))
                .append("\n\n");
        // The aggression figure is (max(0, aggression - 1) + strength) * 0.7, so aggression 1.5
        // with strength 1.0 shows 1.05.
        String text = UiUtil.formatInto("country_sel_tt_diff_dynamic",
                new Object[]{formatValue(strength, false), HudText.colorBySign(String.valueOf(percent), -percent),
                        formatValue(normalStrength, true), formatValue(difficulty.reaction, false),
                        formatValue(economy, false), formatValue(difficulty.research, false),
                        formatValue(difficulty.production, false),
                        formatValue((Math.max(0.0F, difficulty.aggression - 1.0F) + strength) * 0.7F, false),
                        formatValue(period, false)}, builder);
        // Only HARD wraps the escaped text into an extra note.
        return difficulty == Difficulty.HARD
                ? UiUtil.format("country_sel_tt_diff_hard_note", TextMarkup.escape(text))
                : text;
    }

    /**
     * Each row is 34 dp tall. If all players fit, all are shown; otherwise space for the overflow
     * line is reserved and at least one row is still returned.
     */
    public final int getVisiblePlayerCount() {
        int playerCount = this.players.size();
        if (playerCount == 0) {
            return 0;
        }
        int rowHeight = UiDraw.dp(4) + UiDraw.dp(30);
        int bottom = UiDraw.height - UiDraw.dp(16);
        int available = UiUtil.spaceBelow(12, this.detailY + this.detailHeight, bottom)
                - UiDraw.dp(28)
                - UiDraw.dp(24);
        if (available / rowHeight >= playerCount) {
            return playerCount;
        }
        // Example: 200 px available, a 16 px line and 8 players give (200 - 16 - 4) / 34 = 5 rows.
        return Math.max(1, Math.min((available - this.getSmallLineHeight() - UiDraw.dp(4)) / rowHeight, playerCount));
    }

    /**
     * Clears the pressed state on the tracked button and on every button in the list, skipping
     * null slots.
     */
    public final void clearPressedButtons() {
        Clickable pressed = this.pressedButton;
        if (pressed != null) {
            pressed.pressed = false;
            this.pressedButton = null;
        }
        for (Clickable item : (ArrayList<Clickable>) this.buttons) {
            if (item != null) {
                item.pressed = false;
            }
        }
    }

    /**
     * Resets the search, scroll, hover and press state, and runs layoutPanel so the list geometry
     * is current. It then passes allCountries to collectCountries and applies the search filter
     * with the query it has just cleared.
     */
    public final void openCountryPicker() {
        this.pickerOpen = this.listOpen = this.disabled = true;
        this.searchQuery = this.findQuery = "";
        this.pickerScroll = 0.0F;
        this.pickerHover = -1;
        this.pickerDragging = false;
        this.pickerPressed = -1;
        this.layoutPanel();
        collectCountries(this.allCountries);
        this.applySearchFilter();
        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
    }

    // Draws the content pushed off screen towards the given side.
    public final void drawTransition(SpriteBatch batch, int side) {
        Transition content = this.content;
        // Each offset adds 60 dp to the distance to the screen edge, so the content fully clears
        // the view. Side 1 moves left past the left panel, and side 2 moves right past the detail
        // panel.
        if (side == 1) {
            int right = this.leftPanelX + this.leftPanelWidth;
            content.drawOffset(batch, -(UiDraw.dp(60) + right), 0.0F);
        } else if (side == 2) {
            int gap = UiDraw.width - this.detailX;
            content.drawOffset(batch, UiDraw.dp(60) + gap, 0.0F);
        } else if (side == 3) {
            int gap = UiDraw.height - this.bottomPanelY;
            content.drawOffset(batch, 0.0F, UiDraw.dp(60) + gap);
        } else {
            int bottom = this.topPanelY + this.topPanelHeight;
            content.drawOffset(batch, 0.0F, -(UiDraw.dp(60) + bottom));
        }
    }

    /**
     * Sizes the detail rows for sizeMode 0 (largest), 1 or a higher value (compact), stores each
     * row's offset, and returns the natural total height. That height does not include the
     * stretch.
     */
    public final int computeLayout(int sizeMode, int availableHeight) {
        this.iconHeight = this.flagHeight = UiDraw.dp(sizeMode == 0 ? 76 : (sizeMode == 1 ? 60 : 46));
        BitmapFont boldFont = UiDraw.boldFont;
        int nameLineHeight = UiDraw.dp(10)
                + measureLineHeight(boldFont == null ? UiDraw.font : boldFont);
        // The name row is at least two main-font lines tall, with 12 passed to MathUtil.atLeast.
        this.cellHeight = this.nameRowHeight = MathUtil.atLeast(12, measureLineHeight(UiDraw.font) * 2, nameLineHeight);
        this.wideLayout = sizeMode <= 1;
        // The flag row grows beyond the flag height when computeContentHeight returns more.
        this.rowHeight = this.flagRowHeight = Math.max(this.flagHeight, this.computeContentHeight());
        this.showHintLine = this.showExtraLine = sizeMode <= 1;

        int statsHeight = UiDraw.dp(4) + this.getSmallLineHeight() + UiDraw.dp(10);
        BitmapFont font = UiDraw.font;
        // Uses the main font's line height, or the default when the font is missing, plus a small
        // line and 14 dp, plus a second small line when showExtraLine is set.
        statsHeight = (font != null ? (int) Math.ceil(font.getLineHeight()) : getDefaultLineHeight())
                + statsHeight
                + (this.showExtraLine ? this.getSmallLineHeight() : 0);
        this.valueColumnY = this.statsRowHeight = UiDraw.dp(4) + statsHeight;
        this.rowGap2 = this.sectionHeaderHeight = UiDraw.dp(10) + this.getSmallLineHeight();
        this.sectionWidth = this.infoRowHeight = this.getSmallLineHeight() + getDefaultLineHeight() + UiDraw.dp(15);
        this.lineHeight = this.entryHeight = UiDraw.dp(10) + getDefaultLineHeight();
        this.entryGap = UiDraw.dp(6);
        // Modes 0, 1, 2 and higher get 3, 2, 1 and 1 neighbour rows; the next line gives 2, 2, 1
        // and 0 extra rows.
        this.primaryRowCount = sizeMode == 0 ? 3 : (sizeMode == 1 ? 2 : 1);
        this.extraRowCount = sizeMode > 1 ? (sizeMode == 2 ? 1 : 0) : 2;

        int rowGap = sizeMode == 0 ? UiDraw.dp(18) : (sizeMode == 1 ? UiDraw.dp(14) : UiDraw.dp(10));
        int nameGap = sizeMode == 0 ? UiDraw.dp(10) : UiDraw.dp(6);
        int headerHeight = this.actionRowHeight = getHeaderHeight();
        int rows = this.primaryRowCount;
        int entriesHeight = MathUtil.addRows(
                this.entryGap,
                this.entryHeight,
                this.extraRowCount,
                (rows - 1) * this.entryGap + (rows * this.entryHeight + this.sectionHeaderHeight)
        );
        int nameTop = headerHeight + rowGap;
        int totalHeight = this.nameRowHeight
                + nameTop
                + nameGap
                + this.flagRowHeight
                + rowGap
                + this.statsRowHeight
                + rowGap
                + this.sectionHeaderHeight
                + this.infoRowHeight
                + rowGap
                + entriesHeight;
        // Leftover height is spread over four gaps, at most 8 dp each. For example, 40 px spare
        // gives 10, which is capped to 8 at density 1.
        int stretch = Math.min(UiDraw.dp(8), Math.max(0, availableHeight - totalHeight) / 4);

        // Each offset builds on the previous one, so changing one row's height moves every row
        // below it; layoutSections reads entriesOffset.
        this.column1X2 = this.nameRowOffset = nameTop;
        this.column2X = this.flagRowOffset = this.nameRowHeight + nameGap + nameTop;
        this.bottomRowY = this.statsRowOffset = this.flagRowHeight + rowGap + stretch + this.flagRowOffset;
        this.column4X = this.infoRowOffset = this.statsRowHeight + rowGap + stretch + this.statsRowOffset;
        this.bottomGap = this.entriesOffset = this.sectionHeaderHeight + this.infoRowHeight + rowGap + stretch + this.infoRowOffset;
        return totalHeight;
    }

    public final void drawContent(SpriteBatch batch) {
        draw(batch);
    }

    /**
     * Linear scan over half-open rectangles, all of height entryHeight; the first match wins, and
     * -1 means no hit.
     */
    public final int hitTestEntry(int x, int y) {
        for (int i = 0; i < this.entryCount; i++) {
            int entryLeft = this.entryX[i];
            if (x >= entryLeft && x < entryLeft + this.entryWidth[i]) {
                int entryTop = this.entryY[i];
                if (y >= entryTop && y < entryTop + this.entryHeight) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A null country is ignored and leaves the picker open. When a MapScreen instance exists the
     * choice goes through it, otherwise it is set here; the picker closes afterwards.
     */
    public final void pickCountry(NationInfo country) {
        if (country == null) {
            return;
        }
        MapScreen map = MapScreen.instance;
        if (map != null) {
            map.selectCountry(country);
        } else {
            this.setSelectedCountry(country);
        }
        this.closeCountryPicker();
    }

    /**
     * A second call returns early and plays no sound.
     */
    public final void closeCountryPicker() {
        if (!this.pickerOpen) {
            return;
        }
        this.pickerOpen = this.listOpen = this.disabled = false;
        this.pickerDragging = false;
        this.pickerPressed = -1;
        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
    }

    // Lays the countries out in rows of entries; returns the number of rows used.
    public final int layoutEntries(int left, int top, int width, int maxRows, ArrayList list) {
        // Entries are packed greedily from left to right; each needs 6 + 21 + 6 + 9 dp around its
        // measured name.
        BitmapFont font = UiDraw.smallFont;
        int spacing = UiDraw.dp(6);
        int step = this.entryHeight + this.entryGap;
        int minWidth = UiDraw.dp(96);
        int size = list.size();
        int right = left + width;
        int x = left;
        int row = 0;
        for (int i = 0; i < size; i++) {
            NationInfo country = (NationInfo) list.get(i);
            String name = country.getDisplayName();
            int needed = UiDraw.dp(6) + UiDraw.dp(21) + UiDraw.dp(6)
                    + measureTextWidth(font, name)
                    + UiDraw.dp(9);
            // Rows count from 0, so row maxRows - 1 is the last.
            boolean lastRow = row >= maxRows - 1;
            // On the last row, keep room for the "+N" overflow entry.
            int reserved;
            // Room for "+N" is reserved only when more countries follow; with 5 countries at i = 2
            // it is measured for "+2".
            if (lastRow && i < size - 1) {
                reserved = MathUtil.padWidth(18, measureTextWidth(UiDraw.smallFont, "+" + (size - i - 1)), spacing);
            } else {
                reserved = 0;
            }
            int room = right - x - reserved;
            if (needed > room) {
                // The entry wraps (i is retried on a new row) when it would fit a whole row or the
                // room is under 96 dp, provided this is not the last row and the row already holds
                // entries. On the last row the remaining countries become an overflow entry; an
                // entry alone at a row start shrinks to max(40 dp, room).
                if (needed <= width && !lastRow || room < minWidth) {
                    if (!lastRow && x > left) {
                        row++;
                        i--;
                        x = left;
                        continue;
                    }
                    if (x > left) {
                        this.addOverflowEntry(i, step * row + top, x, right, list);
                        return row + 1;
                    }
                    needed = Math.max(UiDraw.dp(40), room);
                    room = needed;
                }
            } else {
                // An entry that fits is exactly as wide as it needs.
                room = needed;
            }
            // Beyond 31 entries the remaining countries collapse into a single overflow entry.
            if (this.entryCount < 31) {
                // The label is truncated to the entry width minus the fixed padding. The tooltip
                // holds the full name, tier, score (0 when stats are absent) and the hint.
                String label = truncateText(room - UiDraw.dp(6) - UiDraw.dp(21) - UiDraw.dp(6) - UiDraw.dp(9), font, name);
                StringBuilder builder = new StringBuilder().append(country.getDisplayName()).append("\n")
                        .append(tierLabel(NationInfo.populationTier(country.population)))
                        .append(" \u2014 ");
                WorldStats stats = GameState.getInstance().stats;
                this.addEntry(country, x, row * step + top, room, label,
                        builder.append(UiDraw.formatNumber(stats != null ? stats.getScore(country.id) : 0.0))
                                .append("\n").append(this.tooltipHint).toString());
                // The next entry starts 6 dp after this one.
                x = room + spacing + x;
                continue;
            }
            this.addOverflowEntry(i, row * step + top, x, right, list);
            return row + 1;
        }
        // An empty list uses 0 rows.
        return size != 0 ? row + 1 : 0;
    }

    // Adds a "+N" entry whose tooltip lists up to 12 of the remaining countries.
    public final void addOverflowEntry(int index, int y, int x, int right, ArrayList list) {
        // The count includes the country at index itself.
        int hiddenCount = list.size() - index;
        StringBuilder builder = new StringBuilder();
        int lines = 0;
        while (index < list.size()) {
            // After 12 names an ellipsis line ends the tooltip; 15 hidden countries show 12 names,
            // then "…".
            if (lines == 12) {
                builder.append("\n\u2026");
                break;
            }
            if (lines > 0) {
                builder.append('\n');
            }
            builder.append(((NationInfo) list.get(index)).getDisplayName());
            index++;
            lines++;
        }
        int minWidth = UiDraw.dp(28);
        int textWidth = measureTextWidth(UiDraw.smallFont, "+" + hiddenCount);
        // Width is the "+N" text width plus 18 dp, passed to clampWidth with the right edge, x and
        // a 28 dp minimum.
        this.addEntry(null, x, y, UiUtil.clampWidth(right, x, UiDraw.dp(18) + textWidth, minWidth),
                TextUtil.prefixed(hiddenCount, "+"), builder.toString());
    }
    public String descriptionText;
    public TextButton hintButton;
    public String statusText;
    public int leftColumnX;
    public int leftColumnWidth;
    public String countryHint;
    public String authorText;
    public String clickHint1;
    public String clickHint2;
    public String bottomValue;
    public String seedText;
    public int leftPanelY;
    public String areaLabel;
    public String actionSub1;
    public int popupX;
    public int rightPanelHeight;
    public String actionSub2;
    public int rightPanelX;
    public String actionSub3;
    public int rightPanelY;
    public int rightPanelWidth;
    public int settingsHeight;
    public int cardX;
    public int headerX;
    public TextButton difficultyButton;
    public int cardY;
    public int headerTop;
    public int cardWidth;
    public int popupViewHeight;
    public int headerWidth;
    public int cardHeight;
    public int popupRowHeight;
    public int headerHeight;
    public String armyCardLabel;
    public int cardPadding;
    public int bottomBarX;
    public String diplomacyCardLabel;
    public int bottomBarY;
    public String pickTooltip;
    public int bottomBarWidth;
    public String chipsHint;
    public int nameX;
    public int bottomBarHeight;
    public int tabsX;
    public int infoTop;
    public int nameWidth;
    public int tabsY;
    public int flagSize;
    public int tabsWidth;
    public int infantryIcon;
    public int flagX;
    public int artilleryIcon;
    public int leftContentY;
    public int tanksIcon;
    public PanelButton epidemicsOption;
    public int leftHeaderHeight;
    public int flagDrawSize;
    public int leftPanelHeight;
    public TextButton diplomacyButton;
    public CleanRunButton countryPanel;
    public PanelButton detailView;
    public PanelState panelState;
    public TextButton aiDisableOption;
    public PanelButton seedOption;
    public String scenarioAuthor = null;
    public String defaultText = "";
    /**
     * The three lists below are final and are never reassigned here, so any reset has to clear
     * them in place.
     */
    public final ArrayList countryList = new ArrayList<>();
    public final ArrayList filteredCountries = new ArrayList<>();
    public final ArrayList entries = new ArrayList<>();
    public final ArrayList chipList = new ArrayList<>();
    /**
     * Compaction step for the option list, from 0 for full size up to 3; loadLabels raises it
     * until contentHeight fits the available height.
     */
    public int compactLevel = 0;
    /**
     * Raw economy slider position; applySettings maps it to an economy scale where 50 is neutral.
     */
    public int economyPercent;
    public boolean draggingEconomy;
    public int populationLevel;
    public boolean draggingPopulation;
    public float armyValue;
    public boolean draggingArmy;
    public float speedValue;
    public boolean draggingSpeed;
    public boolean observerMode;
    /**
     * Epidemic slider value; applySettings divides it by 25 to get the severity written to
     * GameState.
     */
    public int epidemicPercent;
    public boolean draggingEpidemics;
    public float aggression;
    public boolean draggingAggression;
    public boolean selectionFlag;
    public boolean lobbyMode;
    public float listScrollTarget;
    public float listMaxScroll;
    /**
     * The popup fields below track its rows and scroll offset separately from the main list.
     */
    public int hoveredRow;
    public boolean listDragging;
    public float listLastY;
    public boolean popupOpen;
    public final ArrayList popupRows;
    public float popupScroll;
    public float popupMaxScroll;
    /**
     * Index of the pressed option; -1 means none and is the value loadLabels sets.
     */
    public int pressedOption;
    public int pressX;
    public int pressY;
    public boolean dragStarted;
    /**
     * Slider id under the initial press, or -1 for none; ids are 0 economy, 1 army, 2 speed, 3
     * epidemics, 4 aggression and 5 population, the same ids passed to dragSlider.
     */
    public int pressedSlider = -1;
    public boolean listScrollable;
    public boolean scrollbarDrag;
    public String onLabel;
    public String offLabel;
    /**
     * Section titles; loadLabels writes indexes 0 to 3, so the array must hold at least four
     * entries.
     */
    public final String[] countryNames;

    /**
     * Moves a button to a vertical offset and shows it, letting it take input only while
     * isInViewport accepts its vertical center (half its height below the offset); a null button
     * is ignored.
     */
    public final void positionButton(TextButton button, int offset) {
        if (button == null) {
            return;
        }
        button.visible = true;
        button.y = offset;
        button.interactive = isInViewport(button.height / 2 + offset);
    }

    /**
     * Only a change of difficulty is logged. Both scales are then recomputed as the slider value
     * divided by the difficulty's base value, so a slider left at that base gives a scale of
     * exactly 1.
     */
    public final void applyDifficulty() {
        loadAll();
        GameState gameState = GameState.current();
        Difficulty difficulty = difficulties[difficultyIndex];
        if (gameState.difficulty != difficulty) {
            gameState.difficulty = difficulty;
            AppSupport.platform.log("GameManager", "Difficulty set to: " + difficulty.name());
        }
        gameState.aiDevelopmentBuffModifier = speedValue / difficulty.startValue;
        gameState.aiBattleBuffModifier = armyValue / difficulty.endValue;
    }

    /**
     * Runs applyDifficulty first, then copies every other screen setting into the current
     * GameState; it writes fields only and has no other effect.
     */
    public final void applySettings() {
        GameState gameState = GameState.current();
        applyDifficulty();
        int economy = economyPercent;
        int percent;
        // 0..50 maps to -100..0, above 50 grows ten times faster
        if (economy <= 50) {
            percent = economy * 2 - 100;
        } else {
            percent = (economy - 50) * 10;
        }
        // Shifting by 100 makes 50 neutral: 0 gives 0.0, 25 gives 0.5, 50 gives 1.0 and 60 gives
        // (10*10+100)/100 = 2.0.
        percent += 100;
        gameState.economyScale = percent / 100.0F;
        gameState.populationLevel = levelToIndex(populationLevel);
        gameState.observerMode = observerMode;
        // Example: 100 gives a severity of 4.0 and 50 gives 2.0.
        gameState.epidemicStrengthModifier = epidemicPercent / 25.0F;
        gameState.aiAggressivenessModifier = aggression;
        gameState.setSelectionFlag(selectionFlag);
        gameState.autoPlay = autoPlay2;
    }

    /**
     * Stat 0 checks the speed slider and any other value checks the army slider; the 0.001
     * tolerance keeps tiny float differences from the default from counting as a change.
     */
    public final boolean isDifficultyChanged(int stat) {
        return Math.abs((stat == 0 ? speedValue : armyValue) - difficulties[difficultyIndex].defaultValue(stat)) > 0.001F;
    }

    /**
     * Full rebuild of the screen: the labels are translated first because the layout measures
     * them, and the widgets are recreated, so it can be called again to rebuild the screen.
     */
    public final void loadLabels() {
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        String mainSection = LanguageManager.translate("country_sel_sec_main");
        String[] sections = this.countryNames;
        sections[0] = mainSection;
        sections[1] = LanguageManager.translate("country_sel_sec_ai");
        sections[2] = LanguageManager.translate("country_sel_sec_world");
        sections[3] = LanguageManager.translate("country_sel_sec_party");
        countryTitle = LanguageManager.translate("country_sel_title");
        countryHint = LanguageManager.translate("country_sel_hint");
        String author = scenarioAuthor;
        // The author line exists only for a non-empty author; the header height and width later
        // depend on it being null or not.
        authorText = author != null && !author.isEmpty() ? LanguageManager.format("scenario_author_label", scenarioAuthor) : null;
        clickHint1 = LanguageManager.translate("country_sel_click_1");
        clickHint2 = LanguageManager.translate("country_sel_click_2");
        LanguageManager.translate("country_sel_card_state");
        armyLabel = armyCardLabel = LanguageManager.translate("country_sel_card_army");
        bottomValue = diplomacyCardLabel = LanguageManager.translate("country_sel_card_diplomacy");
        LanguageManager.translate("country_sel_stat_capital");
        leftTopLabel = LanguageManager.translate("stats_population_label");
        // keep only the label part of the area pattern, without the value placeholder and trailing colon
        String areaPattern = LanguageManager.translate("country_sel_stat_area");
        String perLabel = "";
        if (areaPattern != null) {
            int cut = areaPattern.indexOf("{0}");
            // Example: "Area: {0}" becomes "Area:" and then "Area". With "{0}" at index 0 or
            // missing, the placeholder is removed and the whole pattern is trimmed instead.
            String prefix = (cut > 0 ? areaPattern.substring(0, cut) : areaPattern.replace("{0}", "")).trim();
            // Each doubled apostrophe in the pattern becomes a single one in the shown label.
            perLabel = (prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1).trim() : prefix).replace("''", "'");
        }
        areaLabel = perLabel;
        actionSub1 = LanguageManager.translate("res_infantry");
        actionSub2 = LanguageManager.translate("res_artillery");
        actionSub3 = LanguageManager.translate("res_tanks");
        neighborsLabel = LanguageManager.translate("country_sel_stat_neighbors");
        alliesLabel = LanguageManager.translate("country_sel_stat_allies");
        sectionLabel = LanguageManager.translate("country_sel_stat_wars");
        footerLabel = LanguageManager.translate("country_sel_stat_vassals");
        overlordLabel = LanguageManager.translate("country_sel_stat_overlord");
        noLabel = LanguageManager.translate("no");
        pickTooltip = LanguageManager.translate("country_sel_pick_tt");
        chipsHint = LanguageManager.translate("country_sel_chips_hint");
        onLabel = stripBracketTags(LanguageManager.translate("country_sel_on"));
        offLabel = stripBracketTags(LanguageManager.translate("country_sel_off"));
        updateSeedLabel();
        // troop type icons follow the selected country
        int culture = GameState.current().localPlayerId;
        barWidth1 = infantryIcon = AppSupport.resolveResourceId(culture, "infantry");
        artilleryCount = artilleryIcon = AppSupport.resolveResourceId(culture, "artillery");
        barWidth3 = tanksIcon = AppSupport.resolveResourceId(culture, "tanks");
        ArrayList options = this.toggleRows;
        // Cleared before the layout starts so a rebuild does not keep rows from an earlier call.
        options.clear();
        ArrayList row = new ArrayList<>();

        int pad = UiDraw.scaled(24);
        int sliderHeightScaled = UiDraw.scaled(320);
        int rowMinHeight = UiDraw.scaled(40);
        int buttonHalf = MathUtil.fitHeight(20, getDefaultLineHeight(), rowMinHeight);
        int buttonHeight = UiDraw.scaled(36);
        int faTemplate = UiDraw.scaled(30);

        // header width fits the title, hint and author lines, centered on screen
        int titleLen = Math.max(measureTextWidth(UiDraw.titleFont, countryTitle),
                measureTextWidth(UiDraw.bodyFont, countryHint));
        String authorLine = authorText;
        int headerTextWidth = authorLine != null ? Math.max(titleLen, measureTextWidth(UiDraw.bodyFont, authorLine)) : titleLen;
        int minHeaderWidth = UiDraw.scaled(200);
        int doubleMargin = buttonHeight * 2;
        // The width is the text plus two side margins, at least scaled 400, but never wider than
        // the screen minus two margins (with a floor of scaled 200). Example with scaled values
        // equal to their inputs, a 1280 screen and 500 of text: min(max(200, 1208), max(400, 560))
        // = 560, so headerX = 360.
        listItemWidth = headerWidth = Math.min(Math.max(minHeaderWidth, screenWidth - doubleMargin),
                Math.max(UiDraw.scaled(400), faTemplate * 2 + headerTextWidth));
        offsetX = headerX = (screenWidth - headerWidth) / 2;
        int top = headerTop = UiDraw.scaled(10);
        int titleTop = UiDraw.scaled(12) + top;
        int hintTop = MathUtil.stackHeight(8, lineHeightOf(UiDraw.titleFont), titleTop);
        int headerBottom = lineHeightOf(UiDraw.bodyFont) + hintTop;
        if (authorText != null) {
            int authorGap = UiDraw.scaled(6);
            // The author line adds one more body line plus a gap, so the header grows only when an
            // author is shown.
            headerBottom = lineHeightOf(UiDraw.bodyFont) + authorGap + headerBottom;
        }
        int headerContent = UiDraw.scaled(3) + headerBottom - headerTop;
        infoBottom = headerHeight = UiDraw.scaled(11) + headerContent;

        // --- bottom bar: play (or not-ready) + back ---
        int playWidth = UiDraw.scaled(260);
        int playHeight = UiDraw.scaled(64);
        int backWidth = UiDraw.scaled(180);
        int backHeight = UiDraw.scaled(44);
        int buttonGap = UiDraw.scaled(10);
        int doublePad = pad * 2;
        int barWidth = bottomBarWidth = playWidth + doublePad;
        // Bar height stacks the play button, gap, back button and padding: 64 + 10 + 44 + 48 = 166
        // scaled units, placed 16 above the screen's bottom edge.
        int barHeight = bottomBarHeight = playHeight + buttonGap + backHeight + doublePad;
        bottomBarX = (screenWidth - barWidth) / 2;
        int barY = this.bottomBarY = screenHeight - barHeight - UiDraw.scaled(16);
        int barX = bottomBarX;
        int playX = Align.centerIn(bottomBarWidth, playWidth, 2, barX);
        int playY = barY + pad;

        // --- left column: difficulty, diplomacy, options, reset ---
        int headerEnd = headerTop + headerHeight;
        int panelTop = UiDraw.scaled(20) + headerEnd;
        int panelLimit = screenHeight - UiDraw.scaled(130);
        // The panel keeps at least scaled 200 of height even when the header pushes panelTop below
        // the limit, so on very short screens it can reach under the bottom bar.
        int maxPanelHeight = Math.max(UiDraw.scaled(200), panelLimit - panelTop);
        int leftWidth = column1Width = leftPanelWidth = sidePanelWidth = sliderHeightScaled + doublePad;
        column1X = leftPanelX = sidePanelX = buttonHeight;
        contentLeft = leftPanelY = sidePanelY = panelTop;
        int leftHeaderTop = UiDraw.scaled(30) + pad;
        int leftHeader = clickX = this.leftHeaderHeight = UiDraw.scaled(8) + leftHeaderTop;
        contentTop = leftContentY = leftPanelY + leftHeader;
        int columnX = leftPanelX + pad;
        this.barX = leftColumnX = UiDraw.scaled(12) + columnX;
        this.barWidth = leftColumnWidth = LayoutMath.columnWidth(12, 2, sliderHeightScaled);
        int optionMinHeight = UiDraw.scaled(32);
        int optionHeight = MathUtil.fitHeight(14, getDefaultLineHeight(), optionMinHeight);
        Color color = UiDraw.buttonColor;
        Color textColor = UiDraw.buttonTextColor;
        // The label is given once at construction, but currentText is overridden so the button
        // always shows the label for the present difficultyIndex without being rebuilt.
        TextButton difficulty = new TextButton(leftColumnX, 0, leftColumnWidth, buttonHalf, currentDifficultyLabel(), color,
                textColor, new ScreenAction(this, 3)) {
            @Override
            public final String currentText() {
                CountrySelectScreen screen = CountrySelectScreen.this;
                return screen.difficultyLabel(screen.difficultyIndex);
            }
        };
        actionHandler = difficultyButton = difficulty;
        difficulty.wrapping = true;
        row.add(difficulty);
        TextButton diplomacy = new TextButton(leftColumnX, 0, leftColumnWidth, buttonHalf,
                LanguageManager.translate("pregame_dip_btn"), color, textColor, new ScreenAction(this, 9)) {
            @Override
            public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
                // Draws the plain button first; the arrow is then added only when the button is
                // visible.
                super.draw(batch, 0, offsetY);
                if (!visible) {
                    return;
                }
                // the arrow is drawn only when it fits beside the icon and the label
                int iconSize = UiDraw.scaled(16);
                int iconRight = UiDraw.scaled(24) + iconSize;
                int textLeft = UiDraw.scaled(8) + iconRight;
                int textRight = CountrySelectScreen.measureTextWidth(UiDraw.smallFont, text) + textLeft;
                // Space needed runs from the icon inset, icon and gap to the end of the text, plus
                // room for the arrow. Example with scaled values equal to their inputs and 100 of
                // text: 24 + 16 + 8 + 100 + 36 = 184, so the arrow appears only if width is at
                // least 184.
                int required = UiDraw.scaled(36) + textRight;
                int buttonWidth = width;
                if (required > buttonWidth) {
                    return;
                }
                int arrowX = x + buttonWidth - UiDraw.scaled(10);
                int arrowY = y + offsetY;
                int arrowHeight = height;
                Color arrowColor = UiDraw.buttonTextColor;
                CountrySelectScreen.drawArrow(arrowX, arrowY, arrowHeight, arrowColor, batch);
            }
        };
        diplomacyButton = diplomacy;
        diplomacy.icon = ImageAssets.navDiplomacyIcon;
        diplomacy.centered = true;
        diplomacy.wrapping = true;
        diplomacy.tooltip = LanguageManager.translate("pregame_dip_btn_tt");
        row.add(diplomacyButton);
        (aiDisableOption = new PanelButton("country_sel_ai_disable", new FlagSupplier(this, 3), new ScreenAction(this, 10))).tooltip = LanguageManager.translate("country_sel_ai_disable_tt");
        (epidemicsOption = new PanelButton("country_sel_epidemics", new FlagSupplier(this, 0), new ScreenAction(this, 0))).tooltip = LanguageManager.translate("country_sel_epidemics_tt");
        countryPanel = new CleanRunButton(this, new FlagSupplier(this, 1), new ScreenAction(this, 1));
        (detailView = new PanelButton("country_sel_observer", new FlagSupplier(this, 2), new ScreenAction(this, 2))).tooltip = LanguageManager.translate("country_sel_observer_tt");
        (seedOption = new PanelButton("country_sel_seed", null, new ScreenAction(this, 4))).tooltip = LanguageManager.translate("country_sel_seed_tt");
        Iterator rowsIt = options.iterator();
        while (rowsIt.hasNext()) {
            BaseActor panel = (PanelButton) rowsIt.next();
            panel.x = leftColumnX;
            panel.width = leftColumnWidth;
            panel.height = optionHeight;
            row.add(panel);
        }
        // The reset button spans the full slider width from columnX, not the narrower
        // leftColumnX/leftColumnWidth column the other rows use.
        TextButton reset = new TextButton(columnX, 0, sliderHeightScaled, buttonHalf,
                LanguageManager.translate("country_sel_reset"), UiDraw.buttonColor, UiDraw.buttonTextColor,
                new ScreenAction(this, 5));
        this.resetButton = reset;
        reset.icon = ImageAssets.replayIcon;
        reset.tooltip = LanguageManager.translate("country_sel_reset_tt");
        pressedOption = -1;
        TextButton resetRow = this.resetButton;
        resetRow.wrapping = true;
        row.add(resetRow);

        // --- right column: country info; narrow windows reuse the left column's width ---
        int rightWidth = UiDraw.scaled(348) + doublePad;
        int totalWidth = leftPanelWidth + rightWidth + doubleMargin;
        if (UiDraw.scaled(40) + totalWidth > screenWidth) {
            // Example with scaled values equal to their inputs: 40 + 368 + 396 + 72 = 876, so any
            // screen narrower than 876 gets a right panel as wide as the left one.
            rightWidth = leftWidth;
        }
        column2Width = detailWidth = rightPanelWidth = infoPanelWidth = rightWidth;
        rightX = detailX = rightPanelX = infoPanelX = screenWidth - rightWidth - buttonHeight;
        contentY = detailY = rightPanelY = infoPanelY = leftPanelY;
        boolean lobby = lobbyMode;
        int lobbyExtra;
        if (lobby) {
            lobbyExtra = UiDraw.scaled(140);
        } else {
            lobbyExtra = 0;
        }
        // Both panels share one height: the content at compact level 0 plus padding and the lobby
        // extra, capped by maxPanelHeight.
        int panelHeight = Math.min(maxPanelHeight, contentHeight(0, 0) + doublePad + lobbyExtra);
        leftPanelHeight = sidePanelHeight = panelHeight;
        rightPanelHeight = infoPanelHeight = panelHeight;
        // settingsHeight excludes the lobby extra; available is that height minus top and bottom
        // padding, and the compaction loop measures against it.
        int available = (availableHeight = detailHeight = settingsHeight = panelHeight - lobbyExtra) - doublePad;
        // compact the option list step by step until it fits, at most three steps
        compactLevel = 0;
        // The loop stops either when the content fits or at level 3, so at level 3 the content may
        // still be taller than available.
        while (contentHeight(compactLevel, available) > available) {
            int level = compactLevel;
            if (level >= 3) {
                break;
            }
            compactLevel = level + 1;
        }
        contentHeight(compactLevel, available);
        flagSize = computeFlagSize();
        int infoY = rightPanelY;
        int flagTop = infoTop = pickY = randomY = this.backY = UiDraw.scaled(24) + infoY;
        int size = flagSize;
        this.flagDrawSize = actionHeight = randomSize = size;
        flagY = flagTop;
        int rightX = rightPanelX;
        int rightW = rightPanelWidth;
        flagX = actionCenterY = randomX = MathUtil.alignRight(rightX, rightW, pad, size);
        this.nameX = this.backX = rightX + pad;
        // The name gets the panel width minus padding, the flag and an 8-unit gap, so a larger
        // flag leaves a narrower name.
        nameWidth = this.backWidth = rightW - doublePad - size - UiDraw.scaled(8);
        layoutCountryInfo();
        if (lobby) {
            TextButton notReady = new TextButton(playX, playY, playWidth, playHeight,
                    LanguageManager.translate("country_sel_not_ready"), notReadyColor, Color.WHITE,
                    new ScreenAction(this, 6));
            hintButton = notReady;
            notReady.centered = true;
            notReady.wrapping = true;
            row.add(notReady);
            // In lobby mode playButton is null, so code that reads it must handle a missing play
            // button.
            playButton = null;
        } else {
            TextButton play = new TextButton(playX, playY, playWidth, playHeight,
                    LanguageManager.translate("country_sel_play"), UiDraw.playColor, Color.WHITE,
                    new ScreenAction(this, 7));
            playButton = play;
            play.centered = true;
            play.fallbackFont = UiDraw.titleFont;
            play.wrapping = true;
            row.add(play);
        }
        // Centered in the bar like the play button and placed one gap below it.
        int backX = Align.centerIn(bottomBarWidth, backWidth, 2, bottomBarX);
        TextButton btn = new TextButton(backX, playY + playHeight + buttonGap, backWidth, backHeight,
                LanguageManager.translate("country_sel_back"), UiDraw.backColor, Color.WHITE, new ScreenAction(this, 8));
        btn.centered = true;
        btn.icon = ImageAssets.arrowBackIcon;
        row.add(btn);

        // open may change visibility, so the old value is saved here and restored after open,
        // keeping a rebuild from showing or hiding the screen.
        boolean wasVisible = visible;
        open(0, 0, screenWidth, screenHeight, row);
        transition.type = Transition.TransitionType.CUSTOM;
        setVisible(wasVisible);
        // Settings are pushed to GameState only after the widgets exist and have been loaded, then
        // the reset label and buttons are refreshed from the result.
        loadAll();
        applySettings();
        updateResetLabel();
        updateButtons();
    }

    /**
     * The largest scroll is total row height minus view height, never below 0. Example: 10 rows of
     * 40 in a 300 view give 100. Content shorter than the view gives 0, which pins the scroll to
     * the top.
     */
    public final void clampPopupScroll() {
        float max = Math.max(0.0F, (float) popupRows.size() * popupRowHeight - popupViewHeight);
        popupMaxScroll = max;
        if (popupScroll > max) {
            popupScroll = max;
        }
        if (popupScroll < 0.0F) {
            popupScroll = 0.0F;
        }
    }

    @Override
    public final boolean touchDragged(int x, int y) {
        if (!visible) {
            return false;
        }
        // The open country list takes every drag, even before its own drag starts, so sliders and
        // the options column cannot move while it is open.
        if (disabled) {
            float pointerY = y;
            float delta = pointerY - dragY;
            // Scrolling starts only after 6 scaled units of movement. dragY (set by pressAt) is not
            // updated until then, so the first delta covers the whole movement since the press.
            if (!dragThresholdPassed && Math.abs(delta) > UiDraw.scaled(6)) {
                dragThresholdPassed = true;
                dragging = true;
            }
            if (dragging) {
                // The delta is subtracted so the content follows the finger, and the result is
                // clamped to 0..maxScroll.
                listScroll = Math.max(0.0F, Math.min(maxScroll, listScroll - delta));
                dragY = pointerY;
            }
            return true;
        }
        clearHover();
        // A slider that is already being dragged keeps every later drag, whichever direction it
        // goes.
        if (dragSlotZero) {
            dragSlider(x, 0);
            return true;
        }
        if (dragSlotFive) {
            dragSlider(x, 5);
            return true;
        }
        if (dragSlotOne) {
            dragSlider(x, 1);
            return true;
        }
        if (dragSlotTwo) {
            dragSlider(x, 2);
            return true;
        }
        if (animating2) {
            dragSlider(x, 3);
            return true;
        }
        if (dragSlotFour) {
            dragSlider(x, 4);
            return true;
        }
        if (dragRowMode) {
            if (mouseOverStatus) {
                dragScrollbar(y);
            } else {
                float pointerY = y;
                float delta = pointerY - lastDragY;
                // Scroll and target are set together so they stay equal during a direct drag, with
                // the result clamped to 0..dragMaxY.
                currentScroll = lineX = Math.max(0.0F, Math.min(dragMaxY, lineX - delta));
                lastDragY = pointerY;
                onListScrolled();
            }
            return true;
        }
        // This first-move test runs only once per press: once activeFlag is set, any later drag
        // that no slider or list has claimed falls through to return false.
        if (!activeFlag) {
            float dx = x - lastTouchX;
            float dy = y - lastTouchY;
            float slop = UiDraw.scaled(8);
            // Compares squared distances against the squared 8-unit slop, so no square root is
            // needed.
            if (dy * dy + dx * dx > slop * slop) {
                activeFlag = true;
                // a mostly vertical drag scrolls the list, otherwise the pressed slider follows
                if (Math.abs(dy) > Math.abs(dx) * 0.8F && overMap) {
                    dragRowMode = true;
                    lastDragY = y;
                    startListScroll();
                    return true;
                }
                int slider = this.pressedSlider;
                // -1 means the press hit no slider; ids 0 to 5 set the matching drag flag, and the
                // first dragSlider call moves the slider right away.
                if (slider != -1) {
                    if (slider == 0) {
                        dragSlotZero = true;
                    } else if (slider == 5) {
                        dragSlotFive = true;
                    } else if (slider == 1) {
                        dragSlotOne = true;
                    } else if (slider == 2) {
                        dragSlotTwo = true;
                    } else if (slider == 3) {
                        animating2 = true;
                    } else if (slider == 4) {
                        dragSlotFour = true;
                    }
                    dragSlider(x, slider);
                    return true;
                }
            }
        }
        // false means the drag was not used: still inside the slop, or neither the list nor a
        // slider claimed it.
        return false;
    }

    /**
     * Splits leftColumnWidth into one slot per difficulty with a 3-unit gap and returns the first
     * slot whose span contains x, both ends included, or -1 when x is outside every slot.
     */
    public final int findSlotIndex(int x) {
        int count = difficulties.length;
        int gap = UiDraw.scaled(3);
        int slotWidth = LayoutMath.solveScaled(count, 1, gap, leftColumnWidth, count);
        for (int i = 0; i < count; i++) {
            int slotX = MathUtil.slotX(slotWidth, gap, i, leftColumnX);
            if (x >= slotX && x <= slotX + slotWidth) {
                return i;
            }
        }
        return -1;
    }

    /*
     * A scrollable setup panel for choosing a country and adjusting match options before a game
     * starts. pressAt routes each press through a fixed priority order: the list mode used while
     * disabled is set, the random-pick button, the search row, the grid of country rows, the
     * special-mode toggle, the scrollbar, the sliders, and then the difficulty slots. onTouchUp
     * finishes the gesture using the state pressAt leaves behind: pressedSlider, hoverIndex,
     * dragThresholdPassed and mouseOverStatus. layoutRows turns line heights into section offsets,
     * scroll limits and a pixel clip rectangle, so it must run again whenever dirty or availableHeight
     * changes. updateResetLabel counts the options that differ from their defaults and shows that
     * count on the reset button.
     */

    /**
     * Every field is public, so other panels and the map screen read and write this layout and option
     * state directly rather than through methods.
     */
    public int toggleWidth;
    public int toggleHeight;
    public String caption;
    public String info;
    public int hintButtonY;
    public int selectionIndex;
    public int optionRowHeight;
    public int bodyX;
    public int bodyY;
    public int bodyWidth;
    public int clearHeight;
    public int cursorX;
    public int countryPosY;
    public int column1Width;
    public int iconSize;
    public int slotGridHeight;
    public int firstRowY;
    public int secondRowY;
    public Callback callback;
    public int thirdRowY;
    public int fourthRowY;
    public int fifthRowY;
    public int sixthRowY;
    public int checkX;
    public int seventhRowY;
    public int checkY;
    public int optionalRowY;
    public int checkSize;
    public int eighthRowY;
    public int backX;
    public int ninthRowY;
    public int backY;
    public int tenthRowY;
    public int backWidth;
    public int eleventhRowY;
    public int actionRowHeight;
    public int cellHeight;
    public int actionCenterY;
    public int pickY;
    public int availableHeight;
    public int sectionWidth;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int textX;
    public int textY;
    public final ArrayList highlights = new ArrayList<>();
    public final ArrayList chatList = new ArrayList<>();
    public boolean hasSelection;
    public final int[] sectionTitleY;
    public final int[] separatorY;
    public boolean loaded;
    public final ArrayList bars;
    public float dragMaxY;
    public int contentLimit;
    public float lastDragY;
    /**
     * Holds the last change count shown on the reset button, so the label is rebuilt only when the
     * count moves.
     */
    public int resetCount;
    public int lastTouchX;
    public int lastTouchY;
    public boolean flagF;
    public boolean locked;
    public final Color borderColor2;

    /**
     * Sums one point per option that is off its default, then rewrites the button caption, fill
     * color and tooltip. It returns early when there is no reset button or the sum equals
     * resetCount, so a sum that matches the cached value leaves the button untouched.
     */
    public final void updateResetLabel() {
        if(this.resetButton == null) {
            return;
        }

        // The special-mode toggle counts as one change of its own.
        int changed = this.flagF ? 1 : 0;

        // The four groups only split the sum; the order of the sections has no effect on the
        // result.
        for(int section = 0; section < 4; ++section) {
            int count;
            int extra;
            if(section == 0) {
                count = this.difficultyIndex != 2 ? 1 : 0;
                extra = this.cellSize != 50 ? 1 : 0;
            } else if(section == 1) {
                count = (this.aggressionLevel != 25 ? 1 : 0) + (this.isDifficultyChanged(1) ? 1 : 0) + (this.isDifficultyChanged(0) ? 1 : 0);
                extra = this.autoPlay2 ? 1 : 0;
            } else if(section == 2) {
                // dirty here, and autoPlay below, count as changed when false, which means their
                // default state is true.
                count = (!this.dirty ? 1 : 0) + (this.epidemicLevel != 25 ? 1 : 0);
                extra = Math.abs(this.mapOffsetY - 0.75F) > 0.001F ? 1 : 0;
            } else {
                count = (!this.autoPlay ? 1 : 0) + (this.hasSelection ? 1 : 0);
                // A non-zero seed counts as a change because zero means the seed is random;
                // updateSeedLabel reads it the same way.
                extra = GameState.seed != 0L ? 1 : 0;
            }

            changed += count + extra;
        }

        if(changed == this.resetCount) {
            return;
        }

        this.resetCount = changed;
        // For example, difficultyIndex 3 plus seed 42 gives changed = 2, so the caption becomes
        // the translated reset text followed by " (2)".
        this.resetButton.text2 = changed > 0?LanguageManager.translate("country_sel_reset") + " (" + changed + ")":LanguageManager.translate("country_sel_reset");
        TextButton button = this.resetButton;
        // The highlight fill marks that there is something to reset; dimColor is used when the
        // count is zero.
        button.fillColor = changed > 0?UiDraw.highlightColor:dimColor;
        String tooltip;
        if(changed > 0) {
            StringBuilder builder = new StringBuilder().append(LanguageManager.translate("country_sel_reset_tt")).append("\n");
            // The changed count is passed as a string argument into the formatted line that
            // follows the tooltip header.
            tooltip = LayoutMath.appendFormatted("country_sel_changed", new Object[]{String.valueOf(changed)}, builder);
        } else {
            tooltip = LanguageManager.translate("country_sel_reset_tt") + "\n" + LanguageManager.translate("country_sel_changed_none");
        }

        // The caption goes in text2 and the tooltip string in tooltip.
        button.tooltip = tooltip;
    }

    /**
     * Returns true when the press is consumed. Each branch below returns as soon as it matches, so
     * the order of the branches is the priority between overlapping areas.
     */
    @Override
    public final boolean pressAt(int x, int y) {
        if(!this.visible) {
            return false;
        }

        // These are the hit areas of the search row, the random-pick button and the country-row
        // grid.
        boolean overControls = isInRect(x, y, this.backX, this.backY, this.backWidth, this.actionRowHeight)
                || isInRect(x, y, this.actionCenterY, this.pickY, this.actionHeight, this.actionHeight)
                || this.hitTestRow2(x, y) >= 0;

        // Clears any half-started slider or scrollbar interaction, so a later release cannot apply
        // a stale slider.
        if(this.disabled || overControls) {
            this.pressedSlider = -1;
            this.activeFlag = false;
            this.overMap = false;
            this.mouseOverStatus = false;
            this.dragRowMode = false;
            this.resetHoverStates();
        }

        // While disabled, every press is consumed here and nothing below runs. dragY records the
        // start point for list drag detection.
        if(this.disabled) {
            this.dragging = false;
            this.dragThresholdPassed = false;
            this.hoverIndex = -1;
            this.dragY = (float)y;
            if(!isInRect(x, y, this.panelX, this.panelY, this.panelWidth, this.panelHeight)) {
                this.cancelPendingChoice();
            } else if(isInRect(x, y, this.checkX - UiDraw.scaled(6), this.checkY - UiDraw.scaled(6), this.checkSize + UiDraw.scaled(12), this.checkSize + UiDraw.scaled(12))) {
                this.cancelPendingChoice();
            } else if(isInRect(x, y, this.bodyX, this.bodyY, this.bodyWidth, this.clearHeight)) {
                int editW = UiDraw.scaled(30);
                // The rightmost 30 scaled pixels of the search bar act as a clear control, but
                // only while the query has non-blank text; otherwise the whole bar opens the input
                // dialog.
                if(this.findQuery != null && !this.findQuery.trim().isEmpty() && x >= this.bodyX + this.bodyWidth - editW) {
                    this.findQuery = "";
                    this.filterItems();
                } else {
                    MapScreen screen = MapScreen.instance;
                    if(screen != null) {
                        NumberInputDialog dialog = screen.dialogPanel;
                        if(dialog != null) {
                            // The dialog opens with the current query, or an empty one, and the
                            // entered text is handled by CountryFindListener, which is bound to
                            // this panel.
                            dialog.open(LanguageManager.translate("country_sel_find_title"), this.findQuery != null?this.findQuery:"", LanguageManager.translate("country_sel_find_hint"), new CountryFindListener(this));
                        }
                    }
                }
            } else if(isInRect(x, y, this.tabLeftX, this.tabY, this.columnWidth, this.iconSize) && this.sortByWeight) {
                this.sortByWeight = false;
                this.filterItems();
                SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            } else if(isInRect(x, y, this.tabRightX, this.tabY, this.columnWidth, this.iconSize) && !this.sortByWeight) {
                this.sortByWeight = true;
                this.filterItems();
                SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            } else {
                // Only the row under the press is remembered here. onTouchUp picks it if the
                // finger is released on the same row without dragging.
                this.hoverIndex = this.itemAt(x, y);
            }

            return true;
        }

        // Picks a random named entry. An empty candidate list plays the denied sound instead.
        if(isInRect(x, y, this.actionCenterY, this.pickY, this.actionHeight, this.actionHeight)) {
            ArrayList validCountries = new ArrayList();
            collectNamedEntries(validCountries);
            if(validCountries.isEmpty()) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
            } else {
                NationInfo randomCountry = (NationInfo)validCountries.get(this.random.nextInt(validCountries.size()));
                // This avoids picking the current country again: one reroll, then the next index.
                // For example, with 3 candidates and the current one at index 1, a second roll of
                // 1 picks (1+1)%3 = 2.
                if(validCountries.size() > 1 && this.selectedCountry != null && randomCountry.id == this.selectedCountry.id) {
                    randomCountry = (NationInfo)validCountries.get(this.random.nextInt(validCountries.size()));
                    if(randomCountry.id == this.selectedCountry.id) {
                        int idx = validCountries.indexOf(randomCountry);
                        randomCountry = (NationInfo)validCountries.get((idx + 1) % validCountries.size());
                    }
                }

                // Starts the dice feedback timer at 0.5 and resets the delay.
                this.diceTimer = 0.5F;
                this.delayTime = 0.0F;
                MapScreen screen = MapScreen.instance;
                // When a MapScreen instance exists, the pick goes through it; otherwise this panel
                // sets the country itself.
                if(screen != null) {
                    screen.selectCountry(randomCountry);
                } else {
                    this.setCountry(randomCountry);
                }
            }

            return true;
        }

        if(isInRect(x, y, this.backX, this.backY, this.backWidth, this.actionRowHeight)) {
            this.openSearch();
            return true;
        }

        // A negative index means the press missed the grid.
        int gameIndex = this.hitTestRow2(x, y);
        if(gameIndex >= 0) {
            NationInfo nationInfo = this.countryRows[gameIndex];
            if(nationInfo != null) {
                this.handleItemPick(nationInfo);
            }

            return true;
        }

        // The toggle's hit area reaches 32 scaled pixels to its left and 8 above and below. A
        // toggleWidth of 0 turns the toggle off entirely.
        if(x >= this.textX - UiDraw.scaled(32) && x <= this.textX + this.toggleWidth && y >= this.textY - UiDraw.scaled(8) && y <= UiDraw.scaled(8) + this.textY + this.toggleHeight && this.toggleWidth > 0) {
            if(isFeatureActive()) {
                showHostOnlyDenied();
                return true;
            }

            // The local flag and GameState.noCountryStart are flipped together so they stay in step.
            this.flagF = !this.flagF;
            GameState.noCountryStart = this.flagF;
            this.toggleValue();
            SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
            if(this.flagF) {
                this.burstAlpha = 1.0F;
                this.burstTime = 0.0F;
                // Resetting the count to zero means a new burst replaces any particles left from
                // an earlier one.
                this.particleCount = 0;

                // Частицы разлетаются из центра переключателя.
                for(int i = 0; i < 30; ++i) {
                    this.particleX[i] = (float)(this.toggleWidth / 2 + this.textX);
                    this.particleY[i] = (float)(this.toggleHeight / 2 + this.textY);
                    this.particleSize[i] = (float)LayoutMath.randomOffset(200.0D, 100.0D);
                    this.particleSpeed[i] = (float)(Math.random() * 250.0D + 100.0D);
                    double angle = Math.random() * Math.PI * 2.0D;
                    this.particleVelX[i] = (float)(Math.cos(angle) * this.particleSpeed[i]);
                    this.particleVelY[i] = (float)(Math.sin(angle) * this.particleSpeed[i]);
                    // The life value is scaled with the UI, from 3 to 7 scaled units.
                    this.particleLife[i] = (float)UiDraw.scaled(3) + (float)(Math.random() * UiDraw.scaled(4));
                    this.particleAge[i] = 0.0F;
                    this.particleAlpha[i] = (float)(Math.random() * 0.8F) + 0.5F;
                    ++this.particleCount;
                }
            } else {
                // Switching the mode off only hides the burst and leaves the particle data as it
                // was.
                this.burstAlpha = 0.0F;
            }

            return true;
        }

        // The press point is stored for drag handling that happens after the press.
        this.lastTouchX = x;
        this.lastTouchY = y;
        this.activeFlag = false;
        this.pressedSlider = this.sliderAt(x, y);
        boolean isSliderZone = false;
        // The content area counts as scrollable only when the content is taller than the viewport,
        // that is, when dragMaxY is greater than 0.
        if(this.dragMaxY > 0.0F && x >= this.column1X && x <= this.column1X + this.column1Width && y >= this.contentLeft && y <= this.contentLeft + this.contentWidth) {
            isSliderZone = true;
        }

        this.overMap = isSliderZone;
        this.mouseOverStatus = false;
        this.dragRowMode = false;
        this.dragSlotZero = false;
        this.dragSlotFive = false;
        this.dragSlotOne = false;
        this.dragSlotTwo = false;
        this.animating2 = false;
        this.dragSlotFour = false;
        // The scrollbar strip is the rightmost 24 scaled pixels of the content area, below the
        // clickX header strip. A press there jumps the scroll position at once and starts a drag.
        if(this.dragMaxY > 0.0F && x >= this.column1X + this.column1Width - UiDraw.scaled(24) && x <= this.column1X + this.column1Width && y >= this.clickX + this.contentLeft && y <= this.contentLeft + this.contentWidth) {
            this.mouseOverStatus = true;
            this.dragRowMode = true;
            this.dragScrollbarTo(y);
            return true;
        }

        // A slider takes its value at the press point right away, so a tap without a drag still
        // sets it. While isFeatureActive is true the press is denied and forgotten.
        if(this.pressedSlider != -1) {
            if(isFeatureActive()) {
                SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                this.pressedSlider = -1;
                return true;
            }

            this.applySlider(x, this.pressedSlider);
            return true;
        }

        // Difficulty slots respond only when their row overlaps the scrolled viewport and the
        // press lies inside both the viewport and the row.
        if(this.overlapsViewport(this.countryPosY, this.listHeight) && this.isInViewport(y) && y >= this.countryPosY && y <= this.countryPosY + this.listHeight) {
            int slotIndex = this.findSlotIndex(x);
            if(slotIndex >= 0) {
                if(isFeatureActive()) {
                    SoundManager.getInstance().play(SoundManager.SoundEffect.DENIED);
                } else if(slotIndex != this.difficultyIndex || this.isDifficultyChanged(0) || this.isDifficultyChanged(1)) {
                    this.selectOption(slotIndex);
                    SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
                }

                return true;
            }
        }

        if(this.overMap) {
            this.lastDragY = (float)y;
        }

        // Presses on the header strip at the top of the content area are consumed so they do not
        // reach the controls scrolled beneath it.
        if(x >= this.column1X && x <= this.column1X + this.column1Width && y >= this.contentLeft && y < this.contentLeft + this.clickX) {
            return true;
        }

        // The base panel gets the press only after every control of this panel has declined it.
        if(super.pressAt(x, y)) {
            return true;
        }

        // A press within 6 scaled pixels around the player list is also consumed.
        int pad = UiDraw.scaled(6);
        int[] rect = this.bounds;
        if(this.computePlayerListRect(rect) && isInRect(x, y, rect[0] - pad, rect[1] - pad, rect[2] + pad * 2, rect[3] + pad * 2)) {
            return true;
        }

        return false;
    }

    /**
     * Draws one summary cell. When a label is given and the cell is not empty, it draws a tinted
     * flag and the name as one horizontally centered block; otherwise it draws a placeholder bar.
     * The value text is drawn beneath in either case.
     */
    public final void drawCountryRow(int bx, int by, int bw, int flagResIdx, SpriteBatch b, String flagLabel, String valueText, boolean empty) {
        UiDraw.drawPanelBox(b, bx, by, bw, this.sectionWidth, UiDraw.panelColor, UiDraw.panelBorder, Math.max(1, UiDraw.scaled(1)));
        BitmapFont font = UiDraw.font;
        if (font == null) {
            return;
        }

        // The first line sits 9 scaled pixels below the cell top, and the flag is centered
        // vertically on that line's height.
        int row1Y = UiDraw.scaled(9) + by;
        int fontH = lineHeightOf(font);
        int flagSize = UiDraw.scaled(16);
        Color accent = accentColor;
        if (!empty && flagLabel != null) {
            // Флаг, отступ и название ужимаются и центрируются одним блоком.
            int flagGap = UiDraw.scaled(5);
            // Room left for the name. With scale 1 and bw = 120, this is 120 - 16 - 5 - 10 = 89.
            int maxTextW = bw - flagSize - flagGap - UiDraw.scaled(10);
            float scaleX = font.getData().scaleX;
            float scaleY = font.getData().scaleY;
            try {
                int rawW = UiDraw.measureWidth(font, flagLabel);
                if (rawW > maxTextW && rawW > 0) {
                    // The font shrinks no further than 0.75. For example, rawW = 150 with maxTextW
                    // = 89 gives 88/150 ≈ 0.59, which is clamped to 0.75; truncation then trims
                    // whatever still overflows.
                    float f = Math.max(0.75F, (maxTextW - 1.0F) / rawW);
                    font.getData().setScale(scaleX * f, f * scaleY);
                }
                String shown = UiDraw.truncateToWidth(font, flagLabel, maxTextW, "…");
                // Centering uses the truncated width, so the flag moves along with a shortened
                // name.
                int startX = bx + (bw - (flagSize + flagGap + UiDraw.measureWidth(font, shown))) / 2;
                b.setColor(UiDraw.tintWithAlpha(accent, flagResIdx));
                ImageManager.getResolved(flagResIdx).draw(b, startX, fontH / 2 + row1Y - flagSize / 2, flagSize, flagSize);
                b.setColor(Color.WHITE);
                UiDraw.drawText(b, font, shown, startX + flagSize + flagGap, row1Y, textColor);
            } finally {
                font.getData().setScale(scaleX, scaleY);
            }
        } else {
            // The placeholder bar is 45% of the cell width and 8 scaled pixels tall, drawn in
            // barColor.
            int pillW = Math.round(bw * 0.45F);
            int pillH = UiDraw.scaled(8);
            UiDraw.fillRectangle(b,
                    Align.align(bw, pillW, 2, bx),
                    Align.align(fontH, pillH, 2, row1Y),
                    pillW, pillH, barColor);
        }

        BitmapFont labelFont = UiDraw.labelFont;
        // The value line is drawn one default line height below the first line, limited to the
        // cell width minus 8 scaled pixels.
        drawCenteredText(bx + bw / 2, getDefaultLineHeight() + row1Y - UiDraw.scaled(1), getSmallLineHeight(), bw - UiDraw.scaled(8), accent, labelFont, b, valueText);
    }

    /**
     * A seed of zero is shown as the translated random-seed text; any other value is shown as its
     * number.
     */
    public final void updateSeedLabel() {
        long l = GameState.seed;
        this.emptyText = l != 0L?String.valueOf(l):LanguageManager.translate("country_sel_seed_random");
    }

    /**
     * Stacks the sections from top to bottom, each row offset building on the one before it, then
     * derives the scroll range and the clip rectangle. Call it after dirty or availableHeight
     * changes.
     */
    public final void layoutRows() {
        int headerMin = UiDraw.scaled(40);
        int headerH = GridMath.paddedSize(20, getDefaultLineHeight(), headerMin);
        int subHeaderMin = UiDraw.scaled(32);
        int subHeaderH = GridMath.paddedSize(14, getDefaultLineHeight(), subHeaderMin);
        int z = getSmallLineHeight();
        int titleH = UiDraw.scaled(18) + z;
        int pad = UiDraw.scaled(10);
        int itemPad = UiDraw.scaled(2);
        int sectionGap = UiDraw.scaled(12);
        int titleGap = UiDraw.scaled(12);
        int optionMin = UiDraw.scaled(24);
        int optionH = GridMath.paddedSize(5, getDefaultLineHeight(), optionMin);
        int optionBody = UiDraw.scaled(22) + optionH;
        // Each option row is the padded line height plus 22 scaled pixels, plus 12 more for
        // spacing.
        this.barLimit = this.optionRowHeight = UiDraw.scaled(12) + optionBody;
        int[] titleY = this.sectionTitleY;
        titleY[0] = 0;
        this.actionHandlerBaseY = this.titleHeight = titleH;
        int gridH = GridMath.gridHeight(6, headerH, titleH);
        this.listHeight = UiDraw.scaled(18);
        this.slotGridHeight = gridH;
        // The first option row begins below the slot strip and the six-item grid.
        this.firstRowY = this.listHeight + pad + gridH;
        int rowH = this.optionRowHeight;
        int rowStep = rowH + pad;
        this.actionLinksBaseY = this.secondRowY = this.firstRowY + rowStep;
        int[] separators = this.separatorY;
        // Each later section follows the same pattern: a separator, then its title titleGap below
        // the separator, then its first row titleH below the title.
        separators[0] = headerH + sectionGap + this.secondRowY;
        titleY[1] = separators[0] + titleGap;
        this.thirdRowY = titleY[1] + titleH;
        this.fourthRowY = this.thirdRowY + rowStep;
        this.fifthRowY = this.fourthRowY + rowStep;
        this.aiDisableOptionBaseY = this.sixthRowY = this.fifthRowY + rowStep;
        int subHeaderBlock = subHeaderH + sectionGap;
        separators[1] = this.sixthRowY + subHeaderBlock;
        titleY[2] = separators[1] + titleGap;
        this.epidemicsOptionBaseY = this.seventhRowY = titleY[2] + titleH;
        int rowY = pad + subHeaderH + this.seventhRowY;
        // The optional row exists only while dirty is true. When it is hidden, eighthRowY takes
        // the same rowY, so every later row moves up by one rowStep.
        if(this.dirty) {
            this.optionalRowY = rowY;
            rowY += rowStep;
        } else {
            // строка скрыта
            this.optionalRowY = -1073741824;
        }

        this.eighthRowY = rowY;
        separators[2] = rowH + sectionGap + rowY;
        titleY[3] = separators[2] + titleGap;
        this.countryPanelBaseY = this.ninthRowY = titleY[3] + titleH;
        // The last section's lines are packed tighter: each step is the sub-header height plus 2
        // scaled pixels.
        int lineStep = subHeaderH + itemPad;
        this.detailViewBaseY = this.tenthRowY = this.ninthRowY + lineStep;
        this.buttonBaseY = this.eleventhRowY = this.tenthRowY + lineStep;
        separators[3] = this.eleventhRowY + subHeaderBlock;
        this.resetButtonBaseY = this.footerRowY = separators[3] + titleGap;
        int listBottom = this.footerRowY + headerH;
        // The total content height includes the clickX header strip and 24 scaled pixels of bottom
        // padding.
        this.contentLimit = UiDraw.scaled(24) + this.clickX + listBottom;
        this.contentWidth = this.availableHeight;
        // For example, a contentLimit of 900 in a 600-tall viewport allows scrolling by 300;
        // content shorter than the viewport gives 0.
        this.dragMaxY = Math.max(0.0F, this.contentLimit - this.contentWidth);
        // Both scroll values are clamped into [0, dragMaxY], so shrinking the content or growing
        // the viewport never leaves the view past the end.
        if(this.lineX > this.dragMaxY) {
            this.lineX = this.dragMaxY;
        }

        if(this.lineX < 0.0F) {
            this.lineX = 0.0F;
        }

        if(this.currentScroll > this.dragMaxY) {
            this.currentScroll = this.dragMaxY;
        }

        if(this.currentScroll < 0.0F) {
            this.currentScroll = 0.0F;
        }

        // Converts the viewport from design units to a bottom-origin pixel rectangle. For example,
        // with designHeight 720, contentLeft 100, contentWidth 500 and a 1440-pixel screen, clipY =
        // (720 - 100 - 500) × 2 = 240.
        int d1 = UiDraw.designWidth;
        int d2 = UiDraw.designHeight;
        float scaleX = (float)AppSupport.graphics.getWidth() / d1;
        float scaleY = (float)AppSupport.graphics.getHeight() / d2;
        this.clipX = (int)(this.column1X * scaleX);
        this.clipY = (int)((d2 - this.contentLeft - this.contentWidth) * scaleY);
        this.clipWidth = (int)(this.column1Width * scaleX);
        // The clip height leaves out the clickX header strip, so scrolled rows are never drawn
        // under it.
        this.clipHeight = (int)((this.contentWidth - this.clickX) * scaleY);
        // This must run after the clamping above, so applyScroll only sees values inside the new
        // range.
        this.applyScroll();
    }

    /**
     * Completes the gesture that pressAt began. Outside the list mode it ends slider and scrollbar
     * interactions; in the list mode it turns a clean tap into a pick.
     */
    @Override
    public final boolean onTouchUp(int x, int y) {
        if(!this.disabled && this.hoverIndex < 0) {
            // Captured before the flags are cleared, so a drag release is still consumed instead
            // of reaching the base panel.
            boolean wasDragging = this.dragSlotZero || this.dragSlotFive || this.dragSlotOne || this.dragSlotTwo || this.animating2 || this.dragSlotFour;
            this.dragSlotZero = false;
            this.dragSlotFive = false;
            this.dragSlotOne = false;
            this.dragSlotTwo = false;
            this.animating2 = false;
            this.dragSlotFour = false;
            // mouseOverStatus is set only by a press on the scrollbar, so it means the gesture
            // started there.
            boolean overMapAtPress = this.mouseOverStatus;
            this.mouseOverStatus = false;
            this.dragRowMode = false;
            // The drag flags are cleared even when the panel is hidden, so no drag survives while
            // it is invisible.
            if(!this.visible) {
                return false;
            } else if(!this.activeFlag && this.pressedSlider != -1) {
                this.applySlider(x, this.pressedSlider);
                this.pressedSlider = -1;
                return true;
            } else {
                if(overMapAtPress) {
                    this.resetHoverStates();
                    return true;
                } else if(wasDragging) {
                    return true;
                } else {
                    return super.onTouchUp(x, y);
                }
            }
        } else {
            // The list branch always consumes the release and clears the drag state first.
            boolean wasThreshold = this.dragThresholdPassed;
            this.dragging = false;
            this.dragThresholdPassed = false;
            int rowIndex = this.hoverIndex;
            this.hoverIndex = -1;
            // A pick requires no drag past the threshold, the same row under the release as under
            // the press, and an index still inside the filtered list. For example, pressing row 4
            // and releasing over row 5 picks nothing.
            if(!wasThreshold && rowIndex >= 0 && this.itemAt(x, y) == rowIndex && rowIndex < this.filteredCountries.size()) {
                this.handleItemPick((NationInfo)this.filteredCountries.get(rowIndex));
            }

            return true;
        }
    }

    /*
     * Draws the country-selection screen once per frame, using layout fields and settings state that
     * are set outside this method. The mouse is converted once into design-space coordinates, and that
     * point drives every hover test and the tooltip. Four panel sections are drawn in turn, each
     * bracketed by positionArrow with a section index and a following renderPanel: the country header,
     * the settings column with its clipped, scrollable rows, the right column with the search row,
     * dice button and optional player list, and the bottom panel with the overlay and play-button
     * pulse. A tooltip is chosen last, from several hover sources in a fixed order.
     */

    /**
     * Country-selection screen.
     */


    /**
     * One gradient colour per difficulty segment, indexed by the same i as the difficulties array
     * in the segmented bar.
     */
    public static final Color[] WIN_COLORS;

    /*
     * Builds the country-select screen, which draws a fading search panel with a scrollable, clipped
     * country list, section header boxes and icon rows, and handles the settings sliders. drawPanel
     * reads the layout fields and scroll state that other code sets, and draws only the rows that are
     * visible. onSliderChanged turns a pointer x position on a bar into a 0–100 value, snaps it near
     * marked points, and writes the result both to this screen's fields and to the shared GameState.
     * The difficulty sliders feed back into difficultyIndex and the label of the difficulty button,
     * and updateButtons restyles the play and hint buttons from the current selection flags.
     */
    public static final Color battleColor;
    public static final Color titleGlow;
    public static final Color timeColorA;
    public static final Color timeColorB;
    public static final Color aggColorA;
    public static final Color aggColorB;
    public static final Color battleBarA;
    public static final Color devColorA;
    public static final Color devColorB;
    public static final Color epidemicColorA;
    public static final Color epidemicColorB;
    public static final Color revoltColorA;
    public static final Color revoltColorB;
    public String detailText;
    public TextButton confirmButton;
    public int nameHintX;
    public int nameHintY;
    public int rowSpacing;
    public int nameHintWidth;
    public int aggRowY;
    public int nameHintHeight;
    public int battleRowY;
    public int devRowY;
    public int column1X;
    public int epidemicRowY;
    public int panelGap;
    public int revoltRowY;
    public int rightX;
    public int sliderX;
    public int sliderWidth;
    public int sliderY;
    public int contentY;
    public int column2Width;
    public int offsetX;
    public int labelWidth;
    public int listItemWidth;
    public int infoBottom;
    public int bottomPanelX;
    public int bottomPanelWidth;
    public int hitX2;
    public int bottomPanelHeight;
    public int hitY2;
    public int hitWidth2;
    public int hitHeight2;
    public int randomX;
    public int randomY;
    public int randomSize;
    public int scissorX;
    public ScrollList formList;
    public int mapPixelY;
    public int scissorHeight;
    public ScrollList presetList;
    public String selectedCountryKey = null;
    public String searchText = "";
    public String pendingCountryKey = null;
    public GovernmentForm governmentForm = null;
    public final ArrayList countries = new ArrayList<>();
    public final ArrayList visibleCountries = new ArrayList<>();
    public final ArrayList rows = new ArrayList<>();
    public float fadeAlpha = 0.0F;
    public int speedLevel;
    public boolean scrolling;
    public boolean changed;
    public float revoltLevel;
    public boolean searchActive;
    public boolean started;
    public final ArrayList sliderRows;
    /**
     * These four ints are filled by computePlayerListRect as x, y, width, height and then read
     * back as plX, plY, plW, plH. The array is reused each frame.
     */
    public final int[] sliderValues;
    public boolean showPlayerList;
    public boolean ready;
    public boolean overlayOpen;
    public String lastHoveredText;
    public boolean closing;
    public float hoverTime;
    public float pressTime;
    public float randomFlash;
    public boolean sandboxHovered;
    public int rollCount;
    public boolean sandboxMode;
    public float sandboxBlend;
    public boolean initialized;
    public final Color lerpColor;
    public final int[] playerListRect;
    public final SectionConfig sectionConfig;

    @Override
    public final void draw(SpriteBatch batch) {
        if (!isActive()) return;
        // Caps the frame step at 0.1 so that after a long stall the eased values and phase jump by
        // at most that much.
        float delta = Math.min(0.1f, AppSupport.graphics.getDeltaTime());
        float easeRate = 5.0f;
        // sandboxBlend moves toward 1 while sandbox mode is on and back toward 0 when it is off.
        // It is later used as the lerp factor for the list title colour.
        if (sandboxMode) {
            sandboxBlend = num.MathUtil.approach(delta, easeRate, sandboxBlend, 1.0f);
        } else {
            sandboxBlend = num.MathUtil.decay(delta, easeRate, sandboxBlend, 0.0f);
        }
        phase += delta;
        // The play-button pulse decays at rate 1.8 until it reaches 0. Once it is 0, the highlight
        // block further down is skipped.
        if (fadeAlpha > 0.0f) {
            fadeAlpha = num.MathUtil.decay(delta, 1.8f, fadeAlpha, 0.0f);
        }

        // Divides window pixels by the design size so hit tests work in layout units. For example,
        // a 1920-wide window over a 960-wide design gives scaleX 2, so a mouse x of 600 becomes
        // 300.
        float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
        int mx = (int) (AppSupport.inputHandler.getX() / scaleX);
        int my = (int) (AppSupport.inputHandler.getY() / scaleY);

        // While the overlay is open, both lookups are forced to -1. This means no bar is
        // highlighted and neither the bar tooltips nor the preview tooltips can fire under the
        // overlay.
        int hoveredIdx = overlayOpen ? -1 : hitOverlayRowSafe(mx, my);
        focusRow = overlayOpen ? -1 : hitOverlayRowFocus(mx, my);
        int m = UiDraw.dp(6);
        int M = UiDraw.dp(24);
        this.positionArrow(batch, 0);
        UiDraw.drawPanelRect(batch, this.offsetX - m, this.headerTop - m, this.listItemWidth + m * 2, this.infoBottom + m * 2);
        drawCenteredText(batch, UiDraw.titleFont, this.countryTitle, this.offsetX + this.listItemWidth / 2, this.headerTop + UiDraw.dp(12), this.listItemWidth - UiDraw.dp(24), textColor);

        // The hint sits one title-font line plus 8 below the title baseline. The optional author
        // line stacks the same way under the hint.
        int hintY = num.MathUtil.nextRowY(8, this.fontLineHeight(UiDraw.titleFont), this.headerTop + UiDraw.dp(12));
        drawCenteredText(batch, UiDraw.bodyFont, this.countryHint, this.offsetX + this.listItemWidth / 2, hintY, this.listItemWidth - UiDraw.dp(24), accentColor);
        if (this.authorText != null) {
            int authorY = num.MathUtil.nextRowY(6, this.fontLineHeight(UiDraw.bodyFont), hintY);
            drawCenteredText(batch, UiDraw.bodyFont, this.authorText, this.offsetX + this.listItemWidth / 2, authorY, this.listItemWidth - UiDraw.dp(24), accentColor);
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 1);
        UiDraw.drawPanelRect(batch, this.column1X - m, this.contentLeft - m, this.column1Width + m * 2, this.contentWidth + m * 2);

        BitmapFont headerFont = UiDraw.headerFont;
        if (headerFont != null) {
            String listTitle = (sandboxMode)
                    ? LanguageManager.translate("sandbox_mode_title")
                    : LanguageManager.translate("country_sel_party");
            // The title colour blends from disabledColor toward titleGlow by sandboxBlend, so
            // switching into sandbox mode fades the title rather than snapping it.
            this.borderColor.set(disabledColor).lerp(titleGlow, sandboxBlend);
            UiDraw.drawText(this.column1X + M, this.contentLeft + M, this.borderColor, batch, listTitle);
        }

        drawSegmentedBar(batch, this.column1X + M, this.contentLeft + M + UiDraw.dp(18), this.column1Width - M * 2);

        // The batch is flushed before the GL capability changes, so sprites already queued are not
        // affected by it. The same capability is disabled after the revolt row, again after a
        // flush.
        batch.flush();
        AppSupport.primaryStore.glEnable(3089);
        AppSupport.primaryStore.glScissor(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

        drawEntry(batch, 0, ImageAssets.settingsIcon);
        drawEntry(batch, 1, ImageAssets.aggressionIcon);
        drawEntry(batch, 2, ImageAssets.globeIcon);
        drawEntry(batch, 3, ImageAssets.personIcon);

        // The difficulty bar is skipped entirely when its row is scrolled out of the visible list
        // area.
        boolean barVisible = overlapsViewport(this.countryPosY, this.listHeight);
        Difficulty[] diffs = difficulties;
        if (barVisible) {
            int numDiffs = diffs.length;
            int segGap = UiDraw.dp(3);
            // Splits barWidth into numDiffs equal segments separated by segGap. cellPos then
            // places segment i at barX + i*(segW+segGap).
            int segW = LayoutMath.solveScaled(numDiffs, 1, segGap, this.barWidth, numDiffs);
            // Hover needs the pointer both inside the scroll viewport and within the bar's row. A
            // pointer over the bar's coordinates but outside the clipped list does not count.
            boolean barHover = !overlayOpen && this.isInViewport(my) && my >= this.countryPosY && my <= this.countryPosY + this.listHeight;
            for (int i = 0; i < numDiffs; i++) {
                int segX = num.MathUtil.cellPos(segW, segGap, i, this.barX);
                Color col = WIN_COLORS[i];
                boolean isSelected = i == difficultyIndex;
                boolean isSegHover = barHover && mx >= segX && mx <= segX + segW;
                // The selected segment is drawn opaque with the selected border. The others are
                // translucent, at alpha 0.28 or 0.55 on hover, with a thin border whose alpha
                // rises from 0.45 to 0.85 on hover.
                if (isSelected) {
                    UiDraw.drawBorderedRect(batch, segX, this.countryPosY, segW, this.listHeight, col, UiDraw.selectedBorder, UiDraw.dp(2));
                } else {
                    this.borderColor.set(col);
                    this.borderColor.a = isSegHover ? 0.55f : 0.28f;
                    UiDraw.fillRect(batch, segX, this.countryPosY, segW, this.listHeight, this.borderColor);
                    UiDraw.drawBorder(segX, this.countryPosY, segW, this.listHeight, UiDraw.dp(1), this.lerpColor.set(0.32f, 0.29f, 0.24f, isSegHover ? 0.85f : 0.45f), batch);
                }
            }
        }
        int currentY = this.row1Y;
        int speed = this.cellSize;
        // Speeds up to 50 are shown as-is. Above 50, each step adds 9. For example, cellSize 60
        // shows 50 + 10*9 = 140%.
        int displaySpeed = speed > 50 ? 50 + (speed - 50) * 9 : speed;
        int dayCount = this.levelToIndex(speed);
        // Picks the day-word key from the last two digits. Numbers ending 11 to 14 use time_day_5.
        // Otherwise a last digit of 1 uses time_day_1, and 2 to 4 uses time_day_2_4. For example,
        // 21 → time_day_1, 12 → time_day_5, 23 → time_day_2_4.
        int cd = dayCount % 100;
        String dayWord = (cd >= 11 && cd <= 14) ? LanguageManager.translate("time_day_5") :
                (dayCount % 10 == 1) ? LanguageManager.translate("time_day_1") :
                        (dayCount % 10 >= 2 && dayCount % 10 <= 4) ? LanguageManager.translate("time_day_2_4") :
                                LanguageManager.translate("time_day_5");
        String daysSuffix = dayCount + " " + dayWord;
        // The colour tag depends on the shown percent: 0 uses onColor, up to 50 uses textColor, up
        // to 100 uses tierMidColor, and anything higher uses offColor. The trailing [] in the
        // formatted string ends the coloured run.
        String openTimeTag = (displaySpeed == 0) ? this.toHexTag(onColor) : ((displaySpeed <= 50) ? this.toHexTag(textColor) : ((displaySpeed <= 100) ? this.toHexTag(tierMidColor) : this.toHexTag(offColor)));
        String speedStr = LanguageManager.format("country_sel_time_speed", openTimeTag + displaySpeed + "% (" + daysSuffix + ")[]");
        // The seventh drawBar argument is a reference value on the same scale as the bar value. It
        // is fixed at 50 for speed and 25 for aggression and epidemic, and taken from the current
        // difficulty for battle and development.
        this.drawBar(batch, currentY, speedStr, (float) this.cellSize, timeColorA, timeColorB, 50.0f, hoveredIdx == 5);

        int currentY2 = this.aggRowY;
        int aggLevel = this.aggressionLevel;
        // Below 50, each level step is 2%. Above 50, each step is 10%. For example, 0 → -100, 25 →
        // -50, 50 → 0, 60 → +100.
        int aggPercent = (aggLevel > 50) ? (aggLevel - 50) * 10 : aggLevel * 2 - 100;
        String aggBarText = this.percentLabel(aggPercent, "country_sel_agg");
        this.drawBar(batch, currentY2, aggBarText, (float) this.aggressionLevel, aggColorA, aggColorB, 25.0f, hoveredIdx == 0);

        Difficulty diff = diffs[difficultyIndex];
        int currentY3 = this.battleRowY;
        // Shows the buff relative to the NORMAL difficulty's value as a signed percent. A buff
        // equal to NORMAL gives 0, and 1.5 times NORMAL gives +50.
        int battlePercent = Math.round(this.battleBuff / Difficulty.NORMAL.valueFor(1) * 100.0f) - 100;
        String battleStr = this.percentLabel(battlePercent, "country_sel_buff_battle");
        float battleFrac = this.normalizeByRate(this.battleBuff, 1);
        // The difficulty's endValue is normalised the same way as the buff, so the reference mark
        // and the bar fill are directly comparable.
        float battleNormal = this.normalizeByRate(diff.endValue, 1);
        this.drawBar(batch, currentY3, battleStr, battleFrac, battleBarA, highlightColor, battleNormal, hoveredIdx == 1);

        int curY2 = this.devRowY;
        int devPercent = Math.round(this.devBuff / Difficulty.NORMAL.valueFor(0) * 100.0f) - 100;
        String devStr = this.percentLabel(devPercent, "country_sel_buff_dev");
        float devFrac = this.normalizeByRate(this.devBuff, 0);
        float devNormal = this.normalizeByRate(diff.startValue, 0);
        this.drawBar(batch, curY2, devStr, devFrac, devColorA, devColorB, devNormal, hoveredIdx == 2);

        // The epidemic row is drawn only while dirty is set. Its slot still has its own row Y, so
        // the layout is not shifted when the row is skipped.
        if (dirty) {
            int curY3 = this.epidemicRowY;
            // Each epidemic level step is 4%, so level 25, the reference value passed below, shows
            // 100%.
            int epiPercent = this.epidemicLevel * 4;
            String epiStr = LanguageManager.translate("country_sel_epidemic_str").trim() + " " + this.levelToIndexTier(epiPercent) + epiPercent + "%[]";
            this.drawBar(batch, curY3, epiStr, (float) this.epidemicLevel, epidemicColorA, epidemicColorB, 25.0f, hoveredIdx == 3);
        }

        int curY4 = this.revoltRowY;
        int revolusPercent = Math.round(this.mapOffsetY * 100.0f);
        String revolStr = LanguageManager.translate("country_sel_revolt_str").trim() + " " + this.levelToIndexTier(revolusPercent) + revolusPercent + "%[]";
        // The bar runs on mapOffsetY*25, so the 18.75 reference corresponds to a mapOffsetY of
        // 0.75, which is shown as 75%.
        this.drawBar(batch, curY4, revolStr, this.mapOffsetY * 25.0f, revoltColorA, revoltColorB, 18.75f, hoveredIdx == 4);

        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        // The scroll chrome appears only when content overflows. The top fade shows once the list
        // is scrolled more than 1 unit, and the bottom fade shows until it is within 1 unit of
        // dragMaxY.
        if (this.dragMaxY > 0.0f) {
            int listH = UiDraw.dp(10);
            int listTop = this.contentLeft + this.clickX;
            int listBot = this.contentLeft + this.contentWidth;
            if (this.lineX > 1.0f) {
                this.drawGradientBar(batch, this.column1X, listTop, this.column1Width, listH, true);
            }
            if (this.lineX < this.dragMaxY - 1.0f) {
                this.drawGradientBar(batch, this.column1X, listBot - listH, this.column1Width, listH, false);
            }
            // scroll bar track and handle
            int scrollBarWidth = UiDraw.dp(6);
            int scrollBarX = this.column1X + this.column1Width - scrollBarWidth - UiDraw.dp(4);
            int scrollBarH = this.contentWidth - this.clickX - UiDraw.dp(8);
            int scrollBarY = this.contentLeft + this.clickX;
            batch.setColor(0.0f, 0.0f, 0.0f, 0.15f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, scrollBarX, scrollBarY, scrollBarWidth, scrollBarH);
            // The handle length is proportional to the visible fraction, with a minimum of dp(28).
            // For example, 300 visible over 600 of content gives 0.5, so a 292 track yields a 146
            // handle.
            float viewFrac = (float) (this.contentWidth - this.clickX) / this.contentLimit;
            int scrollHandleH = Math.max(UiDraw.dp(28), (int) (scrollBarH * viewFrac));
            // The handle moves through the track minus its own length. At lineX 0 it is at the
            // top, and at lineX equal to dragMaxY its bottom meets the track end.
            int scrollHandleY = scrollBarY + (int) ((scrollBarH - scrollHandleH) * (this.lineX / this.dragMaxY));
            // The hover zone is the rightmost dp(24) of the column, wider than the 6-unit bar, so
            // the thin bar is easier to hit. mouseOverStatus keeps it highlighted while it is in
            // use.
            boolean barHovered = mx >= this.column1X + this.column1Width - UiDraw.dp(24) && mx <= this.column1X + this.column1Width && my >= scrollBarY && my <= scrollBarY + scrollBarH;
            if (barHovered || this.mouseOverStatus) {
                batch.setColor(0.3f, 0.26f, 0.21f, 0.9f);
            } else {
                batch.setColor(0.45f, 0.4f, 0.35f, 0.75f);
            }
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, scrollBarX, scrollHandleY, scrollBarWidth, scrollHandleH);
            batch.setColor(Color.WHITE);
        }

        if (this.isFeatureActive() && UiDraw.bodyFont != null) {
            int lockIconSize = UiDraw.dp(13);
            int lockIconY = this.contentLeft + M + UiDraw.dp(1);
            String hostOnlyText = LanguageManager.translate("mp_host_only");
            int textW = measureTextWidth(UiDraw.bodyFont, hostOnlyText);
            // The lock icon and the host-only text are right-aligned as a unit. Their start is the
            // column's right edge minus the margin, the text width, the icon and a dp(4) gap.
            int lockX = this.column1X + this.column1Width - M - textW - lockIconSize - UiDraw.dp(4);
            batch.setColor(accentColor);
            ImageManager.getImage(ImageAssets.lockStatIcon).draw(batch, lockX, lockIconY, lockIconSize, lockIconSize);
            batch.setColor(Color.WHITE);
            UiDraw.drawLabel(lockX + lockIconSize + UiDraw.dp(4), UiDraw.centerTextY(UiDraw.bodyFont, lockIconY, lockIconSize), accentColor, batch, hostOnlyText);
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 2);
        UiDraw.drawPanelRect(batch, this.rightX - m, this.contentY - m, this.column2Width + m * 2, this.detailHeight + m * 2);
        drawCard(batch);
        String searchLabel = LanguageManager.translate("country_sel_find");
        drawEntryRow(batch, this.backX, this.backY, this.backWidth, this.actionRowHeight, null, searchLabel, mx, my, false);

        // Despite their names, searchHovered and searchPressed refer to the dice button at
        // randomX/randomY. It counts as pressed while randomFlash is above 0.
        boolean searchHovered = !overlayOpen && isInRect(mx, my, this.randomX, this.randomY, this.randomSize, this.randomSize);
        boolean searchPressed = randomFlash > 0.0f;
        Color buttonColor = searchPressed ? highlightColor2 : (searchHovered ? UiDraw.focusColor : UiDraw.idleColor);
        UiDraw.drawBorderedRect(batch, this.randomX, this.randomY, this.randomSize, this.randomSize, buttonColor, (searchHovered || searchPressed) ? highlightColor2 : UiDraw.selectedBorder, UiDraw.dp(1));
        // dice face pips on a 3x3 grid
        int inset = UiDraw.dp(7);
        int diceX = this.randomX + inset;
        int diceY = this.randomY + inset;
        int diceSize = this.randomSize - inset * 2;
        int face = this.diceFace;
        Color diceColor = searchPressed ? UiDraw.highlightBorder : (searchHovered ? textColor : accentColor);
        // Pips are a fifth of the dice interior, with a minimum of dp(2). mr and rr are the middle
        // and right column x values, and qr and br are the middle and bottom row y values.
        int pip = Math.max(UiDraw.dp(2), diceSize / 5);
        int space = LayoutMath.solveLinearDivide(pip, 3, diceSize, 2);
        int mr = diceX + pip + space;
        int rr = mr + pip + space;
        int qr = diceY + pip + space;
        int br = qr + pip + space;
        // Odd faces add the centre pip. Faces of 2 or more add the top-left and bottom-right pips,
        // 4 or more add the other two corners, and 6 adds the middle-left and middle-right pips.
        // Together these give the usual patterns for 1 to 6, and face 0 draws no pips.
        boolean drawCenter = (face & 1) == 1;
        batch.setColor(diceColor);
        if (drawCenter) {
            drawIcon(batch, mr, qr, pip);
        }
        if (face >= 2) {
            drawIcon(batch, diceX, diceY, pip);
            drawIcon(batch, rr, br, pip);
        }
        if (face >= 4) {
            drawIcon(batch, rr, diceY, pip);
            drawIcon(batch, diceX, br, pip);
        }
        if (face >= 6) {
            drawIcon(batch, diceX, qr, pip);
            drawIcon(batch, rr, qr, pip);
        }
        batch.setColor(Color.WHITE);

        this.layoutPanel(batch);
        if (showPlayerList && !this.bars.isEmpty()) {
            int pad = UiDraw.dp(24);
            int gap = UiDraw.dp(30);
            int gapV = UiDraw.dp(4);
            int headerH = UiDraw.dp(28);
            int[] rect = this.playerListRect;
            // The player list is drawn only when computePlayerListRect returns true. Otherwise the
            // rect contents are left unused this frame.
            if (this.computePlayerListRect(rect)) {
                int plX = rect[0], plY = rect[1], plW = rect[2], plH = rect[3];
                UiDraw.drawPanelRect(batch, plX - m, plY - m, plW + m * 2, plH + m * 2);
                batch.setColor(Color.WHITE);
                if (UiDraw.headerFont != null) {
                    String title = LanguageManager.translate("country_sel_mp_players");
                    UiDraw.drawText(plX + pad, plY + UiDraw.dp(6), disabledColor, batch, title);
                }
                int nameX = plX + pad;
                int listTop = plY + headerH;
                drawSegmentedBar(batch, nameX, listTop - UiDraw.dp(4), plW - pad * 2);
                // At most getVisiblePlayerCount rows are drawn. Each row is gap (dp 30) tall and
                // spaced dp(4) apart, starting at listTop.
                int visible = this.getVisiblePlayerCount();
                String hostLabel = LanguageManager.translate("mp_host_label");
                for (int i = 0; i < visible; i++) {
                    NetworkProtocol.PlayerInfo pi = (NetworkProtocol.PlayerInfo) this.bars.get(i);
                    int rowY = num.MathUtil.cellPos(gap, gapV, i, listTop);
                    UiDraw.fillRect(batch, plX + pad / 2, rowY, plW - pad, gap, battleColor);

                    String name = pi.playerName != null ? pi.playerName : "???";
                    BitmapFont nameFont = UiDraw.headerFont;
                    int nameY = UiDraw.centerTextY(nameFont, rowY, gap);
                    // body-font labels share the name's cap line
                    int labelY = nameY;
                    if (UiDraw.bodyFont != null) {
                        float lift = nameFont.getCapHeight() - UiDraw.bodyFont.getCapHeight();
                        labelY = Math.round(lift) + nameY;
                    }
                    UiDraw.drawText(nameX, nameY, textColor, batch, name);
                    if (UiDraw.bodyFont != null) {
                        // The country label falls back in two steps. If selectedCountryName is
                        // null, it looks up selectedColorKey in cache, and it uses "-" when the
                        // key is -1.
                        String countryLabel = pi.selectedCountryName;
                        if (countryLabel == null)
                            countryLabel = pi.selectedColorKey != -1 ? (String) CompatUtils.getNameOrUnknown(this.cache, pi.selectedColorKey) : "-";
                        int labelW = measureTextWidth(UiDraw.bodyFont, countryLabel);
                        Color labelColor = (pi.selectedColorKey != -1) ? hostColor : accentColor;
                        // The label is right-aligned and then moved dp(24) further left to leave
                        // room for the ready icon, which is at most dp(20) wide at the row's right
                        // edge.
                        UiDraw.drawLabel(num.MathUtil.alignRight(plX, plW, pad, labelW) - UiDraw.dp(24), labelY, labelColor, batch, countryLabel);
                    }
                    int statusIcon = (pi.ready) ? ImageAssets.checkIcon : ImageAssets.closeIcon;
                    int iconSize = Math.min(gap, UiDraw.dp(20));
                    int checkX = num.MathUtil.alignRight(plX, plW, pad, iconSize);
                    int checkY = Align.align(gap, iconSize, 2, rowY);
                    Color statusColor = (pi.ready) ? readyColor2 : notReadyColor2;
                    LayoutMath.drawWithColor(statusIcon, statusColor, batch, statusIcon).draw(batch, checkX, checkY, iconSize, iconSize);
                    batch.setColor(Color.WHITE);
                    if (pi.isHost && UiDraw.bodyFont != null) {
                        int nameW = measureTextWidth(UiDraw.headerFont, name);
                        // The host tag follows the player name, measured with the header font it
                        // was drawn in, plus a dp(6) gap.
                        int platformX = nameX + nameW + UiDraw.dp(6);
                        UiDraw.drawLabel(platformX, labelY, hostColor, batch, hostLabel);
                    }
                }
                // When players are hidden, a line in the next row slot shows how many were left
                // out, computed as bars.size() minus visible.
                if (visible < this.bars.size() && UiDraw.bodyFont != null) {
                    String moreText = LanguageManager.format("country_sel_mp_more", String.valueOf(this.bars.size() - visible));
                    int moreY = num.MathUtil.cellPos(gap, gapV, visible, listTop) + UiDraw.dp(4);
                    UiDraw.drawLabel(nameX, moreY, accentColor, batch, moreText);
                }

                if (UiDraw.bodyFont != null) {
                    boolean allReady = this.allPlayersReady();
                    String statusMsg = allReady ? LanguageManager.translate("country_sel_all_ready") : LanguageManager.translate("country_sel_waiting_all");
                    Color statusColor = allReady ? onColor : accentColor;
                    int footerY = plY + plH - pad + UiDraw.dp(4);
                    UiDraw.drawLabel(nameX, footerY, statusColor, batch, statusMsg);
                }
                batch.setColor(Color.WHITE);
            }
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 3);
        UiDraw.drawPanelRect(batch, this.bottomPanelX - m, this.bottomPanelY - m, this.bottomPanelWidth + m * 2, this.bottomPanelHeight + m * 2);

        this.renderPanel(batch);
        this.positionArrow(batch, 1);

        drawOverlay(delta, mx, my, m, batch);

        this.renderPanel(batch);
        batch.setColor(Color.WHITE);

        this.drawEntries(batch, 0);
        this.drawEntries(batch, 1);
        this.drawEntries(batch, 2);
        this.drawEntries(batch, 3);

        // The play-button highlight is a border dp(3) outside the button on every side, at 85% of
        // the current fadeAlpha, so it fades out as fadeAlpha decays.
        if (fadeAlpha > 0.0f && playButton != null) {
            this.positionArrow(batch, 3);
            int sx = playButton.x - UiDraw.dp(3);
            int sy = playButton.y - UiDraw.dp(3);
            int sw = playButton.width + UiDraw.dp(6);
            int sh = playButton.height + UiDraw.dp(6);
            int radius = UiDraw.dp(2);
            float pulseAlpha = fadeAlpha * 0.85f;
            if (pulseAlpha > 0.0f) {
                this.borderColor.set(highlightColor2);
                this.borderColor.a = pulseAlpha;
                UiDraw.drawBorder(sx, sy, sw, sh, radius, this.borderColor, batch);
                batch.setColor(Color.WHITE);
            }
            this.renderPanel(batch);
        }

        // While the overlay is open, every child actor is deactivated before the panel is drawn,
        // so controls underneath are switched off while it covers them.
        if (this.fadeAmount > 0.01f) {
            if (overlayOpen) {
                for (BaseActor actor : this.children) {
                    if (actor != null) actor.setActive(false);
                }
            }
            this.applyScroll();
            this.drawPanel(batch, mx, my);
        }

        // Tooltip: the first matching source wins.
        String tipText = null;
        int tipIcon = -1;
        // The indices match the drawBar hover flags above: 0 aggression, 1 battle, 2 development,
        // 3 epidemic, 4 revolt, 5 speed.
        switch (hoveredIdx) {
            case 0: tipText = LanguageManager.translate("country_sel_tt_agg");
                tipIcon = ImageAssets.decoSwordsIcon; break;
            case 1: tipText = LanguageManager.translate("country_sel_tt_battle");
                tipIcon = ImageAssets.strengthIcon; break;
            case 2: tipText = LanguageManager.translate("country_sel_tt_dev");
                tipIcon = ImageAssets.trendingUpIcon; break;
            case 3: tipText = LanguageManager.translate("country_sel_epidemic_str_tt");
                tipIcon = ImageAssets.skullIcon; break;
            case 4: tipText = LanguageManager.translate("country_sel_revolt_str_tt");
                tipIcon = ImageAssets.campaignIcon; break;
            case 5: tipText = LanguageManager.translate("country_sel_tt_time_speed");
                tipIcon = ImageAssets.speedIcon; break;
            default: break;
        }
        // Next in order is the difficulty segment under the pointer. This uses the same viewport
        // and row tests as the bar hover, and findSlotIndex returns a negative value when the
        // pointer is between segments.
        if (tipText == null && !overlayOpen
                && this.overlapsViewport(this.countryPosY, this.listHeight)
                && this.isInViewport(my)
                && mx >= this.barX && mx <= this.barX + this.barWidth
                && my >= this.countryPosY && my <= this.countryPosY + this.listHeight) {
            int s = this.findSlotIndex(mx);
            if (s >= 0) tipText = this.buildTooltip(s);
        }

        // After that come the preview text for the focused row, bounded by entryCount, and then
        // the country name hint. Neither of these sets an icon, so their text is shown without a
        // colour prefix.
        if (tipText == null) {
            int hp = focusRow;
            if (hp >= 0 && hp < entryCount) {
                tipText = previewValues[hp];
            }
        }
        if (tipText == null && !overlayOpen && countryName2 != null) {
            int hintWidth = nameHintWidth;
            if (hintWidth > 0 && isInRect(mx, my, nameHintX, nameHintY, hintWidth, nameHintHeight)) {
                tipText = countryName2;
            }
        }
        // The last sources are the sandbox control, the search field and the dice button, checked
        // in that order. Each of them supplies its own icon.
        if (tipText == null && sandboxHovered) {
            tipText = LanguageManager.translate("country_sel_sandbox_tt");
            tipIcon = ImageAssets.tuneIcon;
        }
        if (tipText == null && !overlayOpen && isInRect(mx, my, this.backX, this.backY, this.backWidth, this.actionRowHeight)) {
            tipText = LanguageManager.translate("country_sel_find_tt");
            tipIcon = ImageAssets.searchIcon;
        }
        if (tipText == null && !overlayOpen && isInRect(mx, my, this.randomX, this.randomY, this.randomSize, this.randomSize)) {
            tipText = LanguageManager.translate("country_sel_random_tt");
            tipIcon = ImageAssets.autorenewIcon;
        }
        if (tipText != null) {
            Tooltip.showWithOwner(batch, tipIcon >= 0 ? Tooltip.withColorPrefix(tipIcon, tipText) : tipText, null);
        }
    }

    /*
     * Gathers data about one chosen nation and draws it as a detail panel on the HUD. setCountry reads
     * the shared GameState singleton (country states, war manager, ranking, city manager) into text
     * fields and five nation lists. It then highlights the nation's flag, starts a fade when the
     * selection changed, and rebuilds layout and buttons. drawEntries draws the HudBase children one
     * screen region at a time, sorting each child by the layout fields, so those fields must be set
     * before it runs. drawBackdrop dims the whole screen, and drawDetailRow draws one framed
     * title/value card.
     */


    // Подсветка флага выбранной страны в полосе флагов.
    public static final TopBarFlagRenderer EMPTY = new TopBarFlagRenderer();
    public static final Color borderColor;

    /**
     * Text slots filled by setCountry. footerText, leftLabel, caption and actionLabel1–3 fall back
     * to a dash when data is missing; description, countryName, hintText, gameName and filterText
     * stay null.
     */
    public String footerText;
    public String leftLabel;
    public String actionLabel1;
    public String actionLabel2;
    public String actionLabel3;
    public int column0X;
    public int bottomInset;
    public int hudButtonHeight;
    public int hudGap;
    public int cellWidth;
    public int cellGap;
    public int rowHeight;
    public int rowGap;
    public int valueColumnY;
    public TextButton actionButton;
    /**
     * Display name of the selected nation, reset to null when the selection is cleared.
     */
    public String countryName2 = null;
    public String formName = null;
    public GovernmentForm countryInfo = null;
    public int ideologyCode = 0;
    /**
     * Raw lists of NationInfo rebuilt by every setCountry call: colour neighbours, alliance
     * partners, open-war opponents, puppets of this nation, and the puppet master.
     */
    public final ArrayList allianceMembers = new ArrayList<>();
    public final ArrayList warPartners = new ArrayList<>();
    public final ArrayList flagEntries = new ArrayList<>();
    public int timerDuration;
    public float anchorIndex;
    public boolean touchActive;
    public boolean dragActive;
    public boolean layoutDirty;
    public final ArrayList rowEntries;
    public final ArrayList hintEntries;
    public float scrollY;
    public float scrollTarget;
    public float scrollSpeed;
    public boolean scrollActive;
    public float panelAlpha;
    public int timerAbsoluteStart;
    /**
     * Gates the extra hint line under the value in drawDetailRow.
     */
    public boolean showHintLine;

    public final void setCountry(NationInfo country) {
        // Compared before assigning, so re-selecting the same nation refreshes the data without
        // restarting the fade.
        boolean countryChanged = (country != selectedCountry);
        selectedCountry = country;
        // Clearing the selection empties every list, removes the flag highlight with -1 and still
        // rebuilds the layout, so no stale rows stay on screen.
        if (country == null) {
            countryName2 = null;
            ideologyCode = 0;
            countryInfo = null;
            allianceMembers.clear();
            this.countries.clear();
            warPartners.clear();
            flagEntries.clear();
            chatList.clear();
            EMPTY.setActiveIndex(-1);
            layoutSections();
            updateButtons();
            return;
        }
        // The tier comes only from population, and defaultText is derived from that tier.
        ideologyCode = NationInfo.populationTier(country.population);
        defaultText = tierLabel(ideologyCode);
        this.countryName2 = country.getDisplayName();
        // Every slot is reset first, so a value the current nation lacks never shows the previous
        // nation's data.
        this.footerText = "—";
        this.leftLabel = "—";
        this.caption = "—";
        this.description = null;
        this.countryName = null;
        this.hintText = null;
        this.gameName = null;
        this.filterText = null;
        this.actionLabel1 = "—";
        this.actionLabel2 = "—";
        this.actionLabel3 = "—";
        allianceMembers.clear();
        this.countries.clear();
        warPartners.clear();
        flagEntries.clear();
        chatList.clear();
        formName = null;
        countryInfo = null;

        GameState gs = GameState.getInstance();
        ConcurrentHashMap cst = null;

        CountryState st = null;
        // Each lookup is guarded separately; a failure leaves its variable null, and the sections
        // that depend on it are skipped.
        try {
            cst = gs.countryStates;
            if (cst != null) {
                st = (CountryState) cst.get(country.tag);
            }
        } catch (Exception ignored) {
        }
        WarManager wm = null;
        try {
            wm = gs.warManager;
        } catch (Exception ignored) {
        }
        // Map from nation id to NationInfo, used to resolve the ids returned by getColorNeighbors
        // and to scan all players.
        Map players = (wm != null) ? wm.playersByColor : null;

        // Without a war manager the caption shows a formatted 0.0 instead of a dash.
        this.caption = UiDraw.formatDecimal(wm != null ? wm.getTerritoryValue(country.id) : 0.0);

        // Population, government form and troop counts need a country state; otherwise they keep
        // their dashes or stay null.
        if (st != null) {
            this.leftLabel = UiDraw.formatCount(st.getTotalPopulation());

            GovernmentForm f = st.currentForm;
            countryInfo = f;
            if (f != null) {
                formName = f.getLocalizedName();
            }
            this.actionLabel1 = UiDraw.formatCount(st.getInfantry());
            this.actionLabel2 = UiDraw.formatCount(st.getArtillery());
            this.actionLabel3 = UiDraw.formatCount(st.getTanks());
        }

        CountryRanking ranking = gs.getRanking();
        // Rank 0 means unranked, and a single-country table is skipped. For example, rank 5 among
        // 40 states passes "5" and "40" to the rating strings.
        int worldRank = (ranking != null && st != null) ? ranking.getRank(st) : 0;
        if (worldRank > 0 && ranking.sortedCountries.size() > 1) {
            String totalofCountries = String.valueOf(ranking.sortedCountries.size());

            this.hintText = (LanguageManager.format("rating_line", String.valueOf(worldRank), String.valueOf(ranking.sortedCountries.size())));

            this.gameName = (LanguageManager.format("rating_place_short", String.valueOf(worldRank), String.valueOf(ranking.sortedCountries.size())));

            // Подробный текст рейтинга: место по каждой из четырёх составляющих и верх таблицы
            String detailsRating2 = null;
            if (st != null && ranking.getRank(st) > 0) {
                StringBuilder sb = new StringBuilder(512);
                sb.append("[H]").append(LanguageManager.format("rating_line", String.valueOf(ranking.getRank(st)), String.valueOf(ranking.sortedCountries.size())));
                sb.append("\n[S]").append(LanguageManager.translate("rating_about")).append("\n[HR]\n");
                // One line for each of the four rating criteria, indices 0 to 3, each showing this
                // state's place in that criterion.
                for (int k = 0; k < 4; k++) {
                    sb.append("[I:").append(RatingUtils.getRatingPartIcon(k)).append("] ")
                            .append(RatingUtils.getRatingPartName(k))
                            .append('\t')
                            .append(LanguageManager.format("rating_part_place", String.valueOf(ranking.getCriterionRank(k, st))))
                            .append('\n');
                }
                sb.append("[HR]\n[H]").append(LanguageManager.translate("rating_top")).append('\n');
                List<CountryState> sorted = ranking.sortedCountries;
                int myIdx = sorted.indexOf(st);
                int lastShown = -1;
                // Показываются первые три места и места рядом со своей страной
                for (int i = 0; i < sorted.size(); i++) {
                    // With myIdx 10, indices 0, 1 and 2 are shown, then 8 through 12. If the state
                    // is missing from the list (myIdx -1), only the top three appear.
                    if (i >= 3 && (myIdx < 0 || Math.abs(i - myIdx) > 2) && i != -1) {
                        continue;
                    }
                    // A "..." line marks each skipped stretch of places, for example between index
                    // 2 and 8.
                    if (lastShown >= 0 && i - lastShown > 1) sb.append("...\n");
                    CountryState c = sorted.get(i);
                    boolean isMe = (c == st);
                    // The player's own row gets the highlight prefix here and the closing "[]" tag
                    // below.
                    if (isMe) sb.append(UiDraw.highlightTag(UiDraw.YOU_MARK));
                    sb.append(ranking.getRank(c)).append(". ");
                    // Prefers the war manager's display name for the state, found by name, and
                    // falls back to the state's localized name.
                    NationInfo ci = (GameState.current != null && GameState.current.warManager != null)
                            ? GameState.current.warManager.findPlayerByName(c.getName()) : null;
                    sb.append(ci != null ? ci.getDisplayName() : c.getLocalizedName());
                    if (isMe) {
                        sb.append(" (").append(LanguageManager.translate("rating_you")).append(')');
                    }
                    if (c == st) {
                        sb.append("[]");
                    }
                    sb.append('\n');
                    lastShown = i;
                }
                detailsRating2 = sb.toString();
            }
            this.filterText = (detailsRating2);

            // Both rank lines share the same total; countryName uses criterion 3 and description
            // uses criterion 2.
            this.countryName = (LanguageManager.format("country_sel_rank", String.valueOf(ranking.getCriterionRank(3, st)), String
                    .valueOf(totalofCountries)));

            this.description = (LanguageManager.format("country_sel_rank", String.valueOf(ranking.getCriterionRank(2, st)), String
                    .valueOf(totalofCountries)));
        }

        // A negative city index means no main city, so the footer keeps its dash.
        CityManager cm = gs.cityManager;
        if (cm != null && wm != null) {
            try {
                int main = cm.findMainCity(country.id, wm);
                if (main >= 0) {
                    this.footerText = cm.cityName(main);
                }
            } catch (Exception ignored) {
            }
        }

        if (wm != null && players != null) {

            try {
                // Nations sharing a colour border; ids not in the player map and the nation itself
                // are dropped.
                for (Integer nid : wm.getColorNeighbors(country.id)) {
                    NationInfo n = (NationInfo) players.get(nid);
                    if (n != null && n != country) {
                        allianceMembers.add(n);
                    }
                }
            } catch (Exception ignored) {
            }

            sortList(allianceMembers);

            // Alliance membership needs both this state and the state map; nations with population
            // of zero or less are never listed.
            if (st != null && cst != null) {

                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p == null || p == country || p.population <= 0) {
                        continue;
                    }
                    try {
                        if (st.isInSameAlliance(p.tag, cst)) {
                            this.countries.add(p);
                        }
                    } catch (Exception ignored) {
                    }
                }
                sortList(this.countries);
            }

            // Ended wars and wars missing a side are skipped. The contains check keeps a nation
            // fighting several wars against this one to a single entry.
            try {
                for (Object ow : wm.wars) {
                    WarManager.War w = (WarManager.War) ow;
                    if (w == null || w.ended || w.from == null || w.to == null) {
                        continue;
                    }
                    NationInfo other =
                            (w.from.id == country.id) ? w.to : (w.to.id == country.id ? w.from : null);
                    if (other != null && !warPartners.contains(other)) {
                        warPartners.add(other);
                    }
                }
            } catch (Exception ignored) {
            }
            sortList(warPartners);

            // A puppet lists only its master, the first player whose tag matches, in chatList. Any
            // other nation collects, in flagEntries, the players whose state names it as master,
            // so the two lists never fill together.
            if (st != null && st.isPuppet() && st.getPuppetMasterName() != null) {

                String masterTag = st.getPuppetMasterName();
                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p != null && masterTag.equals(p.tag)) {
                        this.chatList.add(p);
                        break;
                    }
                }
            } else if (cst != null) {
                for (Object o : players.values()) {
                    NationInfo p = (NationInfo) o;
                    if (p == null || p == country) {
                        continue;
                    }
                    CountryState op = (CountryState) cst.get(p.tag);
                    if (op != null && op.isPuppet() && country.tag.equals(op.getPuppetMasterName())) {
                        flagEntries.add(p);
                    }
                }
                sortList(flagEntries);
            }
        }

        // The matching flag index is handed to the shared highlight renderer.
        int anchor = CountryFlagManager.getInstance().findFlagId(country.tag, country.color);
        EMPTY.setActiveIndex(anchor);

        if (countryChanged) {
            fadeAlpha = 1f;
        }

        // Layout and buttons are rebuilt only after every list is filled, because both read those
        // lists.
        layoutSections();
        updateButtons();
    }

    /**
     * Each child is sorted by its centre into a region: 3 for the bottom panel (tested first, so
     * it wins over columns), 1 for the middle column, 2 for the right column, 0 otherwise. Only
     * children in region aroundIndex are drawn. With column1X 100, width 200 and a 6 px margin,
     * centres from 94 to 306 fall in region 1.
     */
    public final void drawEntries(SpriteBatch batch, int aroundIndex) {
        boolean hasMembers = false;
        boolean focus = false;
        Iterator it = super.children.iterator();
        while (it.hasNext()) {
            BaseActor child = (BaseActor) it.next();
            if (child == null || !child.visible) {
                continue;
            }
            int clickPx = UiDraw.scaled(6);
            int elemW = child.width;
            int elemH = child.height;
            // Область элемента определяется по его центру (0 — вне всех областей).
            int cx = child.x + elemW / 2;
            int cy = child.y + elemH / 2;
            int b;
            if (cy >= this.bottomInset - clickPx && cy <= this.bottomInset + this.bottomPanelHeight + clickPx
                    && cx >= this.column0X - clickPx && cx <= this.column0X + this.bottomPanelWidth + clickPx) {
                b = 3;
            } else if (cx >= this.column1X - clickPx && cx <= this.column1X + this.column1Width + clickPx) {
                b = 1;
            } else if (cx >= this.rightX - clickPx && cx <= this.rightX + this.column2Width + clickPx) {
                b = 2;
            } else {
                b = 0;
            }
            if (b == aroundIndex) {
                // The arrow is placed once, before the first drawn child, and renderPanel runs
                // after the loop only if at least one child matched.
                if (!focus) {
                    positionArrow(batch, aroundIndex);
                    focus = true;
                }
                // Элементы средней колонки рисуются с обрезкой, пока lineX > 0.
                boolean snap = this.lineX > 0f
                        && child.x >= this.column1X && child.x < this.column1X + this.column1Width;
                // Scissoring is switched on and off as consecutive children enter or leave the
                // middle column. The batch is flushed before each switch so sprites already queued
                // are drawn under the state they were queued in.
                if (snap && !hasMembers) {
                    batch.flush();
                    Budget.gl.glEnable(GL20.GL_SCISSOR_TEST);
                    Budget.gl.glScissor(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                    hasMembers = true;
                } else if (!snap && hasMembers) {
                    batch.flush();
                    Budget.gl.glDisable(GL20.GL_SCISSOR_TEST);
                    hasMembers = false;
                }
                child.draw(batch, 0, 0);
            }
        }
        // Turns clipping off if the last drawn child left it on, so later drawing is not cut to
        // the scissor rectangle.
        if (hasMembers) {
            batch.flush();
            Budget.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
        if (focus) {
            renderPanel(batch);
        }
    }

    @Override
    public final void drawBackdrop(SpriteBatch batch, float parentAlpha) {
        // Skips drawing when it would be almost invisible. Otherwise the overlay's alpha is
        // scaled, for example 0.6 × 0.5 gives 0.3, and a one-pixel image is stretched over the
        // full screen.
        if (parentAlpha <= 0.01f) return;
        Color a = overlayColor;
        batch.setColor(a.r, a.g, a.b, a.a * parentAlpha);
        ImageManager.getImage(ImageAssets.pixelImage)
                .drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws the frame, then an accent icon and title, then either the value or a placeholder bar,
     * and an optional hint line. Everything after the frame is skipped if either shared font is
     * missing.
     */
    public final void drawDetailRow(int x, int y, int width, int height,
                              SpriteBatch batch, String title, String value, String hint, boolean fallbackGold) {
        UiDraw.drawFrame(batch, x, y, width, this.valueColumnY,
                UiDraw.FRAME_FILL, UiDraw.FRAME_BORDER, Math.max(1, UiDraw.scaled(1)));

        BitmapFont titleFont = UiDraw.titleFont;
        BitmapFont body = UiDraw.bodyFont;
        if (titleFont == null || body == null) {
            return;
        }
        int pad = UiDraw.scaled(10);
        int bitsPerPixel = y + UiDraw.scaled(10);
        int r2 = UiDraw.scaled(14);
        Color accent = CountrySelectScreen.accentColor;
        LazyTexture tripletTopTile = LayoutMath.drawWithColor(height, accent, batch, height);
        // Centres the square icon on the title line: a 20 px line with a 14 px icon gives a 3 px
        // offset.
        tripletTopTile.drawAtSize(batch, x + pad, bitsPerPixel + (lineHeightOf(titleFont) - r2) / 2, r2, r2);
        batch.setColor(Color.WHITE);
        int textX = x + pad + r2 + UiDraw.scaled(6);
        drawColoredText(batch, titleFont, truncateText(MathUtil.fitWidth(x, width, pad, textX), titleFont, title), textX, bitsPerPixel, accent);

        // The value line starts one small line plus 4 scaled px below the title.
        int top = getSmallLineHeight() + bitsPerPixel + UiDraw.scaled(4);
        if (fallbackGold || value == null) {
            // Вместо значения — полоса-заглушка
            int barWidth = Math.round((width - 2 * pad) * 0.55f);
            int h = UiDraw.scaled(10);
            int barV = top + (lineHeightOf(body) - h) / 2;
            UiDraw.fillRect(batch, x + pad, barV, barWidth, h, CountrySelectScreen.barColor);
            return;
        }
        int maxTextWidth = width - 2 * pad;
        Color textColor = CountrySelectScreen.textColor;
        float baseX = body.getData().scaleX;
        float baseY = body.getData().scaleY;
        try {
            // Слишком длинное значение сначала сжимается (не меньше 0.75), затем обрезается.
            int fullWidth = UiDraw.textWidth(body, value);
            if (fullWidth > maxTextWidth && fullWidth > 0) {
                // A value 250 wide in a 200 slot is scaled by 199/250 ≈ 0.8. One 400 wide would
                // need 0.4975, so it is held at 0.75 and the rest is cut with an ellipsis.
                float f = Math.max(0.75f, (maxTextWidth - 1f) / fullWidth);
                body.getData().setScale(baseX * f, f * baseY);
            }
            String drawn = UiDraw.truncateToWidth(body, value, maxTextWidth, "…");
            UiDraw.drawText(batch, body, drawn, x + pad, top, textColor);
        } finally {
            // The body font is shared through UiDraw, so its scale is restored even if drawing
            // throws.
            body.getData().setScale(baseX, baseY);
        }

        // The hint is truncated with the title font and drawn one body line below the value.
        if (this.showHintLine && hint != null) {
            hint = truncateText(maxTextWidth, titleFont, hint);
            BitmapFont blText2 = UiDraw.bodyFont;
            int line2Y = top + (blText2 != null ? (int) Math.ceil(blText2.getLineHeight()) : CountrySelectScreen.getDefaultLineHeight());
            CountrySelectScreen.drawColoredText(batch, titleFont, hint, x + pad, line2Y, accent);
        }
    }
    public static final Color frameColor;
    public TextButton actionHandler;
    public int bottomRowY;
    public int listHeight2;
    public int itemHeight;
    public int review0;
    public int review1;
    public int iconX;
    public int layoutWidth;
    public int layoutHeight;
    public int layoutMargin;
    public int rowGap2;
    public int sectionTop;
    public int sectionBottom;
    public TextButton footerCard;
    /**
     * Raw list; the code shown here does not read it.
     */
    public final ArrayList rowList = new ArrayList<>();
    /**
     * boundsA, boundsB and boundsC are indexed by section, as is countryNames; drawEntry takes a
     * section's height as boundsB minus boundsA and its top edge from boundsC.
     */
    public final int[] boundsA;
    public final int[] boundsB;
    public final int[] boundsC;
    public boolean flagD;
    public int dragPointer;

    public final void drawPanel(SpriteBatch batch, int mouseX, int mouseY) {
        // fadeAmount drives both the dimming and a slide-in: at 0.5 the backdrop alpha is 0.275
        // and everything is drawn (int)(0.5 * dp(14)) lower, and values past 1 are capped so the
        // slide is 0.
        float fade = this.fadeAmount;
        if (fade <= 0.01F) {
            return;
        }
        float panelAlpha = Math.min(1.0F, fade);
        int slide = (int) ((1.0F - panelAlpha) * UiDraw.dp(14));
        batch.setColor(0.0F, 0.0F, 0.02F, panelAlpha * 0.55F);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
        UiDraw.drawWindowFrame(batch, panelX, panelY + slide, panelWidth, panelHeight);

        int pad = UiDraw.dp(18);
        if (UiDraw.font != null) {
            String findMapTitle = LanguageManager.translate("country_sel_find_title");
            UiDraw.drawText(panelX + pad, panelY + pad + slide, textColor, batch, findMapTitle);
        }

        int closeX = checkX - UiDraw.dp(6);
        int closeY = checkY - UiDraw.dp(6);
        int closeS = checkSize + UiDraw.dp(12);
        boolean closeHot = isInRect(mouseX, mouseY, closeX, closeY, closeS, closeS);
        batch.setColor(UiDraw.iconTint(closeHot ? UiDraw.highlightColor : accentColor, ImageAssets.closeIcon));
        ImageManager.getImage(ImageAssets.closeIcon)
                .draw(batch, checkX, checkY + slide, checkSize, checkSize);
        batch.setColor(Color.WHITE);

        String findHint = LanguageManager.translate("country_sel_find_hint");
        drawEntryRow(batch, bodyX, bodyY + slide, bodyWidth, clearHeight, findQuery, findHint, mouseX, mouseY, true);
        String sortAZ = LanguageManager.translate("country_sel_sort_az");
        drawButton(batch, tabLeftX, tabY + slide, columnWidth, iconSize, sortAZ, !sortByWeight, mouseX, mouseY);
        String sortSize = LanguageManager.translate("country_sel_sort_size");
        drawButton(batch, tabRightX, tabY + slide, columnWidth, iconSize, sortSize, sortByWeight, mouseX, mouseY);

        float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.screenWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.screenHeight;
        // Pending drawing is flushed before the scissor goes on, so earlier sprites are not
        // clipped to the list box.
        batch.flush();
        // 3089 = GL_SCISSOR_TEST, clips the list to its area
        AppSupport.primaryStore.glEnable(3089);
        // Layout values are in virtual screen units, so they are scaled to real pixels, and the y
        // is measured from the bottom by subtracting the list's bottom edge from screenHeight, as
        // GL scissor boxes expect.
        AppSupport.primaryStore.glScissor(
                (int) (listX * scaleX),
                (int) ((UiDraw.screenHeight - listY - slide - listHeight2) * scaleY),
                (int) (listWidth * scaleX), (int) (listHeight2 * scaleY));

        // Only visible rows are drawn: with listScroll 130, itemHeight 40 and listHeight2 200,
        // rows 3 through 8 are drawn, capped at the last index. An empty list gives lastRow -1 and
        // the loop is skipped.
        int firstRow = Math.max(0, (int) (listScroll / itemHeight));
        int lastRow = Math.min(filteredCountries.size() - 1, (int) ((listScroll + listHeight2) / itemHeight));
        // No row is shown as hovered while the list is being dragged.
        int hoveredRow = dragging ? -1 : itemAt(mouseX, mouseY);
        for (int row = firstRow; row <= lastRow; row++) {
            int rowY = listY + slide + row * itemHeight - (int) listScroll;
            NationInfo nation = (NationInfo) filteredCountries.get(row);
            boolean hovered = row == hoveredRow;
            boolean even = (row & 1) == 0;
            boolean selected = row == selectedIndex;
            // Hover takes the place of the stripe that even rows get; odd rows that are not
            // hovered get no fill.
            if (hovered) {
                UiDraw.fillRect(batch, listX, rowY, listWidth, itemHeight, UiDraw.hoverColor);
            } else if (even) {
                UiDraw.fillRect(batch, listX, rowY, listWidth, itemHeight, battleColor);
            }
            // The outer border marks the nation already chosen, matched by id rather than by row.
            boolean current = selectedCountry != null && selectedCountry.id == nation.id;
            if (current) {
                UiDraw.drawRect(listX, rowY, listWidth, itemHeight, UiDraw.dp(2),
                        highlightColor2, batch);
            }
            if (selected) {
                int inset = UiDraw.dp(3);
                UiDraw.drawRect(listX + inset, rowY + inset, listWidth - 2 * inset, itemHeight - 2 * inset,
                        Math.max(1, UiDraw.dp(2)), textColor, batch);
            }

            int flagWidth = UiDraw.dp(30);
            int flagHeight = Math.min(itemHeight - UiDraw.dp(12), UiDraw.dp(20));
            int flagX = listX + UiDraw.dp(6);
            drawItemIcon(flagX, Align.center(itemHeight, flagHeight, 2, rowY),
                    flagWidth, flagHeight, nation, batch);
            // The territory value comes from the shared war manager and is 0 when there is none.
            // It is right-aligned at embX, and the ribbon and name are then placed to the left of
            // its measured width.
            int tier = NationInfo.populationTier(nation.population);
            int ribbonSize = UiDraw.dp(8);
            int embX = listX + listWidth - UiDraw.dp(10);
            WarManager wm = GameState.getInstance().warManager;
            double econ = wm != null ? wm.getTerritoryValue(nation.id) : 0.0D;
            String embText = UiDraw.formatNumber(econ);
            int embWidth = 0;
            if (UiDraw.smallFont != null) {
                // Without a small font embWidth stays 0, so the ribbon sits right at embX.
                embWidth = measureTextWidth(UiDraw.smallFont, embText);
                UiDraw.drawSmallText(embX - embWidth, UiDraw.centerTextY(UiDraw.smallFont, rowY, itemHeight),
                        accentColor, batch, embText);
            }
            int ribbonX = MathUtil.leftOf(6, embX - embWidth, ribbonSize);
            int ribbonY = Align.center(itemHeight, ribbonSize, 2, rowY);
            UiDraw.fillRect(batch, ribbonX, ribbonY, ribbonSize, ribbonSize,
                    PLAYER_COLORS_LIGHT[Math.max(0, Math.min(PLAYER_COLORS_LIGHT.length - 1, tier))]);
            int nameLeft = flagX + flagWidth + UiDraw.dp(8);
            // The name's right limit is set left of the ribbon, and a name is drawn only if that
            // limit is over dp(20). truncateText shortens it to fit.
            int nameRight = MathUtil.leftOf(8, MathUtil.leftOf(6, embX - embWidth, ribbonSize), nameLeft);
            if (UiDraw.font != null && nameRight > UiDraw.dp(20)) {
                String rowName = nation.getDisplayName();
                rowName = truncateText(nameRight, UiDraw.font, rowName);
                UiDraw.drawText(nameLeft, UiDraw.centerTextY(UiDraw.font, rowY, itemHeight),
                        current ? hostColor : textColor, batch, rowName);
            }
        }

        // The list rows are flushed before the scissor is turned off, so they are clipped while
        // the empty message, scrollbar and count below are not.
        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        if (filteredCountries.isEmpty() && UiDraw.font != null) {
            String filterEmpty = LanguageManager.translate("country_sel_find_none");
            UiDraw.drawCenteredText(listX + listWidth / 2, listY + slide + listHeight2 / 2, accentColor, batch, filterEmpty);
        }
        if (maxScroll > 0.0F) {
            int scrollSize = UiDraw.dp(5);
            int scrollX = listX + listWidth - scrollSize;
            // The thumb is sized to the visible share of the content, but never below dp(26). With
            // 10 rows of 40 and a 200-high list the ratio is 0.5, giving a 100-high thumb moved by
            // listScroll / maxScroll across the remaining 100.
            float scrollRatio = (float) listHeight2 / (filteredCountries.size() * itemHeight);
            int scrollHeight = Math.max(UiDraw.dp(26), (int) (listHeight2 * scrollRatio));
            int scrollY = listY + slide + (int) (listScroll / maxScroll * (listHeight2 - scrollHeight));
            this.borderColor.set(textColor).a = 0.12F;
            UiDraw.fillRect(batch, scrollX, listY + slide, scrollSize, listHeight2, this.borderColor);
            this.borderColor.set(accentColor).a = 0.8F;
            UiDraw.fillRect(batch, scrollX, scrollY, scrollSize, scrollHeight, this.borderColor);
        }
        if (UiDraw.smallFont != null) {
            // Shows the filtered count against the full list size, under the list box.
            String countText = LanguageManager.format("country_sel_find_count",
                    String.valueOf(filteredCountries.size()), String.valueOf(allCountries.size()));
            UiDraw.drawSmallText(listX, listY + slide + listHeight2 + UiDraw.dp(5), accentColor, batch, countText);
        }
    }

    // draws a section header box with its icon and title
    public final void drawEntry(SpriteBatch batch, int labelX, int labelY) {
        // labelX is used as a section index into the bounds arrays and countryNames. Sections
        // outside the viewport are skipped before any drawing.
        int top = boundsC[labelX];
        int height = boundsB[labelX] - boundsA[labelX];
        if (!overlapsViewport(top, height)) {
            return;
        }
        UiDraw.drawBox(batch, barX - UiDraw.dp(12), top,
                MathUtil.paddedSize(12, 2, barWidth), height,
                UiDraw.panelFillColor, UiDraw.lineColor, Math.max(1, UiDraw.dp(1)));
        BitmapFont resName = UiDraw.smallFont;
        // Without the small font only the box is drawn, with no icon or title.
        if (resName == null) {
            return;
        }
        int headerHeight = headerHeight();
        // The icon and title are centred vertically in the header band, halfway between dp(18) and
        // headerHeight() below the top, moved down by dp(1).
        int nameMid = (UiDraw.dp(18) + headerHeight) / 2 + top;
        int flagY = UiDraw.dp(1) + nameMid;
        int flagWidth = UiDraw.dp(14);
        LayoutMath.drawWithColor(labelY, disabledColor, batch,
                        labelY).draw(batch, barX, flagY - flagWidth / 2, flagWidth, flagWidth);
        batch.setColor(Color.WHITE);
        int textX = barX + flagWidth + UiDraw.dp(7);
        // nameRight is a width, the space from the text start to the box's right edge, and the
        // title is cut with an ellipsis to fit it.
        int nameRight = barX + barWidth - textX;
        String reviewName = UiDraw.ellipsize(resName, countryNames[labelX], nameRight, "\u2026");
        UiDraw.drawFontText(batch, resName, reviewName, textX, flagY - fontLineHeight(resName) / 2, disabledColor);
    }

    // draws an icon with a label followed by a separator line
    public final void drawButtonRow(int rowItem, int cellLeft, int rowWidth, int cellIndex,
                                     SpriteBatch batch, String label) {
        // The row's vertical middle comes from LayoutMath.divideOffset applied to cellLeft and
        // rowGap2, and the icon and label are centred on it.
        int cellY = LayoutMath.divideOffset(4, rowGap2, 2, cellLeft);
        int flagWidth = UiDraw.dp(14);
        LayoutMath.drawWithColor(cellIndex, disabledColor, batch,
                        cellIndex).draw(batch, rowItem, cellY - flagWidth / 2, flagWidth, flagWidth);
        batch.setColor(Color.WHITE);
        if (UiDraw.smallFont == null || label == null) return;
        int valueX = rowItem + flagWidth + UiDraw.dp(7);
        // The label may use the row width minus the icon, its gap and a dp(16) margin on the
        // right.
        int fitWidth = rowWidth - (valueX - rowItem) - UiDraw.dp(16);
        String info = UiDraw.ellipsize(UiDraw.smallFont, label, fitWidth, "\u2026");
        UiDraw.drawFontText(batch, UiDraw.smallFont, info, valueX, cellY - fontLineHeight(UiDraw.smallFont) / 2, disabledColor);
        // The separator line starts dp(8) after the drawn label and runs to the row's right edge.
        // It is left out when dp(8) or less would remain.
        int lineX = UiDraw.textWidth(UiDraw.smallFont, info) + valueX + UiDraw.dp(8);
        int availWidth = rowItem + rowWidth - lineX;
        if (availWidth > UiDraw.dp(8)) {
            UiDraw.fillRect(batch, lineX, cellY,
                    availWidth, Math.max(1, UiDraw.dp(1)), UiDraw.lineColor);
        }
    }

    public final void updateButtons() {
        // Playing is offered once a country is chosen, when hasSelection is set, or when flagF is
        // set while flagD is clear.
        boolean canPlay = selectedCountry != null || hasSelection || (flagF && !flagD);
        if (playButton != null) {
            // Both buttons stay enabled in either state; only the text, colours and icon change,
            // so the not-ready play button shows the pick prompt with a search icon.
            playButton.enabled = true;
            if (canPlay) {
                playButton.text = LanguageManager.translate("country_sel_play");
                playButton.fillColor = UiDraw.highlightColor;
                playButton.textColor = Color.WHITE;
                playButton.icon = ImageAssets.playArrowIcon;
            } else {
                playButton.text = LanguageManager.translate("country_sel_play_pick");
                playButton.fillColor = UiDraw.mutedColor;
                playButton.textColor = UiDraw.mutedTextColor;
                playButton.icon = ImageAssets.searchIcon;
            }
        }
        if (hintButton != null) {
            hintButton.enabled = true;
            // The hint text follows animating on its own, while its colours also depend on
            // canPlay: ready or not-ready colours when play is possible, and dim colours
            // otherwise.
            hintButton.text = LanguageManager.translate(animating
                    ? "country_sel_ready" : "country_sel_not_ready");
            if (canPlay) {
                hintButton.fillColor = animating ? readyColor : notReadyColor;
                hintButton.textColor = Color.WHITE;
            } else {
                hintButton.fillColor = dimColor;
                hintButton.textColor = disabledTextColor;
            }
        }
    }

    public final void onSliderChanged(int mouseX, int sliderIndex) {
        // The pointer x is turned into a 0–100 value along the bar, clamped at both ends, so a
        // press left of barX gives 0 and one past the end gives 100.
        float progress = Math.max(0.0F, Math.min(1.0F, (float) (mouseX - barX) / barWidth));
        int value = Math.round(progress * 100.0F);
        SoundManager.SoundEffect hoverSnd = SoundManager.SoundEffect.UI_SLIDER;
        // Sliders 1 and 2 go to the difficulty-bonus branch at the end of this method; the others
        // are handled here and return early.
        if (sliderIndex != 1 && sliderIndex != 2) {
            if (sliderIndex == 4) {
                float level = value;
                float scale;
                // snaps to 0.75 near the 18.75 mark
                if (Math.abs(level - 18.75F) <= 2.0F) {
                    scale = 0.75F;
                } else {
                    scale = level / 25.0F;
                }
                // A sound plays only when the level in 25ths changes, so dragging within one step
                // is silent. Value 75 stores a scale of 3.0.
                if (Math.round(scale * 25.0F) != Math.round(mapOffsetY * 25.0F)) {
                    SoundManager.getInstance().play(hoverSnd);
                }
                mapOffsetY = scale;
                GameState.getInstance().mapOffset = scale;
                return;
            }
            // Slider 5 snaps to 50 and the rest of this branch snaps to 25, in each case within 2
            // units.
            if (sliderIndex == 5) {
                if (Math.abs(value - 50) <= 2) {
                    value = 50;
                }
            } else if (Math.abs(value - 25) <= 2) {
                value = 25;
            }
            int oldLevel = sliderIndex == 0 ? aggressionLevel
                    : sliderIndex == 1 ? Math.round(normalizeByRate(battleBuff, 1))
                    : sliderIndex == 2 ? Math.round(normalizeByRate(devBuff, 0))
                    : sliderIndex == 3 ? epidemicLevel
                    : sliderIndex == 4 ? Math.round(mapOffsetY * 25.0F)
                    : sliderIndex == 5 ? cellSize : -1;
            float fraction = value / 25.0F;
            if (oldLevel != value) {
                SoundManager.getInstance().play(hoverSnd);
            }
            if (sliderIndex == 0) {
                aggressionLevel = value;
                GameState state = GameState.getInstance();
                int percent;
                // Aggression uses two slopes: value 25 gives percent 50 and factor 0.5, 50 gives
                // 1.0, 60 gives 200 and factor 2.0, and 100 gives 6.0, so the upper half rises
                // five times as fast.
                if (value <= 50) {
                    percent = value * 2 - 100;
                } else {
                    percent = (value - 50) * 10;
                }
                percent += 100;
                state.aiAggressivenessModifier = percent / 100.0F;
            } else if (sliderIndex == 5) {
                cellSize = value;
                GameState.getInstance().cellSize = levelToIndex(value);
            } else if (sliderIndex == 3) {
                epidemicLevel = value;
                // The epidemic rate is stored as value / 25, so the snapped 25 gives 1.0 and 100
                // gives 4.0.
                GameState.getInstance().epidemicStrengthModifier = fraction;
            }
            return;
        }
        // Slider 2 sets the development bonus using difficulty field 0, and slider 1 sets the
        // battle bonus using field 1.
        boolean dev = sliderIndex == 2;
        int f = dev ? 0 : 1;
        float mult = difficulties[difficultyIndex].valueFor(f);
        float nextVal = dev ? devBuff : battleBuff;
        // If the new value is within 2 of where the current preset's multiplier sits, that exact
        // multiplier is kept. Otherwise the NORMAL multiplier is scaled by value / 25, so value 50
        // gives twice NORMAL.
        if (!(Math.abs(value - normalizeByRate(mult, f)) <= 2.0F)) {
            mult = Difficulty.NORMAL.valueFor(f) * (value / 25.0F);
        }
        int newLevel = Math.round(normalizeByRate(mult, f));
        int oldLevel = Math.round(normalizeByRate(nextVal, f));
        if (newLevel != oldLevel) {
            SoundManager.getInstance().play(hoverSnd);
        }
        if (dev) {
            devBuff = mult;
        } else {
            battleBuff = mult;
        }
        // The two bonuses are matched back to a preset. If fromScores returns one that is not in
        // difficulties, the index and button label stay as they were.
        Difficulty n = Difficulty.fromScores(devBuff, battleBuff);
        int idx = difficultyIndex;
        for (int i = 0; i < difficulties.length; i++) {
            if (difficulties[i] == n) {
                idx = i;
                break;
            }
        }
        if (idx != difficultyIndex) {
            difficultyIndex = idx;
            TextButton button = actionHandler;
            if (button != null) button.text = getDifficultyLabel();
        }
        // Called on every change, including when the preset index stays the same.
        applyDifficulty();
    }

    /*
     * Draws a country-selection card and handles two inputs that feed it: a pointer position turned
     * into a scroll offset, and a difficulty choice. drawCard reads only fields filled in beforehand,
     * such as labels, layout offsets, the selected country and the parallel entry and stat arrays.
     * When countryName2 is null it draws an empty-slot prompt; otherwise it draws the country's name,
     * flag and details. It also records one clickable rectangle in hitX2, hitY2, hitWidth2 and
     * hitHeight2, so hit tests should read those only after a draw. setScroll and selectOption store
     * new state and then call applyScroll or applyDifficulty to pass it on.
     */
	public int columnOffset;
	public String formText;
	public String leftTopLabel;
	public int column2Y;
	public int column3X;
	public String armyLabel;
	public int columnWidth2;
	public int rowHeight2;
	public int column1X2;
	public int column2X;
	public int spacing;
	public int barWidth1;
	public int column4X;
	public int artilleryCount;
	public int bottomGap;
	public int barWidth3;
	public int armySize;
	public int iconHeight;
	public Popup popup;
	public int lineHeight;
	public Widget titleWidget;
	public String primaryText = null;
	public final HashMap valuesByKey;
	public boolean pressed;
	public int pressedIndex;
	public boolean flagA;
	public boolean flagB;

	/**
	 * Draws from top to bottom: the name cell, then either the placeholder prompt or the flag with
	 * its resource and support lines, then two detail rows, a button row, a three-column row, a
	 * footer button row and the stat lines. The single noCountry test taken at the start picks the
	 * variant for every section, so the card never mixes the two states.
	 */
	public final void drawCard(SpriteBatch spriteBatch) {
		int baseX = rightX + UiKit.scale(24);
		int contentWidth = Easing.subtractProduct(24, 2, column2Width);
		int baseY = contentY + UiKit.scale(24);
		boolean noCountry = countryName2 == null;

		// Cleared first so a target from the previous frame cannot stay clickable when neither
		// branch below records a new one.
		hitWidth2 = 0;
		if (noCountry) {
			drawFittedText(spriteBatch, UiKit.fontDefault, clickHint1,
					baseX, baseY + column1X2, cellHeight, contentWidth, textColor, 0.8f);
		} else {
			int nameY = baseY + column1X2;
			BitmapFont nameFont = UiKit.fontHeading;
			// The heading font is used only if the whole name fits on one line; otherwise it falls
			// back to the default font, which is split or fitted to the cell.
			if (nameFont != null && measureTextWidth(nameFont, countryName2) <= contentWidth) {
				drawColoredText(spriteBatch, nameFont, countryName2, baseX,
						UiKit.textBaselineY(nameFont, nameY, cellHeight), textColor);
			} else {
				BitmapFont nameFont2 = UiKit.fontDefault;
				if (nameFont2 != null) {
					int names = measureTextWidth(nameFont2, countryName2);
					// indexOf > 0 means a space at position 0 does not count, so a name with only
					// a leading space is fitted on one line instead of being split into an empty
					// first line.
					int splitAt = countryName2.indexOf(' ') > 0 ? indexOfSpaceNearestMiddle(
							countryName2) : -1;
					if (names > contentWidth && splitAt >= 0) {
						String first = countryName2.substring(0, splitAt).trim();
						String second = countryName2.substring(splitAt + 1).trim();
						int lineH = fontHeight(nameFont2);
						int gap = UiKit.scale(6);
						int blockH = lineH * 2 + gap;
						// The two-line block is centred in the cell. For example, cellHeight 60,
						// lineH 20 and gap 6 give blockH 46, so the first line starts 7 pixels
						// below nameY.
						int topY = nameY + (cellHeight - blockH) / 2;
						drawFittedText(spriteBatch, nameFont2, first, baseX, topY, lineH,
								contentWidth, textColor, 0.8f);
						drawFittedText(spriteBatch, nameFont2, second, baseX, topY + lineH + gap,
								lineH, contentWidth, textColor, 0.8f);
					} else {
						drawFittedText(spriteBatch, nameFont2, countryName2, baseX, nameY,
								cellHeight, contentWidth, textColor, 0.8f);
					}
				}
			}
		}

		int cardNameY = baseY + column2X;
		int goldY = Layout.align(rowHeight, iconHeight, 2, cardNameY);
		int countryEnd = MathUtil.endWithGap(10, Math.round(iconHeight * 1.6f), baseX);
		// rightInset is the x where text to the right of the flag or placeholder begins. goldWidth
		// is the room left from there to the card's right edge.
		int rightInset = UiKit.scale(12) + countryEnd;
		int goldWidth = baseX + contentWidth - rightInset;

		if (noCountry) {
			int placeholderWidth = Math.round(iconHeight * 1.5f);
			int placeholderX = baseX + UiKit.scale(2);
			int placeholderH = iconHeight;

			// dashed outline of the empty slot
			Color dashed = UiKit.trackColor;
			int dashW = UiKit.scale(8);
			int gapW = UiKit.scale(6);
			int thickness = Math.max(1, UiKit.scale(2));
			spriteBatch.setColor(dashed);
			// Dashes repeat every dashW+gapW, and the last one is clipped by Math.min. With scale
			// returning its argument and a width of 30, dashes start at 0, 14 and 28 with lengths
			// 8, 8 and 2.
			for (int px = 0; px < placeholderWidth; px += dashW + gapW) {
				int seg = Math.min(dashW, placeholderWidth - px);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, placeholderX + px,
						goldY, seg, thickness);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, placeholderX + px,
						goldY + placeholderH - thickness, seg, thickness);
			}
			for (int py = 0; py < placeholderH; py += dashW + gapW) {
				int seg = Math.min(dashW, placeholderH - py);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, placeholderX,
						goldY + py, thickness, seg);
				ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch,
						placeholderX + placeholderWidth - thickness, goldY + py, thickness, seg);
			}
			spriteBatch.setColor(Color.WHITE);

			// The sine keeps bob between -1 and 1, so as phase advances the icon moves by up to
			// scale(2) pixels above and below its centred position.
			float bob = (float) Math.sin(phase * 2.2f);
			int arrowSize = Math.round(placeholderH * 0.72f);
			int arrowX = Layout.align(placeholderWidth, arrowSize, 2, placeholderX);
			int arrowY = Easing.sumOffsets(placeholderH, arrowSize, 2, goldY,
					Math.round(bob * UiKit.scale(2)));
			spriteBatch.setColor(UiKit.tintFor(accentColor, ImageAssets.touchAppIcon));
			ImageManager.getImage(ImageAssets.touchAppIcon)
					.drawAtSize(spriteBatch, arrowX, arrowY, arrowSize, arrowSize);
			spriteBatch.setColor(Color.WHITE);
			String clickText = clickHint2;
			// Starts the prompt so that two small text lines are centred vertically in rowHeight,
			// even when it ends up on one line.
			int promptY = cardNameY + (this.rowHeight - getSmallLineHeight() * 2) / 2;
			BitmapFont innerFont = UiKit.fontValue;
			if (innerFont != null && clickText != null) {
				int textWidth = measureTextWidth(innerFont, clickText);
				int spaceAt = clickText.indexOf(' ');
				// The prompt is wrapped only when it is too wide and contains a space. Each half
				// is still truncated to goldWidth, so a very long word cannot overflow.
				if (textWidth > goldWidth && spaceAt >= 0) {
					int split = indexOfSpaceNearestMiddle(clickText);
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont,
									clickText.substring(0, split).trim()), rightInset, promptY,
							accentColor);
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont,
									clickText.substring(split + 1).trim()), rightInset,
							promptY + getSmallLineHeight(), accentColor);
				} else {
					drawColoredText(spriteBatch, innerFont,
							truncateText(goldWidth, innerFont, clickText), rightInset, promptY,
							accentColor);
				}
			}
		} else {
			int chipX = baseX + UiKit.scale(2);
			int chipH = iconHeight;
			EMPTY.draw(spriteBatch, chipX, goldY, chipH, 0.0f, 0.0f);

			// Centres the block whose height computeContentHeight returns inside rowHeight,
			// starting from cardNameY.
			int resourceY = (rowHeight - this.computeContentHeight()) / 2 + cardNameY;
			BitmapFont rowFont = UiKit.fontValue;
			// This labelled block lets the trophy branch leave with break, so the level bar is
			// skipped when the game name is shown.
			resources:
			{
				// The ideology pill and whatever follows it are drawn only for a positive
				// ideologyCode; zero or less leaves this space empty.
				if (rowFont != null && ideologyCode > 0) {
					int pillH = getSmallLineHeight() + UiKit.scale(8);
					int pad8 = UiKit.scale(8);
					int pillGap = pad8 * 2;
					int pillW = Math.min(goldWidth, measureTextWidth(rowFont, defaultText) + pillGap);
					// Clamps the code into the palette. For example, a code of 9 with six colours
					// uses index 5.
					Color banner = PLAYER_COLORS[Math.max(0, Math.min(PLAYER_COLORS.length - 1,
							ideologyCode))];
					UiKit.drawBox(spriteBatch, rightInset, resourceY, pillW, pillH, banner,
							UiKit.borderColor, UiKit.scale(1));
					String line = defaultText;
					drawColoredText(spriteBatch, rowFont,
							truncateText(pillW - pillGap, rowFont, line), rightInset + pad8,
							UiKit.textBaselineY(rowFont, resourceY, pillH), UiKit.valueTextColor);

					// The game name is placed beside the pill only when flagB is off; with flagB
					// on, the same trophy appears in the support lines instead.
					if (!flagB && gameName != null) {
						int trophy = UiKit.scale(14);
						int gap = UiKit.scale(10);
						int trophyX = rightInset + pillW + gap;
						int nameW = measureTextWidth(rowFont, gameName);
						int iconEnd = trophyX + trophy;
						// Draws the trophy and name only if their combined run ends within the
						// card. If it does not fit, control falls through to the level bar.
						if (MathUtil.endWithGap(5, iconEnd, nameW) <= rightInset + goldWidth) {
							spriteBatch.setColor(UiKit.tintFor(UiKit.iconTint, ImageAssets.trophyIcon));
							ImageManager.getImage(ImageAssets.trophyIcon).drawAtSize(spriteBatch, trophyX,
									Layout.align(pillH, trophy, 2, resourceY), trophy, trophy);
							spriteBatch.setColor(Color.WHITE);
							drawColoredText(spriteBatch, rowFont, gameName, UiKit.scale(5) + iconEnd,
									UiKit.textBaselineY(rowFont, resourceY, pillH), textColor);
							hitX2 = trophyX;
							hitY2 = resourceY;
							// The hit area covers both the trophy and the name text, so clicking
							// either one counts.
							hitWidth2 = MathUtil.endWithGap(5, trophy, nameW);
							hitHeight2 = pillH;
							break resources;
						}
					}

					// five-step level bar next to the pill
					int segW = UiKit.scale(7);
					int segGap = UiKit.scale(3);
					int segH = UiKit.scale(10);
					int left = UiKit.scale(10) + (rightInset + pillW);
					// The bar is drawn only if four gaps, five segments and the left offset fit.
					// With scale returning its argument, that is 12 + 35 = 47 pixels past left.
					if (segGap * 4 + segW * 5 + left <= rightInset + goldWidth) {
						Color segFill = PLAYER_COLORS_LIGHT[Math.max(0, Math.min(PLAYER_COLORS_LIGHT.length - 1, ideologyCode))];
						int iy = Layout.align(pillH, segH, 2, resourceY);
						for (int i = 0; i < 5; i++) {
							int ix = MathUtil.segmentX(segW, segGap, i, left);
							// Segments whose index is below ideologyCode are filled. A code of 3
							// fills the first three and leaves two as outlines only.
							if (i < ideologyCode) {
								UiKit.fillRect(spriteBatch, ix, iy, segW, segH, segFill);
							}
							UiKit.strokeRect(ix, iy, segW, segH, Math.max(1, UiKit.scale(1)), frameColor,
									spriteBatch);
						}
					}
				}
			}

			BitmapFont supportFont = UiKit.fontSubtext;
			if (supportFont != null) {
				int glyph = UiKit.scale(16);
				int stripSize = this.getDefaultLineHeight();
				int gap = UiKit.scale(7);
				int textX = gap + (rightInset + glyph);

				int supportY = UiKit.scale(8) + MathUtil.endWithGap(8, this.getSmallLineHeight(),
						resourceY);

				// With flagB on, the hint strip takes the first support line. supportY moves down
				// even when hintText is null, which leaves that strip blank.
				if (flagB) {
					if (hintText != null) {
						spriteBatch.setColor(UiKit.tintFor(UiKit.iconTint, ImageAssets.trophyIcon));
						ImageManager.getImage(ImageAssets.trophyIcon).drawAtSize(spriteBatch, rightInset,
								Layout.align(stripSize, glyph, 2, supportY), glyph, glyph);
						spriteBatch.setColor(Color.WHITE);
						drawFittedText(spriteBatch, supportFont, hintText, textX, supportY, stripSize,
								rightInset + goldWidth - textX, textColor, 0.85f);
						// This overwrites nothing from the trophy branch above, because that
						// branch only runs when flagB is off.
						hitX2 = rightInset;
						hitY2 = supportY;
						hitWidth2 = goldWidth;
						hitHeight2 = stripSize;
					}
					supportY = MathUtil.endWithGap(5, stripSize, supportY);
				}

				if (formName != null) {
					GovernmentForm country = countryInfo;
					FactionColors.drawDefaultEmblem(spriteBatch, country, rightInset,
							(stripSize - glyph) / 2.0f + supportY, glyph,
							FactionColors.readableFormColor(country));
					drawFittedText(spriteBatch, supportFont, formName, textX, supportY, stripSize,
							rightInset + goldWidth - textX, textColor, 0.85f);
				}

				// Moves down one strip for the footer line whether or not formName was drawn, so
				// the footer keeps a fixed position.
				supportY = supportY + stripSize + UiKit.scale(5);
				String subtitle = footerText;
				if (subtitle != null) {
					spriteBatch.setColor(UiKit.tintFor(accentColor, ImageAssets.decoCastleIcon));
					ImageManager.getResolved(ImageAssets.decoCastleIcon).drawAtSize(spriteBatch, rightInset,
							Layout.align(stripSize, glyph, 2, supportY), glyph, glyph);
					spriteBatch.setColor(Color.WHITE);
					drawFittedText(spriteBatch, supportFont, subtitle, textX, supportY, stripSize,
							rightInset + goldWidth - textX, textColor, 0.85f);
				}
			}
		}

		// The second column gets what is left rather than another halfWidth, so an odd width is
		// absorbed. For example, 301 gives columns of 146 and 147 with an 8-pixel gap.
		int halfWidth = (contentWidth - UiKit.scale(8)) / 2;
		int row1Y = baseY + bottomRowY;
		drawDetailRow(baseX, row1Y, halfWidth, ImageAssets.peopleIcon, spriteBatch, leftTopLabel,
				leftLabel, description, noCountry);
		drawDetailRow(baseX + halfWidth + UiKit.scale(8), row1Y,
				contentWidth - halfWidth - UiKit.scale(8), ImageAssets.globeIcon, spriteBatch,
				areaLabel, caption, countryName, noCountry);
		int row2Y = baseY + column4X;
		drawButtonRow(baseX, row2Y, contentWidth, ImageAssets.strengthIcon, spriteBatch, armyLabel);

		int row3Y = row2Y + rowGap2;
		// The first two columns use colWidth and the third takes the rest of contentWidth, so
		// rounding never leaves a gap at the right edge.
		int colWidth = Easing.solveLinearDivide(UiKit.scale(8), 2, contentWidth, 3);
		drawCountryRow(baseX, row3Y, colWidth, barWidth1, spriteBatch, actionLabel1, actionSub1,
				noCountry);
		drawCountryRow(baseX + colWidth + UiKit.scale(8), row3Y, colWidth, artilleryCount,
				spriteBatch, actionLabel2, actionSub2, noCountry);
		drawCountryRow(baseX + (colWidth + UiKit.scale(8)) * 2, row3Y,
				contentWidth - (colWidth + UiKit.scale(8)) * 2, barWidth3, spriteBatch, actionLabel3,
				actionSub3, noCountry);

		int footerRow = baseY + bottomGap;
		drawButtonRow(baseX, footerRow, contentWidth, ImageAssets.handshakeIcon, spriteBatch,
				bottomValue);

		BitmapFont hintFont = UiKit.fontSubtext;
		if (hintFont != null) {
			// Each stat label is truncated to end 8 pixels before columnOffset, where its value
			// starts.
			for (int i = 0; i < statCount; i++) {
				int baseline = UiKit.textBaselineY(hintFont, statY[i], lineHeight);
				drawColoredText(spriteBatch, hintFont,
						truncateText(columnOffset - UiKit.scale(8), hintFont, statLabels[i]),
						baseX, baseline, accentColor);
				if (statValues[i] != null) {
					drawColoredText(spriteBatch, hintFont, statValues[i], baseX + columnOffset,
							baseline, accentColor);
				}
			}

			if (noCountry) {
				// placeholder bars instead of the entry chips
				if (statCount != 0) {
					int top = statY[0];
					int barX = baseX + columnOffset;
					// Two fixed placeholder bars stand in for the entry chips. barX moves past
					// each bar before the next one is drawn.
					for (int i = 0; i < 2; i++) {
						int barWidth = Easing.subtractProduct(18, i, UiKit.scale(92));
						UiKit.drawBox(spriteBatch, barX, top, barWidth, lineHeight,
								UiKit.idleFill, UiKit.trackColor, Math.max(1, UiKit.scale(1)));
						UiKit.fillRect(spriteBatch, barX + UiKit.scale(8),
								Easing.divideOffset(8, lineHeight, 2, top),
								barWidth - UiKit.scale(16), UiKit.scale(8), barColor);
						barX = MathUtil.endWithGap(6, barWidth, barX);
					}
				}
			} else {
				for (int i = 0; i < entryCount; i++) {
					int rowX = entryX[i];
					int rowY = entryY[i];
					int w = entryWidth[i];
					int bh = lineHeight;
					boolean iconed = countryRows[i] != null;
					// The selected entry always gets the selected fill, but it gets the accent
					// border only when it also has a country row to show as an icon.
					boolean match = i == focusRow;
					UiKit.drawBox(spriteBatch, rowX, rowY, w, bh,
							match ? UiKit.selectedFill : UiKit.idleFill,
							(match && iconed) ? accentColor : UiKit.trackColor,
							Math.max(1, UiKit.scale(1)));
					BitmapFont textFont = UiKit.fontSubtext;
					if (textFont != null && entryLabels[i] != null) {
						int baseline = UiKit.textBaselineY(textFont, rowY, bh);
						if (iconed) {
							int tx = rowX + UiKit.scale(6);
							int tw = UiKit.scale(21);
							int th = UiKit.scale(14);
							int ty = Easing.divideOffset(14, bh, 2, rowY);
							drawItemIcon(tx, ty, tw, th, countryRows[i], spriteBatch);
							drawColoredText(spriteBatch, textFont, entryLabels[i],
									tx + tw + UiKit.scale(6), baseline, textColor);
						} else {
							// Entries without an icon centre their text. For example, w 80 and
							// text 50 wide place it 15 pixels in from rowX.
							int w2 = measureTextWidth(textFont, entryLabels[i]);
							drawColoredText(spriteBatch, textFont, entryLabels[i],
									rowX + (w - w2) / 2, baseline, accentColor);
						}
					}
				}

				BitmapFont extraFont = UiKit.fontValue;
				if (spareRowY >= 0 && extraFont != null) {
					int iconSize = UiKit.scale(14);
					int rowRight = baseX + columnOffset;
					int rowMid = spareRowY + lineHeight / 2;
					int iconY = rowMid - iconSize / 2;
					spriteBatch.setColor(UiKit.tintFor(accentColor, ImageAssets.touchAppIcon));
					ImageManager.getImage(ImageAssets.touchAppIcon).drawAtSize(spriteBatch, rowRight, iconY,
							iconSize, iconSize);
					spriteBatch.setColor(Color.WHITE);
					int textW = UiKit.scale(5);
					int textX = rowRight + iconSize + textW;
					// The hint text width is measured against the card's right edge, rightX +
					// column2Width, starting from textX after the icon.
					int textW2 = MathUtil.fitWidth(24, rightX + column2Width, textX);
					BitmapFont smallFont = UiKit.fontValue;
					String extraLine = chipsHint;
					drawColoredText(spriteBatch, smallFont,
							truncateText(textW2, UiKit.fontValue, extraLine), textX,
							rowMid - fontHeight(UiKit.fontValue) / 2, accentColor);
				}
			}
		}
	}

	public final void setScroll(int mouseY) {
		// Reads the fields contentLeft and contentWidth, not the contentWidth local that drawCard
		// declares for its own use.
		int trackY = contentLeft + clickX;
		int trackH = contentWidth - clickX - UiKit.scale(8);
		// Returns before the division when the track has no height, so a zero or negative size
		// cannot produce an invalid ratio.
		if (trackH <= 0) return;
		float thumbRatio = Easing.clampQuotient(mouseY - trackY, trackH, 1.0f, 0.0f);
		// Sets lineX and currentScroll to the same value, so both start from the new position
		// before applyScroll runs.
		lineX = currentScroll = thumbRatio * dragMaxY;
		applyScroll();
	}

	public final void selectOption(int index) {
		// Clamps the index into range. For example, with four difficulties, -1 becomes 0 and 7
		// becomes 3. If the array is empty the index becomes 0 and the lookup below throws.
		difficultyIndex = Math.max(0, Math.min(difficulties.length - 1, index));
		Difficulty d = difficulties[difficultyIndex];
		devBuff = d.startValue;
		battleBuff = d.endValue;
		// The handler's label is refreshed before applyDifficulty, so it already shows the new
		// difficulty when that call runs.
		if (actionHandler != null) actionHandler.text2 = getDifficultyLabel();
		applyDifficulty();
	}

    /*
     * Draws an editor panel and answers its input: an outline glow that traces round the panel as
     * `fill` grows, a header toggle with a pulsing glow and icon, falling particles, a rising notice
     * text, labelled percentage bars, and rows that show either a switch or a value. `drawPanel` reads
     * layout fields such as `panelX`, `listX` and `footerY` that must already be set, and it writes
     * `textX`, `textY`, `hovered` and the toggle size, which later hit tests rely on. `containsPoint`,
     * `onScroll`, `itemAt` and `scrollToItem` share `listOpen`, `listScroll`, `maxScroll` and the
     * `filteredCountries` rows. Each `PanelButton` adds itself to `toggleRows` when built, and draws
     * through the outer editor's `drawToggle` and scratch colours.
     */

    /**
     * Each group of x, y, width and height fields describes one rectangle. `containsPoint` widens each
     * rectangle by a margin, and `onScroll` and `itemAt` test the pointer against them, so they must
     * describe the current layout before input arrives.
     */

    public static final PanelDefaults defaults = new PanelDefaults();
    public static final Color labelColor;
    public static final Color iconColor;
    /**
     * The "on" colour of the header toggle; `drawBar` also tints the target marker with it when
     * the value is within 0.05 of the target.
     */
    public static final Color activeColor;
    public static final Color markerColor;
    public static final Color optionToggleColor;
    public static final Color onTextColor;
    public static final Color offTextColor;
    public String heading;
    public int sidePanelX;
    public int sidePanelY;
    public int sidePanelWidth;
    public int sidePanelHeight;
    public int infoPanelX;
    public int infoPanelY;
    public int infoPanelWidth;
    public int infoPanelHeight;
    public int footerX;
    public int footerWidth;
    public int footerHeight;
    public int headerPadding;
    public int columnGap;
    public int rowX;
    public int rowY;
    public Section section;
    public int scrollbarWidth;
    public PanelButton sandboxRow;
    public Button closeButton;
    public int hoveredIndex;
    public String valueText;
    /**
     * Filled by the `PanelButton` constructor; every button built adds one entry and none is
     * removed here.
     */
    public final ArrayList toggleRows;
    public final int[] layoutRect;
    public final int[] listRect;
    public boolean listDirty;
    public final ArrayList buttons;
    /**
     * Changed by `onScroll` only when `contentMaxScroll` is positive and the pointer lies over the
     * main panel.
     */
    public float contentScroll;
    public float contentMaxScroll;
    /**
     * While true, `containsPoint` claims every point, `onScroll` moves the list instead of the
     * content, and the header toggle cannot be hovered.
     */
    public boolean listOpen;
    public float animationTime;
    /**
     * Drives both how much of the outline is drawn (clamped to 1) and how strongly the toggle
     * glows and fills.
     */
    public float fill;
    public final float[] particleVelX;
    public final float[] particleVelY;
    /**
     * Counts down in `drawPanel`. Because alpha is min(1, timer × 2), the notice stays opaque
     * until the last half second and then fades out linearly.
     */
    public float noticeTimer;
    public float noticeRise;
    public boolean noticeShown;
    public String onText;
    public String offText;
    /**
     * Shared scratch colours, overwritten by `drawBar`, `drawToggle`, `drawPanel` and
     * `PanelButton.draw`; their contents do not survive from one call to the next.
     */
    public final Color scratchColor;

    /**
     * Advances the particle and notice animations by `delta` seconds while drawing.
     * `outlinePadding` pushes the traced outline that far outside the panel on every side.
     */
    public final void drawPanel(float delta, int mouseX, int mouseY, int outlinePadding, SpriteBatch batch) {
        int padding = UiKit.dp(24);
        int outlineX = this.panelX - outlinePadding;
        int outlineY = this.panelY - outlinePadding;
        int outlineWidth = this.panelWidth + outlinePadding * 2;
        int outlineHeight = this.panelHeight + outlinePadding * 2;
        // Nothing is traced while `fill` is zero or negative.
        if (!(this.fill <= 0.0f)) {
            int thickness = UiKit.dpCeil(4);
            // Each side is shortened by one thickness so that the four segments meet at the
            // corners without overlapping.
            float horizontal = outlineWidth - thickness;
            float vertical = outlineHeight - thickness;
            // The glow runs around the panel side by side as the fill grows.
            float remaining = (horizontal + vertical + horizontal + vertical) * Math.min(1.0f, this.fill);
            batch.setColor(glowColor);
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, horizontal);
                // The first segment lies on the `outlineY` row; its x comes from
                // `MathUtil.alignEdge`, given the full width, the thickness and the length drawn
                // so far.
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, MathUtil.alignEdge(outlineX, outlineWidth, thickness, length), outlineY, length, thickness);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, vertical);
                // The second segment runs along the `outlineX` column, starting at `outlineY`.
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, outlineX, outlineY, thickness, length);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, horizontal);
                // The third segment lies along the opposite horizontal edge and starts from
                // `outlineX`.
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, outlineX, outlineY + outlineHeight - thickness, length, thickness);
                remaining -= (float)length;
            }
            if (remaining > 0.0f) {
                int length = (int)Math.min(remaining, vertical);
                // The last segment runs along the far vertical edge and is positioned with
                // `alignEdge`, like the first.
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, outlineX + outlineWidth - thickness, MathUtil.alignEdge(outlineY, outlineHeight, thickness, length), thickness, length);
            }
            // Resets the tint so that later sprites are drawn uncoloured.
            batch.setColor(Color.WHITE);
        }
        this.toggleWidth = UiKit.dp(44);
        this.toggleHeight = UiKit.dp(22);
        BitmapFont font = UiKit.font;
        // When no font is loaded, a line height of dp(18) is assumed.
        int lineHeight = font != null ? (int)font.getLineHeight() : UiKit.dp(18);
        int top = this.panelY + padding;
        int centerY = lineHeight / 2 + top;
        // The toggle is right-aligned inside the padding and centred vertically on the first line
        // of text.
        this.textX = this.panelX + this.panelWidth - padding - this.toggleWidth;
        this.textY = centerY - this.toggleHeight / 2;
        // Advance the particles; expired ones are replaced by the last live one.
        for (int index = this.particleCount - 1; index >= 0; --index) {
            this.particleAge[index] += delta;
            if (this.particleAge[index] >= this.particleLife[index]) {
                int last = --this.particleCount;
                this.particleX[index] = this.particleX[last];
                this.particleY[index] = this.particleY[last];
                this.particleVelX[index] = this.particleVelX[last];
                this.particleVelY[index] = this.particleVelY[last];
                this.particleAge[index] = this.particleAge[last];
                this.particleLife[index] = this.particleLife[last];
                this.particleSize[index] = this.particleSize[last];
            } else {
                this.particleX[index] = this.particleVelX[index] * delta + this.particleX[index];
                this.particleY[index] = this.particleVelY[index] * delta + this.particleY[index];
                // Position uses the velocity from before this step, and then a fall of 150 units
                // per second squared is taken off the y velocity.
                this.particleVelY[index] -= 150.0f * delta;
            }
        }
        boolean hover;
        // The hover area reaches dp(32) to the left to cover the flare icon, and dp(8) above and
        // below the toggle.
        if (!this.listOpen && !isFeatureActive()) {
            hover = pointInRect(mouseX, mouseY, this.textX - UiKit.dp(32), this.textY - UiKit.dp(8), UiKit.dp(32) + this.toggleWidth, UiKit.dp(16) + this.toggleHeight);
        } else {
            hover = false;
        }
        this.hovered = hover;
        if (!isFeatureActive()) {
            float centerX = this.toggleWidth / 2.0f + (float)this.textX;
            float toggleCenterY = this.toggleHeight / 2.0f + (float)this.textY;
            // Hovering alone gives the glow at least 0.35 strength, even when `fill` is zero.
            float glow = Math.max(this.fill, this.hovered ? 0.35f : 0.0f);
            if (!(glow <= 0.0f)) {
                batch.setBlendFunctionSeparate(770, 1, 770, 1);
                // `pulse` swings between 0 and 1, so the outer dot grows from dp(46) to dp(56) and
                // the inner dot from dp(30) to dp(36).
                float pulse = (float)Math.sin(this.phase * 3.2f) * 0.5f + 0.5f;
                int outerSize = (int)(UiKit.dp(10) * pulse + (float)UiKit.dp(46));
                batch.setColor(1.0f, 0.82f, 0.25f, 0.35f * glow);
                ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, (int)(centerX - outerSize / 2.0f), (int)(toggleCenterY - outerSize / 2.0f), outerSize, outerSize);
                int innerSize = (int)(UiKit.dp(6) * pulse + (float)UiKit.dp(30));
                batch.setColor(1.0f, 0.9f, 0.4f, 0.55f * glow);
                ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, (int)(centerX - innerSize / 2.0f), (int)(toggleCenterY - innerSize / 2.0f), innerSize, innerSize);
                // This call with 770 and 771 undoes the earlier call with 770 and 1, so that
                // normal drawing resumes.
                batch.setBlendFunctionSeparate(770, 771, 770, 771);
                batch.setColor(Color.WHITE);
            }
            this.drawToggle(batch, this.textX, this.textY, this.toggleWidth, this.toggleHeight, this.fill, activeColor, this.hovered);
            int iconSize = UiKit.dp(20);
            batch.setColor(Color.WHITE);
            // The icon sits dp(8) to the left of the toggle and is centred on its height.
            ImageManager.getImage(ImageAssets.menuFlareIcon).drawAtSize(batch, this.textX - iconSize - UiKit.dp(8), Layout.center(this.toggleHeight, iconSize, 2, this.textY), iconSize, iconSize);
        }
        if (this.particleCount > 0) {
            batch.setBlendFunctionSeparate(770, 1, 770, 1);
            for (int index = 0; index < this.particleCount; ++index) {
                // Alpha falls linearly from 1 when a particle is born to 0 at the end of its life.
                batch.setColor(1.0f, 0.8f, 0.2f, 1.0f - this.particleAge[index] / this.particleLife[index]);
                int size = (int)this.particleSize[index];
                int half = size / 2;
                ImageManager.getImage(ImageAssets.dotIcon).drawAtSize(batch, (int)this.particleX[index] - half, (int)this.particleY[index] - half, size, size);
            }
            batch.setBlendFunctionSeparate(770, 771, 770, 771);
            batch.setColor(Color.WHITE);
        }
        if (this.noticeTimer > 0.0f) {
            this.noticeTimer = Math.max(0.0f, this.noticeTimer - delta);
            // The notice rises dp(30) per second for as long as its timer runs.
            this.noticeRise = UiKit.dp(30) * delta + this.noticeRise;
            float alpha = Math.min(1.0f, this.noticeTimer * 2.0f);
            if (alpha > 0.0f && UiKit.font != null) {
                String message = LanguageManager.translate("sandbox_mode_enabled_notif");
                int messageWidth = measureTextWidth(UiKit.font, message);
                // The text is right-aligned to the toggle's right edge and lifted dp(15) above it,
                // plus the rise so far.
                int messageX = this.textX + this.toggleWidth - messageWidth;
                int messageY = this.textY - UiKit.dp(15) - (int)this.noticeRise;
                // A black copy offset by one pixel and sharing the same alpha serves as a drop
                // shadow.
                this.scratchColor.set(0.0f, 0.0f, 0.0f, alpha);
                UiKit.drawText(messageX + 1, messageY + 1, this.scratchColor, batch, message);
                this.lerpColor.set(noticeColor);
                this.lerpColor.a = alpha;
                UiKit.drawText(messageX, messageY, this.lerpColor, batch, message);
            }
        }
    }

    /**
     * A hidden panel never claims a point. Otherwise the point counts if it lies in any of the
     * panel (while the search is open), side panel, info panel or footer rectangles, each widened
     * by dp(6) on every side, or in the player-list rectangle when `computePlayerListRect` reports
     * one.
     */
    @Override
    public final boolean containsPoint(int pointerX, int pointerY) {
        if (!this.visible) {
            return false;
        }
        if (this.listOpen) {
            return true;
        }
        int margin = UiKit.dp(6);
        int doubleMargin = margin * 2;
        if (this.disabled && pointInRect(pointerX, pointerY, this.panelX - margin, this.panelY - margin, this.panelWidth + doubleMargin, this.panelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.sidePanelX - margin, this.sidePanelY - margin, this.sidePanelWidth + doubleMargin, this.sidePanelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.infoPanelX - margin, this.infoPanelY - margin, this.infoPanelWidth + doubleMargin, this.infoPanelHeight + doubleMargin)) {
            return true;
        }
        if (pointInRect(pointerX, pointerY, this.footerX - margin, this.footerY - margin, this.footerWidth + doubleMargin, this.footerHeight + doubleMargin)) {
            return true;
        }
        int[] rect = this.bounds;
        // `bounds` holds x, y, width and height in that order; the margin is applied on both sides
        // of each axis.
        return this.computePlayerListRect(rect) && pointerX >= rect[0] - margin && pointerX <= rect[0] + rect[2] + margin && pointerY >= rect[1] - margin && pointerY <= rect[1] + rect[3] + margin;
    }

    /**
     * Draws nothing when the row does not overlap the viewport. `value` and `target` are
     * percentages from 0 to 100, and a negative `target` hides the marker.
     */
    public final void drawBar(SpriteBatch batch, int barY, String label, float value, Color lowColor, Color highColor, float target, boolean active) {
        if (!this.overlapsViewport(barY, this.barLimit)) {
            return;
        }
        int labelX = this.barX;
        int maxLabelWidth = this.barWidth;
        BitmapFont font = UiKit.font;
        if (font != null && label != null) {
            float scaleX = font.getData().scaleX;
            float scaleY = font.getData().scaleY;
            try {
                int labelWidth = measureTextWidth(font, label);
                // Shrink labels that do not fit, but not below 80%.
                if (labelWidth > maxLabelWidth && labelWidth > 0) {
                    // Example: a space of 100 and a label 110 wide give a scale of 99/110 = 0.9; a
                    // label 200 wide would give 0.495, which is raised to 0.8, so that label can
                    // still overflow.
                    float scale = Math.max(0.8f, ((float)maxLabelWidth - 1.0f) / (float)labelWidth);
                    font.getData().setScale(scaleX * scale, scale * scaleY);
                }
                UiKit.drawText(labelX, barY, labelColor, batch, label);
            }
            finally {
                // The shared font's scale is restored even if drawing throws; otherwise every
                // later text would keep the shrunken size.
                font.getData().setScale(scaleX, scaleY);
            }
        }
        int trackX = this.barX;
        int minOffset = UiKit.dp(24);
        int labelHeight = labelHeight();
        // The track starts dp(24) below the label, or dp(5) below the label height when the label
        // is taller than that.
        int trackY = Math.max(minOffset, UiKit.dp(5) + labelHeight) + barY;
        int trackWidth = this.barWidth;
        int trackHeight = UiKit.dp(22);
        Color trackColor = UiKit.trackStart;
        Color outline = UiKit.outline;
        UiKit.drawBox(batch, trackX, trackY, trackWidth, trackHeight, trackColor, outline, UiKit.dp(1));
        float trackWidthF = trackWidth;
        // `value` is clamped to 0–100 before scaling; for example, 50 on a 200-wide track fills
        // 100.
        int filled = (int)(Math.max(0.0f, Math.min(100.0f, value)) / 100.0f * trackWidthF);
        // The fill colour is a blend from `lowColor` toward `highColor`, by a mix that
        // `Easing.remap` derives from `value`.
        float mix = Easing.remap(value, 100.0f, 1.0f, 0.0f);
        this.scratchColor.set(lowColor).lerp(highColor, mix);
        batch.setColor(this.scratchColor);
        if (filled > 0) {
            // The fill is inset by dp(1) on each side so the outline stays visible.
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, UiKit.dp(1) + trackX, UiKit.dp(1) + trackY, filled - UiKit.dp(2), trackHeight - UiKit.dp(2));
        }
        Color white = Color.WHITE;
        batch.setColor(white);
        if (target >= 0.0f) {
            int markerX = (int)(target / 100.0f * trackWidthF) + trackX;
            batch.setColor(Math.abs(value - target) < 0.05f ? activeColor : markerColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, markerX - UiKit.dp(1), trackY + trackHeight + UiKit.dp(2), UiKit.dp(2), UiKit.dp(5));
            batch.setColor(white);
        }
        int knobWidth = UiKit.dp(active ? 18 : 14);
        int knobHeight = trackHeight + UiKit.dp(active ? 12 : 8);
        int halfKnob = knobWidth / 2;
        int knobY = trackY - (knobHeight - trackHeight) / 2;
        // The knob is centred on the end of the fill but clamped, so its centre never leaves the
        // track's x range; an active bar gets a larger, highlighted knob.
        UiKit.drawBox(batch, Math.max(trackX - halfKnob, Math.min(trackX + trackWidth - halfKnob, trackX + filled - halfKnob)), knobY, knobWidth, knobHeight, active ? UiKit.highlightFill : UiKit.plainFill, outline, UiKit.dp(1));
    }

    /**
     * `progress` is clamped to 0–1 and used both to blend the track from `UiKit.trackStart` to
     * `onColor` and to slide the square knob between its leftmost position and the far end through
     * `Layout.blend`.
     */
    public final void drawToggle(SpriteBatch batch, int x, int y, int width, int height, float progress, Color onColor, boolean highlighted) {
        float amount = Math.max(0.0f, Math.min(1.0f, progress));
        this.lerpColor.set(UiKit.trackStart).lerp(onColor, amount);
        this.lerpColor.a = 1.0f;
        Color outline = UiKit.outline;
        UiKit.drawBox(batch, x, y, width, height, this.lerpColor, outline, UiKit.dp(1));
        int knobSize = height - UiKit.dp(4);
        int knobMinX = UiKit.dp(2) + x;
        UiKit.drawBox(batch, Layout.blend(MathUtil.spanBefore(2, x + width - knobSize, knobMinX), amount, knobMinX), UiKit.dp(2) + y, knobSize, knobSize, highlighted ? UiKit.highlightFill : UiKit.plainFill, outline, UiKit.dp(1));
    }

    @Override
    public final boolean onScroll(float amount) {
        if (!this.visible) {
            return false;
        }
        int pointerX = Input2.volatileCounterI;
        int pointerY = Input2.volatileCounterJ;
        if (this.listOpen) {
            // An open list takes every scroll event, in steps of dp(48), whatever the pointer
            // position.
            this.listScroll = MathUtil.smoothDamp(amount, UiKit.dp(48), this.listScroll, this.maxScroll, 0.0f);
            return true;
        }
        boolean overPanel = pointerX >= this.panelX && pointerX <= this.panelX + this.panelWidth && pointerY >= this.panelY && pointerY <= this.panelY + this.panelHeight;
        if (this.contentMaxScroll > 0.0f && overPanel) {
            // Content scrolling uses steps of dp(56), and happens only if there is something to
            // scroll and the pointer is over the main panel.
            this.contentScroll = MathUtil.smoothDamp(amount, UiKit.dp(56), this.contentScroll, this.contentMaxScroll, 0.0f);
            return true;
        }
        return false;
    }

    /**
     * Returns the row under the pointer or -1. The row is (pointerY − listY + listScroll) /
     * itemHeight; for example, listY 100, pointerY 160, scroll 40 and item height 50 give row 2.
     */
    public final int itemAt(int pointerX, int pointerY) {
        int row;
        // A zero or negative row height returns -1 at once, which also keeps the division below
        // from dividing by zero.
        if (this.itemHeight <= 0) {
            return -1;
        }
        if (pointerX >= this.listX && pointerX <= this.listX + this.listWidth && pointerY >= this.listY && pointerY <= this.listHeight2 + this.listY && (row = (int)(((float)(pointerY - this.listY) + this.listScroll) / (float)this.itemHeight)) >= 0 && row < this.filteredCountries.size()) {
            return row;
        }
        return -1;
    }

    /**
     * Selects the clamped index and scrolls the list by as little as possible to bring that row
     * fully into view.
     */
    public final void scrollToItem(int index) {
        if (this.filteredCountries.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        this.selectedIndex = Math.max(0, Math.min(this.filteredCountries.size() - 1, index));
        float itemTop = this.selectedIndex * this.itemHeight;
        float itemBottom = (float)this.itemHeight + itemTop;
        if (itemTop < this.listScroll) {
            this.listScroll = itemTop;
        } else if (itemBottom > this.listScroll + (float)this.listHeight2) {
            this.listScroll = itemBottom - (float)this.listHeight2;
        }
        // The maximum is applied before zero, so a negative `maxScroll` still ends with a scroll
        // of 0.
        if (this.listScroll > this.maxScroll) {
            this.listScroll = this.maxScroll;
        }
        if (this.listScroll < 0.0f) {
            this.listScroll = 0.0f;
        }
    }

    /**
     * A list row that draws either a switch with on/off text, when it has a `ValueCheck`, or the
     * editor's `valueText` with an icon. Its label comes from a translation key.
     */
    public class PanelButton
    extends Button {
        public final String label;
        public final ValueCheck check;
        public float toggleAnim;

        public PanelButton(String key, ValueCheck check, Runnable action) {
            // The button starts at 0,0 with a 1×1 size, empty text and clear colours; everything
            // visible comes from the `draw` override.
            super(0, 0, 1, 1, "", Color.CLEAR, Color.CLEAR, action);
            String translated = LanguageManager.translate(key);
            String text;
            if (translated != null) {
                // Drop trailing colons, including the full-width one.
                for (text = translated.trim(); text.endsWith(":") || text.endsWith("\uff1a"); text = text.substring(0, text.length() - 1).trim()) {
                }
            } else {
                text = "";
            }
            this.label = text;
            this.check = check;
            // The animation starts at the check's current state, so the first frame shows the
            // switch already settled.
            this.toggleAnim = check != null && check.get() ? 1.0f : 0.0f;
            CountrySelectScreen.this.toggleRows.add(this);
        }

        @Override
        public final void draw(SpriteBatch batch, int offsetX, int offsetY) {
            if (!this.visible) {
                return;
            }
            int left = this.x;
            int top = this.y + offsetY;
            int rowWidth = this.width;
            int buttonHeight = this.height;
            CountrySelectScreen editor = CountrySelectScreen.this;
            // Only interactive rows highlight; the band reaches dp(6) past the row on each side.
            float highlight = this.interactive ? this.getAnimatedValue() : 0.0f;
            if (highlight > 0.01f) {
                Color tint = editor.scratchColor;
                tint.set(UiKit.highlightFill);
                tint.a *= highlight;
                UiKit.fillRect(batch, left - UiKit.dp(6), top, UiKit.dp(12) + rowWidth, buttonHeight, editor.scratchColor);
            }
            BitmapFont font = UiKit.font;
            if (font == null) {
                return;
            }
            // Drawing stops after the highlight when no font is loaded, so the label, switch and
            // value are skipped.
            int baseline = UiKit.textBaseline(font, top, buttonHeight);
            int right = rowWidth + left;
            Color textColor = CountrySelectScreen.labelColor;
            int valueX;
            if (this.check != null) {
                int switchWidth = UiKit.dp(44);
                int switchHeight = UiKit.dp(22);
                int switchX = right - switchWidth;
                // The switch knob is highlighted once the row highlight passes 0.5.
                editor.drawToggle(batch, switchX, Layout.center(buttonHeight, switchHeight, 2, top), switchWidth, switchHeight, this.toggleAnim, CountrySelectScreen.optionToggleColor, highlight > 0.5f);
                boolean enabled = this.check.get();
                String stateText = enabled ? editor.onText : editor.offText;
                // The "on" or "off" text is placed just left of the switch through
                // `MathUtil.spanBefore` with a gap of 10, and `valueX` then marks where the label
                // must end.
                valueX = MathUtil.spanBefore(10, switchX, CountrySelectScreen.measureTextWidth(font, stateText));
                CountrySelectScreen.drawColoredText(batch, font, stateText, valueX, baseline, enabled ? CountrySelectScreen.onTextColor : CountrySelectScreen.offTextColor);
            } else {
                // Value rows draw an icon at the right edge and end their text dp(4) to its left.
                // The value is shortened with "…" to a width from `MathUtil.splitWidth`, then
                // right-aligned.
                int valueRight = CountrySelectScreen.drawRightIcon(right, top, buttonHeight, CountrySelectScreen.iconColor, batch) - UiKit.dp(4);
                String value = UiKit.ellipsize(font, editor.valueText, MathUtil.splitWidth(valueRight, left, 2, UiKit.dp(40)), "\u2026");
                valueX = valueRight - UiKit.measureWidth(font, value);
                UiKit.drawStyledText(batch, font, value, valueX, baseline, textColor);
            }
            // The label is truncated to the space between the row's left edge and the start of the
            // value or state text.
            CountrySelectScreen.drawColoredText(batch, font, CountrySelectScreen.truncateText(MathUtil.spanBefore(10, valueX, left), font, this.label), left, baseline, textColor);
        }
    }

    /*
     * Holds the state and helpers for a settings and nation-list screen. It carries a theme-aware
     * colour palette, many public layout, scroll, animation and selection fields, and static helpers
     * for text fitting, markup, hit tests, dashed lines, shadows and nation lists. The constructor
     * reads the shared GameState once and turns its stored difficulty, aggression, cell size, battle,
     * development and epidemic values into slider positions. Static fields are set in textual order,
     * so the arrays declared above the static block already exist when that block fills them.
     */

    // Color palette
    public static final Color textColor = UiDraw.themeColor("26211aff", "dfdfe4ff");
	public static final Color accentColor = UiDraw.themeColor("594f47ff", "a8a8adff");
	public static final Color hostColor = UiDraw.themeColor("99731aff", "e0b64bff");
	public static final Color disabledColor = UiDraw.themeColor("40382eff", "c5c5caff");
	/**
	 * A fixed colour with alpha 0.2 that does not follow the theme.
	 */
	public static final Color overlayColor = new Color(0f, 0f, 0.02f, 0.2f);
    public static final Color dimColor = new Color(0.47f, 0.44f, 0.39f, 1f);
	public static final Color highlightColor2 = new Color(0.85f, 0.65f, 0.15f, 1f);
	public static final Color badColor = UiDraw.themeColor("524a3dbf", "a8a8adbf");
	public static final Color highlightColor3 = UiDraw.themeColor("3f7f37ff", "4f9e58ff");
    public static final Color barColor = UiDraw.themeColor("cfc3abff", "4a4744ff");
    public static final Color readyColor = new Color(0.2f, 0.55f, 0.25f, 1f);
    public static final Color notReadyColor = new Color(0.65f, 0.3f, 0.2f, 1f);
    public static final Color disabledTextColor = new Color(0.88f, 0.86f, 0.82f, 1f);
    
	public static final Color readyColor2 = new Color(0.2f, 0.7f, 0.3f, 1f);
    public static final Color notReadyColor2 = new Color(0.75f, 0.25f, 0.2f, 1f);
    public static final Color glowColor = new Color(1f, 0.82f, 0.15f, 1f);
    public static final Color noticeColor = new Color(1f, 0.85f, 0.25f, 1f);
    public static final Color amberGold = new Color(0.85f, 0.65f, 0.15f, 1f);
    /**
     * Color.valueOf parses an rrggbbaa hex string, so these fixed colours do not change with the
     * theme.
     */
    public static final Color lightSlate = Color.valueOf("e2e8f0ff");
    public static final Color slateGrey = Color.valueOf("475569ff");
    public static final Color parchment = Color.valueOf("e6c27aff");
    public static final Color alarmRed = Color.valueOf("d44646ff");
    public static final Color skyBlue = Color.valueOf("8cb8d9ff");
    public static final Color highlightColor = Color.valueOf("1e3a8aff");
    public static final Color leafGreen = Color.valueOf("91c068ff");
    public static final Color yellowHi = Color.valueOf("f1c40fff");
    public static final Color seaGreen = Color.valueOf("66c2a5ff");
    public static final Color plumDark = Color.valueOf("4a1c40ff");
    public static final Color roseLight = Color.valueOf("e6a8a8ff");
    public static final Color darkRed = Color.valueOf("8b0000ff");
    /**
     * Six entries indexed by the caller; each entry passes the same string for both theme
     * arguments, so only PLAYER_COLORS_LIGHT differs between the two variants.
     */
    public static final Color[] PLAYER_COLORS = {
		UiDraw.themeColor("736b61ff", "736b61ff"),
		UiDraw.themeColor("736b61ff", "736b61ff"),
		UiDraw.themeColor("3d7347ff", "3d7347ff"),
		UiDraw.themeColor("295c8cff", "295c8cff"),
		UiDraw.themeColor("9e5c1aff", "9e5c1aff"),
		UiDraw.themeColor("992424ff", "992424ff")
	};
	public static final Color[] PLAYER_COLORS_LIGHT = {
		UiDraw.themeColor("736b61ff", "a8a199ff"),
		UiDraw.themeColor("736b61ff", "a8a199ff"),
		UiDraw.themeColor("3d7347ff", "6fbf7dff"),
		UiDraw.themeColor("295c8cff", "5fa8deff"),
		UiDraw.themeColor("9e5c1aff", "d99a4eff"),
		UiDraw.themeColor("992424ff", "e8706aff")
	};
	public static final Color[] LOSE_COLORS;
	/**
	 * Cached decimal strings for 0 to 20, so callers showing small counts avoid building a new
	 * string each frame.
	 */
	public static final String[] NUMBER_LABELS = new String[21];
	
    /**
     * The argument is an offset from 100, so i = -20 produces "80%" and i = 35 produces "135%",
     * each preceded by the tier markup for that total and closed with "[]" to end the colour.
     */
    public static String percentLabel(int i, String prefix) {
		int p = i + 100;
		String color = tierColorText(p);
		return LanguageManager.format(prefix, color + p + "%[]");
	}
	
	static {
		// The array already exists here because its initializer comes earlier in the class than
		// this block.
		for (int i = 0; i < NUMBER_LABELS.length; i++) NUMBER_LABELS[i] = String.valueOf(i);
		// Four tiers in each table; the last tier uses the same pair of strings in both WIN_COLORS
		// and LOSE_COLORS.
		WIN_COLORS = new Color[]{
			UiDraw.themeColor("4C9A3Fff","7ed17aff"),
			UiDraw.themeColor("9AA83Aff","c3d66bff"),
			UiDraw.themeColor("C99A2Eff","e8c15fff"),
			UiDraw.themeColor("A3281Fff","ec756dff")
		};
		LOSE_COLORS = new Color[]{
			UiDraw.themeColor("3F7F33ff","7ed17aff"),
			UiDraw.themeColor("6B7419ff","c3d66bff"),
			UiDraw.themeColor("946A12ff","e8c15fff"),
			UiDraw.themeColor("A3281Fff","ec756dff")
		};
		// These assignments fill the blank finals declared earlier; leaving any one out is a
		// compile error.
		tierMidColor = UiDraw.themeColor("994d1aff", "e0a050ff");
		onColor = UiDraw.themeColor("338033ff", "5fbf6bff");
		offColor = UiDraw.themeColor("991a1aff", "ec756dff");
		frameColor = UiDraw.themeColor("524a3d8c", "a8a8ad8c");
		battleColor = UiDraw.themeColor("ded4bf8c", "48484d8c");
	}

    public int viewMode = 0;

    public int footerTextInt;
	public EntryItem entry;
	/**
	 * Rounds the loaded font's line height up to a whole pixel and falls back to dp(17) while no
	 * body font is set.
	 */
	public static int getDefaultLineHeight() {
		BitmapFont font = UiDraw.bodyFont;
		return font != null ? (int)Math.ceil(font.getLineHeight()) : UiDraw.dp(17);
	}
	/**
	 * Returns the space closest to the middle of the string, or -1 when there is none. With "New
	 * South Wales" (length 15, mid 7), the spaces are at 3 and 9, at distances 4 and 2, so 9 is
	 * returned. On a tie the strict less-than keeps the earlier space. A null string throws.
	 */
	public static int indexOfSpaceNearestMiddle(String s) {
		int mid = s.length() / 2;
		int best = -1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ') continue;
			if (best < 0 || Math.abs(i - mid) < Math.abs(best - mid)) best = i;
		}
		return best;
	}
	public int flagYAlt;
	public int baseWidth;
	public final ArrayList listItems = new ArrayList();

	public float tabBlend = 0f;
	public int rowWidth;
	public String rowLabel;
	public int tipX;
	public int tipY;
	public int tipWidth;
	public String tipText;
	public String sliderLabel;
	/**
	 * The position in this array is what difficultyIndex stores; reordering it changes which
	 * difficulty every saved index refers to.
	 */
	public final Difficulty[] difficulties = {
		Difficulty.VERY_EASY,
		Difficulty.EASY,
		Difficulty.NORMAL,
		Difficulty.HARD
	};
	public String checkLabel;

	/**
	 * Slider position in 0 to 100, filled by the constructor from the stored aggression.
	 */
	public int aggressionLevel = 25;
	public int statusX;
	public int statusY;
	public int statusWidth;
	public String statusLabel;
	public boolean dragSlotZero = false;
	/**
	 * Holds the 0 to 100 slider level, not the raw stored cell size; see the mapping in the
	 * constructor.
	 */
	public int cellSize = 50;
	/**
	 * Skips drawing when the font or text is null. The text is first truncated to maxWidth and
	 * then measured, so centring uses the fitted width; integer division can shift odd widths half
	 * a pixel left.
	 */
	public static void drawCenteredText(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, BitmapFont font, String text, int cx, int y, int maxWidth, Color color) {
		if (font == null || text == null) return;
		String fitted = truncateText(maxWidth, font, text);
		int textWidth = measureTextWidth(font, fitted);
		drawColoredText(batch, font, fitted, cx - textWidth / 2, y, color);
	}
	public boolean dragSlotFive = false;
	/**
	 * Defaults only; the constructor replaces both from the stored scales.
	 */
	public float battleBuff = 1.15f;
	public boolean dragSlotOne = false;
	public float devBuff = 2.1f;
	public boolean dragSlotTwo = false;
	/**
	 * True only when the feature is switched on and not locked in the shared state.
	 */
	public static boolean isFeatureActive() {
		GameState state = GameState.get();
		return state.featureEnabled && !state.featureLocked;
	}
	public boolean dirty = true;
	public int epidemicLevel = 25;
	public int diceFace = 5;
	public int buttonX;
	public int buttonY;
	public int buttonWidth;
	public int buttonHeight;
	public int tooltipX;
	public int tooltipY;
	public int tooltipWidth;
	public int tooltipHeight;
	public ListEntry selectedEntry;
	public int legendX;
	public int legendY;
	public int legendWidth;
	public int gridX;
	public int gridY;
	public int gridWidth;
	public int gridHeight;
	public int marginX;
	public int marginY;
	public int padding;
	public int hoverEntry;
	public int summaryY;
	public int summaryHeight;
	public int scrollBarX;
	public NationInfo selectedNation;
	public ListEntry pressedEntry;
	public int scrollBarY;
	public ListEntry focusedEntry;
	public TextButton backButton;
	public TextButton startButton;
	public int dividerX;
	public int dividerY;

	public boolean dragSlotFour = false;
	/**
	 * Clamped to the range 0 to 4 when the constructor reads the stored map offset.
	 */
	public float mapOffsetY = 0.75f;
	public boolean hovered = false;
	public boolean cleanRunEnabled = true;
	public boolean autoPlay2 = false;
	public boolean autoPlay = false;
	public String emptyText = "";
	/**
	 * Three parallel four-slot arrays sharing one index.
	 */
	public final int[] slotValues = new int[4];
	public final int[] slotTargets = new int[4];
	public final int[] slotOrder = new int[4];
	public boolean adventurerMode = false;
	public boolean animating = false;
	/** Optional hook run after the auto-play toggle (ScreenAction 6) flips animating; null for none. */
	public Runnable onAnimationToggle;
	public final ArrayList pendingEntries = new ArrayList();
	public final HashMap entryCache = new HashMap();
	public float lineY = 0f;
	public float currentScrollValue = 0f;
	public float maxScrollValue = 0f;
	public int contentHeightValue = 0;
	public boolean disabled = false;
	public float fadeAmount = 0f;
	public boolean animating2 = false;
	public float delayTime = 0f;

	public String findQuery = "";
	public boolean expanded = false;
	public final ArrayList allCountries = new ArrayList();
	public float listScroll = 0f;
	public float maxScroll = 0f;
	public int selectedIndex = -1;
	public boolean dragging = false;
	public float dragY = 0f;
	public boolean dragThresholdPassed = false;

	public int hoverIndex = -1;
	public float diceElapsed = 0f;
	public float delay = 0f;
	public final Random rng = new Random();
	public boolean hoveredFlag = false;

	public int resetIndex = -1;
	public int lastTouchXValue = 0;
	public int lastTouchYValue = 0;

	public boolean activeFlag = false;

	public int scrollOffset = -1;
	public boolean overMap = false;
	public boolean dragRowMode = false;
	public boolean darkTheme = false;
	public float themeBlend = 0f;
	public float phase = 0f;

	/**
	 * Parallel arrays for up to 30 particles, all indexed together; particleCount marks how many
	 * slots are live.
	 */
	public final float[] particleX = new float[30];
    public final float[] particleY = new float[30];
    public final float[] particleSize = new float[30];
    public final float[] particleSpeed = new float[30];
    public final float[] particleAge = new float[30];
    public final float[] particleAlpha = new float[30];
    public final float[] particleLife = new float[30];

    public int particleCount = 0;
    public float burstAlpha = 0;
    public float burstTime = 0;

    public boolean layoutPending = true;
    public boolean refreshPending = true;

    public int entryCount = 0;
    /**
     * Up to 32 rows; entryX, entryY, entryWidth, countryRows, entryLabels and previewValues share
     * one index, and entryCount bounds it.
     */
    public final int[] entryX = new int[32];
    public final int[] entryY = new int[32];
    public final int[] entryWidth = new int[32];

    
    public final NationInfo[] countryRows = new NationInfo[32];
    public final String[] entryLabels = new String[32];
    public final String[] previewValues = new String[32];

    
    public int statCount = 0;
    /**
     * Five parallel slots for labels, positions and values, bounded by statCount.
     */
    public final String[] statLabels = new String[5];
    public final int[] statY = new int[5];
    public final String[] statValues = new String[5];

    
    /**
     * -1 means no focused row.
     */
    public int focusRow = -1;
    public int footerRowY = -1;
    public String onLabelValue = "";

    public String offLabelValue = "";
    
    public final String[] countryNamesArray = new String[4];
	/**
	 * Mutable scratch colours and bounds kept as finals so drawing can reuse them instead of
	 * allocating.
	 */
	public final Color borderColorValue = new Color();
	public final Color lerpColorValue = new Color();
	public final int[] boundsValue = new int[4];
	
	public final ResourceSet resources;
	
	
	/**
	 * The order of the blocks matters: difficultyIndex is first matched to the stored difficulty,
	 * then used as the base for the battle and development values, and finally replaced by the
	 * difficulty inferred from those values.
	 */
	public CountrySelectScreen(ResourceSet resources, ScreenListener listener, boolean adventurerMode) {
		this.resources = resources;
		this.listener = listener;
		this.adventurerMode = adventurerMode;
		// The theme blend starts fully at 0 or 1, matching the stored theme, so no fade plays on
		// open.
		themeBlend = (darkTheme = GameState.darkTheme) ? 1f : 0f;
		EMPTY.setActiveIndex(-1);
		GameState state = GameState.get();
		// If the stored difficulty is null or not in the array, the default index 2 stays.
		if (state.difficulty != null) {
			for (int i = 0; i < difficulties.length; i++) {
				if (difficulties[i] == state.difficulty) { difficultyIndex = i; break; }
			}
		}
		{
			// Piecewise map onto 0 to 100. Aggression 0.5 gives aggr -50 and level 25, aggression
			// 1.0 gives 50, 2.0 gives 50 + 100/10 = 60, and 6.0 reaches 100. Anything beyond that
			// is clamped.
			float aggr = state.aiAggressivenessModifier * 100f - 100f;
			aggressionLevel = aggr <= 0 ? Math.round((aggr + 100f) / 2f) : Math.round(50f + aggr / 10f);
			if (aggressionLevel < 0) aggressionLevel = 0;
			if (aggressionLevel > 100) aggressionLevel = 100;
		}
		{
			// Maps the stored size (1..5 low half, above 5 upper half) onto a 0..100 slider
			int size = state.cellSize;
			// Size 1 gives 0, size 5 gives 50, size 14 gives 9/0.9 + 50 = 60, and size 50 gives
			// 100; results outside 0 to 100 are clamped.
			int level = size <= 5 ?
				Math.round((size - 1) * 12.5f) :
				Math.round((size - 5) / 0.9f + 50f);
			cellSize = level;
			if (level < 0) cellSize = 0;
			if (cellSize > 100) cellSize = 100;
		}
		{
			// The scale is applied to the base difficulty's own factor. When the product is within
			// 0.001 of the base, the exact base value is kept; otherwise it is clamped between 0
			// and four times NORMAL's factor. Index 1 is used for battle and index 0 for
			// development, the same indices toPercent takes.
			Difficulty base = difficulties[difficultyIndex];
			float ub = state.aiBattleBuffModifier * base.battle;
			float deltaB = ub - base.battle;
			battleBuff = Math.abs(deltaB) < 0.001f ? base.battle : Math.max(0f, Math.min(Difficulty.NORMAL.factor(1) * 4f, ub));
			float ud = state.aiDevelopmentBuffModifier * base.development;
			float deltaD = ud - base.development;
			devBuff = Math.abs(deltaD) < 0.001f ? base.development : Math.max(0f, Math.min(Difficulty.NORMAL.factor(0) * 4f, ud));
			// Development is passed first. If no array entry matches the inferred difficulty,
			// difficultyIndex keeps the value found above.
			Difficulty inferred = Difficulty.fromFactors(devBuff, battleBuff);
			for (int i = 0; i < difficulties.length; i++) {
				if (difficulties[i] == inferred) { difficultyIndex = i; break; }
			}
		}
		dirty = state.epidemicsEnabled;
		{
			// A rate of 1 gives 25 and a rate of 4 gives 100; results outside 0 to 100 are
			// clamped.
			epidemicLevel = Math.round(state.epidemicStrengthModifier * 25f);
			if (epidemicLevel < 0) epidemicLevel = 0;
			if (epidemicLevel > 100) epidemicLevel = 100;
		}
		mapOffsetY = Math.max(0f, Math.min(4f, state.mapOffset));
		autoPlay2 = state.autoPlay;
		autoPlay = WarBalance.cleanRunEnabled;
		cleanRunEnabled = WarBalance.cleanRunEnabled;
		// Runs after every setting field has been filled.
		loadLabels();
	}

	/**
	 * All four edges are inclusive, so the hit area is width + 1 by height + 1 pixels.
	 */
	public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	/**
	 * Falls back to dp(13) while no small font is loaded.
	 */
	public static int getSmallLineHeight() {
		BitmapFont font = UiDraw.smallFont;
		return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.dp(13);
	}

	// Orders nations by their world power, falling back to the nation's own value without a world
	public static KeyedComparator createScoreComparator(ArrayList list) {
		WarManager world = GameState.get().world;
		// Identity keys make each nation object distinct even if equals is overridden. Power is
		// captured once here, so later changes do not reorder an existing comparator. Null nations
		// get no entry.
		IdentityHashMap map = new IdentityHashMap<>(list.size() * 2);
		for (NationInfo nation : (ArrayList<NationInfo>) list) {
			if (nation != null) {
				map.put(nation, world != null ? world.powerOf(nation.id) : (double) nation.strength);
			}
		}
		return new KeyedComparator(1, map);
	}

	// Markup tag that switches font colour, e.g. "[#rrggbb]"
	public static String colorTag(Color color) {
		// Each channel is truncated, not rounded, and alpha is dropped: r = 1.0 gives ff, and 0.5
		// gives 127, which is 7f.
		return String.format("[#%02x%02x%02x]", Integer.valueOf((int) (color.r * 255.0F)),
				Integer.valueOf((int) (color.g * 255.0F)), Integer.valueOf((int) (color.b * 255.0F)));
	}

	/**
	 * Falls back to dp(10) while no font is given.
	 */
	public static int capHeight(BitmapFont font) {
		return font != null ? (int) Math.ceil(font.getCapHeight()) : UiDraw.dp(10);
	}

	// Fills the list with every named nation that has a positive power
	public static void collectNations(ArrayList list) {
		// The list is cleared first, so it ends empty when the world or its nation map is missing,
		// or when GameState.get() throws, since that exception is swallowed.
		list.clear();
		WarManager world = null;
		try {
			world = GameState.get().world;
		} catch (Exception e) {}
		if (world != null) {
			HashMap nations = world.playersByColor;
			if (nations != null) {
				for (NationInfo nation : (Collection<NationInfo>) nations.values()) {
					if (nation != null && world.powerOf(nation.id) > 0) {
						String name = nation.name;
						if (name != null && !name.isEmpty()) {
							list.add(nation);
						}
					}
				}
			}
		}
	}

	public static void showHostOnly() {
		// The denied sound plays even when no notice can be shown.
		SoundManager.get().play(SoundManager.Sound.DENIED);
		Object host = Budget.app.getApplicationListener();
		// The instanceof test is false for null, so the notice is skipped when no host is set.
		if (host instanceof app.editor.GameContext) {
			((app.editor.GameContext) host).showToast(LanguageManager.get("mp_host_only"));
		}
	}

	// Value relative to the normal difficulty's factor, where normal is 25
	public static float toPercent(float value, int index) {
		// A value equal to NORMAL's factor gives 25, and twice that factor gives 50.
		return value / Difficulty.NORMAL.factor(index) * 25.0F;
	}

	public static void drawDashedLine(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width) {
		// batch.H receives UiDraw.dashColor before the dashes and Color.WHITE after them.
		batch.setColor(UiDraw.dashColor);
		int dash = UiDraw.dp(8);
		int gap = UiDraw.dp(6);
		// Each step advances by dash + gap, and the last dash is clipped to the remaining width.
		// At dp scale 1 and width 30, the dashes start at 0, 14 and 28 with lengths 8, 8 and 2,
		// each 2 pixels thick.
		for (int offset = 0; offset < width; offset += dash + gap) {
			int length = Math.min(dash, width - offset);
			ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x + offset, y, length, UiDraw.dp(2));
		}
		batch.setColor(Color.WHITE);
	}

	// Four bands fading out from the top or the bottom edge
	public static void drawShadow(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int x, int y, int width, int height, boolean fromTop) {
		// Band alphas are 0.2, 0.15, 0.1 and 0.05, with the darkest band at the chosen edge.
		// Integer division leaves remainder rows undrawn: a height of 10 gives bands of 2,
		// covering 8 rows. A height below 4 still uses bands of 1, so they can reach past the
		// height.
		int band = Math.max(1, height / 4);
		for (int i = 0; i < 4; i++) {
			batch.setColor(0.0F, 0.0F, 0.0F, (1.0F - (float) i / 4) * 0.2F);
			int bandY = fromTop ? i * band + y : y + height - (i + 1) * band;
			ImageManager.getImage(ImageAssets.pixelImage).draw(batch, x, bandY, width, band);
		}
		batch.setColor(Color.WHITE);
	}

    // ── Members the screen's parts call under other names; each hands on to the member above that
    // does the same work. ──

    /** The panel's transition, which the regions of the screen slide with. */
    public final Transition content = transition;
    /** The element held down, cleared with the others by clearPressedButtons. */
    public Clickable pressedButton;

    public final void drawOverlay(float delta, int mouseX, int mouseY, int outlinePadding, SpriteBatch batch) {
        drawPanel(delta, mouseX, mouseY, outlinePadding, batch);
    }

    public final void layoutPanel(SpriteBatch batch) {
        layoutPanel();
    }

    /** Starts a region's slide (drawEntries ends it with renderPanel). */
    public final void positionArrow(SpriteBatch batch, int region) {
        drawTransition(batch, region);
    }

    public final void renderPanel(SpriteBatch batch) {
        content.end(batch);
    }

    public final void addEntry(NationInfo nation, int x, int y, int width, String label, String tooltip) {
        addPreviewEntry(nation, x, y, width, label, tooltip);
    }

    public final void addSectionLabel(int y, String label, String note) {
        addTabEntry(y, label, note);
    }

    public final void placeButton(TextButton button, int y) {
        positionButton(button, y);
    }

    public final void handleItemPick(NationInfo country) {
        pickCountry(country);
    }

    public final void setSelectedCountry(NationInfo country) {
        setCountry(country);
    }

    /** Back to no chosen country. */
    public final void resetSelection() {
        setCountry(null);
        hasSelection = false;
        updateButtons();
    }

    public final void toggleValue() {
        updateButtons();
    }

    public final void cancelPendingChoice() {
        closeCountryPicker();
    }

    public final void openSearch() {
        openCountryPicker();
    }

    /** The list's scroll range for the rows filterItems left: none while they fit. */
    public final void refreshList() {
        maxScroll = Math.max(0.0F, (float) filteredCountries.size() * itemHeight - listHeight2);
    }

    public final void applySearchFilter() {
        filterItems();
    }

    public static void collectCountries(ArrayList list) {
        collectNations(list);
    }

    public static void collectNamedEntries(ArrayList list) {
        collectNations(list);
    }

    public static KeyedComparator toWeightedMap(ArrayList list) {
        return createScoreComparator(list);
    }

    public final void clampScroll() {
        clampPopupScroll();
    }

    public final void dragScrollbar(int y) {
        setScroll(y);
    }

    public final void dragScrollbarTo(int y) {
        setScroll(y);
    }

    public final void onListScrolled() {
        applyScroll();
    }

    public final void startListScroll() {
        applyScroll();
    }

    /** The entry of the country grid under the point, or -1. */
    public final int hitTestRow2(int x, int y) {
        int index = hitTestEntry(x, y);
        return index < countryRows.length ? index : -1;
    }

    public final int hitOverlayRowSafe(int x, int y) {
        return itemAt(x, y);
    }

    public final int hitOverlayRowFocus(int x, int y) {
        return itemAt(x, y);
    }

    public final int sliderAt(int x, int y) {
        return hitTestRow(x, y);
    }

    public final void applySlider(int x, int slider) {
        onSliderChanged(x, slider);
    }

    public final void dragSlider(int x, int slider) {
        onSliderChanged(x, slider);
    }

    /** Hover state of the rows, the slots and the pointer marks. */
    public final void clearHover() {
        hoveredRow = -1;
        hoverEntry = -1;
        hoverIndex = -1;
    }

    public final void resetHoverStates() {
        clearHover();
    }

    public final String buildTooltip(int slot) {
        return getDifficultyTooltip(slot);
    }

    public final String currentDifficultyLabel() {
        return getDifficultyLabel();
    }

    /** The label of the difficulty chosen now (difficultyIndex). */
    public final String getDifficultyLabel() {
        return difficultyLabel(difficultyIndex);
    }

    /**
     * A buff value (type 0 development, 1 battle) as its slider position: NORMAL's value sits at 25
     * and twice it at 50, the scale onSliderChanged sets the buffs by.
     */
    public static float normalizeByRate(float value, int type) {
        return value / Difficulty.NORMAL.valueFor(type) * 25.0F;
    }

    public final int contentHeight(int sizeMode, int availableHeight) {
        return computeLayout(sizeMode, availableHeight);
    }

    /** The flag height computeLayout chose. */
    public final int computeFlagSize() {
        return flagHeight;
    }

    public final void layoutCountryInfo() {
        layoutRows();
    }

    /**
     * Loads the option values the screen holds (its sliders and toggles, read from the state in
     * the constructor and changed by dragSlider, the buttons and the reset) into the fields
     * applyDifficulty and applySettings push, so pushing them gives the match the options the
     * picker shows. The economy scale has no slider here and is kept as the state holds it.
     */
    public final void loadAll() {
        GameState state = GameState.current();
        speedValue = devBuff;
        armyValue = battleBuff;
        float economy = state.economyScale * 100f - 100f;
        economyPercent = economy <= 0 ? Math.round((economy + 100f) / 2f) : Math.round(50f + economy / 10f);
        populationLevel = cellSize;
        observerMode = hasSelection;
        epidemicPercent = epidemicLevel;
        // the aggression slider's scale (dragSlider's): 25 gives 0.5, 50 gives 1.0, 60 gives 2.0
        aggression = ((aggressionLevel <= 50 ? aggressionLevel * 2 - 100 : (aggressionLevel - 50) * 10) + 100) / 100.0F;
        selectionFlag = hasSelection;
    }

    public static void showHostOnlyDenied() {
        showHostOnly();
    }

    public static String levelToIndexTier(int level) {
        return tierColorText(level);
    }

    public static String toHexTag(Color color) {
        return colorTag(color);
    }

    public static String formatValue(float value, boolean asPercent) {
        return formatRating(value, asPercent);
    }

    public static boolean isInRect(int px, int py, int x, int y, int width, int height) {
        return pointInRect(px, py, x, y, width, height);
    }

    public static void drawGradientBar(SpriteBatch batch, int x, int y, int width, int height, boolean fromTop) {
        drawShadow(batch, x, y, width, height, fromTop);
    }

    public static void drawSegmentedBar(SpriteBatch batch, int x, int y, int width) {
        drawDashedLine(batch, x, y, width);
    }

    /** A chevron of the given height pointing right, tinted. */
    public static void drawArrow(int x, int y, int height, Color color, SpriteBatch batch) {
        batch.setColor(color);
        ImageManager.getImage(ImageAssets.chevronRightIcon).drawAtSize(batch, x, y, height, height);
        batch.setColor(Color.WHITE);
    }

    public static int fontHeight(BitmapFont font) {
        return measureLineHeight(font);
    }

    public static int fontLineHeight(BitmapFont font) {
        return measureLineHeight(font);
    }

    public static int lineHeightOf(BitmapFont font) {
        return measureLineHeight(font);
    }

    public static int measureLineHeight(BitmapFont font) {
        return font != null ? (int) Math.ceil(font.getLineHeight()) : getDefaultLineHeight();
    }

    public static int getHeaderHeight() {
        return getDefaultLineHeight();
    }

    public static int headerHeight() {
        return getDefaultLineHeight();
    }

    public static int labelHeight() {
        return getSmallLineHeight();
    }

    // The buffers the parts declare final without creating them: four sections, slots and
    // rectangles (x, y, width, height), one velocity per particle.
    {
        bounds = new int[4];
        pendingItems = new ArrayList();
        cache = new HashMap();
        random = new Random();
        slotBaseY = new int[4];
        slotY = new int[4];
        players = new ArrayList();
        flagCache = new HashMap();
        pickerCountries = new ArrayList();
        panelColor = new Color(UiDraw.panelColor);
        popupRows = new ArrayList();
        countryNames = new String[4];
        sectionTitleY = new int[4];
        separatorY = new int[4];
        bars = new ArrayList();
        borderColor2 = new Color();
        sliderRows = new ArrayList();
        sliderValues = new int[4];
        lerpColor = new Color();
        playerListRect = new int[4];
        sectionConfig = new SectionConfig();
        rowEntries = new ArrayList();
        hintEntries = new ArrayList();
        boundsA = new int[4];
        boundsB = new int[4];
        boundsC = new int[4];
        valuesByKey = new HashMap();
        toggleRows = new ArrayList();
        layoutRect = new int[4];
        listRect = new int[4];
        buttons = new ArrayList();
        particleVelX = new float[particleX.length];
        particleVelY = new float[particleX.length];
        scratchColor = new Color();
    }

    // The colours the parts declare static final without giving them: the bar gradients (low end A,
    // high end B), the title glow and the option row colours.
    static {
        titleGlow = UiDraw.themeColor("c99a2eff", "e8c15fff");
        timeColorA = UiDraw.themeColor("4c9a3fff", "7ed17aff");
        timeColorB = UiDraw.themeColor("c99a2eff", "e8c15fff");
        aggColorA = UiDraw.themeColor("4c9a3fff", "7ed17aff");
        aggColorB = UiDraw.themeColor("a3281fff", "ec756dff");
        battleBarA = UiDraw.themeColor("2b5c9cff", "7aa7e6ff");
        devColorA = UiDraw.themeColor("2b5c9cff", "7aa7e6ff");
        devColorB = UiDraw.themeColor("4c9a3fff", "7ed17aff");
        epidemicColorA = UiDraw.themeColor("4c9a3fff", "7ed17aff");
        epidemicColorB = UiDraw.themeColor("a3281fff", "ec756dff");
        revoltColorA = UiDraw.themeColor("c99a2eff", "e8c15fff");
        revoltColorB = UiDraw.themeColor("a3281fff", "ec756dff");
        borderColor = UiDraw.themeColor("524a3dff", "a8a8adff");
        labelColor = UiDraw.themeColor("3a342bff", "e6e6ebff");
        iconColor = UiDraw.themeColor("6b6355ff", "9a9aa2ff");
        activeColor = UiDraw.themeColor("c99a2eff", "e8c15fff");
        markerColor = UiDraw.themeColor("3a342bff", "e6e6ebff");
        optionToggleColor = UiDraw.themeColor("338033ff", "5fbf6bff");
        onTextColor = UiDraw.themeColor("ffffffff", "ffffffff");
        offTextColor = UiDraw.themeColor("6b6355ff", "9a9aa2ff");
    }
}

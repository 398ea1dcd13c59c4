/*
 * Shows a paged recap of the player's lifetime statistics: eight slides, each with a headline
 * number, a caption, an optional fact line and detail rows, with a special achievements slide and
 * a final profile slide. The constructor reads GameStatistics and Achievements once, builds every
 * RecapSlide and precomputes text, then calls updateProjection and layout. layout measures every
 * slide by running drawSlide with draw set to false and sizes the panel to the tallest one. render
 * runs drawSlide twice per frame, once to measure the current slide for vertical placement and
 * once to paint it. onNext, onPrevious and setSlide change slides and reset the clock that drives
 * the fade, slide-in and color blend.
 */
package app.editor;

import app.core.AppSupport;
import app.core.Budget;
import app.core.Align;
import app.core.GlState;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.editor2.HudUtils;
import app.effects.FadeEffect;
import app.effects.UiEffects;
import app.game.Achievements;
import app.game.GameStatistics;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import java.util.ArrayList;
import ru.nortarex.david.cgs.game.LanguageManager;
import com.badlogic.gdx.ScreenAdapter;

/**
 * Runs as a ScreenAdapter through show, render and resize; the public static helpers take the screen
 * as an argument so input code can call them.
 */
public final class RecapScreen extends ScreenAdapter {

    /**
     * The colors are built from packed RGBA integers and are shared static instances, so every use
     * refers to the same object.
     */
    public static final Color BACKGROUND_COLOR = new Color(185208575);
    public static final Color BUTTON_COLOR = new Color(370481904);
    public static final Color BORDER_COLOR = new Color(740963327);
    public static final Color TEXT_COLOR = new Color(-185405697);
    public static final Color LABEL_COLOR = new Color(-1280460289);
    public static final Color ACCENT_COLOR = new Color(-2088923905);
    public static final Color HIGHLIGHT_COLOR = new Color(791492351);
    public static final Color DIM_COLOR = new Color(336730111);
    public static final Color BAR_FILL_COLOR = new Color(1959365631);
    public static final Color BAR_TRACK_COLOR = new Color(-327520001);

    /**
     * One detail line under a slide: an icon, a translated label and a value that is already
     * formatted. The label is translated once at construction. lines and lineCount are filled
     * later by layout, which wraps the label to the cell width, so they stay empty until layout
     * has run.
     */
    public static final class RecapRow {
        public final int iconId;
        public final String label;
        public final String valueText;
        public final boolean highlighted;
        /**
         * Holds at most two wrapped label lines; lineCount says how many of them are valid.
         */
        public final String[] lines = new String[2];
        public int lineCount;

        /**
         * labelKey is a translation key while value is already display text, so the argument order
         * differs from the field order.
         */
        public RecapRow(int iconId, String value, String labelKey, boolean highlighted) {
            this.iconId = iconId;
            this.label = LanguageManager.translate(labelKey);
            this.valueText = value;
            this.highlighted = highlighted;
        }
    }

    /**
     * Mutable data for one page. value is the number that counts up in the headline, valueText is
     * its final formatted form used to size the headline, and factText, when not null, adds one
     * colored line under the caption.
     */
    public static final class RecapSlide {
        public String title;
        public int iconId;
        public long value;
        public String valueText;
        public String label;
        public String factText;
        /**
         * When true the headline is formatted as play time instead of as a plain number.
         */
        public boolean isDuration;
        public final ArrayList<RecapRow> rows = new ArrayList<>();

        /**
         * Zero values are flagged as highlighted, so drawEntries paints them in the accent color
         * instead of the normal text color.
         */
        public final void addRow(int iconId, String labelKey, long value) {
            rows.add(new RecapRow(
                    iconId,
                    HudUtils.formatNumber(value),
                    labelKey,
                    value == 0L));
        }

        /**
         * Used where the value is not a plain count, such as a percent, a duration or n / total,
         * so the caller sets the highlight flag itself.
         */
        public final void addTextRow(int iconId, String value, String labelKey, boolean highlighted) {
            rows.add(new RecapRow(iconId, value, labelKey, highlighted));
        }
    }

    // ========== HIT TEST RESULTS ==========

    private static final int HIT_CLOSE = 1;
    /**
     * Codes returned by hitTest; HIT_BACK and HIT_NEXT are also compared against pointerState in
     * render to keep a button lit while it is held.
     */
    private static final int HIT_BACK = 2;
    private static final int HIT_NEXT = 3;
    private static final int HIT_BODY = 4;

    // ========== INPUT ==========

    public static void onNext(RecapScreen screen) {
        // On the last slide the Next button acts as Done and leaves for the main menu without a
        // click sound; on any other slide it plays the click and advances by one.
        GameContext game = screen.game;
        if (screen.currentSlide >= RecapScreen.TOTAL_SLIDES - 1) {
            game.setScreen(new ScreenFactory(game, RecapScreen.SCREEN_MAIN_MENU));
        } else {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            screen.setSlide(screen.currentSlide + 1);
        }
    }

    public static void onPrevious(RecapScreen screen) {
        // Ignored on the first slide, so no sound plays when there is nothing to go back to.
        if (screen.currentSlide > 0) {
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            screen.setSlide(screen.currentSlide - 1);
        }
    }

    /**
     * The order of the tests sets the priority: the close square wins over everything, Back only
     * counts once a previous slide exists, as in render, which only draws it then, then Next, and
     * any other point is HIT_BODY. For example, on slide 0 a point inside the Back rectangle falls
     * through to the Next test and then to HIT_BODY.
     */
    public static int hitTest(RecapScreen screen, int x, int y) {
        int navLeft = screen.navLeft;
        int navTop = screen.navTop;
        int size = screen.navButtonSize;
        return inRect(x, y, navLeft, navTop, size, size) ? HIT_CLOSE
                : screen.currentSlide > 0 && inRect(x, y, screen.backButtonX, screen.buttonRowY,
                        screen.backButtonWidth, screen.buttonHeight) ? HIT_BACK
                : inRect(x, y, screen.nextButtonX, screen.buttonRowY,
                        screen.nextButtonWidth, screen.buttonHeight) ? HIT_NEXT : HIT_BODY;
    }

    // The names the screen's input adapter calls the members above by.
    public static int buttonAt(RecapScreen screen, int x, int y) {
        return hitTest(screen, x, y);
    }

    public static void showNext(RecapScreen screen) {
        onNext(screen);
    }

    public static void showPrevious(RecapScreen screen) {
        onPrevious(screen);
    }

    public final void showPage(int index) {
        setSlide(index);
    }

    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
        // Left and top edges are inside, right and bottom edges are outside, so a rectangle 10
        // wide at x 20 accepts x from 20 through 29.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    // ========== RENDERING HELPERS ==========

    /**
     * Walks slide geometry top to bottom. When {@code draw} is false it only
     * returns the bottom Y that the content would reach, which lets layout()
     * measure the tallest slide; the same loop with {@code draw} true paints it.
     */
    public final int drawSlide(int index, Color slideColor,
                               int sy, int maxY, float animationTime, boolean draw) {
        int currentLosses = losses;
        int currentWins = wins;
        String currentStyleTitle = styleTitle;
        String currentPlayerCountry = playerCountry;
        RecapSlide slide = slides[index];
        // All text on the slide is centered on the horizontal middle of the panel.
        int centerX = panelX + panelWidth / 2;
        int bodyLineHeight = HudUtils.lineHeight(UiDraw.bodyFont, 34);
        Color text = TEXT_COLOR;
        SpriteBatch b = batch;
        if (draw) {
            // The title icon is sized from the body line height, so a 40-pixel line gives
            // round(28.8) = 29 pixels. The icon, a 12-unit gap and the title are then centered
            // together as one group.
            int iconSize = Math.round(bodyLineHeight * 0.72f);
            // The title is cut to the width left after the icon and the gap, so the whole group
            // never exceeds contentWidth.
            String title = UiDraw.truncateToWidth(UiDraw.bodyFont, slide.title,
                    contentWidth - iconSize - UiDraw.scale(12));
            int titleWidth = HudUtils.textWidth(UiDraw.bodyFont, title);
            int startX = centerX - (UiDraw.scale(12) + iconSize + titleWidth) / 2;
            BitmapFont bodyFont = UiDraw.bodyFont;
            // Falls back to a scaled constant when bodyFont is not loaded. The cap height centers
            // the icon on the capital letters of the title rather than on the full line.
            int capHeight = bodyFont != null ? Math.round(bodyFont.getCapHeight()) : UiDraw.scale(18);
            HudUtils.drawScaledIcon(b, slide.iconId, startX, capHeight / 2 + sy - iconSize / 2, iconSize, slideColor);
            UiDraw.drawLabel(UiDraw.scale(12) + (startX + iconSize), sy, text, b, title);
        }
        // curY is the running cursor. Every block below adds its height to it whether or not it
        // draws, which keeps the measuring pass and the painting pass in step.
        int curY = sy + bodyLineHeight + (compact ? UiDraw.scale(10) : UiDraw.scale(20));
        Color labelColor = LABEL_COLOR;
        // Slide 7 has its own layout: a favorite-country block, then a play-style block, then the
        // usual detail rows. Each block is drawn only if its full height fits above maxY; a block
        // that does not fit is skipped whole rather than clipped.
        if (index == 7) {
            int favoriteLineHeight = HudUtils.smallLineHeight();
            if (currentPlayerCountry != null) {
                int flagHeight = UiDraw.scale(compact ? 52 : 76);
                int flagWidth = Math.round(flagHeight * 1.5f);
                // The country name uses the one or two lines split in layout and drawn at
                // textScale, so the block height depends on titleLineCount.
                int bodyBlockHeight = titleLineCount
                        * Math.round(HudUtils.lineHeight(UiDraw.bodyFont, 34) * textScale);
                int favoriteBlockHeight = UiDraw.scale(2) + MathUtil.sumWithGap(12, flagHeight, favoriteLineHeight)
                        + bodyBlockHeight + favoriteLineHeight;
                // When the favorite block does not fit, curY is left unchanged, so the style block
                // starts where the flag would have been.
                if (curY + favoriteBlockHeight <= maxY) {
                    if (draw) {
                        // The rounded shader rectangle is painted first as a tinted backing, then
                        // the flag is drawn over it at the same position and size.
                        UiEffects.drawShaderRoundRect(
                                (centerX - flagWidth / 2f),
                                curY, flagWidth, flagHeight, 0.35f, UiDraw.scale(24),
                                slideColor, b);
                        UiDraw.drawFlag(b, flagIndex, centerX - flagWidth / 2, curY,
                                flagWidth, flagHeight, null, ACCENT_COLOR, Math.max(1, UiDraw.scale(1)));
                        int textY = UiDraw.scale(12) + (curY + flagHeight);
                        String label = LanguageManager.translate("stat_favorite_country");
                        UiDraw.drawTextLine(centerX - HudUtils.textWidth(UiDraw.smallFont, label) / 2, textY, ACCENT_COLOR, b, label);
                        int y = MathUtil.sumWithGap(2, favoriteLineHeight, textY);
                        for (int i = 0; i < titleLineCount; i++) {
                            drawScaledText(titleLines[i], centerX, y, textScale, text);
                            y = Align.advanceY(HudUtils.lineHeight(UiDraw.bodyFont, 34), textScale, y);
                        }
                        String playedText = LanguageManager.format("stat_times_played", HudUtils.formatNumber(timesPlayed));
                        UiDraw.drawTextLine(centerX - HudUtils.textWidth(UiDraw.smallFont, playedText) / 2, y, labelColor, b, playedText);
                    }
                    // Moves past the favorite block and its gap whether or not it was painted,
                    // keeping both passes aligned.
                    curY = MathUtil.sumWithGap(20, favoriteBlockHeight, curY);
                }
            }
            boolean noCountry = currentPlayerCountry == null;
            // Without a country the style title becomes the slide's headline and is drawn with the
            // body font at 80% of its fit scale. With a country it uses the smaller caption title
            // line.
            float styleScale = noCountry ? 0.8f * fitScale(contentWidth, currentStyleTitle) : 1f;
            int styleTitleHeight = noCountry
                    ? Math.round(HudUtils.lineHeight(UiDraw.bodyFont, 34) * styleScale)
                    : HudUtils.largeLineHeight();
            int styleBlockHeight = UiDraw.scale(6)
                    + MathUtil.sumWithGap(4, UiDraw.scale(14) + favoriteLineHeight, styleTitleHeight);
            // Bottom of the style block: the divider, the label, the style title and every wrapped
            // description line, all laid out from curY.
            int styleBottom = descLineCount * HudUtils.mediumLineHeight() + styleBlockHeight + curY;
            if (styleBottom <= maxY) {
                if (draw) {
                    int dividerWidth = Math.min(contentWidth, UiDraw.scale(260));
                    UiDraw.fillRect(b, centerX - dividerWidth / 2, curY, dividerWidth, Math.max(1, UiDraw.scale(1)), BORDER_COLOR);
                    int cursorY = UiDraw.scale(14) + curY;
                    String label = LanguageManager.translate("stat_recap_style");
                    UiDraw.drawTextLine(centerX - HudUtils.textWidth(UiDraw.smallFont, label) / 2, cursorY, ACCENT_COLOR, b, label);
                    cursorY = MathUtil.sumWithGap(4, favoriteLineHeight, cursorY);
                    if (noCountry) {
                        drawScaledText(currentStyleTitle, centerX, cursorY, styleScale, slideColor);
                    } else {
                        String title = UiDraw.ellipsizeToWidth(UiDraw.captionFont, currentStyleTitle, contentWidth, "...");
                        UiDraw.drawTitle(centerX - UiDraw.measureWidth(UiDraw.captionFont, title) / 2, cursorY, slideColor, b, title);
                    }
                    cursorY = MathUtil.sumWithGap(6, styleTitleHeight, cursorY);
                    for (int i = 0; i < descLineCount; i++) {
                        String line = styleLines[i];
                        UiDraw.drawBody(centerX - HudUtils.textWidth(UiDraw.valueFont, line) / 2, cursorY, labelColor, b, line);
                        cursorY += HudUtils.mediumLineHeight();
                    }
                }
            } else {
                // When the style block does not fit, the detail rows are tried right at the
                // current cursor instead.
                styleBottom = curY;
            }
            // The profile slide returns here, so the headline, fact and achievement code below
            // never run for it.
            return drawEntries(slide, slideColor, styleBottom, maxY, draw);
        }
        // The headline scale comes from the final formatted value rather than the animated one, so
        // the text does not change size while it counts up.
        float titleScale = fitScale(contentWidth, slide.valueText);
        if (draw) {
            // The headline counts up from zero over 0.9 seconds: at an eased progress of 0.5, a
            // value of 1200 shows 600. The measuring pass skips this because only heights matter
            // there.
            float progress = FadeEffect.easeOut(animationTime / 0.9f);
            long animatedValue = Math.round((double) slide.value * progress);
            // The headline string is rebuilt only when the shown number or the slide changes, so
            // frames after the count has finished reuse the same String.
            if (animatedValue != cachedValue || currentSlide != cachedSlideIndex || cachedText == null) {
                cachedValue = animatedValue;
                cachedSlideIndex = currentSlide;
                // The cache is keyed on currentSlide, which matches index because render only
                // paints the current slide. Slide 6 shows unlocked achievements out of the total
                // instead of a formatted number.
                if (cachedSlideIndex == 6) {
                    cachedText = animatedValue + " / " + achievementCount;
                } else if (slide.isDuration) {
                    cachedText = HudUtils.formatPlayTime(animatedValue);
                } else {
                    cachedText = HudUtils.formatNumber(animatedValue);
                }
            }
            drawScaledText(cachedText, centerX, curY, titleScale, slideColor);
        }
        // The caption sits below a headline line whose height grows with titleScale, so a shrunk
        // headline pulls everything below it upward.
        curY = MathUtil.sumWithGap(4, Math.round(HudUtils.lineHeight(UiDraw.bodyFont, 34) * titleScale), curY);
        if (draw) {
            String label = UiDraw.truncateToWidth(UiDraw.captionFont, slide.label, contentWidth);
            UiDraw.drawCaption(centerX - HudUtils.textWidth(UiDraw.captionFont, label) / 2, curY, labelColor, b, label);
        }
        curY += HudUtils.largeLineHeight();
        // The win/loss bar appears only on slide 1, and only once at least one war has been won or
        // lost.
        if (index == 1 && currentWins + currentLosses > 0) {
            curY += UiDraw.scale(12);
            if (draw) {
                int barWidth = Math.min(contentWidth, UiDraw.scale(420));
                int barStartX = centerX - barWidth / 2;
                int barHeight = UiDraw.scale(8);
                // Wins over all wars, times the bar width: 3 wins and 1 loss on a 400-pixel bar
                // fill round(0.75 * 400) = 300 pixels.
                int filledWidth = Math.round((float) currentWins / Math.max(1, currentWins + currentLosses) * barWidth);
                UiDraw.fillRect(b, barStartX, curY, barWidth, barHeight, BAR_TRACK_COLOR);
                if (filledWidth > 0) {
                    UiDraw.fillRect(b, barStartX, curY, filledWidth, barHeight, BAR_FILL_COLOR);
                }
                int barLabelY = MathUtil.sumWithGap(6, barHeight, curY);
                // Each side label gets half the bar less a small gap, so the wins text on the left
                // and the right-aligned losses text on the right cannot overlap.
                float barLabelWidth = barWidth / 2 - UiDraw.scale(6);
                String barWinsText = UiDraw.truncateToWidth(UiDraw.smallFont, winsText, barLabelWidth);
                String barLossesText = UiDraw.truncateToWidth(UiDraw.smallFont, lossesText, barLabelWidth);
                UiDraw.drawTextLine(barStartX, barLabelY, BAR_FILL_COLOR, b, barWinsText);
                UiDraw.drawTextLine(barStartX + barWidth - HudUtils.textWidth(UiDraw.smallFont, barLossesText), barLabelY, BAR_TRACK_COLOR, b, barLossesText);
            }
            // The cursor advance matches what the draw branch used: the bar height, its gap and
            // one small text line.
            curY += HudUtils.smallLineHeight() + UiDraw.scale(6) + UiDraw.scale(8);
        }
        if (slide.factText != null) {
            curY += UiDraw.scale(10);
            if (draw) {
                String fact = UiDraw.truncateToWidth(UiDraw.valueFont, slide.factText, contentWidth);
                UiDraw.drawBody(centerX - HudUtils.textWidth(UiDraw.valueFont, fact) / 2, curY, slideColor, b, fact);
            }
            curY += HudUtils.mediumLineHeight();
        }
        // Slide 6 draws one progress row per achievement category instead of detail rows, and
        // returns without calling drawEntries.
        if (index == 6) {
            int categoryCount = Achievements.AchievementCategory.values().length;
            int lineHeight = HudUtils.smallLineHeight();
            // n rows have a 12-unit gap only between neighbours, so the last gap is subtracted: 4
            // categories with 20-pixel lines take 4 * 32 - 12 = 116 pixels at unit scale.
            int categoryBlockHeight = categoryCount * (lineHeight + UiDraw.scale(12)) - UiDraw.scale(12);
            if (MathUtil.sumWithGap(20, curY, categoryBlockHeight) <= maxY) {
                curY += UiDraw.scale(20);
                if (draw) {
                    int panelWidth = Math.min(contentWidth, UiDraw.scale(520));
                    Achievements.AchievementCategory[] categories = Achievements.AchievementCategory.values();
                    int rowHeight = HudUtils.smallLineHeight();
                    int rowStep = UiDraw.scale(12) + rowHeight;
                    int rowLeft = centerX - panelWidth / 2;
                    int categoryWidth = 0;
                    for (Achievements.AchievementCategory category : categories) {
                        categoryWidth = Math.max(categoryWidth,
                                HudUtils.textWidth(UiDraw.smallFont, LanguageManager.translate(HudUtils.categoryKey(category))));
                    }
                    // The label column is as wide as the longest translated category name but
                    // never more than a third of the panel, which leaves room for the bar and the
                    // count.
                    categoryWidth = Math.min(categoryWidth, panelWidth / 3);
                    // The count column is measured from one fixed sample string, so every bar in
                    // the list gets the same width whatever its own count.
                    int countWidth = HudUtils.textWidth(UiDraw.smallFont, "00/00");
                    for (int i = 0; i < categories.length; i++) {
                        int rowY = i * rowStep + curY;
                        String categoryLabel = UiDraw.truncateToWidth(UiDraw.smallFont,
                                LanguageManager.translate(HudUtils.categoryKey(categories[i])), categoryWidth);
                        UiDraw.drawTextLine(rowLeft, rowY, LABEL_COLOR, b, categoryLabel);
                        int barStartX = UiDraw.scale(12) + (rowLeft + categoryWidth);
                        int barWidth = MathUtil.freeWidth(12, panelWidth - categoryWidth, countWidth) - UiDraw.scale(12);
                        int barY = LayoutMath.centerInLine(6, HudUtils.defaultCapHeight(), 2, rowY);
                        // Each bar shows the share of unlocked entries in its category, as counted
                        // in the constructor; a category with no entries shows an empty bar
                        // instead of dividing by zero.
                        float progress = gamesByType[i] > 0 ? (float) winsByType[i] / gamesByType[i] : 0f;
                        int barHeight = UiDraw.scale(6);
                        HudUtils.drawProgressBar(progress, barStartX, barY, barWidth, barHeight,
                                BAR_COLORS[i % BAR_COLORS.length], HIGHLIGHT_COLOR, b);
                        String countText = winsByType[i] + "/" + gamesByType[i];
                        UiDraw.drawTextLine(rowLeft + panelWidth - HudUtils.textWidth(UiDraw.smallFont, countText),
                                rowY, TEXT_COLOR, b, countText);
                    }
                }
                curY += categoryBlockHeight;
            }
        } else {
            // Slides 0 to 5 finish with their detail rows.
            return drawEntries(slide, slideColor, curY, maxY, draw);
        }
        return curY;
    }

    /**
     * Paints a slide string shrunk on its own, leaving the shared bodyFont
     * untouched so the scale never bleeds into other text drawn in the pass.
     */
    public final void drawScaledText(String text, int centerX, int y, float scale, Color color) {
        // Returns without drawing when the body font is not loaded; the caller's cursor still
        // advances by the measured height.
        BitmapFont font = UiDraw.bodyFont;
        if (font == null) {
            return;
        }
        // The two values read here are written back in the finally block, so an exception while
        // measuring or drawing still leaves the font as it was.
        float previousScaleX = font.getData().scaleX;
        float previousScaleY = font.getData().scaleY;
        font.getData().setScale(previousScaleX * scale, scale * previousScaleY);
        try {
            // The ellipsis fitting runs with the font already scaled, so the width it checks
            // matches what is actually drawn.
            String fitted = UiDraw.ellipsizeToWidth(font, text, contentWidth, "...");
            UiDraw.drawFontText(batch, font,
                    fitted, centerX - UiDraw.measureWidth(font, fitted) / 2, y, color);
        } finally {
            font.getData().setScale(previousScaleX, previousScaleY);
        }
    }

    public final void drawButton(String label, int iconId, boolean iconLeft,
                                 int x, int width, int iconSize, Color color) {
        // The label gets the button width less the icon, padding and gap, and is ellipsized to
        // fit. The icon, the 6-unit gap and the label are then centered as one group inside the
        // button.
        int maxLabelWidth = MathUtil.freeWidth(28, width, iconSize) - UiDraw.scale(6);
        String truncated = UiDraw.ellipsizeToWidth(UiDraw.valueFont, label, maxLabelWidth, "...");
        int labelWidth = UiDraw.measureWidth(UiDraw.valueFont, truncated);
        int contentWidth = UiDraw.scale(6) + labelWidth + iconSize;
        int left = x + (width - contentWidth) / 2;
        // Text sits on the font baseline for the button row while the icon is centered in the row
        // by its own size, so both line up in the same band.
        int baselineY = UiDraw.baselineY(UiDraw.valueFont, buttonRowY, buttonHeight);
        int centerY = Align.centerOffset(buttonHeight, iconSize, 2, buttonRowY);
        SpriteBatch b = batch;
        // iconLeft puts the icon before the label, as for Back; Next and Done put the icon after
        // it.
        if (iconLeft) {
            HudUtils.drawScaledIcon(b, iconId, left, centerY, iconSize, color);
            UiDraw.drawFontText(b, UiDraw.valueFont, truncated, UiDraw.scale(6) + (left + iconSize), baselineY, color);
        } else {
            UiDraw.drawFontText(b, UiDraw.valueFont, truncated, left, baselineY, color);
            HudUtils.drawScaledIcon(b, iconId, UiDraw.scale(6) + (left + labelWidth), centerY, iconSize, color);
        }
    }

    // ========== NAVIGATION ==========

    public int currentSlide = 0;
    /**
     * Nanosecond timestamp of the last slide change. render subtracts it from System.nanoTime to
     * get the seconds that drive the fade, the slide-in, the color blend and the count-up.
     */
    public long slideStartTime = System.nanoTime();
    /**
     * animColor is the color a transition starts from and targetColor is the blended color that
     * render writes each frame. Both start as the first slide's color, so slide 0 opens with no
     * visible blend.
     */
    public final Color animColor = new Color(SLIDE_COLORS[0]);
    public final Color targetColor = new Color(SLIDE_COLORS[0]);
    /**
     * Scratch color reused by render for the Next button fill, so no Color is allocated per frame.
     */
    public final Color hoverColor = new Color();

    /**
     * Seconds for the backdrop color to blend to the new slide color.
     */
    private static final float ANIMATION_TIME = 0.4f;
    /**
     * Seconds for the fade, the slide-in offset and the active tab segment to complete.
     */
    private static final float TRANSITION_DUCK_SECONDS = 0.28f;

    /**
     * Clamps to the valid range, so 9 becomes 7 and -1 becomes 0, and ignores a request for the
     * slide already shown, so the animation does not restart.
     */
    public final void setSlide(int index) {
        int newSlide = Math.max(0, Math.min(TOTAL_SLIDES - 1, index));
        if (newSlide == currentSlide) {
            return;
        }
        // Copying the current blended color into animColor before the change makes a switch during
        // a transition continue from the color on screen instead of jumping.
        animColor.set(targetColor);
        currentSlide = newSlide;
        slideStartTime = System.nanoTime();
    }

    // ========== CACHED VALUES ==========

    public long cachedValue = -1;
    /**
     * -1 never matches a real slide index, so the first painted frame always builds the headline
     * text.
     */
    public int cachedSlideIndex = -1;
    public String cachedText;

    // ========== FORMATTED STRINGS ==========

    public final String[] styleLines = new String[2];
    /**
     * styleLines holds the wrapped style description and titleLines the country name split into at
     * most two lines, both filled by layout; textScale is the scale used to draw that country
     * name.
     */
    public final String[] titleLines = new String[2];
    public float textScale = 1f;

    /**
     * Last pointer position used for hover tests; both start at -1.
     */
    public int mouseX = -1;
    public int mouseY = -1;
    /**
     * Compared against HIT_BACK and HIT_NEXT in render to keep a button lit while it is held.
     */
    public int pointerState = 0;
    /** Where the current press began (a wide horizontal drag from it turns the page). */
    public int downX, downY;

    /**
     * Indexed by slide number; the constructor fills all eight entries before layout and the
     * valueText loop read them.
     */
    public final RecapSlide[] slides = new RecapSlide[TOTAL_SLIDES];
    /**
     * Stays -1 when no most-played country was found.
     */
    public int flagIndex = -1;

    /**
     * Stores the new slide at index and returns it so the caller can fill its value, label and
     * rows.
     */
    public final RecapScreen.RecapSlide addSlide(int index, int iconId, String titleKey) {
        RecapSlide slide = new RecapSlide();
        slide.title = LanguageManager.translate(titleKey);
        slide.iconId = iconId;
        slides[index] = slide;
        return slide;
    }

    public final GameContext game;
    public final SpriteBatch batch;
    public final int wins;
    public final int losses;
    public final String winsText;
    public final String lossesText;
    public final int achievementsUnlocked;
    public final int achievementCount;
    public String playerCountry;
    public int timesPlayed;
    public final String styleTitle;
    public final String styleDesc;

    /**
     * Per achievement category, indexed by ordinal: gamesByType counts all entries and winsByType
     * counts the unlocked ones.
     */
    public final int[] winsByType = new int[Achievements.AchievementCategory.values().length];
    public final int[] gamesByType = new int[Achievements.AchievementCategory.values().length];

    // ========== LAYOUT ==========

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelPadding;
    public int contentWidth;
    public int contentLeft;
    public int contentRight;
    /**
     * compact shrinks paddings, the headline and country-name scales and the flag. twoColumns
     * switches the detail rows from a stacked list to side-by-side cells.
     */
    public boolean compact;
    public boolean twoColumns;
    public int columnWidth;
    public int navLeft;
    public int navTop;
    public int navButtonSize;
    public int tabTop;
    public int tabGap;
    public int buttonRowY;
    public int backButtonX;
    public int backButtonWidth;
    public int nextButtonX;
    public int nextButtonWidth;
    public int buttonHeight;
    public boolean showHints;
    /**
     * Counts of valid entries in styleLines and titleLines, set by layout and read by drawSlide
     * when it measures and draws slide 7.
     */
    public int descLineCount;
    public int titleLineCount;

    public int spareQ;
    public int spareR;
    public Matrix4 projection;

    /**
     * Reads every statistic once, so the screen shows a snapshot; later changes are not reflected
     * until a new screen is built.
     */
    public RecapScreen(GameContext game) {
        this.game = game;
        this.batch = game.batch;
        final GameStatistics statistics = GameStatistics.getInstance();
        final Achievements achievements = Achievements.getInstance();
        wins = statistics.warsWon;
        losses = statistics.warsLost;
        StringBuilder s = new StringBuilder();
        MathUtil.appendLocalized("stat_wars_won", "  ", s);
        winsText = s.append(HudUtils.formatNumber(wins)).toString();
        lossesText = HudUtils.formatNumber(losses) + "  " + LanguageManager.translate("stat_wars_lost");
        achievementsUnlocked = achievements.getUnlockedCount();
        ArrayList<Achievements.Achievement> entries = achievements.entries;
        achievementCount = entries.size();
        // Groups achievements by category ordinal for the slide 6 bars. The arrays are sized from
        // the same enum, so every ordinal is in range.
        for (Achievements.Achievement entry : entries) {
            int type = entry.category.ordinal();
            gamesByType[type]++;
            if (entry.unlocked) {
                winsByType[type]++;
            }
        }
        RecapSlide world = addSlide(0, ImageAssets.timerIcon, "stat_recap_slide_time");
        world.value = (long) statistics.playTimeSeconds;
        world.isDuration = true;
        world.label = LanguageManager.translate("stat_play_time");
        // Play time in days is shown as a fact only from two days up, with one decimal after a
        // comma. 216000 seconds is 2.5 days, tenths 25 and frac 5, giving "2,5"; 172800 seconds
        // gives tenths 20 and frac 0, so just "2".
        double days = statistics.playTimeSeconds / 86400.0;
        if (days >= 2) {
            long tenths = Math.round(days * 10);
            long frac = tenths % 10;
            world.factText = LanguageManager.format("stat_recap_fact_days",
                    frac == 0 ? HudUtils.formatNumber(tenths / 10) : HudUtils.formatNumber(tenths / 10) + "," + frac);
        }
        world.addRow(ImageAssets.playArrowIcon, "stat_games_started", statistics.gamesStarted);
        world.addRow(ImageAssets.flagIcon, "stat_countries_played", statistics.scenarioPlays.size());
        world.addRow(ImageAssets.touchAppIcon, "stat_total_clicks", statistics.totalClicks);
        RecapSlide duels = addSlide(1, ImageAssets.decoSwordsIcon, "stat_recap_slide_wars");
        duels.value = wins;
        duels.label = LanguageManager.translate("stat_wars_won");
        // The win rate is rounded to a whole percent and picks the fact text: no wars at all, 65
        // and up, 40 and up, or below. 13 wins and 7 losses give 65, the good text; 12 and 8 give
        // 60, the even text.
        int duelsPlayed = wins + losses;
        int winRate = duelsPlayed > 0 ? Math.round(wins * 100f / duelsPlayed) : 0;
        duels.factText = LanguageManager.translate(duelsPlayed == 0
                ? "stat_recap_fact_no_wars"
                : winRate >= 65 ? "stat_recap_fact_war_good"
                : winRate >= 40 ? "stat_recap_fact_war_even" : "stat_recap_fact_war_bad");
        duels.addRow(ImageAssets.flagIcon, "stat_wars_lost", losses);
        // Without any wars the rate shows a dash and is highlighted like a zero count.
        duels.addTextRow(ImageAssets.percentIcon, duelsPlayed > 0 ? LayoutMath.concatIntString(winRate, "%") : "\u2014", "stat_win_rate", duelsPlayed == 0);
        duels.addRow(ImageAssets.psychologyIcon, "stat_best_win_streak", statistics.bestWinStreak);
        RecapSlide conquest = addSlide(2, ImageAssets.flagIcon, "stat_recap_slide_conquest");
        conquest.value = statistics.provincesConquered;
        conquest.label = LanguageManager.translate("stat_provinces_conquered");
        conquest.addRow(ImageAssets.militaryTechIcon, "stat_countries_capitulated", statistics.countriesCapitulated);
        conquest.addRow(ImageAssets.shieldIcon, "stat_casualties_inflicted", statistics.casualtiesInflicted);
        conquest.addRow(ImageAssets.radiationIcon, "stat_nukes_launched", statistics.nukesLaunched);
        RecapSlide empire = addSlide(3, ImageAssets.groupsIcon, "stat_recap_slide_empire");
        empire.value = statistics.maxPopulation;
        empire.label = LanguageManager.translate("stat_max_population");
        empire.addRow(ImageAssets.groupsIcon, "stat_max_provinces_held", statistics.maxProvincesHeld);
        empire.addRow(ImageAssets.accountTreeIcon, "stat_max_puppets", statistics.maxPuppetsHeld);
        empire.addRow(ImageAssets.rocketLaunchIcon, "stat_max_nukes", statistics.maxNukesBuilt);
        RecapSlide growth = addSlide(4, ImageAssets.constructionIcon, "stat_recap_slide_development");
        growth.value = statistics.upgradesPurchased;
        growth.label = LanguageManager.translate("stat_upgrades_purchased");
        growth.addRow(ImageAssets.scienceIcon, "stat_techs_researched", statistics.techsResearched);
        growth.addRow(ImageAssets.healingIcon, "stat_epidemics_survived", statistics.epidemicsSurvived);
        growth.addRow(ImageAssets.policeIcon, "stat_revolutions_suppressed", statistics.revolutionsSuppressed);
        RecapSlide diplomacy = addSlide(5, ImageAssets.handshakeIcon, "stat_recap_slide_diplomacy");
        diplomacy.value = statistics.friendsMade;
        diplomacy.label = LanguageManager.translate("stat_friends_made");
        diplomacy.addRow(ImageAssets.warIcon, "stat_enemies_made", statistics.enemiesMade);
        // Durations are formatted here as text rows, with zero highlighted the same way addRow
        // highlights a zero count.
        diplomacy.addTextRow(ImageAssets.eduIcon, HudUtils.formatDuration(statistics.longestPeaceDays), "stat_longest_peace", statistics.longestPeaceDays == 0);
        diplomacy.addTextRow(ImageAssets.timerIcon, HudUtils.formatDuration(statistics.ticksWithoutWar), "stat_peace_now", statistics.ticksWithoutWar == 0);
        // Slide 6 has no detail rows; drawSlide draws the category bars in their place.
        RecapSlide achievementsSlide = addSlide(6, ImageAssets.achievementIcon, "ach_screen_title");
        achievementsSlide.value = achievementsUnlocked;
        achievementsSlide.label = LanguageManager.format("ach_summary_pct",
                Integer.toString(HudUtils.percent(achievementsUnlocked, achievementCount)));
        // Slide 7 never sets value, so it stays 0, and drawSlide never draws a headline for this
        // slide.
        RecapSlide profile = addSlide(7, ImageAssets.workspacePremiumIcon, "stat_recap_slide_legacy");
        profile.addTextRow(ImageAssets.timerIcon, HudUtils.formatPlayTime((long) statistics.playTimeSeconds), "stat_play_time", statistics.playTimeSeconds < 60);
        profile.addRow(ImageAssets.decoSwordsIcon, "stat_wars_won", wins);
        profile.addTextRow(ImageAssets.achievementIcon, achievementsUnlocked + " / " + achievementCount, "stat_achievements",
                achievementsUnlocked == 0);
        // The favorite-country block appears only when a most-played scenario is known; otherwise
        // playerCountry stays null and slide 7 turns the play style into its headline.
        String mostPlayed = statistics.getMostPlayedScenario();
        if (mostPlayed != null && !"Unknown".equals(mostPlayed)) {
            playerCountry = LanguageManager.scenarioCountryName(mostPlayed, statistics.lastScenarioPath);
            // Flags for the scenario are loaded on demand before the lookup, so findFlagId can
            // find them.
            if (!CountryFlagManager.getInstance().hasFlag(mostPlayed) && statistics.lastScenarioPath != null) {
                CountryFlagManager.getInstance().loadScenarioFlags(statistics.lastScenarioPath + "flags");
            }
            flagIndex = CountryFlagManager.getInstance().findFlagId(mostPlayed, null);
            timesPlayed = CompatUtils.getIntOrDefault(statistics.scenarioPlays, statistics.getMostPlayedScenario());
        }
        // The play style is the category with the highest score. Each score sums stats divided by
        // reference amounts, so reaching a reference counts as 1. A later category must strictly
        // beat the best so far, so ties keep the earlier one: 20 wars won alone give 1.0, 10
        // friends alone also give 1.0, and warlord is kept.
        String style = "warlord";
        double bestScore = statistics.warsWon / 20.0
                + statistics.countriesCapitulated / 20.0
                + statistics.provincesConquered / 100000.0
                + statistics.casualtiesInflicted / 2000000.0;
        double peaceScore = statistics.friendsMade / 10.0
                + statistics.maxPuppetsHeld / 3.0
                + statistics.longestPeaceDays / 3650.0;
        if (peaceScore > bestScore) {
            bestScore = peaceScore;
            style = "diplomat";
        }
        double growthScore = statistics.upgradesPurchased / 50.0
                + statistics.techsResearched / 50.0
                + statistics.maxPopulation / 100000000.0;
        if (growthScore > bestScore) {
            bestScore = growthScore;
            style = "builder";
        }
        double resilienceScore = statistics.epidemicsSurvived / 5.0
                + statistics.revolutionsSuppressed / 10.0
                + statistics.warsLost / 10.0;
        if (resilienceScore > bestScore) {
            bestScore = resilienceScore;
            style = "survivor";
        }
        double clickScore = statistics.totalClicks / 10000.0;
        if (clickScore > bestScore) {
            bestScore = clickScore;
            style = "clicker";
        }
        // With no score reaching 1 and less than an hour of play, the newcomer style replaces
        // whatever scored highest.
        if (bestScore < 1 && statistics.playTimeSeconds < 3600) {
            style = "newcomer";
        }
        // The style name picks two translations: stat_style_ plus the name for the title, and the
        // same with _desc for the description.
        styleTitle = LanguageManager.translate("stat_style_" + style);
        styleDesc = LanguageManager.translate("stat_style_" + style + "_desc");
        // The final headline strings are built once here; drawSlide uses them only to size the
        // headline, while the animated text comes from the cache.
        for (int i = 0; i < TOTAL_SLIDES; i++) {
            slides[i].valueText = i == 6
                    ? achievementsUnlocked + " / " + achievementCount
                    : slides[i].isDuration
                    ? HudUtils.formatPlayTime(slides[i].value)
                    : HudUtils.formatNumber(slides[i].value);
        }
        // Projection and layout run only after every slide exists, since layout measures all of
        // them.
        updateProjection();
        layout();
    }

    // ========== SCREEN LIFECYCLE ==========

    @Override
    public final void show() {
        // Installs a new input processor for this screen each time it is shown. Layout is rebuilt
        // for the current size, and the animation clock restarts so the current slide animates in
        // again.
        Budget.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 5));
        updateProjection();
        layout();
        slideStartTime = System.nanoTime();
    }

    @Override
    public final void render(float delta) {
        // Seconds since the last slide change; every animation in the frame is derived from this
        // one value.
        float animationTime = (System.nanoTime() - slideStartTime) / 1_000_000_000f;
        float alpha = FadeEffect.easeOut(animationTime / TRANSITION_DUCK_SECONDS);
        Color currentColor = SLIDE_COLORS[currentSlide];
        // targetColor is rewritten every frame as the eased blend from animColor toward the
        // current slide color, and reaches it after ANIMATION_TIME seconds.
        targetColor.set(animColor).lerp(currentColor, FadeEffect.easeOut(animationTime / ANIMATION_TIME));
        GlState.clear(BACKGROUND_COLOR);
        // The matrix from updateProjection has y growing downward, so every coordinate below is
        // measured from the top-left.
        batch.setProjectionMatrix(projection);
        batch.begin();
        int screenWidth = UiDraw.width;
        int screenHeight = UiDraw.height;
        // Two soft glows in targetColor sit behind the panel, one high in the middle of the screen
        // and one near the panel's lower right, so the backdrop shifts color with the slide.
        float backdropStrength = 0.62f;
        UiEffects.drawShaderRect(
                screenWidth * 0.5f, panelY + panelHeight * 0.28f,
                Math.max(screenWidth, screenHeight) * backdropStrength, 0.30f, targetColor, batch);
        UiEffects.drawShaderRect(
                panelX + panelWidth * 0.85f, panelY + panelHeight,
                Math.max(screenWidth, screenHeight) * 0.35f, 0.12f, targetColor, batch);
        UiDraw.fillRect(batch, panelX, panelY, panelWidth, panelHeight, BUTTON_COLOR);
        UiDraw.strokeRect(panelX, panelY, panelWidth, panelHeight,
                Math.max(1, UiDraw.scale(1)), BORDER_COLOR, batch);
        // A thin strip along the top edge of the panel also takes the blended slide color.
        UiDraw.fillRect(batch, panelX, panelY, panelWidth, UiDraw.scale(3), targetColor);
        int tabLeft = contentLeft;
        int tabRight = contentRight;
        int tabGap = UiDraw.scale(6);
        // The progress bar is split into equal segments with fixed gaps: a 400-pixel span with
        // 6-pixel gaps gives (400 - 42) / 8 = 44.75 pixels each. Each left edge is rounded on its
        // own, so rounding errors do not add up.
        float segmentWidth = (tabRight - tabLeft - tabGap * (TOTAL_SLIDES - 1)) / (float) TOTAL_SLIDES;

        // Every segment gets the dim track, past slides are filled solid, and the current one
        // grows to full width as alpha rises; segmentRight holds the rounded segment width.
        for (int i = 0; i < TOTAL_SLIDES; i++) {
            int segmentLeft = tabLeft + Math.round(i * (segmentWidth + tabGap));
            int segmentRight = Math.round(segmentWidth);
            UiDraw.fillRect(batch, segmentLeft, tabTop, segmentRight, this.tabGap, HIGHLIGHT_COLOR);
            if (i < currentSlide) {
                UiDraw.fillRect(batch, segmentLeft, tabTop, segmentRight, this.tabGap, LABEL_COLOR);
            } else if (i == currentSlide) {
                int activeWidth = MathUtil.scaledSize(segmentRight, alpha, 1);
                UiDraw.fillRect(batch, segmentLeft, tabTop, activeWidth, this.tabGap, SLIDE_COLORS[currentSlide]);
            }
        }
        // The close button has no background; only its icon color changes on hover.
        boolean closeHover = inRect(mouseX, mouseY, navLeft, navTop, navButtonSize, navButtonSize);
        int closeIconSize = Math.round(navButtonSize * 0.55f);
        int closeIconId = ImageAssets.closeIcon;
        int closeIconX = navLeft + (navButtonSize - closeIconSize) / 2;
        int closeIconY = navTop + (navButtonSize - closeIconSize) / 2;
        Color closeIconColor = closeHover ? TEXT_COLOR : LABEL_COLOR;
        HudUtils.drawScaledIcon(batch, closeIconId, closeIconX, closeIconY, closeIconSize, closeIconColor);
        int contentTop = tabTop + this.tabGap + (compact ? UiDraw.scale(14) : UiDraw.scale(22));
        int buttonRowGap = UiDraw.scale(14);
        int availableTop = contentTop;
        int availableBottom = buttonRowY - buttonRowGap;
        // The first pass measures the current slide without drawing, so its height can be used to
        // place it.
        int currentSlideHeight = drawSlide(currentSlide, currentColor,
                availableTop, availableBottom, animationTime, false) - availableTop;
        // Leftover vertical space is split with 42% above the content, which places it a little
        // above center: 500 pixels available and a 300-pixel slide give round(200 * 0.42) = 84. A
        // slide taller than the space gets no offset.
        int contentStartYOffset = Math.max(0, Math.round((availableBottom - availableTop - currentSlideHeight) * 0.42f));
        availableTop += contentStartYOffset;
        // The slide starts 16 scaled units lower and rises into place as alpha reaches 1. maxY
        // shifts by the same amount, so the fit checks agree with the measuring pass.
        int slideYOffset = Math.round((1f - alpha) * UiDraw.scale(16));
        // The fade is popped in finally only if it was pushed, so an exception inside drawSlide
        // cannot leave the batch faded for the drawing that follows.
        boolean faded = FadeEffect.pushFade(batch, alpha);
        try {
            drawSlide(currentSlide, currentColor,
                    availableTop + slideYOffset,
                    availableBottom + slideYOffset,
                    animationTime, true
            );
        } finally {
            if (faded) {
                FadeEffect.popFade(batch);
            }
        }
        int buttonOutlineWidth = Math.max(1, UiDraw.scale(1));
        int buttonIconSize = Math.round(HudUtils.mediumLineHeight() * 0.95f);
        // Back is drawn only after the first slide, matching hitTest.
        if (currentSlide > 0) {
            boolean hovered = inRect(mouseX, mouseY, backButtonX, buttonRowY,
                    backButtonWidth, buttonHeight) || pointerState == HIT_BACK;
            Color backgroundColor = hovered ? HIGHLIGHT_COLOR : BUTTON_COLOR;
            UiDraw.fillRect(batch, backButtonX, buttonRowY,
                    backButtonWidth, buttonHeight, backgroundColor);
            UiDraw.strokeRect(backButtonX, buttonRowY,
                    backButtonWidth, buttonHeight,
                    buttonOutlineWidth, hovered ? LABEL_COLOR : BORDER_COLOR, batch);
            Color buttonColor = hovered ? TEXT_COLOR : LABEL_COLOR;
            drawButton(LanguageManager.translate("recap_btn_back"),
                    ImageAssets.chevronLeftIcon, true, backButtonX, backButtonWidth, buttonIconSize, buttonColor);
        }
        // On the last slide Next becomes Done with a check icon; onNext performs the matching
        // action.
        boolean finalSlide = currentSlide == TOTAL_SLIDES - 1;
        boolean nextHovered = inRect(
                mouseX, mouseY, nextButtonX, buttonRowY,
                nextButtonWidth, buttonHeight) || pointerState == HIT_NEXT;
        // The Next fill follows the raw slide color, not the blended one, and on hover it is
        // lightened 12% toward white.
        Color nextBackgroundColor = hoverColor.set(currentColor);
        if (nextHovered) {
            nextBackgroundColor.lerp(Color.WHITE, 0.12f);
        }

        UiDraw.fillRect(batch, nextButtonX, buttonRowY, nextButtonWidth, buttonHeight, nextBackgroundColor);
        Color nextButtonColor = DIM_COLOR;
        drawButton(
                LanguageManager.translate(finalSlide ? "recap_btn_done" : "recap_btn_next"),
                finalSlide ? ImageAssets.checkIcon : ImageAssets.chevronRightIcon,
                false, nextButtonX, nextButtonWidth, buttonIconSize, nextButtonColor
        );
        // The hint text is centered in the gap between the two buttons, on the button row's
        // baseline.
        if (showHints) {
            String progressHint = LanguageManager.translate("recap_hint_keys");
            int progressHintWidth = HudUtils.textWidth(UiDraw.smallFont, progressHint);
            int progressHintLeft = backButtonX + backButtonWidth;
            int progressHintX = progressHintLeft + (nextButtonX - progressHintLeft - progressHintWidth) / 2;
            int progressHintY = UiDraw.baselineY(UiDraw.smallFont, buttonRowY, buttonHeight);
            UiDraw.drawTextLine(progressHintX, progressHintY, ACCENT_COLOR, batch, progressHint);
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public final void resize(int width, int height) {
        // layout reads the size from UiDraw, so the new size is stored there first.
        UiDraw.width = width;
        UiDraw.height = height;
        updateProjection();
        layout();
    }

    // ========== PROJECTION ==========

    public final void updateProjection() {
        // Built from the current window size; a new Matrix4 is created on every call.
        int screenWidth = AppSupport.graphics.getWidth();
        int screenHeight = AppSupport.graphics.getHeight();
        Matrix4 matrix = projection = new Matrix4();
        float height = screenHeight;
        matrix.setToOrtho2D(0, 0, screenWidth, height);
        // Flip the y axis so that y grows downwards from the top edge.
        float[] values = projection.val;
        // With these entries a y of 0 maps to the top clip edge at 1, and a y equal to the height
        // maps to -1.
        values[5] = -2f / height;
        values[13] = 1f;
    }

    /**
     * Returns the preferred headline scale if the text fits at it; otherwise it returns the scale
     * that exactly fills width, never below 0.8. When not compact, text 200 wide in width 300
     * needs 350, so the result is 1.5; text 400 wide gives 0.75, which is raised to 0.8. Empty or
     * unmeasurable text keeps the preferred scale.
     */
    public final float fitScale(int width, String text) {
        float preferred = compact ? 1.35f : 1.75f;
        int textWidth = UiDraw.measureWidth(UiDraw.bodyFont, text);
        return textWidth <= 0 || textWidth * preferred <= width ? preferred
                : Math.max(0.80f, width / (float) textWidth);
    }

    /**
     * Order matters here. Sizes and compact come first, then a provisional layoutPanel at y 0 for
     * the tab and button metrics, then the text wrapping that slide measurement reads, then
     * measuring every slide, and last the real panel height and a second layoutPanel that centers
     * the panel vertically.
     */
    public final void layout() {
        int infoBoardWidth = UiDraw.width;
        int infoBoardHeight = UiDraw.height;
        int margin = UiDraw.scale(16);
        panelWidth = Math.min(UiDraw.scale(800), infoBoardWidth - margin * 2);
        int panelHeightLimit = infoBoardHeight - margin * 2;
        panelHeight = panelHeightLimit;
        // Compact mode applies when either the panel is narrow or the screen is short.
        compact = panelWidth < UiDraw.scale(560) || panelHeightLimit < UiDraw.scale(520);
        panelPadding = compact ? UiDraw.scale(16) : UiDraw.scale(30);
        contentWidth = panelWidth - panelPadding * 2;
        layoutPanel(0);
        // Side-by-side cells are used only when each of the three columns would be at least 170
        // scaled units wide; a 740-unit content width gives 246.
        twoColumns = !compact && contentWidth / 3 >= UiDraw.scale(170);
        columnWidth = (contentWidth - UiDraw.scale(12) * 2) / 3;
        for (RecapSlide slide : slides) {
            for (RecapRow row : slide.rows) {
                // Labels are wrapped to the cell width minus padding; entriesHeight later uses the
                // tallest lineCount.
                row.lineCount = Math.abs(HudUtils.wrapText(
                        UiDraw.smallFont,
                        row.label, columnWidth - UiDraw.scale(24), row.lines));
            }
        }
        descLineCount = Math.abs(HudUtils.wrapText(
                UiDraw.valueFont,
                styleDesc, Math.min(contentWidth, UiDraw.scale(520)), styleLines));
        titleLineCount = 0;
        // The country name starts at 0.8 in compact mode and is split at the width it will take
        // after scaling. It is then shrunk further, down to 0.62, if the longest line still
        // overflows: content 300 and a 450-wide line at 0.8 need 360, so the scale becomes 300 /
        // 450 = 0.667.
        textScale = compact ? 0.8f : 1f;
        if (playerCountry != null && UiDraw.bodyFont != null) {
            int titleWidth = Math.round(contentWidth / textScale);
            titleLineCount = HudUtils.splitTwoLines(UiDraw.bodyFont, playerCountry, titleWidth, titleLines);
            int longestLine = 0;
            for (int i = 0; i < titleLineCount; i++) {
                longestLine = Math.max(longestLine, UiDraw.measureWidth(UiDraw.bodyFont, titleLines[i]));
            }
            if (textScale * longestLine > contentWidth && longestLine > 0) {
                textScale = Math.max(0.62f, contentWidth / (float) longestLine);
            }
        }
        int contentTop = tabTop + tabGap + (compact ? UiDraw.scale(14) : UiDraw.scale(22));
        int contentHeight = 0;
        // The panel is sized to the tallest of all slides, so it keeps the same size when
        // switching slides.
        for (int i = 0; i < TOTAL_SLIDES; i++) {
            // Measured without a practical height limit.
            contentHeight = Math.max(contentHeight,
                    drawSlide(i, SLIDE_COLORS[i], contentTop, 536870911, 1f, false) - contentTop);
        }
        // The header offset is measured from navTop, so it does not depend on where the
        // provisional panel was placed.
        int contentTopOffset = tabTop - navTop + (contentTop - tabTop);
        int headerHeight = panelPadding / 2 + contentTopOffset;
        int chromeHeight = UiDraw.scale(14) + headerHeight + buttonHeight + panelPadding;
        // The panel height is content plus chrome plus 40 units, at least 440 units, and never
        // more than the screen allows: with a limit of 700, a need of 520 gives 520 and a need of
        // 300 gives 440.
        panelHeight = Math.min(panelHeightLimit, Math.max(Math.min(panelHeightLimit, UiDraw.scale(440)),
                UiDraw.scale(40) + (chromeHeight + contentHeight)));
        // The second placement centers the finished panel vertically at its final height.
        layoutPanel((infoBoardHeight - panelHeight) / 2);
    }

    /**
     * Derives every position from panelWidth, panelHeight and panelPadding, so those must be set
     * before it runs. The close button sits in the top right corner and the tab bar is vertically
     * centered on it.
     */
    public final void layoutPanel(int y) {
        panelX = (UiDraw.width - panelWidth) / 2;
        panelY = y;
        navButtonSize = MathUtil.paddedHeight(12, HudUtils.mediumLineHeight(), UiDraw.scale(36));
        navLeft = panelX + panelWidth - panelPadding / 2 - navButtonSize;
        navTop = panelPadding / 2 + panelY;
        tabGap = UiDraw.scale(4);
        tabTop = Align.centerOffset(navButtonSize, tabGap, 2, navTop);
        contentLeft = panelX + panelPadding;
        // The tab bar ends 12 units before the close button.
        contentRight = navLeft - UiDraw.scale(12);
        buttonHeight = MathUtil.paddedHeight(18, HudUtils.mediumLineHeight(), UiDraw.scale(44));
        // The button row is anchored to the panel bottom, which is why layout calls this again
        // after panelHeight changes.
        buttonRowY = panelY + panelHeight - panelPadding - buttonHeight;
        // Each button is capped at half the inner width less a gap, so Back and Next never
        // overlap.
        int buttonMaxWidth = MathUtil.spreadSize(16, panelWidth - panelPadding * 2, 2);
        int buttonMinWidth = UiDraw.scale(130);
        backButtonWidth = Math.min(buttonMaxWidth,
                Math.max(buttonMinWidth, UiDraw.scale(56)
                        + UiDraw.measureWidth(UiDraw.valueFont, LanguageManager.translate("recap_btn_back"))));
        buttonMinWidth = UiDraw.scale(150);
        // Next is sized for the longer of its two labels, so the button keeps its width when it
        // turns into Done on the last slide.
        String next = LanguageManager.translate("recap_btn_next");
        String done = LanguageManager.translate("recap_btn_done");
        int longestLabel = Math.max(UiDraw.measureWidth(UiDraw.valueFont, next),
                UiDraw.measureWidth(UiDraw.valueFont, done));
        nextButtonWidth = Math.min(buttonMaxWidth, Math.max(buttonMinWidth, UiDraw.scale(56) + longestLabel));
        backButtonX = panelX + panelPadding;
        nextButtonX = MathUtil.alignRight(panelX, panelWidth, panelPadding, nextButtonWidth);
        int hintWidth = HudUtils.textWidth(UiDraw.smallFont, LanguageManager.translate("recap_hint_keys"));
        UiDraw.resetLayout();
        showHints = hintWidth > 0 && hintWidth <= nextButtonX - (backButtonX + backButtonWidth);
    }

    /**
     * Returns 0 when there are no rows, which drawEntries treats as nothing to draw. In the
     * stacked view, rows of at least 40 units are stacked with 6-unit gaps; in the cell view, the
     * height is a padded value line plus the tallest wrapped label.
     */
    public final int entriesHeight(RecapSlide slide) {
        int rowCount = slide.rows.size();
        if (rowCount == 0) {
            return 0;
        }
        int rowSize = HudUtils.largeLineHeight();
        int compactHeight = HudUtils.smallLineHeight();
        if (!twoColumns) {
            int rowHeight = Math.max(UiDraw.scale(40), UiDraw.scale(10) + HudUtils.largeLineHeight());
            return MathUtil.addGaps(6, rowCount - 1, rowHeight * rowCount);
        }
        int maxLines = 1;
        for (RecapRow row : slide.rows) {
            maxLines = Math.max(maxLines, row.lineCount);
        }
        return UiDraw.scale(12) + rowSize + UiDraw.scale(4) + maxLines * compactHeight + UiDraw.scale(12);
    }

    /**
     * Places the detail rows 24 units below startY only if the whole block fits above maxY;
     * otherwise it returns startY unchanged, so callers see no added height. In the measuring pass
     * it returns the same end position without drawing.
     */
    public final int drawEntries(RecapSlide slide, Color slideColor, int startY, int maxY, boolean draw) {
        int blockHeight = entriesHeight(slide);
        if (blockHeight <= 0 || MathUtil.sumWithGap(24, startY, blockHeight) > maxY) {
            return startY;
        }
        startY += UiDraw.scale(24);
        if (!draw) {
            return startY + blockHeight;
        }
        int rowSize = HudUtils.largeLineHeight();
        int compactHeight = HudUtils.smallLineHeight();
        int x = panelX + panelPadding;
        int iconSize = Math.round(rowSize * 0.80f);
        boolean columns = twoColumns;
        Color labelColor = LABEL_COLOR;
        Color textColor = TEXT_COLOR;
        Color accent = ACCENT_COLOR;
        Color rowBackground = HIGHLIGHT_COLOR;
        ArrayList<RecapRow> rows = slide.rows;
        SpriteBatch b = batch;
        if (!columns) {
            // Each stacked row is a full-width band with the icon on the left, the value
            // right-aligned, and the label truncated to the space between them.
            int rowHeight = MathUtil.paddedHeight(10, HudUtils.largeLineHeight(), UiDraw.scale(40));
            for (int i = 0; i < rows.size(); i++) {
                RecapRow row = rows.get(i);
                int rowY = LayoutMath.multiplyAddOffset(6, rowHeight, i, startY);
                UiDraw.fillRect(b, x, rowY, contentWidth, rowHeight, rowBackground);
                HudUtils.drawScaledIcon(b, row.iconId, UiDraw.scale(10) + x,
                        Align.centerOffset(rowHeight, iconSize, 2, rowY), iconSize, slideColor);
                int valueWidth = UiDraw.measureWidth(UiDraw.captionFont, row.valueText);
                int valueRight = contentWidth + x - UiDraw.scale(12);
                int baseLineY = UiDraw.baselineY(UiDraw.captionFont, rowY, rowHeight);
                Color valueColor = row.highlighted ? accent : textColor;
                UiDraw.drawFontTextRight(b, UiDraw.captionFont, row.valueText, valueRight, baseLineY, valueColor);
                int labelX = UiDraw.scale(10) + MathUtil.sumWithGap(10, x, iconSize);
                // The label gets whatever width the value leaves, so a long value shortens the
                // label rather than overlapping it.
                float available = contentWidth + x - UiDraw.scale(24) - valueWidth - labelX;
                String rowLabel = UiDraw.truncateToWidth(UiDraw.valueFont, row.label, available);
                UiDraw.drawBody(labelX, UiDraw.baselineY(UiDraw.valueFont, rowY, rowHeight), labelColor, b, rowLabel);
            }
        } else {
            // All cells share one height, the same value that entriesHeight reported for the
            // block.
            int cellHeight = entriesHeight(slide);
            for (int i = 0; i < rows.size(); i++) {
                RecapRow row = rows.get(i);
                // Cells are placed left to right, each columnWidth wide with a 12-unit gap between
                // them.
                int cellX = LayoutMath.multiplyAddOffset(12, columnWidth, i, x);
                UiDraw.fillRect(b, cellX, startY, columnWidth, cellHeight, rowBackground);
                // A 3-unit strip in the slide color marks the left edge of each cell.
                UiDraw.fillRect(b, cellX, startY, UiDraw.scale(3), cellHeight, slideColor);
                int iconX = UiDraw.scale(14) + cellX;
                HudUtils.drawScaledIcon(b, row.iconId, iconX,
                        Align.centerOffset(rowSize, iconSize, 2, UiDraw.scale(12) + startY), iconSize, slideColor);
                float availableValue = MathUtil.freeWidth(28, columnWidth, iconSize) - UiDraw.scale(8);
                String rowValue = UiDraw.ellipsizeToWidth(UiDraw.captionFont,
                        row.valueText, availableValue, "...");
                int rowValueY = UiDraw.baselineY(UiDraw.captionFont, UiDraw.scale(12) + startY, rowSize);
                Color rowValueColor = row.highlighted ? accent : textColor;
                UiDraw.drawTitle(UiDraw.scale(8) + (iconX + iconSize), rowValueY, rowValueColor, b, rowValue);
                // The wrapped label lines from layout are drawn under the value, one small line
                // each.
                for (int line = 0; line < row.lineCount; line++) {
                    String lineText = row.lines[line];
                    int linesTop = MathUtil.sumWithGap(12, startY, rowSize);
                    UiDraw.drawTextLine(iconX, line * compactHeight + (UiDraw.scale(4) + linesTop), labelColor, b, lineText);
                }
            }
        }
        return startY + blockHeight;
    }

    /**
     * The slide count used for the tab segments, the navigation clamp and the slides array;
     * SLIDE_COLORS is indexed by slide, so it needs at least this many entries.
     */
    private static final int TOTAL_SLIDES = 8;
    /**
     * Screen id passed to ScreenFactory when leaving from the last slide.
     */
    private static final int SCREEN_MAIN_MENU = 2;

    /**
     * One accent color per slide, indexed by slide number.
     */
    public static final Color[] SLIDE_COLORS = {
            new Color(2092555263),
            new Color(-327520001),
            new Color(-257728769),
            new Color(1959365631),
            new Color(-491762945),
            new Color(-1264783105),
            new Color(1557119231),
            new Color(-405158657),
    };
    /**
     * Colors for the achievement category bars, cycled by category index.
     */
    public static final Color[] BAR_COLORS = {
            new Color(-327520001),
            new Color(-491762945),
            new Color(1959365631),
            new Color(-1264783105),
            new Color(2092555263),
    };
}

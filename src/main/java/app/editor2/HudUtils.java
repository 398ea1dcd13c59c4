package app.editor2;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.Achievements.AchievementCategory;
import app.core.Align;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class HudUtils {
    public static final Color colorRed = UiDraw.themeColor("a8322aff", "ec7a70ff");
    public static final Color colorGold = UiDraw.themeColor("8f6708ff", "e2b04aff");
    public static final Color colorGreen = UiDraw.themeColor("2d7438ff", "74c98bff");
    public static final Color colorPurple = UiDraw.themeColor("6a45b3ff", "b49cf0ff");
    public static final Color colorBlue = UiDraw.themeColor("2b6488ff", "7cb9dbff");


    public static void drawCenteredGlyph(int centerX, int centerY, int size, Color color,
                                         SpriteBatch batch) {
        batch.setColor(color);
        LazyTexture dot = ImageManager.getImage(ImageAssets.dotIcon);
        int half = size / 2;
        dot.drawAtSize(batch, centerX - half, centerY - half, size, size);
        batch.setColor(Color.WHITE);
    }

    public static void drawProgressBar(float progress, int x, int y, int width, int height, Color fillColor,
                                       Color backgroundColor, SpriteBatch batch) {
        if (width <= 0 || height <= 0) {
            return;
        }
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        if (backgroundColor != null) {
            batch.setColor(backgroundColor);
            pixel.drawAtSize(batch, x, y, width, height);
        }
        int filled = Math.round(Math.max(0.0f, Math.min(1.0f, progress)) * (float)width);
        if (filled > 0 && fillColor != null) {
            batch.setColor(fillColor);
            int minWidth = Math.max(2, height / 2);
            int barWidth = Math.max(filled, Math.min(width, minWidth));
            pixel.drawAtSize(batch, x, y, barWidth, height);
        }
        batch.setColor(Color.WHITE);
    }

    // Draws a scroll bar track and a thumb sized by the visible share and placed by the scroll position.
    public static void drawSplitBar(float scroll, float maxScroll, int x, int y, int width, int height,
                                    SpriteBatch batch) {
        if (maxScroll <= 0.0f || height <= 0) {
            return;
        }
        float position = LayoutMath.clampQuotient(scroll, maxScroll, 1.0f, 0.0f);
        int minThumb = UiDraw.dp(28);
        int thumbHeight = Math.round((float)height / (maxScroll + (float)height) * (float)height);
        thumbHeight = Math.max(minThumb, thumbHeight);
        thumbHeight = Math.min(height, thumbHeight);
        int thumbY = Align.offsetAlong(height - thumbHeight, position, y);
        UiDraw.fillRect(batch, x, y, width, height, UiDraw.scrollTrackColor);
        int inset = width > UiDraw.dp(4) ? UiDraw.dp(1) : 0;
        int innerX = x + inset;
        int innerY = thumbY + inset;
        int innerWidth = width - inset * 2;
        int innerHeight = thumbHeight - inset * 2;
        UiDraw.fillRect(batch, innerX, innerY, innerWidth, innerHeight, UiDraw.scrollThumbColor);
    }

    public static int capHeight(BitmapFont bitmapFont, int fallbackSize) {
        if (bitmapFont != null) {
            return Math.round(bitmapFont.getCapHeight());
        }
        return Math.round((float)fallbackSize * UiDraw.uiScale * UiDraw.fontScale);
    }

    public static int defaultCapHeight() {
        return HudUtils.capHeight(UiDraw.smallFont, 8);
    }

    public static int lineHeight(BitmapFont bitmapFont, int fallbackSize) {
        if (bitmapFont != null) {
            return (int)Math.ceil(bitmapFont.getLineHeight());
        }
        return Math.round((float)fallbackSize * UiDraw.uiScale * UiDraw.fontScale);
    }

    public static int mediumLineHeight() {
        return HudUtils.lineHeight(UiDraw.mediumFont, 17);
    }

    public static int largeLineHeight() {
        return HudUtils.lineHeight(UiDraw.largeFont, 22);
    }

    public static int smallLineHeight() {
        return HudUtils.lineHeight(UiDraw.smallFont, 13);
    }

    // The names the achievement and statistics screens call the helpers above by.
    public static final Color primaryColor = UiDraw.primaryColor;
    public static final Color iconTint = UiDraw.iconTint;

    public static int titleLineHeight() {
        return HudUtils.lineHeight(UiDraw.titleFont, 22);
    }

    public static int headerLineHeight() {
        return HudUtils.lineHeight(UiDraw.headerFont, 22);
    }

    /** Line height of the body font. */
    public static int lineHeight() {
        return HudUtils.lineHeight(UiDraw.bodyFont, 17);
    }

    public static int smallTextHeight() {
        return HudUtils.smallLineHeight();
    }

    public static int glyphHeight(BitmapFont bitmapFont, int fallbackSize) {
        return HudUtils.capHeight(bitmapFont, fallbackSize);
    }

    public static int measureWidth(BitmapFont bitmapFont, String text) {
        return HudUtils.textWidth(bitmapFont, text);
    }

    /** A filled disc of the given diameter centred on the point. */
    public static void fillCircle(int centerX, int centerY, int size, Color color, SpriteBatch batch) {
        HudUtils.drawCenteredGlyph(centerX, centerY, size, color, batch);
    }

    public static void drawIcon(SpriteBatch batch, int iconId, int x, int y, int size, Color color) {
        HudUtils.drawScaledIcon(batch, iconId, x, y, size, color);
    }

    public static void drawScrollbar(float scroll, float maxScroll, int x, int y, int width, int height, SpriteBatch batch) {
        HudUtils.drawSplitBar(scroll, maxScroll, x, y, width, height, batch);
    }

    public static int wrapLines(BitmapFont bitmapFont, String text, int maxWidth, String[] lines) {
        return HudUtils.wrapText(bitmapFont, text, maxWidth, lines);
    }

    /** Days as whole years, or as days below one year. */
    public static String formatShortDuration(long days) {
        return HudUtils.formatYears(days);
    }

    public static String categoryKey(AchievementCategory achievementCategory) {
        if (achievementCategory == null) {
            return "ach_cat_general";
        }
        switch (achievementCategory.ordinal()) {
            case 0: {
                return "ach_cat_military";
            }
            case 1: {
                return "ach_cat_economy";
            }
            case 2: {
                return "ach_cat_population";
            }
            case 3: {
                return "ach_cat_diplomacy";
            }
        }
        return "ach_cat_general";
    }

    public static Color categoryColor(AchievementCategory achievementCategory) {
        if (achievementCategory == null) {
            return colorBlue;
        }
        switch (achievementCategory.ordinal()) {
            case 0: {
                return colorRed;
            }
            case 1: {
                return colorGold;
            }
            case 2: {
                return colorGreen;
            }
            case 3: {
                return colorPurple;
            }
        }
        return colorBlue;
    }

    public static int percent(long value, long total) {
        if (total <= 0L) {
            return 0;
        }
        return (int)Math.max(0L, Math.min(100L, value * 100L / total));
    }

    public static String formatNumber(long value) {
        char separator;
        int index;
        if (value < 0L) {
            return "-" + HudUtils.formatNumber(-value);
        }
        if (value >= 1000000L) {
            return UiDraw.formatLargeNumber(value);
        }
        if (value < 10000L) {
            return Long.toString(value);
        }
        String digits = Long.toString(value);
        StringBuilder builder = new StringBuilder(digits.length() + 2);
        int head = index = digits.length() % 3;
        if (head > 0) {
            builder.append(digits, 0, head);
        }
        // Remaining digits in groups of three, separated by spaces
        while (index < digits.length()) {
            separator = builder.length() > 0 ? ' ' : '\u0000';
            if (separator != '\u0000') {
                builder.append(separator);
            }
            builder.append(digits, index, index + 3);
            index += 3;
        }
        return builder.toString();
    }

    public static String formatYears(long days) {
        long clamped = Math.max(0L, days);
        if (clamped >= 365L) {
            long years = clamped / 365L;
            return HudUtils.formatNumber(years) + " " + HudUtils.pluralize("time_year", years);
        }
        return clamped + " " + HudUtils.pluralize("time_day", clamped);
    }

    public static String formatDuration(long days) {
        long clamped = Math.max(0L, days);
        if (clamped >= 365L) {
            long years = clamped / 365L;
            long months = clamped % 365L / 30L;
            if (months >= 12L) {
                ++years;
                months = 0L;
            }
            if (years < 10L && months != 0L) {
                return years + " " + HudUtils.pluralize("time_year", years) + " " + months + " " + HudUtils.pluralize("time_month", months);
            }
            return HudUtils.formatNumber(years) + " " + HudUtils.pluralize("time_year", years);
        }
        return clamped + " " + HudUtils.pluralize("time_day", clamped);
    }

    public static String formatPlayTime(long seconds) {
        long totalMinutes = Math.max(0L, seconds) / 60L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        if (hours <= 0L) {
            return LanguageManager.format("stat_fmt_m", Long.toString(minutes));
        }
        if (hours < 1000L && minutes != 0L) {
            return LanguageManager.format("stat_fmt_hm", HudUtils.formatNumber(hours), Long.toString(minutes));
        }
        return LanguageManager.format("stat_fmt_h", HudUtils.formatNumber(hours));
    }

    public static void drawScaledIcon(SpriteBatch batch, int iconId, int x, int y, int size, Color color) {
        LazyTexture icon = ImageManager.getResolved(iconId);
        if (icon == null || size <= 0) {
            return;
        }
        icon.ensureLoaded();
        float iconWidth = Math.max(1, icon.width);
        icon.ensureLoaded();
        float iconHeight = Math.max(1, icon.height);
        float scale = Math.min((float)size / iconWidth, (float)size / iconHeight);
        int drawWidth = MathUtil.scaledSize(iconWidth, scale, 1);
        int drawHeight = MathUtil.scaledSize(iconHeight, scale, 1);
        batch.setColor(UiDraw.iconTint(color, iconId));
        int drawX = x + (size - drawWidth) / 2;
        int drawY = Align.centerIn(size, drawHeight, 2, y);
        icon.drawAtSize(batch, drawX, drawY, drawWidth, drawHeight);
        batch.setColor(Color.WHITE);
    }

    public static int textWidth(BitmapFont bitmapFont, String text) {
        if (bitmapFont == null || text == null) {
            return 0;
        }
        UiDraw.textLayout.setText(bitmapFont, text);
        return (int)Math.ceil((double)UiDraw.textLayout.width);
    }

    public static String joinWords(int from, String[] words, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; ++i) {
            if (i > from) {
                builder.append(' ');
            }
            builder.append(words[i]);
        }
        return builder.toString();
    }

    // Wraps text into at most two lines; a negative count means words were left over.
    public static int wrapText(BitmapFont bitmapFont, String text, int maxWidth, String[] lines) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (bitmapFont == null || maxWidth <= 0) {
            lines[0] = text;
            return 1;
        }
        String[] words = text.trim().split("\\s+");
        int wordIndex = 0;
        int lineCount = 0;
        StringBuilder line = new StringBuilder();
        while (wordIndex < words.length && lineCount < 2) {
            String candidate;
            String word = words[wordIndex];
            candidate = line.length() == 0 ? word : line + " " + word;
            if (HudUtils.textWidth(bitmapFont, candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                ++wordIndex;
                continue;
            }
            if (line.length() == 0) {
                // A single word wider than the line is split at the last fitting character
                int cut = 1;
                while (cut < word.length() && HudUtils.textWidth(bitmapFont, word.substring(0, cut + 1)) <= maxWidth) {
                    ++cut;
                }
                line.append(word, 0, cut);
                words[wordIndex] = word.substring(cut);
                if (words[wordIndex].isEmpty()) {
                    ++wordIndex;
                }
            }
            if (lineCount == 1) break;
            lines[lineCount] = line.toString();
            line.setLength(0);
            ++lineCount;
        }
        boolean overflow = wordIndex < words.length;
        if (line.length() > 0 && lineCount < 2) {
            String lastLine = line.toString();
            if (overflow) {
                StringBuilder rest = new StringBuilder(lastLine);
                while (wordIndex < words.length) {
                    rest.append(' ').append(words[wordIndex]);
                    ++wordIndex;
                }
                lastLine = UiDraw.fitToWidth(bitmapFont, rest.toString(), maxWidth);
            }
            lines[lineCount++] = lastLine;
        }
        return overflow ? -lineCount : lineCount;
    }

    public static int splitTwoLines(BitmapFont bitmapFont, String text, int maxWidth, String[] lines) {
        if (text == null) {
            return 0;
        }
        if (bitmapFont != null && UiDraw.measureWidth(bitmapFont, text) > maxWidth) {
            String[] words = text.trim().split("\\s+");
            for (int i = words.length - 1; i >= 1; --i) {
                String firstLine = HudUtils.joinWords(0, words, i);
                if (UiDraw.measureWidth(bitmapFont, firstLine) > maxWidth) continue;
                lines[0] = firstLine;
                lines[1] = UiDraw.ellipsize(bitmapFont, HudUtils.joinWords(i, words, words.length), maxWidth, "...");
                return 2;
            }
            lines[0] = UiDraw.ellipsize(bitmapFont, text, maxWidth, "...");
            return 1;
        }
        lines[0] = text;
        return 1;
    }

    // Picks the plural form key; Russian uses three forms, other languages two.
    public static String pluralize(String key, long count) {
        String suffix;
        LanguageManager language = LanguageManager.instance;
        if (!"RU".equalsIgnoreCase(GameSettings.getInstance().language)) {
            return LanguageManager.translate(count == 1L ? key.concat("_1") : key.concat("_5"));
        }
        long lastDigit = count % 10L;
        if (count % 100L >= 11L && count % 100L <= 14L) {
            suffix = "_5";
        } else {
            suffix = lastDigit == 1L ? "_1" : (lastDigit >= 2L && lastDigit <= 4L ? "_2_4" : "_5");
        }
        return LanguageManager.translate(key.concat(suffix));
    }
}

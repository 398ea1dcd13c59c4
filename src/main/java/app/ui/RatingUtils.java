/*
 * Static helpers for the country rating label and its tooltip: they measure and draw a text label
 * with an optional trend arrow, blend colors, draw pill-shaped backgrounds and build the localized
 * rating text. measureLabelWidth and drawLabel use the same font fit-scaling, so the measured
 * width matches the drawn text. Both temporarily rescale the shared UiDraw.font and always restore
 * the old scale, even when drawing throws. buildRatingText uses getRatingPartIcon,
 * getRatingPartName and formatPercent to build one line per criterion.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.util.MathUtil;
import app.render2.GlyphLayoutCache;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.CountryRanking;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class RatingUtils {
    public static final Color DARK_BACKGROUND = new Color(0.079f, 0.072f, 0.053f, 1);
    /**
     * Same RGB as GOLD, with alpha lowered to 0.8.
     */
    public static final Color GOLD_TRANSLUCENT = new Color(0.89f, 0.702f, 0.255f, 0.800f);
    public static final Color GOLD = new Color(0.89f, 0.702f, 0.255f, 1);
    public static final Color LIGHT_TEXT = new Color(0.93f, 0.92f, 0.88f, 1);
    public static final Color GREEN = new Color(0.384f, 0.780f, 0.478f, 1);
    public static final Color RED = new Color(0.925f, 0.478f, 0.435f, 1);

    /**
     * Returns a width of at least labelWidth. The text is measured at the same fit scale that
     * drawLabel uses with labelWidth as its height, then padded on both sides.
     */
    public static int measureLabelWidth(int labelWidth, int iconSize, String label, boolean widerWhenExpandable) {
        int textWidth = 0;
        if (UiDraw.font != null && label != null) {
            float oldScaleX = UiDraw.font.getData().scaleX;
            float oldScaleY = UiDraw.font.getData().scaleY;
            // Clamped to at least 1 so the division below can never be by zero.
            int lineHeight = Math.max(1, (int) Math.ceil(UiDraw.font != null ? UiDraw.font.getLineHeight() : UiDraw.dp(13)));
            // Shrink the font (down to 70%) so the text fits the available height
            float fitScale = Math.max(0.7f, Math.min(1f, (labelWidth - UiDraw.dp(4)) / (float) lineHeight));
            try {
                UiDraw.font.getData().setScale(oldScaleX * fitScale, oldScaleY * fitScale);
                textWidth = (int) GlyphLayoutCache.getCachedLayout(UiDraw.font, label, true).width;
            } catch (Throwable e) {
                UiDraw.font.getData().setScale(oldScaleX, oldScaleY);
                throw e;
            }
            UiDraw.font.getData().setScale(oldScaleX, oldScaleY);
        }
        // Padding on each side is the larger of dp(5) and a third of labelWidth, so a labelWidth
        // of 30 adds 10 per side whenever dp(5) is below 10.
        int desiredWidth = textWidth + Math.max(UiDraw.dp(5), labelWidth / 3) * 2;
        if (widerWhenExpandable) {
            desiredWidth = MathUtil.expandBy(3, MathUtil.sumPadded(6, labelWidth, UiDraw.dp(8)), desiredWidth);
        }
        // Extra room is reserved only when there is an icon, so the trend arrow drawn after the
        // text fits.
        if (iconSize != 0) {
            desiredWidth += MathUtil.sumPadded(6, labelWidth, UiDraw.dp(8)) - UiDraw.dp(2);
        }
        return Math.max(labelWidth, desiredWidth);
    }

    /**
     * NaN passes both comparisons and is returned unchanged.
     */
    public static float clamp01(float value) {
        if (value < 0f) {
            return 0f;
        }
        return value > 1f ? 1f : value;
    }

    public static void drawLabel(
            SpriteBatch batch,
            String text,
            int trend,
            int x,
            int y,
            int height,
            int iconPadding,
            int yOffset,
            float scale,
            float expandedAmount,
            Color closedBackground) {
        // A fully collapsed label draws nothing, not even the arrow.
        if (scale <= 0.001f) {
            return;
        }

        int textWidth = 0;
        if (UiDraw.font != null && text != null) {
            Color textColor = LIGHT_TEXT;
            // The blended color is written into the shared TEMP_COLOR, so it is valid only until
            // the next lerpColor call on it. The blend factor is half of expandedAmount, so it is
            // at most 0.5 at full expansion.
            if (expandedAmount > 0f || scale < 1f) {
                textColor = lerpColor(TEMP_COLOR, LIGHT_TEXT, closedBackground, expandedAmount * 0.5f);
                textColor.a *= scale;
            }
            float oldScaleX = UiDraw.font.getData().scaleX;
            float oldScaleY = UiDraw.font.getData().scaleY;
            int lineHeight = Math.max(1, (int) Math.ceil(UiDraw.font != null ? UiDraw.font.getLineHeight() : UiDraw.dp(13)));
            float fitScale = Math.max(0.7f, Math.min(1f, (height - UiDraw.dp(4)) / (float) lineHeight));
            try {
                UiDraw.font.getData().setScale(oldScaleX * fitScale, oldScaleY * fitScale);
                UiDraw.drawText(batch, UiDraw.font, text, x, UiDraw.centeredTextY(UiDraw.font, y, height) + yOffset, textColor);
                // Measured before the scale is restored, so the arrow position matches the drawn
                // glyphs.
                textWidth = (int) GlyphLayoutCache.getCachedLayout(UiDraw.font, text, true).width;
            } catch (Throwable e) {
                UiDraw.font.getData().setScale(oldScaleX, oldScaleY);
                throw e;
            }
            UiDraw.font.getData().setScale(oldScaleX, oldScaleY);
        }

        // The sign of trend chooses the arrow: positive gives the green expand-less icon and
        // negative the red expand-more icon. Zero draws no arrow.
        if (trend != 0) {
            int arrowIcon = trend > 0 ? ImageAssets.expandLessIcon : ImageAssets.expandMoreIcon;
            int iconHeight = UiDraw.dp(2) + iconPadding;
            int iconWidth = iconHeight;
            Color arrowColor = trend > 0 ? GREEN : RED;
            // The square icon starts dp(2) before the end of the text, so it slightly overlaps the
            // text.
            int iconX = x + textWidth - UiDraw.dp(2);
            int iconY = LayoutMath.alignCenter(height, iconHeight, 2, y, yOffset);
            batch.setColor(UiDraw.iconTint(arrowIcon, arrowColor, scale));
            ImageManager.getImage(arrowIcon)
                    .draw(batch, iconX, iconY, iconWidth, iconHeight);
        }
    }

    /**
     * Writes the result into out and returns it, so no new Color is allocated per frame. t is
     * clamped to [0,1] first.
     */
    public static Color lerpColor(Color out, Color from, Color to, float t) {
        float alpha = clamp01(t);
        out.set(
                MathUtil.interpolate(to.r, from.r, alpha, from.r),
                MathUtil.interpolate(to.g, from.g, alpha, from.g),
                MathUtil.interpolate(to.b, from.b, alpha, from.b),
                MathUtil.interpolate(to.a, from.a, alpha, from.a));
        return out;
    }

    /**
     * Indexes 0 to 2 map to economy, army and population. Any other value, including a negative
     * one, falls back to land. The order must match getRatingPartName.
     */
    public static int getRatingPartIcon(int partIndex) {
        switch (partIndex) {
            case 0:
                return ImageAssets.monetizationIcon;
            case 1:
                return ImageAssets.strengthIcon;
            case 2:
                return ImageAssets.peopleIcon;
            default:
                return ImageAssets.mapIcon;
        }
    }

    public static String getRatingPartName(int partIndex) {
        switch (partIndex) {
            case 0:
                return LanguageManager.get("rating_part_economy");
            case 1:
                return LanguageManager.get("rating_part_army");
            case 2:
                return LanguageManager.get("rating_part_population");
            default:
                return LanguageManager.get("rating_part_land");
        }
    }

    /**
     * share is a fraction. 0.1234 gives "12", 0.0567 gives 5.67, then 57 tenths, then "5,7".
     * 0.0004 gives "<0,1". Negative values are raised to 0 and shown as "0,0".
     */
    public static String formatPercent(float share) {
        float value = Math.max(0f, share * 100f);
        // Above this threshold, the tenths path would round 9.95 to 100 tenths and print "10,0".
        // Whole numbers are used here instead.
        if (value >= 9.95f) {
            return String.valueOf(Math.round(value));
        }
        int tenths = Math.round(value * 10f);
        if (tenths == 0 && share > 0f) {
            return "<0,1";
        }
        return (tenths / 10) + "," + (tenths % 10);
    }

    public static void drawRoundedRect(float x, float y, float width, float height, Color color, SpriteBatch batch) {
        if (width <= 0 || height <= 0) return;
        // The radius is half the shorter side, and the two 180-degree arcs form the rounded ends.
        // For 100 by 20, the radius is 10 and the middle strip is 80 wide starting at x+10. When
        // the width is not greater than the height, no strip is drawn.
        float radius = Math.min(height, width) / 2f;
        float cx = x + radius;
        float cy = y + height / 2f;
        UiDraw.fillArc(cx, cy, radius, 0, 90, 180, color, batch);
        UiDraw.fillArc(x + width - radius, cy, radius, 0, -90, 180, color, batch);
        float centerWidth = width - radius * 2f;
        if (centerWidth > 0) {
            batch.setColor(color);
            ImageManager.getImage(ImageAssets.pixelImage).drawStretched(batch, cx, y, centerWidth, height, false);
        }
        // Resets the batch tint so the following draws are not colored.
        batch.setColor(Color.WHITE);
    }

    /**
     * Returns null when there is no ranking or country, or when the country has no positive rank.
     * The tags such as [H], [HR], [I:n] and [S] are markup read by whatever renders this text.
     */
    public static String buildRatingText(CountryRanking ranking, CountryRanking previousRanking, CountryState country) {
        if (ranking == null || country == null) {
            return null;
        }

        int rank = ranking.getRank(country);
        if (rank <= 0) {
            return null;
        }

        StringBuilder text = new StringBuilder(320);
        int countryCount = ranking.sortedCountries.size();
        text.append("[H]").append(LanguageManager.format("rating_line", String.valueOf(rank), String.valueOf(countryCount))).append('\n');
        text.append(LanguageManager.format("rating_power_share", formatPercent(ranking.getScore(country)))).append("\n[HR]\n");

        // Criteria 0 to 3 follow the index order shared by the icon and name helpers.
        for (int criterion = 0; criterion < 4; criterion++) {
            text.append("[I:").append(getRatingPartIcon(criterion)).append("] ").append(getRatingPartName(criterion))
                    .append('\t').append(LanguageManager.format("rating_part_place", String.valueOf(ranking.getCriterionRank(criterion, country)))).append('\n');
        }

        // The month-ago line appears only when a previous ranking exists and ranks this country.
        int previousRank = previousRanking != null ? previousRanking.getRank(country) : 0;
        if (previousRank > 0) {
            text.append("[S]").append(LanguageManager.format("rating_month_ago", String.valueOf(previousRank))).append('\n');
        }
        text.append("[HR]\n[S]").append(LanguageManager.get("rating_open_hint"));

        return text.toString();
    }

    public static final Color TINT_COLOR = new Color();
    // Scratch color reused for the blended label text color
    public static final Color TEMP_COLOR = new Color();
}

/*
 * Builds and draws a hover panel for one city on the map. update is called each frame with the
 * hovered city index. When that index changes, or at most every half second, it resets CityData,
 * refills it from CityManager, CountryState and map lookups, and turns it into localized strings
 * and up to five row slots. draw lays the panel out top to bottom inside a given rectangle.
 * getContentHeight repeats the same vertical steps without drawing, so the panel height is known
 * before draw. The row arrays, hiddenSections and texts are shared between these methods, and
 * hoverProgress eases toward 1 while a city is active and back toward 0 otherwise.
 */
package app.ui;

import app.core.Input2;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.core.Layout;
import app.draw.CountryFlagManager;
import app.editor.Easing;
import app.editor.MapNode;
import app.editor.NationInfo;
import app.editor.UiKit;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ru.nortarex.david.cgs.game.BuildingUtils;
import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.MapAreas;
import ru.nortarex.david.cgs.game.WearCurve;
import ru.nortarex.david.cgs.game.WorldScale;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

import static app.editor.UiKit.dp;
import static ru.nortarex.david.cgs.game.LanguageManager.fpf;
import static ru.nortarex.david.cgs.game.LanguageManager.tx;
import app.util.MathUtil;

/**
 * Floating panel shown for a city: flag and name, level, up to five stat rows
 * (icon, label and value), building badges and a damage warning.
 */
public final class CityCard {

    /**
     * Plain mutable snapshot of one city, reused across frames. update resets every field before
     * refilling it, so nothing from a previously shown city survives. A field left at its reset
     * value, such as growthBonus 0 for a non-major city, keeps the matching row invisible.
     */
    public static final class CityData {
        /**
         * Stays -1 until a city and its faction are found; update compares it with the requested
         * index to decide whether the cached data still applies.
         */
        public int   cityIndex      = -1;
        public String cityName      = "";
        public String displayName   = "";
        public int   tagColor       = -1;       // sprite ID for country flag
        public boolean isMajor;
        public boolean isCapital;
        public boolean isSelected;
        /**
         * The card treats levels as 1 to 10: the level bar has ten cells and growth stops at 10.
         */
        public int   level           = 1;
        public float levelGrowth     = -1f;   // growth progress 0-1 (only for the selected faction's city)
        /**
         * Read as a fraction: formulas use 1 - wearFactor, and the warning shows it times 100, so
         * 0.25 reads as 25.
         */
        public float wearFactor;
        public long  incomeGold;
        public long  budgetLimit    = 0;    // owner's budget, used for the income share
        public float growthBonus;         // production bonus of major cities
        public boolean hasIndustrialBonus;
        /**
         * Both are slot counts times 1300 and are set only for major cities; a capacity of 0 hides
         * the jobs row.
         */
        public long  usedCapacity, capacity;
        /**
         * Entries are merged by icon id, so two building keys sharing an icon add up into one
         * badge; the list is kept sorted by countComparator.
         */
        public final ArrayList<int[]> buildingCounts = new ArrayList<>(); // [buildId, count]
        public String resourceType;       // resource of the city, or null
        public float extractionRate;      // extraction share of resource cities
        public boolean resourceCapped;    // owner already has the full bonus for this resource
        public long  landArea;            // land value base from level and wear
        public double valueScore;         // land value scaled by the map value at the city
        public float clickRate;           // clicks value, only for the selected faction's city
    }

    /**
     * Single instance, cleared and refilled in place by update and never replaced.
     */
    public final CityData city = new CityData();
    /**
     * True only after a rebuild found the city's owning faction; the texts and row slots describe
     * a city only while this holds.
     */
    public boolean hasCity = false;
    /**
     * Easing value from 0 to 1; update raises it over 0.14 s while active and lowers it over 0.12
     * s otherwise.
     */
    public float hoverProgress  = 0f;
    /**
     * Recomputed on every update call and true only when hasCity holds for the index just
     * requested.
     */
    public boolean active = false;
    /**
     * Seconds left before the same city is rebuilt again; it is set to 0.5 on each rebuild and
     * counted down only while some city is requested.
     */
    public float cooldown = 0f;

    // Per-frame animation timing — lets hover speed stay constant regardless of fps
    public long lastUpdateNanos = 0L;
    public int cardWidth, cardHeight;

    // List of visible rows with their values and an optional decorative icon.
    public final boolean[] rowVisible = new boolean[5];
    public final int[]  rowIconIds = new int[5];     // sprite ID, or -1 for no icon
    public final String[] rowLabels = new String[5]; // label text per row
    public final String[] rowValues = new String[5]; // value text per row

    /**
     * Filled by update from CityData. incomeShareText and damagedText stay null when there is
     * nothing to show, and draw tests damagedText for null to decide whether the warning block
     * appears.
     */
    public String subtitle = "", levelText = "", goldText = "", goldUnitText = "", incomeShareText = null, damagedText = null;
    /**
     * One localized count string per buildingCounts entry, in the same order; draw pairs them by
     * index and stops at the shorter of the two lists.
     */
    public final ArrayList<String> countTexts = new ArrayList<>();

    public int pageIndex;
    public int slotCount;
    public int pendingIndex = -1;

    // Sorts building counts by count, descending, then by id
    public static final Comparator<int[]> countComparator =
        (a, b) -> b[1] != a[1] ? Integer.compare(b[1], a[1]) : Integer.compare(a[0], b[0]);

    public static final Color highlightColor = new Color(1f, 1f, 1f, 0.22f);

    // Texts drawn by the card: title, lines and row names
    public String title = "", firstLine = "", secondLine = "", fallbackText = null, capitalText = null, tagline = null;
    /**
     * Row captions that draw prints next to each row icon, indexed like the other row arrays.
     */
    public final String[] rowNames = new String[5];
    public final ArrayList<String> statusLines = new ArrayList<>();
    /**
     * Switches that suppress parts of the card: 0 is the first line, 8 the level line and bar, 3
     * the fallback tagline, 2 the building badges, and 7, 6, 5, 4 and 1 switch off rows 0 to 4
     * through isRowEnabled. draw and getContentHeight read the same flags, so their heights agree.
     */
    public final boolean[] hiddenSections = new boolean[9];

    /**
     * Overflow badge strings, filled lazily and indexed by hidden count; a count of 40 or more is
     * shown as a bare plus sign.
     */
    public final String[] overflowCache = new String[40];

    /**
     * Formats with one decimal and a comma separator, dropping a zero decimal: 2.5 gives v = 25
     * and "2,5", while 3.0 gives "3". Math.abs keeps -2.5 from printing as "-2,-5".
     */
    public static String formatDecimal(float pct) {
        int v = Math.round(pct * 10f);
        int dec = v % 10;
        return dec == 0 ? String.valueOf(v / 10) : (v / 10) + "," + Math.abs(dec);
    }

    /**
     * Starts from the base tribute from CityManager, then scales it by the faction's institution
     * multiplier for index 13, its tax multiplier and its gold multiplier stack. The product is
     * computed in double and rounded. With no faction the base is returned unscaled; update passes
     * hasGrowth as true when the city has a resource type.
     */
    public static long computeIncome(float wear, int level, CountryState f, boolean hasGrowth) {
        long base = CityManager.tributeCost(wear, level, hasGrowth);
        if (f == null) return base;
        float goldStack = f.goldMultiplierStack(f.getEffectiveIncomeMultiplier());
        float multiplier = f.getTaxMultiplier() * goldStack;
        return Math.round((double) base * (InstitutionRules.totalMultiplier(13, f) * multiplier));
    }

    /**
     * Header height built from the title font's line height, or dp(17) before fonts are loaded,
     * combined with 12 and dp(32) through Numbers.MathUtil.padded.
     */
    public static int titleHeight() {
        BitmapFont font = UiKit.titleFont;
        return MathUtil.padded(12, font != null ? (int) Math.ceil(font.getLineHeight()) : dp(17), dp(32));
    }

    /**
     * Row icon size, derived via Easing.clampAligned from the line height, the row height minus
     * dp(6) and a preferred dp(14). draw uses it both as the icon size and as the text indent
     * after the icon.
     */
    public static int iconSize() {
        int line = lineHeight();
        int preferred = dp(14);
        return Easing.clampAligned(3, line, rowHeight() - dp(6), preferred);
    }

    /**
     * Small font line height rounded up, or dp(14) when the font is not loaded; most vertical
     * steps in draw and getContentHeight are built on it.
     */
    public static int lineHeight() {
        return UiKit.smallFont != null ? (int) Math.ceil(UiKit.smallFont.getLineHeight()) : dp(14);
    }

    /** Visibility test; an empty, oversized or out-of-range card is hidden. */
    public static boolean isVisible(int x, int width, int height, int left, int right, int margin) {
        // On a 1080 px tall screen, a 400 px tall card is hidden because 400 exceeds 360. The last
        // two terms require horizontal overlap with the range from left - margin to right +
        // margin.
        return width > 0 && height > 0 && height <= UiKit.screenHeight / 3 && width <= UiKit.screenWidth * 0.8f
                && x + width > left - margin && x < right + margin;
    }

    /**
     * Both draw and getContentHeight advance by this value once per enabled row.
     */
    public static int rowHeight() {
        return MathUtil.padded(9, lineHeight(), dp(24));
    }

    public static int textWidth(String text) {
        // Returns 0 for null text or before the small font exists, so width sums in draw still
        // work.
        if (text == null || UiKit.smallFont == null) {
            return 0;
        }
        // Uses the shared UiKit.glyphLayout, so this call overwrites whatever it held.
        GlyphLayout glyphLayout = UiKit.glyphLayout;
        glyphLayout.setText(UiKit.smallFont, text);
        return (int) Math.ceil(glyphLayout.width);
    }

    /** Draws the card into the given rectangle. */
    public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch g, int px, int py, int pw, int ph) {
        // Inner padding snapped to whole pixels; the header band and the title start this far
        // inside the frame.
        int pad = UiKit.snapPixels(dp(3));

        // A dark copy of the panel, offset dp(4) right and dp(5) down, is drawn by stretching the
        // one-pixel sprite to the panel size after g.G is given black at 0.3 alpha. A zero or
        // negative size skips it.
        g.setColor(0f, 0f, 0f, 0.3f);
        if (pw > 0 && ph > 0) {
            LazyTexture whitePixel = ImageManager.getImage(ImageAssets.pixelImage);
            whitePixel.drawAtSize(g, px + dp(4), py + dp(5), pw, ph);
        }
        // g.H is given white before the framed panel is drawn over the offset copy.
        g.setColor(Color.WHITE);

        UiKit.drawFramedRect(g, px, py, pw, ph, UiKit.panelFill, UiKit.panelAccent, dp(3));

        int titleH = titleHeight();
        int tx = px + pad, ty = py + pad;
        // The header band runs from pad below the top down to titleH, so its height is titleH -
        // pad; a dp(2) accent line is laid along its bottom edge.
        int headerHeight = titleH - pad;
        int innerWidth = pw - pad * 2;
        UiKit.fillRect(g, tx, ty, innerWidth, headerHeight, UiKit.panelAccent);
        int headerBottom = py + titleH;
        UiKit.fillRect(g, tx, headerBottom - dp(2), innerWidth, dp(2), UiKit.accentColor);

        int contentX = tx + dp(12);
        // Leaves dp(12) plus the snapped dp(3) pad on each side; row values are right-aligned to
        // contentX + contentWidth.
        int contentWidth = pw - (dp(12) + UiKit.snapPixels(dp(3))) * 2;
        int nameX = contentX;
        CityData data = this.city;
        // The flag is drawn only when an id was set and its sprite exists. It is 1.5 times as wide
        // as tall (a 20 px tall flag is 30 px wide), is drawn one pixel larger on every side for
        // the frame, and pushes the title to its right.
        if (data.tagColor >= 0 && ImageManager.getImage(data.tagColor) != null) {
            int flagHeight = titleH - dp(14);
            int iconWidth = Math.round((titleHeight() - dp(14)) * 1.5f);
            int iconY = (headerHeight - dp(2) - flagHeight) / 2 + ty;
            g.setColor(Color.WHITE);
            UiKit.drawFlag(g, data.tagColor,
                contentX - 1, iconY - 1, iconWidth + 2, flagHeight + 2, null, highlightColor, 1);
            nameX = MathUtil.advance(8, iconWidth, contentX);
        }
        BitmapFont titleFont = UiKit.titleFont;
        // The title is centred vertically in the header, not counting its bottom accent line.
        UiKit.drawText(g, titleFont, this.title, nameX,
            UiKit.centerTextY(titleFont, ty, headerHeight - dp(2)), Color.WHITE);

        // Subtitle
        int ny = headerBottom + dp(12);
        // Each optional line moves ny down only when it is drawn; getContentHeight must make the
        // same moves in the same order.
        if (!this.hiddenSections[0]) { UiKit.drawLabel(contentX, ny, UiKit.mutedColor, g, this.firstLine); ny = MathUtil.advance(6, lineHeight(), ny); }
        if (!this.hiddenSections[8]) {
            UiKit.drawLabel(contentX, ny, UiKit.textColor, g, secondLine);
            int levelBarY = MathUtil.advance(5, lineHeight(), ny);
            // Ten cells share contentWidth with dp(3) gaps. Cells below level get the accent
            // colour and the rest the track colour. For level 3 with levelGrowth 0.5, cells 0 to 2
            // are full and cell 3 is half filled.
            int starCount = 10;
            int starGap = dp(3);
            // Math.max keeps each cell at least one pixel wide even when the content is very
            // narrow.
            int starStep = Math.max(1, Easing.solveScaled(starCount, 1, starGap, contentWidth, starCount));
            int starHeight = Math.max(dp(5), lineHeight() / 3);
            for (int i = 0; i < starCount; i++) {
                int sx = MathUtil.cellX(starStep, starGap, i, contentX);
                if (i < data.level) {
                    UiKit.fillRect(g, sx, levelBarY, starStep, starHeight, UiKit.accentColor);
                } else {
                    UiKit.fillRect(g, sx, levelBarY, starStep, starHeight, UiKit.trackColor);
                    // levelGrowth stays -1 for cities not owned by the selected faction, so only
                    // that faction's cities show partial progress.
                    if (i == data.level && data.levelGrowth > 0) {
                        float gp = Math.min(1f, data.levelGrowth);
                        int fillWidth = Math.round(gp * starStep);
                        if (fillWidth > 0) UiKit.fillRect(g, sx, levelBarY, fillWidth, starHeight, UiKit.accentColor);
                    }
                }
            }
            // Steps past the bar by its height plus dp(10), the same step getContentHeight adds.
            ny = MathUtil.advance(2, dp(10) + Math.max(dp(5), lineHeight() / 3), levelBarY);
        }

        // Income + capital
        BitmapFont incomeFont = UiKit.largeFont;
        // The income line is as tall as the large font's line, or dp(22) without that font, but
        // never less than dp(26).
        int incomeAdv = Math.max(incomeFont != null ? (int) Math.ceil(incomeFont.getLineHeight()) : dp(22), dp(26));
        // The coin is square, at least dp(20) and at most the income line height, and is centred
        // vertically in that line.
        int coinSize = Math.max(dp(20), Math.min(incomeAdv, incomeFont != null ? (int) Math.ceil(incomeFont.getLineHeight()) : dp(22)));
        LazyTexture coinSpr = ImageManager.getImage(ImageAssets.menuAttachMoneyIcon);
        if (coinSpr != null) {
            g.setColor(CGSUpgradesMenu.iconColor(ImageAssets.menuAttachMoneyIcon));
            coinSpr.drawAtSize(g, contentX, ny + (incomeAdv - coinSize) / 2, coinSize, coinSize);
            g.setColor(Color.WHITE);
        }

        int goldX = contentX + coinSize + dp(8);
        // Falls back to the title font when no large font is loaded.
        BitmapFont hFont = UiKit.largeFont != null ? UiKit.largeFont : UiKit.titleFont;
        int goldTextY = UiKit.centerTextY(hFont, ny, incomeAdv);
        UiKit.drawText(g, hFont, goldText, goldX, goldTextY, UiKit.goldColor);
        if (capitalText != null && hFont != null && UiKit.smallFont != null) {
            // The smaller label is lowered by the difference between the two fonts' cap heights so
            // its capitals line up with the gold figure's, and it is placed dp(6) after the
            // measured gold text.
            int capTextY = goldTextY + Math.round(hFont.getCapHeight() - UiKit.smallFont.getCapHeight());
            int capTextX = goldX + UiKit.measureText(hFont, goldText) + dp(6);
            UiKit.drawLabel(capTextX, capTextY, UiKit.mutedColor, g, capitalText);
        }
        ny += incomeAdv;

        // Tagline
        String taglineToDraw = tagline != null ? tagline : (!hiddenSections[3] ? fallbackText : null);
        // An explicit tagline always shows; otherwise fallbackText shows unless section 3 is
        // hidden. It starts at goldX, lining it up under the gold figure.
        if (taglineToDraw != null) { UiKit.drawLabel(goldX, ny + dp(2), UiKit.mutedColor, g, taglineToDraw); ny += lineHeight() + dp(2); }

        int rowRight = contentX + contentWidth;

        // Separator + rows
        for (int ri = 0; ri < 5; ri++) {
            // The separator is drawn once, above the first enabled row, and not at all when every
            // row is off; the break ends the loop after the first hit.
            if (!isRowEnabled(ri)) continue;
            int sepY = ny + dp(6);
            UiKit.drawSeparator(g, contentX, sepY, contentWidth);
            ny = MathUtil.advance(4, UiKit.separatorHeight(), sepY);
            break;
        }

        // Rows keep their fixed order 0 to 4, and disabled rows take no space.
        for (int ri = 0; ri < 5; ri++) {
            if (!isRowEnabled(ri)) continue;
            int rh = rowHeight();
            int iconSpr = iconSize();

            // Row icon
            if (rowIconIds[ri] >= 0) {
                // An icon id of -1 or an unresolved sprite leaves the slot empty, but the text
                // still starts after the icon width, so labels stay aligned.
                LazyTexture rs = ImageManager.getResolved(rowIconIds[ri]);
                if (rs != null) {
                    g.setColor(UiKit.tinted(UiKit.iconTint, rowIconIds[ri]));
                    rs.drawAtSize(g, contentX, ny + (rh - iconSpr) / 2, iconSpr, iconSpr);
                    g.setColor(Color.WHITE);
                }
            }

            int textX = contentX + iconSpr + dp(8);
            int labelTextY = UiKit.centerTextY(UiKit.smallFont, ny, rh);
            UiKit.drawLabel(textX, labelTextY, UiKit.mutedColor, g, rowNames[ri]);

            // Rows 1 to 3 (production, resource and clicks, as filled by update) draw their value
            // in the highlight colour; rows 0 and 4 use the plain text colour.
            boolean isHighlighted = (ri == 1 || ri == 2 || ri == 3);
            BitmapFont vf = UiKit.smallFont;
            UiKit.drawTextRight(g, vf, rowValues[ri], rowRight, labelTextY,
                isHighlighted ? UiKit.highlightTextColor : UiKit.textColor);
            ny += rowHeight();

            // Building badges under jobs row
            if (ri == 0 && isRowEnabled(0) && !hiddenSections[2] && !data.buildingCounts.isEmpty()) {
                // Badges start under the row label, after the icon indent; each holds a square
                // icon of size bw and its count text.
                int bx = contentX + iconSize() + dp(8);
                int bh = lineHeight() + dp(6), bw = MathUtil.fitInside(8, bh, dp(10));
                // Only indexes present in both buildingCounts and countTexts are drawn.
                int mx = Math.min(data.buildingCounts.size(), countTexts.size());
                int idx = 0;
                while (idx < mx) {
                    // At most eight badges are drawn.
                    if (idx >= 8) break;
                    String txt = countTexts.get(idx);
                    int badgeWidth = dp(5) + bw + dp(4) + textWidth(txt) + dp(6);
                    // Every badge except the last must leave dp(34) free at the right so an
                    // overflow badge can still fit; the last one only has to stay inside rowRight.
                    int gap = idx == mx - 1 ? 0 : dp(34);
                    if (bx + badgeWidth > rowRight - gap) break;
                    UiKit.drawFramedRect(g, bx, ny, badgeWidth, bh, UiKit.badgeFill, UiKit.trackColor, 1);
                    LazyTexture bs = ImageManager.getResolved(data.buildingCounts.get(idx)[0]);
                    if (bs != null) {
                        g.setColor(UiKit.tinted(UiKit.iconTint, data.buildingCounts.get(idx)[0]));
                        bs.drawAtSize(g, bx + dp(5), Layout.centerIn(bh, bw, 2, ny), bw, bw);
                        g.setColor(Color.WHITE);
                    }
                    int badgeTextX = MathUtil.advance(5, bx, bw);
                    UiKit.drawLabel(dp(4) + badgeTextX, UiKit.centerTextY(UiKit.smallFont, ny, bh), UiKit.textColor, g, txt);
                    bx = MathUtil.advance(4, badgeWidth, bx);
                    idx++;
                }
                // Counts badges skipped by the eight-badge limit or by lack of room. With 11
                // entries and 6 drawn, a label built by Layout.prefixCount from 5 and a plus sign
                // is shown if it fits; otherwise nothing more is drawn.
                int hiddenCount = mx - idx;
                if (hiddenCount > 0) {
                    String more = hiddenCount < overflowCache.length
                        ? (overflowCache[hiddenCount] != null ? overflowCache[hiddenCount] : (overflowCache[hiddenCount] = Layout.prefixCount(hiddenCount, "+")))
                        : "+";
                    int overflowWidth = dp(10) + textWidth(more);
                    if (bx + overflowWidth <= rowRight) {
                        UiKit.drawFramedRect(g, bx, ny, overflowWidth, bh, UiKit.badgeFill, UiKit.trackColor, 1);
                        UiKit.drawLabel(bx + dp(5), UiKit.centerTextY(UiKit.smallFont, ny, bh), UiKit.mutedColor, g, more);
                    }
                }
                // The badge strip height is added whether or not any badge fit, matching
                // getContentHeight.
                ny = MathUtil.advance(6, dp(6) + lineHeight(), ny);
            }
        }

        // Damage warning
        if (damagedText != null) {
            // The damage block is a one-pixel track-colour line dp(8) below the content, then the
            // warning icon beside the status lines, one line height each.
            int sepY = ny + dp(8);
            UiKit.fillRect(g, contentX, sepY, contentWidth, dp(1), UiKit.trackColor);
            ny = MathUtil.advance(8, dp(1), sepY);
            int iconSpr = iconSize();
            LazyTexture warnSpr = ImageManager.getImage(ImageAssets.warningIcon);
            if (warnSpr != null) {
                g.setColor(UiKit.tinted(UiKit.warningColor, ImageAssets.warningIcon));
                warnSpr.drawAtSize(g, contentX, ny + (lineHeight() - iconSpr) / 2, iconSpr, iconSpr);
                g.setColor(Color.WHITE);
            }
            // Draws statusLines, not damagedText; damagedText only decides whether the block
            // appears.
            for (int li = 0; li < statusLines.size(); li++)
                UiKit.drawLabel(contentX + iconSpr + dp(8),
                    UiKit.centerTextY(UiKit.smallFont, lineHeight() * li + ny, lineHeight()),
                    UiKit.warningColor, g, statusLines.get(li));
        }
    }

    /**
     * Returns the height draw will use by making the same vertical steps without drawing, plus a
     * dp(12) bottom margin; it starts at titleH + dp(12) as draw does. Any layout change in draw
     * must be mirrored here.
     */
    public final int getContentHeight() {
        int titleH = titleHeight();
        int y = dp(12) + titleH;
        if (!hiddenSections[0]) {
            y = MathUtil.advance(6, lineHeight(), y);
        }
        if (!hiddenSections[8]) {
            int barY = dp(5) + lineHeight();
            int barBottom = Math.max(dp(5), lineHeight() / 3) + barY;
            y = MathUtil.advance(2, dp(10) + barBottom, y);
        }
        // Income bar + tagline
        BitmapFont incomeFont = UiKit.largeFont;
        int incomeAdv = Math.max(incomeFont != null ? (int) Math.ceil(incomeFont.getLineHeight()) : dp(22), dp(26));
        y += incomeAdv;
        String taglineToDraw = tagline != null ? tagline : (!hiddenSections[3] ? fallbackText : null);
        if (taglineToDraw != null) {
            y += lineHeight() + dp(2);
        }
        // The outer loop runs its body at most once: if any row is enabled it adds the separator
        // step, then every enabled row, then breaks.
        for (int ri2 = 0; ri2 < 5; ri2++) {
            if (!isRowEnabled(ri2)) continue;
            y = MathUtil.advance(4, UiKit.separatorHeight() + dp(6), y);
            for (int ri = 0; ri < 5; ri++) {
                if (!isRowEnabled(ri)) continue;
                y += rowHeight();
                if (ri == 0 && isRowEnabled(0) && !hiddenSections[2] && !city.buildingCounts.isEmpty()) {
                    y = MathUtil.advance(6, dp(6) + lineHeight(), y);
                }
            }
            break;
        }
        if (damagedText != null) {
            // The damage block adds a dp(8) gap, the one-pixel line, another dp(8) gap, then one
            // line height per status line.
            int statusTop = dp(1) + dp(8);
            y += lineHeight() * statusLines.size() + (dp(8) + statusTop);
        }
        return dp(12) + y;
    }

    /**
     * Row i shows only when update marked it visible and its hiddenSections switch is off. i must
     * be 0 to 4, because rowVisible is indexed before the switch.
     */
    public final boolean isRowEnabled(int i) {
        if (!rowVisible[i]) return false;
        return switch (i) {
            case 0 -> !hiddenSections[7];
            case 1 -> !hiddenSections[6];
            case 2 -> !hiddenSections[5];
            case 3 -> !hiddenSections[4];
            case 4 -> !hiddenSections[1];
            default -> false;
        };
    }

    /** Refresh data; call once per frame before {@link #draw}.
     *  @param cityIndex city to show (-1 = hide)
     *  @param gameState game state
     *  @param coalitionCityManager economy manager
     *  @param selectedColorId color id of the selected faction, or -1 */
    public final void update(int cityIndex, GameState gameState, CityManager coalitionCityManager, int selectedColorId) {
        // Frame time in seconds: 0 on the first call and capped at 0.1 s, so a stall does not jump
        // the animation or the cooldown.
        long now = System.nanoTime();
        float deltaTime = this.lastUpdateNanos == 0L ? 0f : Math.min(0.1f, (now - this.lastUpdateNanos) / 1_000_000_000f);
        this.lastUpdateNanos = now;

        // Starts false on each call and is set true only below, so a negative index or a failed
        // lookup makes the card fade.
        this.active = false;
        if (cityIndex >= 0) {
            // The cooldown counts down only while a city is requested.
            this.cooldown -= deltaTime;

            // Skip full rebuild while cooldown is active (data is already current)
            if (this.hasCity && cityIndex == this.city.cityIndex && this.cooldown > 0f) {
                // Same city and still cooling down: the cached data and texts are kept, so a city
                // is rebuilt about every half second.
                this.active = true;
            } else {
                // New city, or cooldown expired: rebuild now and wait another half second before
                // the next one.
                this.cooldown = 0.5f;
                CityData cd = this.city;
                // Every field is reset first, because many are set only for major, selected or
                // resource cities and would otherwise keep the previous city's values.
                cd.cityIndex = -1; cd.cityName = ""; cd.displayName = ""; cd.tagColor = -1;
                cd.isMajor = false; cd.isCapital = false; cd.isSelected = false;
                cd.level = 1; cd.levelGrowth = -1f; cd.wearFactor = 0f;
                cd.incomeGold = 0; cd.budgetLimit = 0; cd.growthBonus = 0f;
                cd.hasIndustrialBonus = false; cd.usedCapacity = 0; cd.capacity = 0;
                cd.buildingCounts.clear(); cd.resourceType = null; cd.extractionRate = 0f; cd.resourceCapped = false;
                cd.landArea = 0; cd.valueScore = 0; cd.clickRate = 0f;
                // Stays false unless the index is below cityCount and the owning faction is found;
                // it then becomes hasCity.
                boolean bx = false;
                if (coalitionCityManager != null && cityIndex >= 0 && cityIndex < coalitionCityManager.cityCount) {
                    // The city's coalition id is also the colour used to find the nation and to
                    // compare with selectedColorId.
                    int hc = coalitionCityManager.coalitionIds[cityIndex];
                    CountryState ct = CityManager.cityFaction(gameState, hc);
                    if (ct != null) {
                        cd.cityIndex = cityIndex;
                        String nm = coalitionCityManager.cityName(cityIndex);
                        cd.cityName = nm != null ? nm : "";
                        cd.displayName = ct.getLocalizedName();
                        NationInfo or = gameState.warManager != null ? gameState.warManager.getPlayerByColor(hc) : null;
                        // The flag is looked up by country tag and nation colour, with grey when
                        // no nation or colour is known.
                        cd.tagColor = CountryFlagManager.getInstance().findFlagId(ct.getTag(),
                                or != null && or.color != null ? or.color : Color.GRAY);
                        cd.isMajor = coalitionCityManager.isMainCity(cityIndex);
                        cd.isCapital = cityIndex >= 0 && cityIndex < coalitionCityManager.cityCount
                                && coalitionCityManager.mainFlags[cityIndex];
                        cd.isSelected = selectedColorId != -1 && hc == selectedColorId;

                        cd.level = coalitionCityManager.levels[cityIndex];
                        cd.wearFactor = coalitionCityManager.damage[cityIndex];
                        if (cd.isSelected) {
                            // Growth is growthClicks / 120, capped at 1, and exactly 1 at level 10
                            // or above: 60 clicks give 0.5, shown as 50 in the level text.
                            cd.levelGrowth = cd.level >= 10 ? 1f : Math.min(1f, coalitionCityManager.growthClicks[cityIndex] / 120f);
                        }

                        // The value stored as resourceType also sets hasGrowth for the income
                        // formula.
                        String rt2 = cd.resourceType = coalitionCityManager.ownerName(cityIndex);
                        boolean hg = rt2 != null;
                        cd.incomeGold = computeIncome(cd.wearFactor, cd.level, ct, hg);
                        cd.budgetLimit = Math.max(0L, ct.getBudget().total(true));
                        if (rt2 != null) {
                            // The extraction share is level times the intact fraction times 0.035:
                            // level 4 with wear 0.2 gives 4 * 0.8 * 0.035 = 0.112, shown as 11,2.
                            cd.extractionRate = cd.level * (1f - cd.wearFactor) * 0.035f;
                            // Capped only for the eight listed resources, when the owner's bonus
                            // for that resource already reaches 1; any other resource name is
                            // never capped.
                            cd.resourceCapped = rt2 != null && switch (rt2) {
                                case "aluminum", "copper", "coal", "iron", "oil", "rubber", "uranium", "wood" -> coalitionCityManager.ownerBonus(hc, rt2) >= 1f;
                                default -> false;
                            };
                        }

                        // Land value and its worth at the city's map position
                        float landBase = cd.level <= 0 ? 0f
                                : (1f - WearCurve.apply(cd.wearFactor)) * (float) (Math.pow(cd.level, 1.149999976158142) * 12.0);
                        // The land base is (1 - WearCurve.apply(wear)) times level^1.15 times 12;
                        // level 8 gives about 10.9 * 12 = 131 before the wear term. It is then
                        // scaled by WorldScale.areaFactor and rounded.
                        cd.landArea = Math.round(WorldScale.areaFactor() * landBase);
                        MapNode place = coalitionCityManager.cities.get(cityIndex);
                        // The map value at the city's rounded x, y times landArea; a landArea of 0
                        // gives 0 and hides the land row.
                        cd.valueScore = MapAreas.current.valueAt(Math.round(place.x), Math.round(place.y)) * (double) cd.landArea;
                        // Click value only for the selected faction's city
                        if (cd.isSelected) {
                            // clickRate stays 0 for other factions' cities, which hides the clicks
                            // row.
                            cd.clickRate = CityManager.levelScale(cd.level);
                        }

                        if (cd.isMajor) {
                            // The production bonus is 2.5% per level above 1, reduced by wear:
                            // level 5 with wear 0.2 gives 4 * 0.025 * 0.8 = 0.08, shown as 8.
                            cd.growthBonus = cd.level <= 1 ? 0f : (cd.level - 1) * 0.025f * (1f - cd.wearFactor);
                            // Drives the capped marker on the production row; it needs a positive
                            // bonus and a faction industrial cluster bonus of at least 0.5.
                            cd.hasIndustrialBonus = cd.growthBonus > 0 && ct.getCityIndustrialClusterBonus() >= 0.5f;
                            // Buildings and used slots are keyed by the city node id, not by
                            // cityIndex.
                            int cIdx = coalitionCityManager.cities.get(cityIndex).id;
                            // Counts 1300 per slot, so a level with 4 slots gives a capacity of
                            // 5200.
                            cd.capacity = BuildingUtils.slotsForLevel(cd.level) * 1300L;
                            cd.usedCapacity = ct.cityUsedSlots(cIdx) * 1300L;
                            HashMap<String, Integer> cb = ct.cityBuildings != null ? ct.cityBuildings.get(cIdx) : null;
                            if (cb != null && !cb.isEmpty()) {
                                for (Map.Entry<String, Integer> bEntry : cb.entrySet()) {
                                    // Null or non-positive counts and null keys are skipped.
                                    int c = bEntry.getValue() != null ? bEntry.getValue() : 0;
                                    if (c > 0 && bEntry.getKey() != null) {
                                        int bid = CGSUpgradesMenu.buildingIconId(bEntry.getKey());
                                        int[] exist = null;
                                        for (int ei = 0; ei < cd.buildingCounts.size(); ei++) {
                                            if (cd.buildingCounts.get(ei)[0] == bid) { exist = cd.buildingCounts.get(ei); break; }
                                        }
                                        if (exist != null) exist[1] += c; else cd.buildingCounts.add(new int[]{bid, c});
                                    }
                                }
                                // Sorted so the largest counts come first and are the ones kept
                                // when draw runs out of badge space.
                                Collections.sort(cd.buildingCounts, countComparator);
                            }
                        }
                        bx = true;
                    }
                }
                this.hasCity = bx;
                if (this.hasCity) {
                    // The city kind is chosen as capital first, then major, then minor.
                    String cityName = fpf("city_card_subtitle", this.city.displayName,
                            tx(this.city.isCapital ? "city_card_capital" : (this.city.isMajor ? "city_card_major" : "city_card_minor")));
                    this.subtitle = cityName;
                    this.title = this.city.cityName;
                    this.firstLine = cityName;
                    String lv = String.valueOf(this.city.level);
                    String mx = String.valueOf(10);
                    // The max variant is for the selected faction's city at level 10 or more, and
                    // the growth variant with a percent is for its other cities. Cities of other
                    // factions always get the plain text, since their levelGrowth stays -1.
                    if (this.city.isSelected && this.city.level >= 10) {
                        this.levelText = fpf("city_card_level_max", lv, mx);
                    } else if (this.city.isSelected && this.city.levelGrowth >= 0f) {
                        this.levelText = fpf("city_card_level_growth", lv, mx, String.valueOf(Math.round(this.city.levelGrowth * 100f)));
                    } else {
                        this.levelText = fpf("city_card_level", lv, mx);
                    }
                    this.secondLine = this.levelText;
                    // The income is prefixed with a plus sign.
                    this.goldText = MathUtil.appendNumber(this.city.incomeGold, new StringBuilder("+"));
                    this.goldUnitText = tx("city_card_gold_unit");
                    this.incomeShareText = null;
                    if (this.city.budgetLimit > 0 && this.city.incomeGold > 0) {
                        // Income as a percent of the owner's total budget, capped at 100: 250 of
                        // 10000 gives 2.5, shown as 3, and below 1 a fixed small-share text is
                        // used. The whole step is skipped when budget or income is 0, which also
                        // avoids dividing by zero.
                        float share = Math.min(100f, (float) this.city.incomeGold * 100f / this.city.budgetLimit);
                        this.incomeShareText = share < 1f
                                ? tx("city_card_income_share_small")
                                : fpf("city_card_income_share", String.valueOf(Math.round(share)));
                    }
                    // All five row slots are cleared so rows from the previous city do not remain.
                    for (int i = 0; i < 5; i++) {
                        rowVisible[i] = false;
                        rowLabels[i] = ""; rowValues[i] = "";
                        rowIconIds[i] = -1;
                    }

                    // Capacity
                    if (this.city.capacity > 0) {
                        rowVisible[0] = true;
                        rowIconIds[0] = ImageAssets.peopleIcon;
                        rowLabels[0] = tx("city_card_jobs");
                        rowValues[0] = fpf("city_card_of", UiKit.formatCount(this.city.usedCapacity),
                                UiKit.formatCount(this.city.capacity));
                    }

                    // Production
                    if (this.city.growthBonus > 0) {
                        rowVisible[1] = true;
                        rowIconIds[1] = ImageAssets.factoryIcon;
                        rowLabels[1] = tx("city_card_production");
                        rowValues[1] = fpf("city_card_plus_pct", formatDecimal(this.city.growthBonus * 100f));
                        if (this.city.hasIndustrialBonus) rowValues[1] = fpf("city_card_capped", rowValues[1]);
                    }

                    // Resource
                    if (this.city.resourceType != null) {
                        rowVisible[2] = true;
                        // The resource icon is resolved for the current session year, or for 2000
                        // when there is no session.
                        int catId = GameState.session != null ? GameState.session.getYear() : 2000;
                        rowIconIds[2] = Input2.resolveResourceId(catId, this.city.resourceType);
                        rowLabels[2] = tx("res_" + this.city.resourceType);
                        // Extraction resources show their share, wrapped in the capped text when
                        // resourceCapped is set; any other resource name shows the fixed hub gold
                        // value of 25.
                        rowValues[2] = this.city.resourceType != null
                            ? switch (this.city.resourceType) {
                                case "aluminum", "copper", "coal", "iron", "oil", "rubber", "uranium", "wood" -> {
                                    String e = fpf("city_card_extraction", formatDecimal(this.city.extractionRate * 100f));
                                    yield this.city.resourceCapped ? fpf("city_card_capped", e) : e;
                                }
                                default -> fpf("city_card_hub_gold", String.valueOf(Math.round(25f)));
                            }
                            : fpf("city_card_hub_gold", String.valueOf(Math.round(25f)));
                    }

                    // Clicks
                    if (this.city.clickRate > 0) {
                        rowVisible[3] = true;
                        rowIconIds[3] = ImageAssets.strengthIcon;
                        rowLabels[3] = tx("city_card_clicks");
                        rowValues[3] = fpf("city_card_clicks_value", formatDecimal(this.city.clickRate));
                    }

                    // Land area
                    if (this.city.landArea > 0) {
                        rowVisible[4] = true;
                        rowIconIds[4] = ImageAssets.mapStatIcon;
                        rowLabels[4] = tx("city_card_land");
                        rowValues[4] = UiKit.formatValue(this.city.valueScore);
                    }

                    System.arraycopy(rowLabels, 0, rowNames, 0, 5);

                    // Building count text cache
                    countTexts.clear();
                    // Rebuilt on every refresh so that entry i always matches buildingCounts entry
                    // i.
                    for (int ci = 0; ci < this.city.buildingCounts.size(); ci++) {
                        countTexts.add(fpf("city_card_count", String.valueOf(this.city.buildingCounts.get(ci)[1])));
                    }

                    // Damage warning
                    String damageText = null;
                    // Wear up to 0.01 shows no warning; above that the percent is rounded, so
                    // 0.237 gives 24.
                    if (this.city.wearFactor > 0.01f) {
                        String kind = this.city.isSelected ? "city_card_damaged_mine" : "city_card_damaged";
                        int dp = Math.round(this.city.wearFactor * 100f);
                        damageText = fpf(kind, String.valueOf(Math.max(1, dp)));
                    }
                    this.damagedText = damageText != null ? damageText : null;
                    statusLines.clear();
                    if (damageText != null) statusLines.add(damageText);

                    this.pendingIndex = -1;
                }
            }
            // Active only when the rebuilt or cached data is for exactly this index; a failed
            // lookup leaves it false.
            this.active = this.hasCity && this.city.cityIndex == cityIndex;
        }
        // A full rise takes 0.14 s and a full fall 0.12 s: at 60 fps (0.0167 s per frame),
        // progress moves about 0.12 up or 0.14 down per frame.
        float zoom = this.active ? 0.14f : 0.12f;
        float dp = deltaTime / zoom;
        if (this.active) {
            this.hoverProgress = Math.min(1f, this.hoverProgress + dp);
        } else {
            this.hoverProgress = Math.max(0f, this.hoverProgress - dp);
        }
    }
}

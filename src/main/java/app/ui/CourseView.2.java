/*
 * Draws and lays out the course screen for institution tracks. It handles icon rows, count badges,
 * progress rings, forked arrows and text split across two lines, and builds localized status and
 * effect strings from InstitutionRules and LanguageManager. Most helpers are static and share the
 * scratch color tmpColor plus UiDraw's fonts, scale and glyph layout. The few instance methods
 * keep per-slot translation caches and reset the selection state when the tab changes. Line-height
 * helpers fall back to density-based estimates while fonts are null, so layout still works before
 * the fonts are loaded.
 */
package app.ui;

import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager.SoundEffect;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.Locale;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LanguageManager;

// Course screen panel with its drawing, layout and text helpers.
public final class CourseView extends Panel {
    /**
     * Shared scratch color that drawOutlinedCircle and drawCountBadge overwrite on every call, so
     * a caller must not keep a reference to it across draws.
     */
    public static final Color tmpColor = new Color();
    public float scrollOffset;
    public float idleTime;
    /**
     * Track currently shown; selectTab changes it only to a valid, different track.
     */
    public int selectedIndex = 0;
    public boolean actionPending = false;
    public boolean pressed = false;
    public final Rect actionButton = new Rect();
    public final Rect[] bandRects = new Rect[3];
    public final int[] slotFlags = new int[9];
    public int activeSlot = 0;
    public int hoveredIndex = -1;
    public boolean dirty = false;
    public final Color bandColor = new Color();
    public final Color fillColor = new Color();
    public final int[][] cellStates;
    public final int[][] cellWidths;
    public final String[][] cellTexts;
    public final String[] lineTexts;
    public final String[] choiceLabels;
    public int lineCount;
    public final String[] bodyText;
    public final String[] extraText;
    public int extraCount;
    public final String[] cachedTitles;
    public final String[] cachedSubtitles;
    public String headerText;
    public int cachedWidth;
    public int cachedHeight;
    public final long[] timestamps;
    public boolean animating;
    public float animTime;
    public float animTarget;
    public final String[] labelCache;
    public final String[] detailCache;
    public final Color[] cachedFills;
    public final Color[] cachedBorders;
    /**
     * Last raw translation per slot, which localizeCached compares against to decide whether the
     * matching displayTexts entry has to be rebuilt.
     */
    public final String[] translatedTexts;
    public final String[] displayTexts;

    public static void drawDot(float x, float y, float radius, Color color, k_2 batch) {
        // Radii of half a pixel or less draw nothing, which avoids sub-pixel specks.
        if (radius <= 0.5F) return;
        UiDraw.drawFilledCircle(x, y, radius, 0F, color, batch);
    }

    public static String trimTrailingColons(String text) {
        // Formats the key with an empty argument, then strips ASCII and fullwidth colons one at a
        // time, trimming after each, so "Goal ::" becomes "Goal".
        String t = LanguageManager.format(text, "").trim();
        while (t.endsWith(":") || t.endsWith("：")) t = t.substring(0, t.length() - 1).trim();
        return t;
    }

    public static void drawOutlinedCircle(float x, float y, float radius, Color fill, k_2 batch) {
        if (radius <= 0.5F) return;
        UiDraw.drawArc(x, y, radius, 0F, 0F, 360F, fill, batch);
        Color edge = tmpColor;
        // The outer ring uses the fill color at 45% of its alpha and lies between radius and
        // radius + 1, giving a soft one-pixel edge.
        edge.set(fill.r, fill.g, fill.b, fill.a * 0.45F);
        UiDraw.drawArc(x, y, radius + 1F, radius, 0F, 360F, edge, batch);
    }

    // Splits text into a first line that fits the width and a clipped second line;
    // breaks at the last fitting space, otherwise cuts the first word (hyphenated for long Latin/Cyrillic words).
    public static void splitTextToFit(BitmapFont font, String text, int width, boolean ellipsis, String[] lines1, String[] lines2, int lane) {
        lines1[lane] = null;
        lines2[lane] = null;
        if (font == null || text == null || text.isEmpty()) return;
        float limit = width;
        // The fast path puts the whole text on one line and leaves the second line null.
        if (measurePrefixWidth(font, text, text.length(), ellipsis) <= limit) {
            lines1[lane] = text;
            return;
        }
        int split = -1;
        // Scans backwards for the last space whose prefix fits. Index 0 is never tried, so a
        // leading space cannot produce an empty first line.
        for (int i = text.length() - 1; i > 0; i--) {
            if (text.charAt(i) == ' ' && measurePrefixWidth(font, text, i, ellipsis) <= limit) {
                split = i;
                break;
            }
        }
        if (split >= 0) {
            lines1[lane] = text.substring(0, split);
            String rest = text.substring(split + 1);
            lines2[lane] = ellipsis ? UiDraw.ellipsizeText(font, rest, limit, "...") : UiDraw.clipText(font, rest, limit);
            return;
        }
        int firstSpace = text.indexOf(' ');
        int firstLen = firstSpace >= 0 ? firstSpace : text.length();
        // Hyphenation applies only to a first word of at least 6 characters that starts with a
        // letter in the Latin, Greek/Cyrillic or Latin Extended Additional/Greek Extended Unicode
        // ranges.
        boolean hyphenSplit = Character.isLetter(text.charAt(0)) && (text.charAt(0) < 0x0250
                || (text.charAt(0) >= 0x0370 && text.charAt(0) < 0x0530) || (text.charAt(0) >= 0x1E00 && text.charAt(0) < 0x2000)) && firstLen >= 6;
        float hyphenW = hyphenSplit ? measurePrefixWidth(font, "-", 1, ellipsis) : 0f;
        int lo = 1;
        // With hyphenation the cut is capped at firstLen - 3, which leaves at least three letters
        // for the second line. For a 10-letter word at most 7 stay on the first line.
        int hi = hyphenSplit ? firstLen - 3 : text.length();
        // Binary search for the longest prefix that fits, including the hyphen's width. lo starts
        // at 1, so at least one character always goes on the first line even when nothing fits.
        // The upward-rounding mid keeps the loop ending when hi = lo + 1.
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (measurePrefixWidth(font, text, mid, ellipsis) + hyphenW <= limit) lo = mid;
            else hi = mid - 1;
        }
        // The hyphen is added only when the cut keeps at least 3 characters. Otherwise the raw
        // prefix is used.
        lines1[lane] = hyphenSplit && lo >= 3 ? text.substring(0, lo) + "-" : text.substring(0, lo);
        String tail = text.substring(lo).trim();
        lines2[lane] = ellipsis ? UiDraw.ellipsizeText(font, tail, limit, "...") : UiDraw.clipText(font, tail, limit);
    }

    /**
     * The ellipsis flag also picks the measuring method. It measures a substring through UiDraw,
     * or lays out the range in the shared GlyphLayout without wrapping.
     */
    public static float measurePrefixWidth(BitmapFont font, String text, int length, boolean ellipsis) {
        if (ellipsis) return UiDraw.measureWidth(font, text.substring(0, length));
        GlyphLayout layout = UiDraw.glyphLayout;
        layout.setText(font, text, 0, length, Color.WHITE, 0f, 0, false, null);
        return layout.width;
    }

    public static int drawIconLabel(int x, int y, int width, int iconIndex, k_2 batch, String label) {
        // Each row is one body line plus scale(6). The icon is at most scale(14) and never taller
        // than the text line, and it is centred vertically in the row.
        int rowHeight = bodyLineHeight() + UiDraw.scale(6);
        int iconSize = Math.min(UiDraw.scale(14), bodyLineHeight());
        int centerY = y + rowHeight / 2;
        LazyTexture icon = LayoutMath.drawWithColor(iconIndex, UiDraw.baseColor, batch, iconIndex);
        icon.drawAtSize(batch, x, centerY - iconSize / 2, iconSize, iconSize);
        batch.H(Color.WHITE);
        int textX = x + iconSize + UiDraw.scale(6);
        // The label gets the width left after the icon and a scale(20) margin, with at least
        // scale(20), and is ellipsized to that width.
        label = ellipsizeLabel(Math.max(UiDraw.scale(20), width - iconSize - UiDraw.scale(20)), UiDraw.bodyFont, label);
        UiDraw.drawText(textX, UiDraw.textBaseline(UiDraw.bodyFont, y, rowHeight), UiDraw.baseColor, batch, label);
        int lineStart = textX + UiDraw.measureWidth(UiDraw.bodyFont, label) + UiDraw.scale(8);
        int lineEnd = x + width;
        // A divider rule runs from scale(8) past the label to the right edge, but only when more
        // than scale(8) of space remains. The method returns the y of the next row.
        if (lineEnd - lineStart > UiDraw.scale(8))
            UiDraw.fillRect(batch, lineStart, centerY, lineEnd - lineStart, Math.max(1, UiDraw.scale(1)), UiDraw.lineColor);
        return y + rowHeight;
    }

    public static void drawCountBadge(k_2 batch, int centerX, int topY, int count) {
        String text = String.valueOf(count);
        int pad = UiDraw.scale(10);
        int lineHeight = bodyLineHeight();
        // The badge radius is at least scale(10) and otherwise half of a body line plus scale(4).
        int radius = Math.max(pad, (UiDraw.scale(4) + lineHeight) / 2);
        int textW = measureTextWidth(UiDraw.bodyFont, text);
        float badgeW = Numbers.MathUtil.clampSpan(10, textW, radius * 2);
        float bx = centerX - badgeW / 2F + UiDraw.scale(4);
        float by = topY + UiDraw.scale(2);
        Color halo = tmpColor;
        halo.set(UiDraw.badgeColor);
        // The halo capsule is drawn first, scale(4) wider and taller, and the palette capsule goes
        // on top. The count text is then drawn at the capsule's rounded origin.
        drawCapsule(bx, by, badgeW + UiDraw.scale(4), UiDraw.scale(4) + radius * 2, halo, batch);
        drawCapsule(bx, by, badgeW, radius * 2, Palette.PALETTE_10, batch);
        UiDraw.drawLabel(batch, UiDraw.bodyFont, text, Math.round(bx), Math.round(by), Palette.PALETTE_20);
    }

    public static String describeEffect(float factor, int track) {
        String key = "inst_" + InstitutionRules.trackName(track) + "_effect";
        float pct = 0f;
        // Tracks 2 and 4 report the inverse change, so a factor of 0.8 gives 1/0.8 - 1 = 0.25.
        // Track 3 reports half the change, so 1.2 gives 0.1. Other tracks use factor - 1.
        switch (track) {
            case 2 -> pct = 1f / factor - 1f;
            case 3 -> pct = (factor - 1f) * 0.5f;
            case 4 -> pct = 1f / factor - 1f;
            default -> pct = factor - 1f;
        }
        String base = LanguageManager.format(key, formatFractionPercent(pct));
        // Factors within ±0.005 of 1 get no link markup. The flag follows the raw factor, not the
        // sign of pct.
        if (factor > 1.005f) return Tooltip.linkMarkup(base, true);
        if (factor < 0.995f) return Tooltip.linkMarkup(base, false);
        return base;
    }

    public static void drawProgressRing(float cx, float cy, float radius, float progress, int id, Color prog, k_2 batch) {
        Color border = Palette.paletteColor(id);
        // A negative progress skips the ring and draws only the disc and icon.
        if (progress >= 0f) {
            // Ring thickness is 13% of the radius but at least 2.5. For radius 20 it is 2.6, and
            // the ring starts scale(4) outside the disc.
            float thick = Math.max(2.5f, 0.13f * radius);
            float rOut = UiDraw.scale(4) + radius + thick;
            float rIn = rOut - thick;
            UiDraw.drawArc(cx, cy, rOut, rIn, 0f, 360f, UiDraw.trackColor, batch);
            // Progress is clamped to 0..1 and turned into degrees, starting at -90. A sweep of
            // half a degree or less, or a null color, leaves only the background track.
            float sweep = Math.max(0f, Math.min(1f, progress)) * 360f;
            if (sweep > 0.5f && prog != null) UiDraw.drawArc(cx, cy, rOut, rIn, -90f, sweep, prog, batch);
        }
        drawOutlinedCircle(cx, cy, radius, border, batch);
        int label = Palette.shortLabelIdForIndex(id);
        // The label icon is 1.12 times the radius, so it overlaps the edge slightly, and it is
        // centred on the disc.
        int iconSize = Math.round(1.12f * radius);
        LazyTexture tex = LayoutMath.drawWithColor(label, Palette.PALETTE_20, batch, label);
        float half = iconSize / 2f;
        tex.drawAtSize(batch, Math.round(cx - half), Math.round(cy - half), iconSize, iconSize);
        batch.H(Color.WHITE);
    }

    public static String clipLabel(int width, BitmapFont font, String text) {
        // A null text gives "" and a null font returns the text unchanged. The width is at least
        // scale(8).
        if (font == null || text == null) return text == null ? "" : text;
        return UiDraw.clipText(font, text, Math.max(UiDraw.scale(8), width));
    }

    public static String ellipsizeLabel(int width, BitmapFont font, String text) {
        if (font == null || text == null) return text == null ? "" : text;
        return UiDraw.ellipsizeText(font, text, Math.max(UiDraw.scale(8), width), "...");
    }

    // Draws a stem with two forked branches, each ending in an arrow head.
    public static void drawArrow(float x, float y, float size, Color color, k_2 batch) {
        // Stroke thickness is 2.4 scaled units, and never under 1.8.
        float thick = Math.max(1.8f, UiDraw.scaledFloat(2.4f));
        float shaft = y - size * 0.12f;
        float head = y - size;
        float stroke = thick * 0.4f;
        // The stem runs from y - size to just past y - 0.12 × size. The extra stroke length closes
        // the joint with the branches.
        UiDraw.drawThickLine(batch, x, head, x, head, x, shaft + stroke, x, shaft + stroke, thick, color, 0f, 0f);
        float wing = size * 0.82f;
        // side takes the values -1 and 1, giving two branches from the stem's end to ±0.82 × size
        // horizontally and 0.8 × size below y.
        for (int side = -1; side <= 1; side += 2) {
            float toX = x + side * wing, toY = y + size * 0.80f;
            UiDraw.drawThickLine(batch, x, shaft, x, shaft, toX, toY, toX, toY, thick, color, 0f, 0f);
            float dx = toX - x, dy = toY - shaft;
            float hl = (float) Math.sqrt(dx * dx + dy * dy);
            // (ux, uy) is the unit vector pointing from each branch tip back toward the stem. The
            // two head strokes start at the tip and go back along this direction, offset to either
            // side.
            float ux = -dx / hl, uy = -dy / hl;
            for (int branch = -1; branch <= 1; branch += 2) {
                float ang = branch * 0.643f;
                float ex = toX + (ux * 0.766f - uy * ang) * size * 0.5f;
                float ey = toY + (uy * 0.766f + ux * ang) * size * 0.5f;
                UiDraw.drawThickLine(batch, toX, toY, toX, toY, ex, ey, ex, ey, thick, color, 0f, 0f);
            }
        }
    }

    public static String headerFor(int track) {
        int id = Palette.shortLabelIdForIndex(track);
        // The string is the "[H]" prefix, then the track's color tag, then its translated name.
        String key = Tooltip.colorTag(Palette.paletteColor(track), id) + describeInstitution(track);
        return "[H]" + key;
    }

    public static String describeInstitution(int track) {
        return LanguageManager.translate(InstitutionRules.trackKey(track));
    }

    // Spacing scaled by the distance to the nearest node of the same target in the node's group.
    public static int spacingFor(int track, int node, int pathLen) {
        int value = InstitutionRules.nodeValue(track, node);
        int goal = InstitutionRules.nodeTarget(track, node);
        // The starting distance is twice the value's distance to 0 or 12, whichever is nearer. For
        // value 3 that is min(3, 9) × 2 = 6.
        int minDist = Math.min(value, 12 - value) * 2;
        int group = node / 14;
        // Visits each set bit of the group's mask (the group being node / 14). mask &= mask - 1
        // clears the lowest bit each pass, and the node itself is skipped.
        for (long mask = InstitutionRules.availableMask(track, group); mask != 0L; mask &= (mask - 1L)) {
            int neighbour = Long.numberOfTrailingZeros(mask);
            if (neighbour == node) continue;
            if (InstitutionRules.nodeTarget(track, neighbour) != goal) continue;
            int d = Math.abs(InstitutionRules.nodeValue(track, neighbour) - value);
            minDist = Math.min(minDist, d);
        }
        // The spacing is proportional to the smallest distance out of 12. With pathLen 120 and
        // minDist 3 it is 30 before clampBounds is applied.
        int r = Math.round(pathLen * minDist / 12f);
        return Numbers.MathUtil.clampBounds(10, r, UiDraw.scale(40));
    }

    public static int largeLineHeight() {
        BitmapFont font = UiDraw.largeFont;
        // Rounds the font's line height up. While the font is null it estimates from density × 22
        // × scaleFactor, and the sibling methods use 18, 15 and 34.
        return font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 22f * UiDraw.scaleFactor);
    }

    public static int mediumLineHeight() {
        BitmapFont font = UiDraw.mediumFont;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 18f * UiDraw.scaleFactor);
    }

    public static int bodyLineHeight() {
        BitmapFont font = UiDraw.bodyFont;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 15f * UiDraw.scaleFactor);
    }

    public static int titleLineHeight() {
        BitmapFont font = UiDraw.titleFont;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : Math.round(UiDraw.density * 34f * UiDraw.scaleFactor);
    }

    public static int rowHeightFor(int flags, int type) {
        // Zero flags give a thin scale(4) spacer row.
        if (flags == 0) return UiDraw.scale(4);
        int h = UiDraw.scale(24);
        // Type bit 4 sizes the row from about two body lines, passed to clampMinimum with the
        // default scale(24).
        if ((type & 4) != 0) {
            float base = Math.max(UiDraw.scale(14), (UiDraw.scale(15) + bodyLineHeight()) / 2f);
            h = Numbers.MathUtil.clampMinimum(6, Math.round(base * 2f), h);
        }
        return h;
    }

    public static String courseStatusFor(int track, CountryState state) {
        if (state == null || !InstitutionRules.isValidTrack(track)) return null;
        if (InstitutionRules.isTrackComplete(track, state))
            return LanguageManager.translate("course_all_points");
        int phases = InstitutionRules.turnsToGoal(track, state);
        if (phases < 0) return LanguageManager.translate("course_not_goal");
        // Rounds phases up to whole turns of 30, with at least 1. So 31 phases give 2 turns and 0
        // phases give 1.
        int turns = Math.max(1, (phases + 29) / 30);
        return LanguageManager.format("course_next_point", turns);
    }

    public static float scaleForCourse(int tile, int track, int flags) {
        // Exclusion is checked before the goal node, so a node that is both gets the 1.34 factor.
        if (InstitutionRules.isExcluded(track, flags)) return tile * 1.34f;
        if (InstitutionRules.isGoalNode(track, flags)) return tile * 1.12f;
        return tile;
    }

    public static int headerBlockHeight() {
        int top = UiDraw.scale(12);
        int afterSubtitle = mediumLineHeight() + top;
        int afterGap = UiDraw.scale(2) + afterSubtitle;
        int afterBody = bodyLineHeight() + afterGap;
        // Adds, from the top, scale(12), a medium line, a scale(2) gap, a body line and a
        // scale(10) bottom margin.
        return UiDraw.scale(10) + afterBody;
    }

    // Translates the key and caches a copy with the first letter capitalized.
    public final String localizeCached(int slot, String key) {
        String text = LanguageManager.translate(key);
        String[] raw = translatedTexts;
        boolean same = text.equals(raw[slot]);
        String[] shown = displayTexts;
        if (!same) {
            raw[slot] = text;
            // The capitalized copy is rebuilt only when the translation changed. Locale.ROOT keeps
            // the case mapping independent of the device locale.
            shown[slot] = !text.isEmpty() && Character.isLowerCase(text.charAt(0))
                    ? text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1) : text;
        }
        return shown[slot];
    }

    public final void selectTab(int track) {
        // An invalid track or the current one does nothing, so repeated taps neither reset
        // scrolling nor play the sound again.
        if (InstitutionRules.isValidTrack(track) && track != selectedIndex) {
            selectedIndex = track;
            resetSelection();
            actionPending = false;
            pressed = false;
            scrollOffset = 0f;
            idleTime = 0f;
            postEvent(SoundEffect.TAB_SWITCH);
        }
    }
}

/*
 * A heads-up panel for a country's course tree, plus static helpers for drawing and text. Each
 * instance allocates its rectangles, string tables, colours and layout buffers once and reuses
 * them. The static helpers draw capsules, rings, markers and a check badge, size text chips, and
 * format percents and multipliers. They also build course names and progress lines from
 * InstitutionRules and Localization. The constructor fills every rect slot before calling
 * rebuildLayout, then sets the global transition style and starts hidden.
 */
package app.ui;

import app.draw.SpriteId;
import app.draw.Sprites;
import app.editor.Callbacks.ClickCallback;
import app.editor.Callbacks.ScreenCallback;
import app.editor.UiKit;
import app.effects.Transition;
import app.game.SoundManager;
import app.geom.Rectangle2;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.d_2;
import com.badlogic.gdx.graphics.g2d.k_2;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.Localization;

public final class CourseView extends HudBase {
    /** Axis-aligned screen rectangle. */
    public static final class Rect {
        public int x, y, width, height;
        public final void set(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
        /**
         * A cleared rect is zero-sized, so contains rejects every point and boundsOf skips it.
         */
        public final void clear() { x = y = width = height = 0; }
        /**
         * Edges count as inside, so a point at x + width still hits. A rect with zero or negative
         * width or height never contains any point.
         */
        public final boolean contains(int px, int py) {
            return width > 0 && height > 0 && px >= x && px <= x + width && py >= y && py <= y + height;
        }
    }

    /** Reusable layout buffers. */
    public static final class Layout {
        /**
         * columnOffsets has one more slot than cellSizes and cellFlags, which hold 9 each.
         */
        public final int[] columnOffsets = new int[10];
        public final int[] cellSizes = new int[9];
        public final int[] cellFlags = new int[9];
        public int count;
    }

    /**
     * This scratch colour is static and shared by every instance, so its contents only hold until
     * the next write.
     */
    public static final Color tmpColor = new Color();
    public float scrollOffset;
    public float maxScroll;
    public float idleTime;
    public int mode;

    public int selectedIndex = 0;
    public int focusIndex2 = -1;
    public boolean actionPending = false;
    public boolean pressed = false;
    public long focusTime = 0L;
    public int lastFocus = -1;
    public long animStart = 0L;
    public final Rect cursorRect = new Rect();

    public boolean scrollable = true;
    public final Rect cardRect = new Rect();
    public final Rect[] cellRects = new Rect[6];
    public final Rect[] buttonRects = new Rect[2];
    public final Rect buttonRect = new Rect();
    public final Rect[] actionButtons = new Rect[2];
    public final Rect[] cellButtons = new Rect[42];
    public final Rect clampScroll = new Rect();
    public final Rect actionButton = new Rect();
    public final Rect iconRect = new Rect();
    public final Rect[] bandRects = new Rect[3];
    public final Rect[] iconRects = new Rect[9];
    public final int[] indices = new int[9];
    public int hoverIndex = 0;
    public final Rect barRect = new Rect();
    public final Rect extraButton = new Rect();
    public int drawIconRow = -1;
    public int pressedIndex = -1;
    public int dragY = 0;

    public boolean dirty = false;
    public boolean changed = false;
    public String tooltip = null;

    public final Color bandColor = new Color();
    public final Color fillColor = new Color();
    public final Color borderColor = new Color();
    /**
     * These per-cell tables are sized 6 by 42, the same counts as the cellRects and cellButtons
     * arrays.
     */
    public final String[][] labelTable = new String[6][42];
    public final String[][] bottomLabels = new String[6][42];
    public final int[][] cellStates = new int[6][42];
    public final int[][] cellWidths2 = new int[6][42];
    public final String[][] lineTexts = new String[6][42];
    public final String[] nameCache = new String[33];
    public final String[] buildHeaderText = new String[4];
    public final String[] captions = new String[4];
    public int focusIndex = -1;
    public final String[] computeSpacing = new String[4];
    public final String[] conditionLabels = new String[4];
    public final String[] columnNames = new String[1];
    public final String[] bodyText = new String[1];
    public int activeIndex = -1;
    public final String[] choiceLabels = new String[1];
    public final String[] extraText = new String[1];
    public String computeRowHeight = null;
    public int getCourseStatusText = -1;
    public int hoverCourse = -1;
    public int hoverNode = -1;
    public final long[] bitmasks = new long[6];
    public boolean animating = false;
    public int anchorA = -1;
    public int anchorB = -1;
    public long flashTime = 0L;

    public int chipIndex = -1;
    public int chipLimit = -1;

    public float animTime = -1f;
    public float animTarget = -1f;

    public final int[] deltas = new int[33];
    public final String[] cachedTitles = new String[33];
    public final int[] cellWidths = new int[33];
    public int rowCount = 0;
    public int maxMagnitude = 1;
    /**
     * This builder is kept on the instance for reuse instead of being allocated per call.
     */
    public final StringBuilder builder = new StringBuilder();

    public BitmapFont font;
    public ClickCallback listener;
    public ScreenCallback callback;

    public final String[] columnTitles = new String[5];
    public final String[] columnValues = new String[5];
    public final String[] columnLabels = new String[5];
    public final String[] cachedSubtitles = new String[5];
    public final Color[] cachedFills = new Color[5];
    public final Color[] cachedBorders = new Color[5];

    public final Layout layout = new Layout();

    public final String[] choiceTexts = new String[3];
    public final String[] localizedKeys = new String[2];
    public final String[] localizedValues = new String[2];
    public final int[] iconOffsetX = new int[11];
    public final int[] iconOffsetY = new int[11];
    public final int[] columnWidths = new int[2];
    public final int[] rowHeights = new int[1];
    public final float[] corner = new float[2];

    /**
     * The Rect arrays start with null slots, so each slot is filled here before anything can read
     * it.
     */
    public CourseView() {
        for (int i = 0; i < 6; i++)
            cellRects[i] = new Rect();
        for (int i = 0; i < 2; i++) {
            buttonRects[i] = new Rect();
            actionButtons[i] = new Rect();
        }
        for (int i = 0; i < 42; i++)
            cellButtons[i] = new Rect();
        for (int i = 0; i < 3; i++)
            bandRects[i] = new Rect();
        for (int i = 0; i < iconRects.length; i++)
            iconRects[i] = new Rect();
        // rebuildLayout is called only after every rect slot exists.
        rebuildLayout();
        // Settings.transitionType is static, so this changes the value for every reader, not just
        // this view.
        Settings.transitionType = Transition.TransitionType.RISE;
        setVisible(false);
    }

    /**
     * Filled capsule: a rectangle of the given width/height with fully rounded
     * ends (radius = height / 2), spanning {@code width} in total.
     */
    public static void drawCapsule(float centreX, float centreY, float width, float height, Color tint, k_2 batch) {
        // Only the straight middle section (inner) is a plain rectangle; the two half-disc caps
        // add half the height on each side. For width 100 and height 20, inner is 80 and the caps
        // are centred 40 either side of centreX with radius 10, spanning exactly 100.
        float half = height / 2f;
        // When width is less than height, inner clamps to 0 and the two caps meet at the centre,
        // giving a circle whose diameter is the height.
        float inner = Math.max(0f, width - height);
        float left = centreX - inner / 2f;
        // The caps use start angles 90 and -90, each with a 180-degree sweep.
        UiKit.drawArc(left, centreY, half, 0f, 90f, 180f, tint, batch); // left cap
        UiKit.drawArc(centreX + inner / 2f, centreY, half, 0f, -90f, 180f, tint, batch); // right cap
        // With no straight section there is nothing to fill, so the fill and its two batch.H calls
        // are skipped. Batch.H is called with the tint before the fill and with white after it.
        if (inner > 0f) {
            batch.H(tint);
            Sprites.getImage(SpriteId.pixelImage).draw(batch, Math.round(left), Math.round(centreY - half),
                    Math.round(inner), Math.round(height));
            batch.H(Color.WHITE);
        }
    }

    /** Colour for a factor above, below or at 1. */
    public static Color toneColor(float factor) {
        // The ±0.5% band around 1 means a factor such as 1.004 still gets the neutral colour.
        if (factor > 1.005f)
            return Palette.PALETTE_8;
        if (factor < 0.995f)
            return Palette.PALETTE_9;
        return UiKit.neutralColor;
    }

    /** Thick hollow ring (outer radius {@code radius}, ring width {@code width}). */
    public static void fillCircle(float centreX, float centreY, float radius, float width, Color tint, k_2 batch) {
        // Below these limits nothing is drawn. The inner radius clamps to 0, so a width of at
        // least the radius gives a solid disc.
        if (radius <= 1f || width <= 0f)
            return;
        UiKit.drawArc(centreX, centreY, radius, Math.max(0f, radius - width), 0f, 360f, tint, batch);
    }

    /** Bitmask of {@code focus} plus its full transitive prerequisite closure. */
    public static long neighbourMask(int countryId, int focus) {
        // The result is the focus bit ORed with the masks of all its prerequisites, found
        // recursively. Focus indices must be 0–63 to fit a long.
        long mask = (1L << focus);
        // pre &= pre - 1 clears the lowest set bit on each pass. For example, if focus 5 requires
        // 1 and 3, and 3 requires 0, the result has bits 0, 1, 3 and 5 set, which is 43. Shared
        // prerequisites may be visited twice, which is harmless because OR is idempotent.
        for (long pre = InstitutionRules.prereqMask(countryId, focus); pre != 0L; pre &= pre - 1L)
            mask |= neighbourMask(countryId, Long.numberOfTrailingZeros(pre));
        return mask;
    }

    /** Total chip width for the given height, text width and state flags. */
    public static int computeChipSize(int chipHeight, int textWidth, int state) {
        float height;
        // Bit 1 wins for the height: it gives ×1.34 and ignores bit 2. Bit 2 alone gives ×1.12.
        // The well width below still depends on bit 2 whatever bit 1 is.
        if ((state & 1) != 0) {
            height = chipHeight * 1.34f;
        } else {
            height = chipHeight;
            if ((state & 2) != 0)
                height *= 1.12f;
        }
        int pillPad = pillPadding(textWidth, state);
        int well = UiKit.scale(((state & 2) != 0) ? 7 : 3);
        // The rounded height is doubled. For chipHeight 20 with state 2, the height is 22.4,
        // rounded to 22, so lead is 44 plus the well plus the pill padding.
        int lead = Math.round(height) * 2 + (well + pillPad);
        // The total is built up in steps: spacing, lead, minus the clamped offset, then two
        // scale(4) gaps and twice the font size.
        int left = baseSpacing() + lead - clampedOffset(height);
        int gap = UiKit.scale(4) + left;
        int right = fontSize() * 2 + gap;
        return UiKit.scale(4) + right;
    }

    public static int controlSize() {
        int scaled = UiKit.scale(32);
        return MathUtil.clamp(12, maxControlSize(), scaled);
    }

    /** Cap height of the main font, or an estimate from the font size when it is not loaded. */
    public static float capHeight() {
        BitmapFont mainFont = UiKit.mainFont;
        // When the font is not loaded, the estimate is 0.7 of the font size; for size 20 that
        // gives 14.
        return mainFont != null ? mainFont.getCapHeight() : fontSize() * 0.7f;
    }

    /** Plays the sound; any failure is ignored. */
    public static void playSound(SoundManager.Sound sound) {
        // Any exception from the sound system is swallowed, so a missing or failing sound never
        // interrupts the UI code that asked for it.
        try {
            SoundManager.getInstance().play(sound);
        } catch (Exception e) {
        }
    }

    public static void drawMarker(k_2 batch, boolean outlined, float centreX, float centreY, float radius, Color tint) {
        // Markers with a radius of 0.5 or less draw nothing at all.
        if (radius <= 0.5f)
            return;
        if (outlined)
            drawCircleWithOutline(centreX, centreY, radius, tint, batch);
        else
            drawFilledCircle(centreX, centreY, radius, tint, batch);
    }

    /** Chip label for a special course node, or null for an ordinary one. */
    public static String nodeChipLabel(int countryId, int node) {
        // The checks run in a fixed order, so a node matching more than one predicate gets the
        // look chip first, then keystone, then choice.
        if (InstitutionRules.isLookNode(countryId, node))
            return Localization.get("course_look_chip");
        if (InstitutionRules.isKeystoneNode(countryId, node))
            return Localization.get("course_keystone_chip");
        if (InstitutionRules.isChoiceNode(countryId, node))
            return Localization.get("course_choice_chip");
        return null;
    }

    public static String formatPercent(float fraction) {
        // The fraction is rounded to a whole percent first. For example, 0.125 becomes "+13%", and
        // -0.004 rounds to 0 and shows as "0%".
        return formatSignedPercent(Math.round(fraction * 100f));
    }

    public static int baseSpacing() {
        int size = fontSize();
        return UiKit.scale(3) + size;
    }

    /** Percentage with an explicit sign, e.g. "+5%". */
    public static String formatSignedPercent(int percent) {
        // The sign is chosen separately and the absolute value appended after it, so negatives
        // show "-" once and zero shows no sign.
        return new StringBuilder().append(percent > 0 ? "+" : percent < 0 ? "-" : "").append(Math.abs(percent))
                .append("%").toString();
    }

    public static int clampedOffset(float height) {
        // The result is 30% of the height, limited to the range 0 to baseSpacing / 3. For example,
        // with spacing 23 and height 40 it gives min(7, 12) = 7.
        return Math.max(0, Math.min(baseSpacing() / 3, Math.round(height * 0.3f)));
    }

    /** Multiplier with one decimal, e.g. 1500 -> "×1,5". */
    public static String formatMultiplier(int value) {
        // The value is divided by 100 and rounded to tenths, and the decimal comma is fixed. For
        // example, 1049 gives 10 tenths and prints "×1,0".
        int tenths = Math.round(value / 100.0f);
        return "\u00d7" + tenths / 10 + "," + tenths % 10;
    }

    public static int textWidth(BitmapFont font, String text) {
        // A null font or text gives 0. Otherwise the shared UiKit.glyphLayout is reused, so its
        // result is read at once and truncated to int.
        if (font != null && text != null) {
            d_2 glyphLayout = UiKit.glyphLayout;
            glyphLayout.c(font, text);
            return (int) glyphLayout.d;
        }
        return 0;
    }

    public static String courseName(CountryState state) {
        int count = InstitutionRules.trackCount(state);
        // With no tracks there is no pair to look up, so the "none" name returns straight away.
        if (count == 0)
            return Localization.get("course_name_none");
        int first = InstitutionRules.trackAt(0, state);
        // Slot 1 is read even when only one track exists; formsPair decides whether the two slots
        // make a pair.
        int second = InstitutionRules.trackAt(1, state);
        int pair;
        if (!InstitutionRules.formsPair(first, second)) {
            pair = -1;
        } else {
            // The pair is encoded as min * 6 + max and decoded back with /6 and %6. For tracks 4
            // and 1 this gives 10, which decodes to 1 and 4. The key therefore always lists the
            // lower track first, whatever the slot order.
            int base = Math.min(first, second) * 6;
            pair = Math.max(first, second) + base;
        }
        if (pair >= 0) {
            int a = pair / 6;
            int b = pair % 6;
            int min = Math.min(a, b);
            int max = Math.max(a, b);
            return Localization.get("course_name_" + InstitutionRules.trackKey(min) + "_"
                    + InstitutionRules.trackKey(max));
        }
        // A single track may sit in either slot, so both slots are scanned and the first valid
        // track names the course.
        if (count == 1) {
            for (int slot = 0; slot < 2; slot++) {
                int track = InstitutionRules.trackAt(slot, state);
                if (InstitutionRules.isTrack(track))
                    return Localization.format("course_name_single", trackName(track));
            }
        }
        // This is reached when two or more tracks do not form a pair, or when the lone track slot
        // is not a valid track.
        return Localization.get("course_name_conflict");
    }

    public static String courseDevLine(int course, CountryState state) {
        int points = InstitutionRules.points(course, state);
        int level = InstitutionRules.level(course, state);
        // The maxed check comes first, so pointsForLevel(level + 1) is never needed beyond the
        // last level.
        if (InstitutionRules.isMaxed(course, state))
            return Localization.get("course_all_points");
        // Progress is shown within the current level. For example, with 160 points at level 2,
        // where level 2 needs 100 and level 3 needs 250, the line shows 60 out of 150.
        int span = InstitutionRules.pointsForLevel(level + 1) - InstitutionRules.pointsForLevel(level);
        return Localization.format("course_dev_line",
                UiKit.formatNumber(points - InstitutionRules.pointsForLevel(level)), UiKit.formatNumber(span));
    }

    /** Bounding box of the first {@code count} non-empty rects, or null if there are none. */
    public static Rectangle2 boundsOf(Rect[] rects, int count) {
        // The extremes start inverted so that the first counted rect sets all four.
        int minX = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        // Null slots and rects with no width or height are skipped, and a count larger than the
        // array is capped at its length.
        for (int i = 0; i < count && i < rects.length; i++) {
            Rect r = rects[i];
            if (r != null) {
                int width = r.width;
                if (width > 0) {
                    int height = r.height;
                    if (height > 0) {
                        int x = r.x;
                        if (x < minX)
                            minX = x;
                        int y = r.y;
                        if (y < minY)
                            minY = y;
                        int right = x + width;
                        if (right > maxX)
                            maxX = right;
                        int top = y + height;
                        if (top > maxY)
                            maxY = top;
                    }
                }
            }
        }
        // If no rect was counted, maxX is still below minX, so this test fails and null is
        // returned.
        if (maxX > minX && maxY > minY)
            return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
        return null;
    }

    public static String courseProgressText(int course, CountryState state) {
        String line = courseDevLine(course, state);
        // A maxed course gets the complete icon in PALETTE_8 and never a hint line.
        if (InstitutionRules.isMaxed(course, state)) {
            int icon = SpriteId.completeIcon;
            return IconText.coloredIcon(Palette.PALETTE_8, icon) + line;
        }
        String hint = courseHint(course, state);
        StringBuilder builder = new StringBuilder().append(IconText.icon(SpriteId.progressIcon)).append(line);
        String suffix;
        // The hint goes on a second line only when courseHint returns text; a null hint adds
        // nothing.
        if (hint != null) {
            int icon = SpriteId.hintIcon;
            suffix = "\n" + IconText.coloredIcon(Palette.PALETTE_10, icon) + hint;
        } else {
            suffix = "";
        }
        return builder.append(suffix).toString();
    }

    /** Round badge with a check mark, placed at the lower right of a circle of the given radius. */
    public static void drawCheckBadge(k_2 batch, float centreX, float centreY, float radius) {
        float distance = radius + UiKit.scale(4);
        // The badge centre sits along the 45-degree diagonal, with 0.707 applied to both axes. For
        // radius 40 with scale(4) = 4, the distance is 44 + 5.2 = 49.2, so the offset is about
        // 34.8.
        float offset = (Math.max(2.5f, 0.13f * radius) + distance) * 0.707f;
        float badgeX = centreX + offset;
        float badgeY = centreY - offset;
        float badgeRadius = Math.max(UiKit.scale(7), 0.3f * radius);
        // A slightly larger outline disc is drawn first and the PALETTE_8 fill on top of it, so
        // only a thin rim of the outline stays visible.
        UiKit.drawArc(badgeX, badgeY, Math.max(1.5f, UiKit.scaleFloat(2.0f)) + badgeRadius, 0f, 0f, 360f,
                UiKit.outlineColor, batch);
        drawFilledCircle(badgeX, badgeY, badgeRadius, Palette.PALETTE_8, batch);
        float stroke = Math.max(1.5f, 0.24f * badgeRadius);
        float jointX = badgeX - 0.12f * badgeRadius;
        // The two strokes meet at the joint but are shifted 0.35 stroke widths past each other, so
        // they overlap by 0.7 stroke widths and leave no gap at the vertex.
        float overlap = 0.35f * stroke;
        float halfRadius = 0.5f * badgeRadius;
        float startX = badgeX - halfRadius;
        float startY = badgeY - 0.02f * badgeRadius;
        float jointEndX = jointX + overlap;
        float jointY = 0.34f * badgeRadius + badgeY + overlap;
        Color markColor = Palette.PALETTE_20;
        // Each control point equals its own endpoint, so both Bezier calls draw straight segments:
        // first from the start to the joint, then from the joint to the end.
        UiKit.drawBezier(batch, startX, startY, startX, startY, jointEndX, jointY, jointEndX, jointY, stroke,
                markColor, 0f, 0f);
        float jointStartX = jointX - overlap;
        float endX = badgeX + halfRadius;
        float endY = badgeY - badgeRadius * 0.38f;
        UiKit.drawBezier(batch, jointStartX, jointY, jointStartX, jointY, endX, endY, endX, endY, stroke,
                markColor, 0f, 0f);
    }
}

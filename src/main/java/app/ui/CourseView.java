/*
 * A heads-up panel for a country's course tree, plus static helpers for drawing and text. Each
 * instance allocates its rectangles, string tables, colours and layout buffers once and reuses
 * them. The static helpers draw capsules, rings, markers and a check badge, size text chips, and
 * format percents and multipliers. They also build course names and progress lines from
 * InstitutionRules and Localization. The constructor fills every rect slot before calling
 * rebuildLayout, then sets the global transition style and starts hidden.
 */
package app.ui;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.Callbacks.ClickCallback;
import app.editor.Callbacks.ScreenCallback;
import app.editor.UiKit;
import app.effects.Transition;
import app.game.SoundManager;
import app.geom.IntRect;
import app.util.MathUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.game.SoundManager.SoundEffect;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import java.util.Locale;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.editor.Easing;
import app.core.Budget;
import app.core.Layout;
import app.core.Align;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.Analytics.EventCategory;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.game.actions.GovernmentAction;
import app.core.Centering;
import layout.IconLayout;
import render.RenderUtil;
import app.effects.UiEffects;
import app.effects.FadeEffect;
import ru.nortarex.david.cgs.game.GovernmentForm;
import app.editor.EventEditor;
import app.editor.DiplomacyController;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import java.util.ArrayList;

public final class CourseView extends SubPanel {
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
    /*
     * Shows a scrollable popup panel for one course, with a legend of up to eleven entries laid out in
     * one or two right-aligned rows above the content. rebuildLayout compares the current UiDraw
     * screen metrics with copies it stores and only re-runs arrange when they differ. Pointer hit
     * tests read the pointer position from AppSupport and test it against the Rect fields that arrange
     * fills in. open picks a valid course index through a chain of fallbacks, resets scroll and press
     * state, and then shows the panel.
     */

    public static final Color tmpColor = new Color();
    public int mode;

    public int selectedIndex = 0;
    public int focusIndex2 = -1;

    /*
     * Draws and lays out the course screen for institution tracks. It handles icon rows, count badges,
     * progress rings, forked arrows and text split across two lines, and builds localized status and
     * effect strings from InstitutionRules and LanguageManager. Most helpers are static and share the
     * scratch color tmpColor plus UiDraw's fonts, scale and glyph layout. The few instance methods
     * keep per-slot translation caches and reset the selection state when the tab changes. Line-height
     * helpers fall back to density-based estimates while fonts are null, so layout still works before
     * the fonts are loaded.
     */
    public boolean actionPending = false;
    public boolean pressed = false;
    /*
     * Draws the detail panel for one selected course and returns how much vertical space it used. A
     * single pass lays out and paints, top to bottom: the course card (progress track, title, slot
     * pill, description and the right-hand action column with costs), an optional strip for swapping
     * one of two occupied slots, a grid of statistic cells, three skill tiles, and a captioned icon
     * strip. Each block's bottom edge becomes the next block's top. While drawing, the pass saves the
     * hit rectangles of clickable areas in instance fields for other code to use. Every hover test
     * that matches overwrites tooltip, so the last matching area in drawing order sets the tooltip.
     */

    public long focusTime = 0L;
    public int lastFocus = -1;

    /*
     * Handles touch input for a grid of reform cells grouped into six tracks: pressAt records where a
     * press began, and onTouchUp turns a clean tap into a hit test that runs in a fixed priority
     * order. That order is the close card, the selected cell's action button, the track cells, the
     * track's focus button, the two slot-choice buttons, the two focus-slot buttons and the 42 reform
     * cells. Resulting actions leave through dispatchAction. Revoking a reform and setting a focus
     * both need a second tap on the same target within 3 seconds. refreshCell caches each cell's label
     * text and width, keyed on form and font.
     */
    public long animStart = 0L;
    public final Rect cursorRect = new Rect();
    public final Rect cardRect = new Rect();

    /*
     * Lays out and draws the course-goals panel from top to bottom, moving a running rowY down through
     * three blocks: the two focus-slot buttons, a pairing cell that appears only when both slots hold
     * valid tracks, and a summary list of segment modifiers. While drawing, it also records hit areas
     * in buttonRects and hoverRect and assigns tooltip when the pointer is over an element, so the
     * public fields also carry state for input handling. The summary keeps the rounded value of each
     * segment in deltas and its formatted text in cachedTitles, rebuilding the text only when the
     * value changes. The method returns the total height used below the starting y.
     */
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
    public final String[] bodyText = new String[5];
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

 
    /*
     * Renders and handles input for a panel of institution tracks laid out in nine columns.
     * computeLayout reads node flags from InstitutionRules for each column and fills the single reused
     * Layout with the chip size, column offsets and cell sizes. trySetFocus checks what the country
     * can afford and then dispatches a GovernmentAction or plays a denial sound. drawEntry draws one
     * button with hover and press shading, and it sets the shared tooltip field while the panel draws.
     * Rect and Layout are mutable holders that are overwritten in place instead of being reallocated.
     */
   public BitmapFont font;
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
        for (Rect[] rects : new Rect[][] {pairRects, nodeRects, choiceRects, tabRects, columnRects})
            for (int i = 0; i < rects.length; i++)
                rects[i] = new Rect();
        // rebuildLayout is called only after every rect slot exists.
        rebuildLayout();
        transition.type = Transition.TransitionType.RISE;
        setVisible(false);
        cellTexts = new String[cellRects.length][];
    }

    /**
     * Filled capsule: a rectangle of the given width/height with fully rounded
     * ends (radius = height / 2), spanning {@code width} in total.
     */
    public static void drawCapsule(float centreX, float centreY, float width, float height, Color tint, SpriteBatch batch) {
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
            batch.setColor(tint);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, Math.round(left), Math.round(centreY - half),
                    Math.round(inner), Math.round(height));
            batch.setColor(Color.WHITE);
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
    public static void fillCircle(float centreX, float centreY, float radius, float width, Color tint, SpriteBatch batch) {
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
        return MathUtil.clampSize(12, maxControlSize(), scaled);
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

    public static void drawMarker(SpriteBatch batch, boolean outlined, float centreX, float centreY, float radius, Color tint) {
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
            return LanguageManager.get("course_look_chip");
        if (InstitutionRules.isKeystoneNode(countryId, node))
            return LanguageManager.get("course_keystone_chip");
        if (InstitutionRules.isChoiceNode(countryId, node))
            return LanguageManager.get("course_choice_chip");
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
            GlyphLayout glyphLayout = UiKit.glyphLayout;
            glyphLayout.setText(font, text);
            return (int) glyphLayout.width;
        }
        return 0;
    }

    public static String courseName(CountryState state) {
        int count = InstitutionRules.trackCount(state);
        // With no tracks there is no pair to look up, so the "none" name returns straight away.
        if (count == 0)
            return LanguageManager.get("course_name_none");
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
            return LanguageManager.get("course_name_" + InstitutionRules.trackKey(min) + "_"
                    + InstitutionRules.trackKey(max));
        }
        // A single track may sit in either slot, so both slots are scanned and the first valid
        // track names the course.
        if (count == 1) {
            for (int slot = 0; slot < 2; slot++) {
                int track = InstitutionRules.trackAt(slot, state);
                if (InstitutionRules.isTrack(track))
                    return LanguageManager.format("course_name_single", trackName(track));
            }
        }
        // This is reached when two or more tracks do not form a pair, or when the lone track slot
        // is not a valid track.
        return LanguageManager.get("course_name_conflict");
    }

    public static String courseDevLine(int course, CountryState state) {
        int points = InstitutionRules.points(course, state);
        int level = InstitutionRules.level(course, state);
        // The maxed check comes first, so pointsForLevel(level + 1) is never needed beyond the
        // last level.
        if (InstitutionRules.isMaxed(course, state))
            return LanguageManager.get("course_all_points");
        // Progress is shown within the current level. For example, with 160 points at level 2,
        // where level 2 needs 100 and level 3 needs 250, the line shows 60 out of 150.
        int span = InstitutionRules.pointsForLevel(level + 1) - InstitutionRules.pointsForLevel(level);
        return LanguageManager.format("course_dev_line",
                UiKit.formatNumber(points - InstitutionRules.pointsForLevel(level)), UiKit.formatNumber(span));
    }

    /** Bounding box of the first {@code count} non-empty rects, or null if there are none. */
    public static IntRect boundsOf(Rect[] rects, int count) {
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
            return new IntRect(minX, minY, maxX - minX, maxY - minY);
        return null;
    }

    public static String courseProgressText(int course, CountryState state) {
        String line = courseDevLine(course, state);
        // A maxed course gets the complete icon in PALETTE_8 and never a hint line.
        if (InstitutionRules.isMaxed(course, state)) {
            int icon = ImageAssets.checkIcon;
            return IconText.coloredIcon(Palette.PALETTE_8, icon) + line;
        }
        String hint = courseHint(course, state);
        StringBuilder builder = new StringBuilder().append(IconText.icon(ImageAssets.percentIcon)).append(line);
        String suffix;
        // The hint goes on a second line only when courseHint returns text; a null hint adds
        // nothing.
        if (hint != null) {
            int icon = ImageAssets.helpOutlineIcon;
            suffix = "\n" + IconText.coloredIcon(Palette.PALETTE_10, icon) + hint;
        } else {
            suffix = "";
        }
        return builder.append(suffix).toString();
    }

    /** Round badge with a check mark, placed at the lower right of a circle of the given radius. */
    public static void drawCheckBadge(SpriteBatch batch, float centreX, float centreY, float radius) {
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

    // Course screen panel with its drawing, layout and text helpers.
    public final int[] slotFlags = new int[9];
    public int activeSlot = 0;
    public int hoveredIndex = -1;
    public final String[][] cellTexts;
    public int lineCount;
    public int extraCount;
    public String headerText;
    public int cachedWidth;
    public int cachedHeight;
    public final long[] timestamps;
    public final String[] labelCache;
    public final String[] detailCache;
    /**
     * Last raw translation per slot, which localizeCached compares against to decide whether the
     * matching displayTexts entry has to be rebuilt.
     */
    public final String[] translatedTexts;
    public final String[] displayTexts;

    public static void drawDot(float x, float y, float radius, Color color, SpriteBatch batch) {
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

    public static void drawOutlinedCircle(float x, float y, float radius, Color fill, SpriteBatch batch) {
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

    public static int drawIconLabel(int x, int y, int width, int iconIndex, SpriteBatch batch, String label) {
        // Each row is one body line plus scale(6). The icon is at most scale(14) and never taller
        // than the text line, and it is centred vertically in the row.
        int rowHeight = bodyLineHeight() + UiDraw.scale(6);
        int iconSize = Math.min(UiDraw.scale(14), bodyLineHeight());
        int centerY = y + rowHeight / 2;
        LazyTexture icon = LayoutMath.drawWithColor(iconIndex, UiDraw.baseColor, batch, iconIndex);
        icon.drawAtSize(batch, x, centerY - iconSize / 2, iconSize, iconSize);
        batch.setColor(Color.WHITE);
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

    public static void drawCountBadge(SpriteBatch batch, int centerX, int topY, int count) {
        String text = String.valueOf(count);
        int pad = UiDraw.scale(10);
        int lineHeight = bodyLineHeight();
        // The badge radius is at least scale(10) and otherwise half of a body line plus scale(4).
        int radius = Math.max(pad, (UiDraw.scale(4) + lineHeight) / 2);
        int textW = measureTextWidth(UiDraw.bodyFont, text);
        float badgeW = MathUtil.clampSpan(10, textW, radius * 2);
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

    public static void drawProgressRing(float cx, float cy, float radius, float progress, int id, Color prog, SpriteBatch batch) {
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
        batch.setColor(Color.WHITE);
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
    public static void drawArrow(float x, float y, float size, Color color, SpriteBatch batch) {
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

    public static String captions(int track) {
        return headerFor(track);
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
        return MathUtil.clampBounds(10, r, UiDraw.scale(40));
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
            h = MathUtil.clampMinimum(6, Math.round(base * 2f), h);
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

    // Drawing and row layout for course cards: header chip, effect rows, status note and action button.

    public app.editor.ScreenCallback screenHost;

    /*
     * Lays out and draws a course card. The card has a round icon chip with title and step line,
     * wrapped effect rows with optional war or peace badges, a status note and, depending on the block
     * reason, a revoke or adopt button. drawCard runs the same layout arithmetic whether or not it
     * draws, so calling it with focused false only measures the card height. Wrapped label,
     * description and note lines are cached in per-instance arrays keyed on width or text. Between
     * calls the instance keeps hover tooltip text, the button and status rectangles, and the slot
     * whose revoke confirmation is showing.
     */

    public final Rect scrollContent = new Rect();

    public final Rect[] pairRects = new Rect[2];

    public final Rect detailRect = new Rect();

    /**
     * Covers the status note as two small-text lines tall, and is tested against the pointer to
     * decide on a tooltip.
     */
    public final Rect statusRect = new Rect();

    public boolean hovered = false;

    /**
     * Set to the full status note when its second wrapped line was cut off and is hovered;
     * drawCard never clears it.
     */
    public String tooltipText = null;

    /**
     * Scratch colour reused for each effect row's background tint, so no Color is allocated per
     * frame.
     */
    public final Color rowTint = new Color();

    public final Color fadedTextColor = new Color();

    /**
     * Scratch colour shared by the focused card background and, later in the same call, dimmed
     * effect values; each use sets it again before reading.
     */
    public final Color cardTint = new Color();

    public final String[][] cellLines;

    /**
     * Optional per-effect label overrides indexed by effect number; a null entry falls back to
     * getLegendLabel of the effect target.
     */
    public final String[] effectLabels;

    /**
     * Optional per-effect value text; a null entry falls back to the adjusted percentage formatted
     * with a sign.
     */
    public final String[] effectValues;

    /**
     * First wrapped line for each effect label; both line arrays stay null for labels that fit,
     * which drawCard reads as "draw on one line".
     */
    public final String[] labelLine1;

    public final String[] labelLine2;

    /**
     * Wrapped course description, only index 0 used, filled only when the card is a look course at
     * the time the width cache is rebuilt.
     */
    public final String[] descLine1;

    public final String[] descLine2;

    public final String[] noteLine1;

    public final String[] noteLine2;

    /**
     * Status text and wrap width that noteLine1 and noteLine2 were built from; the note is wrapped
     * again only when either changes.
     */
    public String cachedNote;

    public int cachedNoteWidth;

    public int hoverSlot;

    public final int[] slotIds;

    public final Color[] slotColors;

    /**
     * Scratch array for translated course names in prerequisite and rival notes; its length caps
     * how many prerequisites are read.
     */
    public final String[] nameBuffer;

    public final int[] slotIndexes;

    // Lays out one course card and draws it when focused is set; returns the card height.
    public final int drawCard(SpriteBatch batch, CountryState state, int focusSlot, int slot,
                              int left, int top, int width, boolean focused) {
        // Strip is the side margin, a dp(4) edge plus the dp(12) inset, applied on both sides, so
        // the body width bw is width minus twice the strip.
        int inset = UiKit.dp(12);
        int strip = UiKit.dp(4) + inset;
        int bx = left + strip;
        int bw = width - strip * 2;
        // These rule queries fix the card's look: excluded courses are treated as "look" courses,
        // goal nodes as keystones, and blockReason drives the chip colour, status note and button
        // below.
        boolean look = InstitutionRules.isExcluded(focusSlot, slot);
        boolean keystone = InstitutionRules.isGoalNode(focusSlot, slot);
        int revoked = InstitutionRules.blockReason(state, focusSlot, slot);
        int slotted = InstitutionRules.focusSlotOf(focusSlot, state);
        Color accent = Palette.paletTable(focusSlot);

        int nameH = lineHeight();
        int gap = UiKit.dp(2);
        int metaH = bodyLineHeight();
        int header = nameH + gap + metaH;
        // Header block height: title line, a dp(2) gap and a body line, framed by the strip above
        // and below, less dp(4).
        int cardH = strip + header + strip - UiKit.dp(4);

        if (focused) {
            Color panel = UiKit.panelColor;
            // The card fill blends the panel colour toward the accent, 16% on a dark theme and 12%
            // on a light one; the thin line after it underlines the header.
            cardTint.set(panel).lerp(accent, UiKit.isDarkTheme() ? 0.16f : 0.12f);
            UiKit.fillRect(batch, left + UiKit.dp(2), top + UiKit.dp(2), width - UiKit.dp(4),
                cardH - UiKit.dp(2), cardTint);
            UiKit.fillRect(batch, left + UiKit.dp(2), top + cardH - UiKit.dp(1), width - UiKit.dp(4),
                Math.max(1, UiKit.dp(1)), UiKit.lineColor);

            // Round chip with the course icon at the left of the header
            float half = header / 2.0f;
            float cx = bx + half;
            float cy = cardH / 2.0f + top;
            float radius = half - UiKit.dp(2);
            boolean available = revoked == 0;
            Color chip = UiKit.lineColor;
            // Chip colour: the accent when the block reason is 0 or 2, the highlight colour for 1,
            // and the line colour for any other reason.
            if (available || revoked == 2) {
                chip = accent;
            } else if (revoked == 1) {
                chip = Palette.highlightColor;
            }
            // Look chips use the full radius; keystones shrink to 86% to leave room for the outer
            // ring drawn just below, and other chips to 82%.
            float chipR = look ? radius : (keystone ? 0.86f : 0.82f) * radius;
            if (keystone) {
                fillCircle(cx, cy, radius, Math.max(1.2f, UiKit.dpf(1.5f)), chip, batch);
            }
            drawBar(batch, look, cx, cy, chipR, chip);
            // The inner bar is inset by dp(2), scaled by 1.41 for look chips, and filled with the
            // accent only when available; otherwise the panel colour leaves a hollow ring.
            drawBar(batch, look, cx, cy, chipR - UiKit.dp(2) * (look ? 1.41f : 1.0f), available ? accent : panel);
            // The chip icon comes from the course's first effect target, or -1 when it has no
            // effects.
            int iconId = Palette.regimeLabelIdForIndex(InstitutionRules.effectCount(focusSlot, slot) > 0
                ? InstitutionRules.effectTarget(focusSlot, slot, 0) : -1);
            int iconSize = Math.round(chipR * 1.1f);
            LazyTexture chipIcon = Easing.tinted(iconId, available ? Palette.onAccentColor
                : revoked == 1 ? Palette.highlightColor : revoked == 2 ? accent : UiKit.iconColor, batch, iconId);
            float iconHalf = iconSize / 2.0f;
            chipIcon.draw(batch, Math.round(cx - iconHalf), Math.round(cy - iconHalf), iconSize, iconSize);
            batch.setColor(Color.WHITE);

            int textX = UiKit.dp(12) + (bx + header);
            int right = bx + bw;
            int textW = right - textX;
            int lineH = lineHeight();
            // Centres the title line, a dp(2) gap and the step line vertically within the header
            // height.
            int textY = (cardH - (bodyLineHeight() + UiKit.dp(2) + lineH)) / 2 + top;
            String tag = chipLabel(focusSlot, slot);
            int tagSpace;
            if (tag != null) {
                int tagW = measureTextWidth(UiKit.smallFont, tag) + UiKit.dp(12);
                int tagH = baseSpacing();
                int tagX = right - tagW;
                int tagY = (lineHeight() - tagH) / 2 + textY;
                Color tagColor = Palette.highlightColor;
                UiKit.fillFramedRect(batch, tagX, tagY, tagW, tagH, panel, tagColor, UiKit.dp(1));
                UiKit.drawSmallText(UiKit.dp(6) + tagX, UiKit.centerTextY(UiKit.smallFont, tagY, tagH),
                    tagColor, batch, tag);
                // When a tag chip is shown, its width plus dp(8) is taken from the title's width
                // so the elided title never runs under the tag.
                tagSpace = UiKit.dp(8) + tagW;
            } else {
                tagSpace = 0;
            }
            String title = elideText(textW - tagSpace, UiKit.bodyFont,
                LanguageManager.translate(InstitutionRules.reformKey(focusSlot, slot)));
            UiKit.drawTitleText(textX, textY, UiKit.textColor, batch, title);
            // The step line names the branch, one per 14 slots, so slot 17 falls in branch 1, and
            // shows the 0-based step index plus one out of 9.
            String step = LanguageManager.format("course_reform_step",
                LanguageManager.translate(InstitutionRules.branchKey(focusSlot, slot / 14)),
                InstitutionRules.stepIndex(focusSlot, slot) + 1, 9);
            String stepText = fitText(textW, UiKit.smallFont, step);
            int stepY = lineHeight() + textY;
            UiKit.drawSmallText(textX, UiKit.dp(2) + stepY, UiKit.mutedTextColor, batch, stepText);
        }

        int fillerH = MathUtil.stack(10, cardH, top);
        int swatchSize = Math.min(UiKit.dp(18), lineHeight());
        // The wrap width is never narrower than the width of "+100%", so a label can't be squeezed
        // below the space a value needs.
        int condW = measureTextWidth(UiKit.bodyFont, "+100%");
        int descX = UiKit.dp(10) + (bx + swatchSize);
        int wrapWidth = MathUtil.atLeast(16, bw - swatchSize - UiKit.dp(10), condW);
        // The wrap cache is rebuilt only when the body width changes; labels that fit within
        // wrapWidth keep both lines null and are later drawn on one line with fitText.
        if (cachedWidth != bw) {
            cachedWidth = bw;
            for (int r = 0; r < effectLabels.length; r++) {
                labelLine1[r] = null;
                labelLine2[r] = null;
                if (effectLabels[r] != null && measureTextWidth(UiKit.bodyFont, effectLabels[r]) > wrapWidth) {
                    wrapText(UiKit.bodyFont, effectLabels[r], wrapWidth, false, labelLine1, labelLine2, r);
                }
            }
            descLine1[0] = null;
            descLine2[0] = null;
            if (look) {
                String note = LanguageManager.translate(InstitutionRules.reformKey(focusSlot, slot) + "_desc");
                wrapText(UiKit.smallFont, note, bw, false, descLine1, descLine2, 0);
            }
        }
        // For look cards the description takes one or two small lines, and the y cursor advances
        // by that height even when not drawing, so the measured height matches the drawn one.
        if (look) {
            if (focused) {
                if (descLine1[0] != null) {
                    UiKit.drawSmallText(bx, fillerH, UiKit.textColor, batch,
                         descLine1[0]);
                }
                if (descLine2[0] != null) {
                    UiKit.drawSmallText(bx, bodyLineHeight() + fillerH, UiKit.textColor, batch,
                         descLine2[0]);
                }
            }
            fillerH = MathUtil.stack(10,
                bodyLineHeight() * (descLine2[0] != null ? 2 : 1), fillerH);
        }

        boolean wartime = InstitutionRules.isAtWar(state);
        int effects = InstitutionRules.effectCount(focusSlot, slot);
        int rowH = Math.max(lineHeight(), swatchSize);
        int sliderW = baseSpacing();
        for (int ei = 0; ei < effects; ei++) {
            int key = InstitutionRules.effectTarget(focusSlot, slot, ei);
            int pct = InstitutionRules.effectValue(focusSlot, slot, ei);
            // The flag table reserves four entries per course and 42 courses per focus slot; for
            // example focusSlot 1, slot 3 and effect 2 read index (45 << 2) + 2 = 182. Flag 1
            // marks a war-only effect and 2 a peace-only effect.
            int cond = InstitutionRules.effectFlags[((focusSlot * 42 + slot) << 2) + ei];
            String condKey = cond == 1 ? "course_cond_war"
                : cond == 2 ? "course_cond_peace" : null;
            String condLabel = condKey != null ? LanguageManager.translate(condKey) : null;
            boolean wrappedCond = labelLine2[ei] != null;
            // Row span is one row, plus a body line when the label wrapped, plus a badge of
            // baseSpacing height and a dp(3) gap when there is a condition. For example, with rowH
            // 20, a wrapped label and a 16-pixel badge the span is 20+20+3+16 before dp scaling.
            int valueOffset = wrappedCond ? lineHeight() + rowH : rowH;
            int rowSpan = valueOffset + (condLabel != null ? UiKit.dp(3) + sliderW : 0);
            if (focused) {
                // A condition that does not match the current war state dims the row
                boolean active = cond == 0 || (cond == 1) == wartime;
                Color hue = pct >= 0 ? Palette.positiveColor : Palette.negativeColor;
                // The tint alpha is 0.08 on dark and 0.06 on light themes, halved for inactive
                // rows; for example 0.06 becomes 0.03.
                rowTint.set(hue.r, hue.g, hue.b, (UiKit.isDarkTheme() ? 0.08f : 0.06f) * (active ? 1f : 0.5f));
                UiKit.fillRect(batch, bx - UiKit.dp(6), fillerH - UiKit.dp(3), UiKit.dp(12) + bw,
                    UiKit.dp(6) + rowSpan, rowTint);

                int icon = Palette.regimeLabelIdForIndex(key);
                batch.setColor(UiKit.iconTint(icon, hue, active ? 1f : 0.55f));
                ImageManager.getImage(icon).draw(
                    batch, bx, app.core.Layout.centered(rowH, swatchSize, 2, fillerH), swatchSize, swatchSize);
                Color white = Color.WHITE;
                batch.setColor(white);

                Color text = UiKit.textColor;
                // Inactive rows draw text at 60% of the text alpha through a scratch colour, and
                // the value below does the same with cardTint.
                Color textC = active ? text : fadedTextColor.set(text.r, text.g, text.b, text.a * 0.6f);
                int rowTextY = UiKit.centerTextY(UiKit.bodyFont, fillerH, rowH);
                if (wrappedCond) {
                    UiKit.drawBodyText(descX, rowTextY, textC, batch, labelLine1[ei]);
                    UiKit.drawBodyText(descX, lineHeight() + rowTextY, textC, batch, labelLine2[ei]);
                } else {
                    String plate = effectLabels[ei];
                    if (plate == null) plate = getLegendLabel(key);
                    UiKit.drawBodyText(descX, rowTextY, textC, batch,
                         fitText(wrapWidth, UiKit.bodyFont, plate));
                }
                String magnitude = effectValues[ei] != null
                    ? effectValues[ei] : formatSignedPercent(InstitutionRules.adjustValue(key, pct));
                Color valueC = active ? hue : cardTint.set(hue.r, hue.g, hue.b, hue.a * 0.6f);
                UiKit.drawTextRight(batch, UiKit.bodyFont, magnitude, bx + bw, rowTextY, valueC);

                if (condLabel != null) {
                    int condGlyph = cond == 1 ? ImageAssets.warIcon
                        : cond == 2 ? ImageAssets.diploTruceIcon : -1;
                    // With a war or peace glyph, the text in the badge starts after the glyph plus
                    // a dp(4) gap; without one it starts after the dp(6) padding only.
                    int condInset = UiKit.dp(6) + (condGlyph >= 0 ? sliderW - UiKit.dp(6) + UiKit.dp(4) : 0);
                    int condTextW = measureTextWidth(UiKit.smallFont, condLabel);
                    int badgeW = condInset + condTextW + UiKit.dp(6);
                    int badgeY = fillerH + valueOffset + UiKit.dp(3);
                    UiKit.fillFramedRect(batch, descX, badgeY, badgeW, sliderW,
                        active ? UiKit.badgeColor : UiKit.badgeDimColor,
                        active ? UiKit.mutedTextColor : UiKit.lineColor, UiKit.dp(1));
                    int tx = UiKit.dp(6) + descX;
                    if (condGlyph >= 0) {
                        int ig = sliderW - UiKit.dp(6);
                        Color ic = active ? text : UiKit.mutedTextColor;
                        Easing.tinted(condGlyph, ic, batch, condGlyph)
                                .draw(batch, tx, UiKit.dp(3) + badgeY, ig, ig);
                        tx = app.core.Layout.afterIcon(4, ig, tx, white, batch);
                    }
                    UiKit.drawSmallText(tx, UiKit.centerTextY(UiKit.smallFont, badgeY, sliderW),
                         active ? text : UiKit.mutedTextColor, batch, condLabel);
                }
            }
            // The y cursor advances on every effect, drawn or not, so a measuring pass returns the
            // same height as a drawing pass.
            fillerH = MathUtil.stack(8, rowSpan, fillerH);
        }

        int stateY = UiKit.dp(2) + fillerH;
        Color status = UiKit.mutedTextColor;
        String stateText = null;
        int stateIcon = -1;
        boolean stateDot = false;
        // Picks the status note, its colour and its marker from the block reason. Each case also
        // sets an icon, or, for conflicts, a ring dot.
        switch (revoked) {
            case 0:
                stateIcon = ImageAssets.constructionIcon;
                // An adopted course that canRemove refuses gets only the "held" note; the button
                // switch below checks the same condition and leaves out the revoke button.
                if (InstitutionRules.isAdopted(state, focusSlot, slot)
                    && !InstitutionRules.canRemove(focusSlot,
                        InstitutionRules.getTrackTree(focusSlot, state), slot)) {
                    stateText = LanguageManager.translate("course_revoke_held");
                    break;
                }
                if (slotted >= 0) {
                    stateText = LanguageManager.translate("course_reform_active");
                    status = Palette.positiveColor;
                    break;
                }
                if (look) {
                    stateText = LanguageManager.format("course_look_dormant", courseLabel(focusSlot));
                    status = Palette.highlightColor;
                    break;
                }
                // Without a tracked country the dormant note shows 50%; otherwise it shows the
                // synergy of both focus slots under the current war state, rounded to a whole
                // percent.
                float theta = 0.50f;
                if (InstitutionRules.isTrackedCountry(state)) {
                    theta = InstitutionRules.synergyValue(state, state.focusSlot0,
                        state.focusSlot1, InstitutionRules.isAtWar(state));
                }
                int pct = Math.round(theta * 100f);
                stateText = LanguageManager.format("course_reform_dormant", pct);
                status = Palette.highlightColor;
                break;
            case 2: {
                String detail = getCourseStatusText(focusSlot, state);
                stateText = LanguageManager.translate("course_reform_need_point")
                    + (detail != null ? " \u00b7 ".concat(detail) : "");
                stateIcon = ImageAssets.dotIcon;
                break;
            }
            case 3: {
                String[] names = nameBuffer;
                int shown = 0;
                // Reads prerequisite bits from lowest to highest; bun &= bun - 1 clears the lowest
                // set bit each time. For example, mask 0b1010 names course 1 and then course 3.
                // With no bits set, no note is shown.
                long bun = InstitutionRules.prereqMask(focusSlot, slot);
                while (bun != 0 && shown < names.length) {
                    int prev = Long.numberOfTrailingZeros(bun);
                    names[shown++] = LanguageManager.translate(
                         InstitutionRules.reformKey(focusSlot, prev));
                    bun &= bun - 1;
                }
                // Three or more prerequisites name only the first three found; fewer pick the
                // two-name or one-name message.
                if (shown >= 3) stateText = LanguageManager.format("course_reform_need_any",
                    names[0], names[1], names[2]);
                else if (shown == 2) stateText = LanguageManager.format("course_reform_need_either", names[0], names[1]);
                else if (shown == 1) stateText = LanguageManager.format("course_reform_need", names[0]);
                stateIcon = ImageAssets.lockIcon;
                break;
            }
            case 4:
                stateText = LanguageManager.format("course_look_taken",
                    LanguageManager.translate(InstitutionRules.reformKey(focusSlot,
                        InstitutionRules.takenLook(focusSlot, state))));
                status = Palette.negativeColor;
                stateIcon = ImageAssets.lockIcon;
                break;
            case 5: {
                // The note is left out when nextChoice returns a negative index; the colour and
                // lock icon are still set.
                int taken = InstitutionRules.nextChoice(focusSlot,
                    InstitutionRules.getTrackTree(focusSlot, state), slot);
                if (taken >= 0) stateText = LanguageManager.format("course_choice_taken",
                    LanguageManager.translate(InstitutionRules.reformKey(focusSlot, taken)));
                status = Palette.negativeColor;
                stateIcon = ImageAssets.lockIcon;
                break;
            }
            default:
                if (InstitutionRules.hasConflictMask(focusSlot, slot)) {
                    // Name up to two rival courses, leaving this one out
                    long rivals = InstitutionRules.conflictMask(focusSlot, slot)
                        & ~(1L << slot);
                    int shown = 0;
                    String[] names = nameBuffer;
                    while (rivals != 0 && shown < 2) {
                        int prev = Long.numberOfTrailingZeros(rivals);
                        names[shown++] = LanguageManager.translate(
                             InstitutionRules.reformKey(focusSlot, prev));
                        rivals &= rivals - 1;
                    }
                    stateText = shown >= 2
                        ? LanguageManager.format("course_choice_note2", names[0], names[1])
                        : LanguageManager.format("course_choice_note", names[0]);
                    status = Palette.highlightColor;
                    stateDot = true;
                } else if (look) {
                    stateText = LanguageManager.translate("course_look_note");
                    status = Palette.highlightColor;
                    stateIcon = ImageAssets.visibilityIcon;
                } else if (keystone) {
                    stateText = LanguageManager.translate("course_keystone_note");
                    status = Palette.highlightColor;
                    stateIcon = ImageAssets.workspacePremiumIcon;
                }
                break;
        }
        if (stateText != null) {
            // The note icon is at most dp(16) and no taller than a body line; the note wraps into
            // what is left of the body width after the icon and a dp(8) gap.
            int iSize = Math.min(UiKit.dp(16), bodyLineHeight());
            int stateWrapW = bw - iSize - UiKit.dp(8);
            // The note is wrapped again only when its text or width changed. The tooltip check
            // below reads noteLine2, so it relies on this wrap.
            if (!stateText.equals(cachedNote) || cachedNoteWidth != stateWrapW) {
                cachedNote = stateText;
                cachedNoteWidth = stateWrapW;
                wrapText(UiKit.smallFont, stateText, stateWrapW, false, noteLine1, noteLine2, 0);
            }
            if (focused) {
                if (stateDot) {
                    drawRingMark(iSize / 2f + bx, bodyLineHeight() / 2f + stateY,
                        iSize * 0.5f, status, batch);
                } else if (stateIcon >= 0) {
                    Easing.tinted(stateIcon, status, batch, stateIcon)
                            .draw(batch, bx, (bodyLineHeight() - iSize) / 2 + stateY,
                                iSize, iSize);
                    batch.setColor(Color.WHITE);
                }
                int ty = UiKit.centerTextY(UiKit.smallFont, stateY, bodyLineHeight());
                if (noteLine1[0] != null) {
                    UiKit.drawSmallText(UiKit.dp(8) + (bx + iSize), ty, status, batch,
                         noteLine1[0]);
                }
                if (noteLine2[0] != null) {
                    UiKit.drawSmallText(UiKit.dp(8) + (bx + iSize), bodyLineHeight() + ty, status, batch,
                         noteLine2[0]);
                }
                statusRect.set(bx, stateY, bw, bodyLineHeight() * 2);
                // A cut-off note shows in full as a tooltip while hovered
                if (noteLine2[0] != null && noteLine2[0].endsWith("...")
                        && statusRect.contains(Budget.volatileCounterI, Budget.volatileCounterJ)) {
                    tooltipText = stateText;
                }
            }
            // The cursor advances by one or two note lines plus spacing. When there is no note
            // stateY stays put, and the button lands right after the effects.
            stateY = MathUtil.stack(10,
                bodyLineHeight() * (noteLine2[0] != null ? 2 : 1), stateY);
        }

        int btnH = randomOffset();
        int anchorY;
        switch (revoked) {
            case 0:
                if (InstitutionRules.isAdopted(state, focusSlot, slot)
                    && !InstitutionRules.canRemove(focusSlot,
                        InstitutionRules.getTrackTree(focusSlot, state), slot)) {
                    // No button is laid out, so the card ends dp(6) above the cursor, the same as
                    // the default case.
                    anchorY = stateY - UiKit.dp(6);
                    break;
                }
                // Revoking costs half the upkeep but at least 20 points, and half the gold cost
                // but at least 500; for example upkeep 30 gives 20 and gold 1600 gives 800. Both
                // amounts must be met for the action to be enabled.
                long ideaCost = Math.max(20L, InstitutionRules.upkeepCost(focusSlot, state) / 2L);
                long warrant = Math.max(500L, InstitutionRules.goldCost(focusSlot, state) / 2L);
                boolean affordable = state.getDiplomacyPoints() >= ideaCost
                    && state.getGold() >= warrant;
                if (focused) {
                    actionButton.set(bx, stateY, bw, btnH);
                    // The first press is expected to set lastFocus to this slot, so the next draw
                    // shows the danger-coloured confirm entry, disabled with a reason when
                    // unaffordable.
                    if (lastFocus == slot) {
                        drawEntry(batch, actionButton,
                             LanguageManager.translate("course_btn_revoke_confirm"),
                            UiKit.dangerColor, affordable,
                            affordable ? null
                                : LanguageManager.translate("focus_cant_afford"));
                    } else {
                        drawButton(batch, actionButton,
                             LanguageManager.translate("course_btn_revoke"));
                    }
                }
                anchorY = MathUtil.stack(5, btnH, stateY);
                if (focused) {
                    String cost = LanguageManager.format("course_revoke_price",
                        UiKit.formatNumber(ideaCost),
                        UiKit.formatNumber(warrant));
                    String txt = fitText(bw, UiKit.smallFont, cost);
                    UiKit.drawSmallText(bx, anchorY,
                         affordable ? UiKit.mutedTextColor : Palette.negativeColor, batch, txt);
                }
                // The price line is counted into the height even when not drawn, so measured and
                // drawn heights stay equal.
                anchorY += bodyLineHeight();
                break;
            case 1:
            case 2:
                if (focused) {
                    actionButton.set(bx, stateY, bw, btnH);
                    // Both reasons 1 and 2 show an adopt button, but it is enabled only for reason
                    // 1; reason 2 shows the missing-point message as its disabled reason.
                    boolean freeAdopt = revoked == 1;
                    drawEntry(batch, actionButton, LanguageManager.translate(
                        look ? "course_btn_adopt_look" : "course_btn_adopt"),
                        UiKit.accentColor, freeAdopt,
                        freeAdopt ? null : LanguageManager.translate("course_reform_need_point"));
                }
                anchorY = stateY + btnH;
                break;
            default:
                anchorY = stateY - UiKit.dp(6);
                break;
        }
        // The returned height runs from top to the last laid-out element plus the bottom strip, so
        // the caller can stack the next card at top plus this value.
        return anchorY + strip - top;
    }
   public final Rect selectedCard = new Rect();
   public final Rect secondaryButton = new Rect();
   public String hoverLabel;

   /**
    * Does nothing when focus is negative or the track is invalid. Costs are compared with >=, so
    * holding exactly the required diplomacy and gold is enough.
    */
   public final void trySetFocus(CountryState country, int track, int focus) {
      if (focus >= 0 && InstitutionRules.isValidTrack(track)) {
         long diplomacyCost = InstitutionRules.upkeepCost(track, country);
         long goldCost = InstitutionRules.goldCost(track, country);
         if (InstitutionRules.isFormAllowed(country.currentForm, track) && country.getDiplomacyPoints() >= diplomacyCost && country.getGold() >= goldCost) {
            this.actionPending = false;
            GameState game = GameState.current;
            // The action is stamped with turn 0 when no game is current.
            dispatchAction(new GovernmentAction(game != null ? game.day : 0, country.getName(), GovernmentAction.ActionType.SET_FOCUS, focus, track));
         } else {
            postEvent(app.audio.SoundPlayer.SoundEffect.DENIED);
         }
      }

   }

   /**
    * The lower bound is checked last, so a negative maxScroll still leaves the offset at 0. For
    * example, with maxScroll -5 and offset 10, the offset becomes -5 and then 0.
    */
   public final void clampScroll() {
      if (this.scrollOffset > this.maxScroll) {
         this.scrollOffset = this.maxScroll;
      }

      if (this.scrollOffset < 0.0F) {
         this.scrollOffset = 0.0F;
      }

   }

   public final void resetFocus() {
      this.focusIndex2 = -1;
      this.focusIndex = -1;
      this.lastFocus = -1;
   }

   /**
    * Always returns and mutates this.layout, so callers share one instance. columnOffsets[9]
    * receives the total width of all nine columns.
    */
   public final Layout computeLayout(int track, int screenWidth, int availableWidth) {
      Layout layout = this.layout;

      // Per column: bit 1 excluded node, bit 2 goal node, bit 4 conflicting node
      for(int column = 0; column < 9; ++column) {
         int flags = 0;

         for(int node = 0; node < 42; ++node) {
            if (InstitutionRules.nodeTarget(track, node) == column) {
               if (InstitutionRules.isExcluded(track, node)) {
                  flags |= 1;
               }

               if (InstitutionRules.isGoalNode(track, node)) {
                  flags |= 2;
               }

               if (InstitutionRules.hasConflictMask(track, node)) {
                  flags |= 4;
               }
            }
         }

         layout.cellFlags[column] = flags;
      }

      int minSize = UiDraw.scale(14);
      int smallest = MathUtil.scaleAtLeast(baseSize(), 0.95F, minSize);
      // The screen-based size is capped at the larger of scale(24) and smallest, and it never
      // drops below smallest. For example, a width of 500 gives round(30), which is then clamped.
      int size = Math.max(smallest, Math.min(Math.max(UiDraw.scale(24), smallest), Math.round((float)screenWidth * 0.06F)));
      int available;
      if (availableWidth > 0) {
         available = availableWidth - reservedWidth() - UiDraw.scale(6);
      } else {
         available = 0;
      }

      // When no width is known, the chip size is held to at most the larger of smallest and
      // scale(20) instead of being fitted.
      if (available > 0) {
         // Shrink the chips until all columns fit into the available width
         for(; size > smallest; --size) {
            int fitted = 0;

            for(int column = 0; column < 9; ++column) {
               fitted += computeChipSize(size, column, layout.cellFlags[column]);
            }

            if (fitted <= available) {
               break;
            }
         }
      } else {
         size = Math.min(size, Math.max(smallest, UiDraw.scale(20)));
      }

      layout.count = size;
      int total = 0;

      for(int column = 0; column < 9; ++column) {
         total += computeChipSize(size, column, layout.cellFlags[column]);
      }

      float stretch;
      // Spare width widens the columns by up to 35%. For example, available 900 and total 600 give
      // 1.5, which is capped at 1.35.
      if (available > total) {
         stretch = Math.min(1.35F, (float)available / (float)total);
      } else {
         stretch = 1.0F;
      }

      int offset = 0;

      for(int column = 0; column < 9; ++column) {
         int flags = layout.cellFlags[column];
         int width = computeChipSize(size, column, flags);
         int stretched = Math.round((float)width * stretch);
         layout.columnOffsets[column] = offset;
         // The cell size adds the row height, the extra width from stretching and the running
         // offset. It then adds padding (scale 7 for goal columns, scale 3 otherwise) and an icon
         // size that is larger for excluded (×1.34) and goal (×1.12) columns.
         int cellSize = computeRowHeight(column, flags) + (stretched - width + offset);
         cellSize = UiDraw.scale((flags & 2) != 0 ? 7 : 3) + cellSize;
         float iconSize;
         if ((flags & 1) != 0) {
            iconSize = (float)size * 1.34F;
         } else if ((flags & 2) == 0) {
            iconSize = (float)size;
         } else {
            iconSize = (float)size * 1.12F;
         }

         layout.cellSizes[column] = Math.round(iconSize) + cellSize;
         offset += stretched;
      }

      layout.columnOffsets[9] = offset;
      return layout;
   }

   /**
    * Guarded by visible, so repeated calls run the callback and send the tutorial click only once.
    */
   public final void close() {
      if (this.visible) {
         this.setVisible(false);
         if (this.callback != null) {
            this.callback.run();
         }

         TutorialManager.getInstance().onClickEvent("course_close", EventCategory.CLICK_UI);
      }

   }

   public final void drawEntry(SpriteBatch batch, Rect area, String label, Color color, boolean enabled, String entryTooltip) {
      boolean hovered;
      if (enabled && this.hitsArea(area)) {
         hovered = true;
      } else {
         hovered = false;
      }

      boolean pressed;
      // A press needs a hovered, enabled entry, downX of at least 0, and the point
      // (downX, pressedIndex) inside the area. It also needs changed to be false. A pressed
      // entry is drawn scale(2) lower.
      if (hovered && this.downX >= 0 && area.contains(this.downX, this.pressedIndex) && !this.changed) {
         pressed = true;
      } else {
         pressed = false;
      }

      int pressOffset;
      if (pressed) {
         pressOffset = UiDraw.scale(2);
      } else {
         pressOffset = 0;
      }

      Color frameColor;
      if (enabled) {
         frameColor = color;
      } else {
         frameColor = UiDraw.disabledColor;
      }

      UiDraw.drawPanel(batch, area.x, area.y + pressOffset, area.width, area.height, frameColor, UiDraw.outlineColor, UiDraw.scale(2));
      UiDraw.drawFrame(enabled ? 1.0F : 0.5F, area.x, area.y + pressOffset, area.width, area.height, UiDraw.scale(2), frameColor, batch);
      if (hovered) {
         float shade;
         if (pressed) {
            shade = 0.18F;
         } else {
            shade = 0.1F;
         }

         // The overlay is black at 0.1 alpha when hovered and 0.18 when pressed. It is inset by
         // scale(2) so the frame stays visible, and the color is reset to white afterward.
         batch.setColor(0.0F, 0.0F, 0.0F, shade);
         ImageManager.getImage(ImageAssets.pixelImage).draw(batch, area.x + UiDraw.scale(2), area.y + pressOffset + UiDraw.scale(2), area.width - UiDraw.scale(4), area.height - UiDraw.scale(4));
         batch.setColor(Color.WHITE);
      }

      Color textColor = UiDraw.textColor;
      if (!enabled) {
         this.fillColor.set(textColor.r, textColor.g, textColor.b, textColor.a * 0.55F);
         textColor = this.fillColor;
      }

      UiDraw.drawCenteredText(batch, label, area.x + area.width / 2, Align.center(area.height, 2, area.y, pressOffset), area.width - UiDraw.scale(16), textColor);
      // hitsArea is checked again without the enabled test, so disabled entries still show their
      // tooltip.
      if (entryTooltip != null && this.hitsArea(area)) {
         this.tooltip = entryTooltip;
      }

   }
    public int scrollPos = 0;

    // Hover target shared by the pairing cell and the summary rows.
    public final Rect hoverRect = new Rect();
    public int dragIndex = -1;
    public int hoverPick = -1;
    public final int[][] cellHeights2;
    public int captionCount;
    public int labelCount;
    public int nameCount;
    public int hoverColumn;
    public int pressedColumn;
    public int selectedColumn;
    /**
     * Reused buffer for the overflow tooltip; it is cleared with setLength(0) before each use, so
     * its contents last only until the next draw.
     */
    public final StringBuilder scratchBuilder;

    /**
     * Draws the course goals: the two focus slots, the pairing cell below them and the
     * summary of segment modifiers. Returns the height used.
     */
    public final int drawCourseGoals(int x, int y, int w, int panelH, SpriteBatch batch, CountryState state) {
        // drawIconRow returns the y below the title row; the 8dp added to it becomes the top of
        // the first slot.
        int rowY = drawIconRow(x, y, w, ImageAssets.accountBalanceIcon, batch,
                LanguageManager.translate("course_goals_title")) + UiKit.dp(8);

        for (int slot = 0; slot < 2; slot++) {
            int pad = UiKit.dp(12);
            // The body is at least 40dp tall, plus 12dp padding above and below, so a short text
            // block gives bh = 40 + 24 = 64dp.
            int bh = Math.max(textHeight() + rowGap() + UiKit.dp(4), UiKit.dp(40)) + 2 * pad;
            int insetX = UiKit.dp(12);
            int seg = InstitutionRules.getFocusSlot(slot, state);
            Rect r = buttonRects[slot];
            // The hit area is rewritten every frame before the hover test, so it always matches
            // what is drawn; each buttonRects element must already exist.
            r.set(x, rowY, w, bh);

            // With bh=64, insetX=12 and dp(1)=1: radius = (64-24)/2 - 5 = 15, cx = x+12+4+15+5 =
            // x+36, and txtX = x+36+15+5+12 = x+68.
            float radius = (bh - 2 * insetX) / 2f - UiKit.dp(5);
            float cx = x + insetX + UiKit.dp(4) + radius + UiKit.dp(5);
            float cy = rowY + bh / 2f;
            int txtX = Math.round(cx + radius + UiKit.dp(5)) + UiKit.dp(12);

            // An empty slot gets a dashed frame, a ring with a plus sign and a free label with a
            // hint, then continue skips all the track-specific drawing.
            if (!InstitutionRules.isValidTrack(seg)) {
                boolean hovered = isPointInArea(r);
                UiKit.fillRect(batch, x, rowY, w, bh, hovered ? UiKit.selectedFill : UiKit.idleFill);
                {
                    // Dashed border around the empty slot.
                    int dt = Math.max(1, UiKit.dp(2));
                    int dash = UiKit.dp(9), gap = UiKit.dp(6), pitch = dash + gap;
                    Color dc = Palette.PALETTE_10;
                    // Dashes step by pitch (9dp dash plus 6dp gap); min trims the last dash so it
                    // stops at the edge, so with w=95 the dash at 90 is 5 long.
                    for (int dx = 0; dx < w; dx += pitch) {
                        int len = Math.min(dash, w - dx);
                        UiKit.fillRect(batch, x + dx, rowY, len, dt, dc); // top
                        UiKit.fillRect(batch, x + dx, rowY + bh - dt, len, dt, dc); // bottom
                    }
                    // Vertical dashes use the same pitch; the right edge is drawn at x + w - dt so
                    // the border stays inside the rectangle.
                    for (int dy = 0; dy < bh; dy += pitch) {
                        int len = Math.min(dash, bh - dy);
                        UiKit.fillRect(batch, x, rowY + dy, dt, len, dc); // left
                        UiKit.fillRect(batch, x + w - dt, rowY + dy, dt, len, dc); // right
                    }
                }
                float radius2 = radius + UiKit.dp(1);
                float lw = Math.max(1.5f, UiKit.scaleLine(2f));
                Color gc = Palette.PALETTE_10;
                fillCircle(cx, cy, radius2, lw, gc, batch);
                // Draw a '+' shape.
                int ex = Math.max(2, UiKit.dp(2));
                // Each arm reaches 45% of the radius from the centre, so radius 15 gives half =
                // round(6.75) = 7 and a 14px cross; ex/2 centres the bar thickness, which is at
                // least 2.
                int half = Math.round(radius * 0.9f / 2f);
                UiKit.fillRect(batch, Math.round(cx) - half, Math.round(cy) - ex / 2, half * 2, ex, gc);
                UiKit.fillRect(batch, Math.round(cx) - ex / 2, Math.round(cy) - half, ex, half * 2, gc);
                int textX2 = MathUtil.fitWidth(x, w, insetX, txtX);
                int bodyH = textHeight() + rowGap() + UiKit.dp(4);
                // Vertically centres the two-line block of label plus hint inside the button.
                int by = rowY + (bh - bodyH) / 2;
                UiKit.drawLabel(txtX, by, gc, batch, ellipsizeText(textX2, UiKit.bodyFont, LanguageManager.translate("course_goal_free")));
                String fw = wrapText(textX2, UiKit.smallFont, LanguageManager.translate("course_goal_free_hint"));
                UiKit.drawHint(txtX, by + rowGap() + UiKit.dp(4), UiKit.hintColor, batch, fw);
                // Tooltip is only assigned here and never reset by this method.
                if (hovered) tooltip = LanguageManager.translate("course_goal_free_hint");

                // Advances past the button plus an 8dp gap, the same step the filled branch takes
                // at its end.
                rowY += bh + UiKit.dp(8);
                continue;
            }
            Color segColor = Palette.paletTeColor(seg);
            boolean on = seg == selectedIndex;
            // hovered excludes the selected slot, so it keeps its normal fill under the pointer.
            boolean hovered = !on && isPointInArea(r);
            UiKit.drawFramedRect(batch, x, rowY, w, bh, hovered ? UiKit.selectedFill : UiKit.idleFill, on ? segColor : UiKit.defaultBorder, on ? UiKit.dp(2) : UiKit.dp(1));
            // A 4dp strip in the segment colour along the left edge.
            UiKit.fillRect(batch, x, rowY, UiKit.dp(4), bh, segColor);

            // While a ramp runs the token shows its progress, otherwise the XP progress.
            int ramp = InstitutionRules.getFocusRamp(slot, state);
            // During a ramp the token fills by the ramp factor and is tinted PALETTE_10; otherwise
            // it shows XP progress in the segment colour.
            float fill = (ramp > 0) ? InstitutionRules.rampFactor(ramp)
                    : InstitutionRules.xpProgress(seg, InstitutionRules.getTrackXp(seg, state));
            drawTokenIcon(cx, cy, radius, fill, seg, ramp > 0 ? Palette.PALETTE_10 : segColor, batch);
            // Available points take priority: the completion badge appears only when no points are
            // pending.
            int stake = InstitutionRules.pointsAvailable(seg, state);
            if (stake > 0) {
                drawPips(batch, Math.round(cx + radius + UiKit.dp(4)),
                        Math.round(cy - radius - UiKit.dp(4)), stake);
            } else if (InstitutionRules.isTrackComplete(seg, state)) {
                drawBadgeIcon(batch, cx, cy, radius);
            }
            // Headline = the track multiplier.
            float mul = InstitutionRules.trackMultiplier(seg, state);
            // The headline shows mul - 1 as a percentage, so a multiplier of 1.25 is formatted
            // from 0.25.
            String head = formatFractionPercent(mul - 1f);
            int rightEdge = x + w - insetX;
            // Fall back to the body font when the header font leaves too little room for the name.
            BitmapFont nameFont = UiKit.headerFont != null ? UiKit.headerFont : UiKit.bodyFont;
            // Switches to the body font when the clamped space to the left of the header-font
            // headline is narrower than the full track label.
            if (MathUtil.clampPos(12, rightEdge - measureTextWidth(nameFont, head), txtX) < measureTextWidth(UiKit.bodyFont, trackLabel(seg)))
                nameFont = UiKit.bodyFont;
            // Width is measured after the font is chosen, so right alignment and nameLimit use the
            // font that is actually drawn.
            int headW = UiKit.textWidth(nameFont, head);
            int rowBlockH = textHeight() + rowGap() + UiKit.dp(4);
            int headY = rowY + (bh - rowBlockH) / 2;
            UiKit.drawFontLabel(batch, nameFont, head, rightEdge - headW, UiKit.textBaselineY(nameFont, rowY, bh), toneColor(mul));

            // The name, ellipsized so it never meets the headline, then the slot tag if it fits.
            String segLabel = LanguageManager.format("course_slot_label", slot + 1);
            int tagW2 = measureTextWidth(UiKit.smallFont, segLabel);
            // The name gets the space between txtX and the headline, less the tag width and a 10dp
            // gap, so the tag can often still fit after it.
            int nameLimit = MathUtil.clampPos(12, rightEdge - headW, txtX);
            BitmapFont tn = UiKit.bodyFont;
            String nm = ellipsizeText(nameLimit - tagW2 - UiKit.dp(10), tn, trackLabel(seg));
            UiKit.drawLabel(txtX, headY, UiKit.textColor, batch, nm);
            // tagW holds the width of the ellipsized name, not of the tag.
            int tagW = UiKit.textWidth(UiKit.bodyFont, nm);
            // Offsets headY by the difference between the body cap height and fontCapHeight() so
            // the smaller tag lines up with the name.
            int baseline = Math.round(UiKit.bodyFont.getCapHeight() - fontCapHeight()) + headY;
            // Draws the tag only if enough room remains: with nameLimit 200 and a 150-wide name,
            // 40 is left after the 10dp gap, so a 45-wide tag is skipped.
            if (nameLimit - tagW - UiKit.dp(10) >= tagW2)
                UiKit.drawHint(UiKit.dp(8) + (txtX + tagW), baseline, UiKit.hintColor, batch, segLabel);
            // Status line, wrapped under the title.
            String stat = ramp > 0 ? LanguageManager.format("course_ramp_left", Integer.valueOf(ramp))
                    : getCourseStatusText(seg, state);
            // The status wraps to the same limit as the name and sits one text row below it.
            String sh = wrapText(nameLimit, UiKit.smallFont, stat);
            int statusY = headY + rowGap() + UiKit.dp(4);
            UiKit.drawHint(txtX, statusY, ramp > 0 ? Palette.PALETTE_10 : UiKit.hintColor, batch, sh);

            // The second term is needed because hovered is always false for the selected slot, yet
            // that slot still shows its tooltip.
            if (hovered || (on && isPointInArea(r))) {
                StringBuilder tip = new StringBuilder()
                        .append(trackTitle(seg)).append("\n")
                        .append(multiplierText(mul, seg)).append("\n");
                String tail;
                // The last tooltip line is either the ramp countdown with an hourglass icon or the
                // development line with an insights icon.
                if (ramp > 0) {
                    StringBuilder rampTip = new StringBuilder()
                            .append(Tooltip.coloredIconTag(Palette.PALETTE_10, ImageAssets.hourglassIcon));
                    tail = Easing.appendFormatted("course_ramp_left", new Object[]{ramp}, rampTip);
                } else {
                    tail = Tooltip.iconTag(ImageAssets.insightsIcon) + devLineText(seg, state);
                }
                tooltip = tip.append(tail).toString();
            }
            rowY += bh + UiKit.dp(8);
        }

        // Pairing cell below the slots: union or conflict of the two chosen tracks.
        {
            int bp = UiKit.dp(12);
            int seg1 = InstitutionRules.getFocusSlot(0, state);
            int seg2 = InstitutionRules.getFocusSlot(1, state);
            // The full cell needs both slots filled; otherwise a one-row hint box is drawn.
            if (InstitutionRules.isValidTrack(seg1) && InstitutionRules.isValidTrack(seg2)) {
                int bh = textHeight() + rowGap() + UiKit.dp(6) + 2 * bp;
                boolean unite = InstitutionRules.areRivals(seg1, seg2);
                // Conflict reads red (opposite of a compatible union).
                Color ac = unite ? Palette.PALETTE_8 : Palette.PALETTE_9;
                UiKit.drawFramedRect(batch, x, rowY, w, bh, UiKit.idleFill, ac, UiKit.dp(1));
                UiKit.fillRect(batch, x, rowY, UiKit.dp(4), bh, ac);
                int iconR = UiKit.dp(14);
                // Token radius is capped at 14dp and shrinks with the cell; the middle badge is at
                // least 9dp, or 72% of the token radius.
                float cr = Math.min(iconR, (bh - 2 * bp) / 2f - UiKit.dp(2));
                float ar = Math.max(UiKit.dp(9), cr * 0.72f);
                float cxA = x + bp + UiKit.dp(4) + cr;
                float cyA = rowY + bh / 2f;
                // Centres are chained: token A, a 6dp gap, the badge, a 6dp gap, then token B.
                float cxMid = cxA + cr + UiKit.dp(6) + ar;
                float cxB = cxMid + ar + UiKit.dp(6) + cr;
                // The connector runs between the token rims and is drawn before the tokens and
                // badge, which cover its ends.
                UiKit.drawLine(cxA + cr, cyA, cxB - cr, cyA, Math.max(2f, UiKit.scaleLine(2.5f)), ac, batch);
                drawTokenIcon(cxA, cyA, cr, -1f, seg1, null, batch);
                drawTokenIcon(cxB, cyA, cr, -1f, seg2, null, batch);
                drawCircleWithOutline(cxMid, cyA, ar, ac, batch);
                // The icon is 1.35 times the badge radius and centred on cxMid.
                int asz = Math.round(ar * 1.35f);
                int gcon = unite ? ImageAssets.linkIcon : ImageAssets.trendingDownIcon;
                LazyTexture badge = Easing.drawWithColor(gcon, Palette.PALETTE_20, batch, gcon);
                float halfSize = asz / 2f;
                badge.drawAtSize(batch, Math.round(cxMid - halfSize), Math.round(cyA - halfSize), asz, asz);
                batch.setColor(Color.WHITE);

                // Text starts 12dp to the right of the second token.
                int tx = Math.round(cxB + cr) + UiKit.dp(12);
                int txtX = MathUtil.fitWidth(x, w, bp, tx);
                int bodyH2 = textHeight() + rowGap() + UiKit.dp(6);
                int by2 = y2Center(rowY, bh, bodyH2);
                if (unite) {
                    String unionTitle = LanguageManager.format("course_union_title", courseName(state));
                    UiKit.drawLabel(tx, by2, UiKit.textColor, batch,
                            ellipsizeText(txtX, UiKit.bodyFont, unionTitle));
                    // Flat table with 6 entries per row: seg1=2 and seg2=4 read index 16, while
                    // the swapped order reads 26, so slot order picks the entry; -1 and 0 are the
                    // fallbacks.
                    int uc1 = InstitutionRules.areRivals(seg1, seg2) ? InstitutionRules.unionEffectIds[seg1 * 6 + seg2] : -1;
                    int up = InstitutionRules.areRivals(seg1, seg2) ? InstitutionRules.unionEffectValues[seg1 * 6 + seg2] : 0;
                    StringBuilder ut = new StringBuilder()
                            .append(LanguageManager.format(InstitutionRules.courseFxKey(uc1),
                                    formatSignedPercent(InstitutionRules.adjustValue(uc1, up)))).append(" \u00b7 ");
                    String power = Easing.appendFormatted("course_union_power", new Object[]{Math.round(5.0F)}, ut);
                    String uw = wrapText(txtX, UiKit.smallFont, power);
                    UiKit.drawHint(tx, by2 + rowGap() + UiKit.dp(6), Palette.PALETTE_8, batch, uw);
                    // hoverRect is shared by this cell and every summary row, so after drawing it
                    // holds only the last area set.
                    hoverRect.set(x, rowY, w, bh);
                    if (isPointInArea(hoverRect))
                        tooltip = "[H]" + Tooltip.coloredIconTag(Palette.PALETTE_8, ImageAssets.linkIcon)
                                + unionTitle + "\n"
                                + Tooltip.colorize(power, true);
                } else {
                    String confT = ellipsizeText(txtX, UiKit.bodyFont, LanguageManager.translate("course_name_conflict"));
                    UiKit.drawLabel(tx, by2, Palette.PALETTE_9, batch, confT);
                    // If seg1's opposite is seg2, seg1 is the loser; otherwise seg2 is. The
                    // penalty comes from the loser's spent nodes, scaled by 100 and rounded.
                    int loser = InstitutionRules.oppositeTrack(seg1) == seg2 ? seg1 : seg2;
                    int winner = loser == seg1 ? seg2 : seg1;
                    String confL = LanguageManager.format("course_conflict_line", trackLabel(loser), trackLabel(winner), Math.round(InstitutionRules.penaltyFor(InstitutionRules.countSpentNodes(loser, state)) * 100f));
                    String cw = wrapText(txtX, UiKit.smallFont, confL);
                    UiKit.drawHint(tx, by2 + rowGap() + UiKit.dp(6), UiKit.textColor, batch, cw);
                    hoverRect.set(x, rowY, w, bh);
                    if (isPointInArea(hoverRect))
                        tooltip = Tooltip.coloredIconTag(Palette.PALETTE_9, ImageAssets.trendingDownIcon)
                                + Tooltip.colorize(confL, false);
                }
                // No gap is added after the cell; the 18dp before the summary supplies the
                // spacing.
                rowY += bh;
            } else {
                // Single-row hint box while fewer than two tracks are chosen.
                int bh = textHeight() + bp + bp;
                // A one-text-row box with padding, filled with pairFill.
                UiKit.drawFramedRect(batch, x, rowY, w, bh, UiKit.pairFill, UiKit.defaultBorder, UiKit.dp(1));
                String ph = wrapText(w - bp - bp, UiKit.smallFont, LanguageManager.translate("course_pair_hint"));
                UiKit.drawHint(x + bp, UiKit.textBaselineY(UiKit.smallFont, rowY, bh), UiKit.hintColor, batch, ph);
                rowY += bh;
            }
        }

        // Course summary: every segment with a non-zero modifier, positives first.
        rowY += UiKit.dp(18);
        // Height left in the panel below this point, less 8dp; for panelH 600 with 250 used, that
        // is 342. A non-positive panelH gives 0, which keeps the fixed capacity of 12.
        int sBudget = panelH > 0 ? (panelH - (rowY - y)) - UiKit.dp(8) : 0;

        int count = 0;
        int maxAbs = 1;
        // Scans segments 6 to 32, so deltas and cachedTitles need at least 33 entries and
        // cellWidths at least 27.
        for (int i = 6; i < 33; i++) {
            int v = Math.round(InstitutionRules.segmentModifier(i, state) * 100f);
            // Rebuild the cached text only when the value changes.
            if (v != deltas[i] || v != 0 && cachedTitles[i] == null) {
                deltas[i] = v;
                cachedTitles[i] = (v != 0)
                        ? formatSignedPercent(InstitutionRules.adjustValue(i, v))
                        : null;
            }
            // Only non-zero segments are listed; maxAbs starts at 1, so the later bar ratio never
            // divides by zero.
            if (v != 0) {
                cellWidths[count] = i;
                maxAbs = Math.max(maxAbs, Math.abs(v));
                count++;
            }
        }
        // Insertion sort: positives before negatives, larger magnitude first within each sign.
        for (int i = 1; i < count; i++) {
            int idx = cellWidths[i];
            int j = i - 1;
            while (j >= 0) {
                int prev = deltas[cellWidths[j]];
                boolean prevPos = prev > 0, idxPos = deltas[idx] > 0;
                // Shift when the signs match and the earlier magnitude is smaller, or when the new
                // entry is positive and the earlier one is not.
                boolean shift = (prevPos == idxPos)
                        ? Math.abs(prev) < Math.abs(deltas[idx])
                        : idxPos;
                if (!shift) break;
                cellWidths[j + 1] = cellWidths[j];
                j--;
            }
            cellWidths[j + 1] = idx;
        }
        rowCount = count;
        maxMagnitude = maxAbs;

        int boxY = drawIconRow(x, rowY, w, ImageAssets.insightsIcon, batch,
                LanguageManager.translate("course_summary_title")) + UiKit.dp(8);
        // Box capacity in rows; with a height budget it holds as many rows as fit, at least 3.
        int capacity = 12;
        int pad = UiKit.dp(12);
        // Icon size is the text height, capped at 16dp.
        int rowH = Math.min(UiKit.dp(16), textHeight());
        int barH = Math.max(2, UiKit.dp(3));
        int slot = MathUtil.cellPitch(8, textHeight(), barH);
        int listRows = rowCount;
        if (sBudget > 0)
            capacity = Math.max(3, (Easing.remainingSpace(14, textHeight(), sBudget) - pad * 2) / slot);
        boolean overflow = listRows > capacity;
        // On overflow the last row is kept for the "more" line: 15 rows with capacity 12 show 11
        // and report 4 more.
        if (overflow) listRows = capacity - 1;
        // An empty list gets one text line plus padding; otherwise each row, including the "more"
        // line, takes one slot, plus padding less 4dp.
        int listH = listRows == 0 && !overflow ? textHeight() + pad + pad
                : (listRows + (overflow ? 1 : 0)) * slot + pad + pad - UiKit.dp(4);
        UiKit.drawFramedRect(batch, x, boxY, w, listH, UiKit.idleFill, UiKit.defaultBorder, UiKit.dp(1));
        if (rowCount == 0) {
            String none = wrapText(w - 2 * pad, UiKit.smallFont, LanguageManager.translate("course_summary_none"));
            UiKit.drawHint(x + pad, UiKit.textBaselineY(UiKit.smallFont, boxY, listH), UiKit.hintColor, batch, none);
        }
        // Rows: segment icon, magnitude bar, title and right-aligned percentage.
        else {
            int row = boxY + pad - UiKit.dp(2);
            int rightEdge = x + w - pad;
            // The percentage column is reserved at the width of the sample "+100%".
            int numW4 = measureTextWidth(UiKit.smallFont, "+100%");
            int iconX = x + pad;
            int textX = UiKit.dp(8) + (iconX + rowH);
            int titleRight = rightEdge - numW4;
            // The bar is at most 260dp, and never longer than the space up to the title column.
            int barMax = Math.min(UiKit.dp(260), titleRight - UiKit.dp(10) - textX);
            boolean negDrawn = false;
            for (int r = 0; r < listRows; r++, row += slot) {
                int i = cellWidths[r];
                int val = deltas[i];
                // A divider goes above the first negative row, but only if positive rows come
                // before it.
                if (val < 0 && !negDrawn) {
                    if (r > 0)
                        UiKit.fillRect(batch, iconX, row - UiKit.dp(1), w - 2 * pad, Math.max(1, UiKit.dp(1)), UiKit.defaultBorder);
                    negDrawn = true;
                }
                Color c = val >= 0 ? Palette.PALETTE_8 : Palette.PALETTE_9;
                int barPad = slot - barH - UiKit.dp(3);
                // Length scales with |val| / maxMagnitude and is at least 4dp: val -10, max 40,
                // barMax 200 gives 50.
                int filled = Math.max(UiKit.dp(4), Math.round(Math.min(1f, Math.abs(val) / (float) maxMagnitude) * barMax));
                // The shared bandColor takes the row colour at 0.75 alpha without allocating.
                bandColor.set(c.r, c.g, c.b, 0.75f);
                UiKit.fillRect(batch, textX, row + barPad - UiKit.dp(1), filled, barH, bandColor);
                int gicon = Palette.regimeLabelIdForIndex(i);
                LazyTexture icon = Easing.drawWithColor(gicon, c, batch, gicon);
                int iconY = Align.centerIn(barPad, rowH, 2, row);
                icon.drawAtSize(batch, iconX, UiKit.dp(1) + iconY, rowH, rowH);
                batch.setColor(Color.WHITE);
                int titleBaseline = UiKit.textBaselineY(UiKit.smallFont, row, barPad);
                String p4 = cachedTitles[i];
                UiKit.drawRightAligned(batch, UiKit.smallFont, p4, rightEdge, titleBaseline, c);
                String fullTitle = getLegendLabel(i);
                BitmapFont titleFont = UiKit.smallFont;
                String title = wrapText(titleRight - UiKit.dp(10) - textX, titleFont, fullTitle);
                UiKit.drawHint(textX, titleBaseline, UiKit.textColor, batch, title);
                hoverRect.set(x, row, w, slot);
                // The tooltip appears only when wrapping changed the title, and then shows the
                // full title with its percentage.
                if (!title.equals(fullTitle) && isPointInArea(hoverRect))
                    tooltip = Tooltip.colorize(com.esotericsoftware.kryonet.a_2.i(fullTitle, " ", p4), val >= 0);
            }
            if (overflow) {
                // The rows that did not fit are listed in the tooltip of the 'N more' line.
                int more = rowCount - listRows;
                // Lists the hidden rows in sorted order, each with a gain or loss prefix, its
                // label and percentage, closed by "[]".
                StringBuilder mt2 = scratchBuilder;
                mt2.setLength(0);
                for (int r = listRows; r < rowCount; r++) {
                    int i2 = cellWidths[r];
                    if (mt2.length() > 0) mt2.append('\n');
                    mt2.append(deltas[i2] >= 0 ? UiKit.prefix(UiKit.gainPrefix) : UiKit.prefix(UiKit.lossPrefix));
                    mt2.append(getLegendLabel(i2));
                    mt2.append(' ');
                    mt2.append(cachedTitles[i2]);
                    mt2.append("[]");
                }
                String mh = wrapText(w - 2 * pad, UiKit.smallFont, LanguageManager.format("course_summary_more", more));
                UiKit.drawHint(textX, UiKit.textBaselineY(UiKit.smallFont, row, slot - UiKit.dp(2)), UiKit.hintColor, batch, mh);
                hoverRect.set(x, row, w, slot);
                if (isPointInArea(hoverRect)) tooltip = mt2.toString();
            }
        }

        // Height from the starting y to the bottom of the summary box.
        return boxY + listH - y;
    }

    /*
     * Draws the reform-course panel and handles its drag scrolling. drawBranch renders one branch card
     * in three stages: the header (title, held/goal counter, wrapped description), the links from each
     * node to its children (with a choice marker where the children exclude each other), and then the
     * nodes with their effect badges and captions. While it draws, it records hit areas in headerRect,
     * nodeRects and choiceRects/choiceBranches, and it writes hoverNode and tooltip. Other code can
     * then use these for input and overlays after the frame. drawButton paints an outlined button that
     * shifts down while pressed. onDrag turns vertical pointer motion into changes of scrollOffset.
     */

    public static final Color scratchColor = new Color();
    /**
     * onDrag does not change this value; it adds each drag delta to scrollOffset and then calls
     * clampScroll.
     */
    public float scrollY;
    /**
     * Set to ten times the latest per-event drag delta, so a 3 px move between events stores 30.
     */
    public float scrollVelocity;
    public int tabIndex = 0;
    /**
     * A value of -1 means nothing is selected. drawBranch compares it with node indices to draw
     * the stronger selection ring and to suppress the node tooltip.
     */
    public int selectedNode = -1;
    public boolean layoutDirty = false;
    public long openedAt = 0L;
    /**
     * Indexed by node number within a track. The 42 matches the stride used for effectConditions
     * (track * 42 + node).
     */
    public final Rect[] nodeRects = new Rect[42];
    public final Rect contentRect = new Rect();
    /**
     * choiceRects and choiceBranches are parallel arrays, and choiceCount says how many entries
     * are filled. Once nine markers are recorded, further markers are still drawn but get no hit
     * area.
     */
    public final Rect[] choiceRects = new Rect[9];
    public final int[] choiceBranches = new int[9];
    /**
     * drawContent sets this back to 0 each frame, and drawBranch increments it.
     */
    public int choiceCount = 0;
    /**
     * Shared by every branch card, so after drawing it holds the header of the last branch drawn.
     */
    public final Rect headerRect = new Rect();
    /**
     * pressX and pressY hold the press point, and -1 means no press is active. onDrag and
     * drawButton both check pressX >= 0 before treating the pointer as pressed.
     */
    public int pressX = -1;
    public int pressY = -1;
    /**
     * The pointer y from the previous drag event. It is updated only once dragging has begun.
     */
    public int lastDragY = 0;
    /**
     * When false, onDrag still consumes drag events but never scrolls.
     */
    public boolean scrollable = false;
    public boolean dragging = false;
    public final Color ringColor = new Color();
    public final Color glowColor = new Color();
    public final String[][] nodeLabels;
    public final String[][] nodeSubLabels;
    public final int[][] captionWidths;
    public final int[][] labelWidths;
    /**
     * Caches the formatted amount of each node's first effect. An empty string marks a node with
     * no effects, so null only means not yet computed.
     */
    public final String[][] effectTexts;
    public final String[] branchTitles;
    public int titleCount;
    public final String[] branchDescriptions;
    /**
     * Its branch is focusNode / 14, so node 17 belongs to branch 1. A negative value disables path
     * highlighting.
     */
    public int focusNode;
    public int pulseTrack;
    /**
     * pulseTrack and pulseNode select the node that plays the 600 ms pulse ring measured from
     * pulseStart. drawBranch sets pulseNode back to -1 once that time has passed.
     */
    public int pulseNode;
    public long pulseStart;
    public final int[] trackOrder;
    public final String[] choiceNames;
    public final int[] branchHeights;
    public final int[] branchTops;
    public final float[] branchAlphas;

    /**
     * Precomputed vertical layout for one branch. sectionTops[9] is taken as the tree's body
     * height, rowY is indexed by InstitutionRules.row, and nodeSize is the base size passed to
     * nodeRadius and to the icon sizes.
     */
    public static final class BranchLayout {
        public int nodeSize;
        public final int[] sectionTops = new int[10];
        public final int[] rowY = new int[9];
        public final int[] rowHeights = new int[9];
    }

    /** Draws one branch card of a track with its node tree; returns the card height. */
    public final int drawBranch(SpriteBatch batch, CountryState state, int track, int branch, int x, int y,
            int width, int unused, BranchLayout layout) {
        int padding = UiDraw.scaled(12);
        int headerSize = headerHeight();
        // Example at scale 1: sectionTops[9] = 300 and a header of 60 give a body of 360 and a
        // returned height of 366.
        int bodyHeight = layout.sectionTops[9] + headerSize;
        int totalHeight = UiDraw.scaled(6) + bodyHeight;
        // A track counts as active once it has a selected path (value >= 0). This only affects
        // status-0 nodes: their core uses the full track colour when active and is blended 45%
        // toward the panel colour otherwise.
        boolean trackActive = InstitutionRules.selectedPath(track, state) >= 0;
        Color trackColor = Palette.trackColor(track);
        long owned = InstitutionRules.ownedNodes(track, state);
        long branchNodes = InstitutionRules.branchNodes(track, branch);
        // Counts the owned nodes that lie in this branch. For example, owned 0b1011 and branch
        // 0b0110 intersect in 0b0010, so held is 1.
        int held = Long.bitCount(InstitutionRules.ownedNodes(track, state) & InstitutionRules.branchNodes(track, branch));
        int goal;
        // Goals exist only for branches 0 to 2 of tracks that have them, stored three per track.
        // Track 2, branch 1 reads index 7. In every other case goal is 0 and the counter reads
        // "held/0".
        if (InstitutionRules.hasGoals(track) && branch >= 0 && branch < 3) {
            goal = InstitutionRules.goalCounts[track * 3 + branch];
        } else {
            goal = 0;
        }
        // Any owned node of this branch that is also in the goal mask switches the card border to
        // the track colour at double width.
        boolean goalReached = (owned & branchNodes & InstitutionRules.goalMask(track)) != 0L;
        Color fill = UiDraw.panelColor;
        Color border = goalReached ? trackColor : UiDraw.borderColor;
        int borderWidth;
        if (goalReached) {
            borderWidth = UiDraw.scaled(2);
        } else {
            borderWidth = UiDraw.scaled(1);
        }
        UiDraw.drawBox(batch, x, y, width, totalHeight, fill, border, borderWidth);
        // A 3 px accent strip across the top of the card marks a branch with at least one node
        // held.
        if (held > 0) {
            UiDraw.fillRect(batch, x, y, width, UiDraw.scaled(3), trackColor);
        }
        String title = LanguageManager.get(InstitutionRules.branchKey(track, branch));
        String counter = held + "/" + goal;
        int counterHeight = badgeHeight();
        int titleY = y + padding;
        // Centres the counter badge on the title line. A title height of 24 and a badge height of
        // 18 give an offset of 3 below titleY.
        int counterY = (titleHeight() - counterHeight) / 2 + titleY;
        int counterTextWidth = textWidth(UiDraw.smallFont, counter);
        // Adds 6 px of padding on each side of the counter text, which matches the 6 px text
        // offset used in both draws below.
        int counterWidth = UiDraw.scaled(12) + counterTextWidth;
        int counterX = MathUtil.rightEdge(x, width, padding, counterWidth);
        // Held branches get a counter filled in the track colour with accent text. Others get a
        // disabled fill with muted text.
        if (held > 0) {
            UiDraw.drawBox(batch, counterX, counterY, counterWidth, counterHeight, trackColor, trackColor, UiDraw.scaled(1));
            UiDraw.drawText(UiDraw.scaled(6) + counterX, UiDraw.centerTextY(UiDraw.smallFont, counterY, counterHeight),
                    Palette.textOnAccent, batch, counter);
        } else {
            UiDraw.drawBox(batch, counterX, counterY, counterWidth, counterHeight, UiDraw.disabledFill, UiDraw.borderColor,
                    UiDraw.scaled(1));
            UiDraw.drawText(UiDraw.scaled(6) + counterX, UiDraw.centerTextY(UiDraw.smallFont, counterY, counterHeight),
                    UiDraw.mutedText, batch, counter);
        }
        BitmapFont titleFont = UiDraw.titleFont;
        int innerWidth = width - padding * 2;
        // The title may only use the inner width minus the counter and an 8 px gap. A width of 300
        // with padding 12 gives 276, and a 40 px counter leaves 228 for the title.
        String shownTitle = ellipsize(innerWidth - counterWidth - UiDraw.scaled(8), titleFont, title);
        int textX = x + padding;
        UiDraw.drawTitle(textX, titleY, UiDraw.textColor, batch, shownTitle);
        // The description key is the branch key with "_desc" appended.
        String description = LanguageManager.get(InstitutionRules.branchKey(track, branch) + "_desc");
        String wrapped = wrapText(innerWidth, UiDraw.smallFont, description);
        int descY = titleHeight() + titleY;
        UiDraw.drawText(textX, UiDraw.scaled(2) + descY, UiDraw.mutedText, batch, wrapped);
        Rect header = headerRect;
        // The hover area spans the full card width and only the header height, so hovering the
        // tree below does not show the branch tooltip.
        header.set(x, y, width, headerSize);
        if (isHovered(header)) {
            StringBuilder builder = new StringBuilder("[H]").append(Markup.colorIcon(trackColor, Palette.trackIcon(track)))
                    .append(title).append("\n[S]").append(description).append("\n").append(Markup.icon(ImageAssets.touchAppIcon));
            this.tooltip = RenderUtil.formatTooltip("course_reforms_held", new Object[]{held, goal}, builder);
        }
        int treeTop = y + headerSize;
        // A divider 4 px above the tree, at least 1 px thick, separates the header from the nodes.
        UiDraw.fillRect(batch, textX, treeTop - UiDraw.scaled(4), innerWidth, Math.max(1, UiDraw.scaled(1)), UiDraw.borderColor);
        // Standard bit walk: numberOfTrailingZeros gives the lowest set node, and rest &= rest - 1
        // clears it. Mask 0b10100 visits nodes 2, then 4. Labels are laid out before the link pass
        // because that pass reads nodeSubLabels to count caption lines.
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            layoutNodeLabel(track, node, labelMaxWidth(track, node, width));
        }
        long blocked = InstitutionRules.blockedNodes(track, owned);
        int focus = this.focusNode;
        long focusedPath;
        // Path highlighting applies only when the focused node lies in this branch. focusedPath is
        // a node bitmask, and an edge is highlighted only when both of its ends are in it.
        if (focus >= 0 && focus / 14 == branch) {
            focusedPath = pathToNode(track, focus);
        } else {
            focusedPath = 0L;
        }
        int[] rowY = layout.rowY;
        Color glow = this.glowColor;
        String[][] subLabels = this.nodeSubLabels;

        // Links from each node down to its children, with a choice marker where the children exclude each other
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            // Only nodes with children draw links. Leaf nodes are handled entirely in the node
            // pass.
            if (InstitutionRules.children(track, node) != 0L) {
                float left = x;
                // Columns split the card into twelfths. Column 6 on a 300 px card lands at x +
                // 150.
                float nodeX = InstitutionRules.column(track, node) * width / 12.0F + left;
                float radius = nodeRadius(layout.nodeSize, track, node);
                int lines = subLabels[track][node] != null ? 2 : 1;
                // Mirrors the caption position used in the node pass: the node centre plus the
                // radius minus ringInset, plus the badge, a 4 px gap and one or two caption lines.
                // Links therefore start below the whole label block instead of at the circle.
                float labelBottom = treeTop + rowY[InstitutionRules.row(track, node)] + radius - ringInset(radius) + badgeHeight()
                        + UiDraw.scaled(4) + lineHeight() * lines;
                float edgeStart = UiDraw.scaled(4) + labelBottom;
                long children = InstitutionRules.children(track, node);
                long exclusive = 0L;
                // Collects the choice siblings of every child. A non-zero result means at least
                // one group of children excludes each other and needs a marker.
                for (long pending = children; pending != 0L; pending &= pending - 1L) {
                    exclusive |= InstitutionRules.choiceSiblings(track, Long.numberOfTrailingZeros(pending));
                }
                float lineStart;
                if (exclusive != 0L) {
                    float minRadius = UiDraw.scaled(14);
                    int textLine = lineHeight();
                    // The marker radius is at least 14 px, or half of (15 + line height) if
                    // larger. A line height of 20 gives 17.5.
                    float choiceRadius = Math.max(minRadius, (UiDraw.scaled(15) + textLine) / 2.0F);
                    float choiceY = UiDraw.scaled(2) + edgeStart + choiceRadius;
                    // The choice is made once any exclusive option is owned. It is pending when
                    // none is owned but the parent node is, which is when the marker glows in the
                    // highlight colour.
                    boolean choiceMade = (owned & exclusive) != 0L;
                    boolean choicePending = !choiceMade && (owned & 1L << node) != 0L;
                    Color inner = Palette.trackColor(track);
                    Color ring;
                    if (choiceMade) {
                        lineStart = edgeStart;
                        ring = inner;
                    } else {
                        ring = choicePending ? Palette.highlight : Palette.locked;
                        lineStart = edgeStart;
                    }
                    if (!choiceMade) {
                        if (choicePending) {
                            inner = Palette.highlight;
                        } else {
                            inner = UiDraw.mutedText;
                        }
                    }
                    if (choicePending) {
                        float glowRadius = 2.2F * choiceRadius;
                        Color highlight = Palette.highlight;
                        float alpha;
                        if (UiDraw.isDarkTheme()) {
                            alpha = 0.45F;
                        } else {
                            alpha = 0.3F;
                        }
                        ShapePainter.drawGlowRing(nodeX, choiceY, glowRadius, alpha, highlight, batch);
                    }
                    // The marker is layered as a shadow 2 px larger, the ring, a panel-coloured
                    // interior at least 1.5 px inside it, and a centre dot at 62% of the radius.
                    fillCircle(nodeX, choiceY, choiceRadius + UiDraw.scaled(2), UiDraw.shadowColor, batch);
                    fillCircle(nodeX, choiceY, choiceRadius, ring, batch);
                    fillCircle(nodeX, choiceY, choiceRadius - Math.max(1.5F, UiDraw.scaledF(2.0F)), UiDraw.panelColor, batch);
                    fillDot(nodeX, choiceY, choiceRadius * 0.62F, inner, batch);
                    // A hit area is recorded only while slots remain. The branch stored for the
                    // marker is the parent node's node / 14.
                    int index = choiceCount;
                    Rect[] rects = choiceRects;
                    if (index < rects.length) {
                        Rect choiceRect = rects[index];
                        String[] keys = InstitutionRules.keys;
                        int choiceBranch = node / 14;
                        choiceBranches[index] = choiceBranch;
                        choiceCount = index + 1;
                        int rectX = Math.round(nodeX - choiceRadius);
                        int rectY = Math.round(choiceY - choiceRadius);
                        float diameter = choiceRadius * 2.0F;
                        choiceRect.set(rectX, rectY, Math.round(diameter), Math.round(diameter));
                        if (isHovered(choiceRect)) {
                            long options = exclusive;
                            int count = 0;
                            String[] names = choiceNames;
                            // Gathers option names in ascending bit order, limited by the capacity
                            // of choiceNames. The three-name format is used when at least three
                            // were collected, and the two-name format otherwise.
                            while (options != 0L && count < names.length) {
                                names[count] = LanguageManager.get(InstitutionRules.nodeKey(track,
                                        Long.numberOfTrailingZeros(options)));
                                options &= options - 1L;
                                count++;
                            }
                            this.tooltip = new StringBuilder().append(Markup.icon(ImageAssets.touchAppIcon))
                                    .append(count >= 3
                                    ? LanguageManager.format("course_choice_tt3", names[0], names[1], names[2])
                                    : LanguageManager.format("course_choice_tt", names[0], names[1])).toString();
                        }
                    }
                    // From here on, children in the exclusive group start their link at the
                    // marker's bottom edge, while the other children keep lineStart.
                    edgeStart = choiceY + choiceRadius;
                } else {
                    lineStart = edgeStart;
                }
                for (; children != 0L; children &= children - 1L) {
                    int child = Long.numberOfTrailingZeros(children);
                    float childX = InstitutionRules.column(track, child) * width / 12.0F + left;
                    // The link ends just above the child's outer ring: centre minus radius, minus
                    // 7 for keystones or 3 otherwise, plus 2 px of overlap.
                    float childY = treeTop + rowY[InstitutionRules.row(track, child)]
                            - nodeRadius(layout.nodeSize, track, child)
                            - (InstitutionRules.isKeystone(track, child) ? UiDraw.scaled(7) : UiDraw.scaled(3))
                            + UiDraw.scaled(2);
                    long childBit = 1L << child;
                    float startY;
                    if ((exclusive & childBit) != 0L) {
                        startY = edgeStart;
                    } else {
                        startY = lineStart;
                    }
                    long nodeBit = 1L << node;
                    boolean nodeOwned = (owned & nodeBit) != 0L;
                    float lineWidth;
                    boolean dashed;
                    Color lineColor;
                    // Link style: parent and child both owned gives a thick solid line in the
                    // track colour. A parent that is owned with a child that is not blocked gives
                    // a solid line, in the highlight colour when the child has status 1. Anything
                    // else is a dashed line in the locked colour.
                    if (nodeOwned && (owned & childBit) != 0L) {
                        lineWidth = Math.max(2.5F, UiDraw.scaledF(4.0F));
                        dashed = false;
                        lineColor = trackColor;
                    } else if ((blocked & childBit) == 0L && nodeOwned) {
                        if (InstitutionRules.nodeStatus(state, track, child) == 1) {
                            lineColor = Palette.highlight;
                            lineWidth = Math.max(2.0F, UiDraw.scaledF(3.0F));
                            dashed = false;
                        } else {
                            lineWidth = Math.max(1.5F, UiDraw.scaledF(2.0F));
                            dashed = false;
                            lineColor = trackColor;
                        }
                    } else {
                        lineColor = Palette.locked;
                        lineWidth = Math.max(1.5F, UiDraw.scaledF(2.0F));
                        dashed = true;
                    }
                    // A cubic curve with vertical tangents at both ends, with control points 55%
                    // of the vertical span inward. startY 100 and childY 200 put the controls at
                    // 155 and 145.
                    float bend = (childY - startY) * 0.55F;
                    float control1Y = startY + bend;
                    float control2Y = childY - bend;
                    UiDraw.drawCurve(batch, nodeX, startY, nodeX, control1Y, childX, control2Y, childX, childY, lineWidth,
                            lineColor, dashed ? UiDraw.scaled(7) : 0.0F, UiDraw.scaled(5));
                    // An edge on the focused path gets a second, thinner curve in text colour at
                    // 55% alpha. That curve is drawn with glowColor, which is the same object as
                    // glow.
                    if ((focusedPath & nodeBit) != 0L && (focusedPath & childBit) != 0L) {
                        Color text = UiDraw.textColor;
                        glow.set(text.r, text.g, text.b, 0.55F);
                        UiDraw.drawCurve(batch, nodeX, startY, nodeX, control1Y, childX, control2Y, childX, childY,
                                Math.max(1.5F, lineWidth * 0.6F), this.glowColor, 0.0F, 0.0F);
                    }
                }
            }
        }

        // Nodes with their effect badges, labels and tooltips
        for (long rest = branchNodes; rest != 0L; rest &= rest - 1L) {
            int node = Long.numberOfTrailingZeros(rest);
            float nodeX = InstitutionRules.column(track, node) * width / 12.0F + x;
            float nodeY = treeTop + rowY[InstitutionRules.row(track, node)];
            int nodeSize = layout.nodeSize;
            int status = InstitutionRules.nodeStatus(state, track, node);
            boolean look = InstitutionRules.isLook(track, node);
            boolean keystone = InstitutionRules.isKeystone(track, node);
            Color tint = Palette.trackColor(track);
            float radius = nodeRadius(nodeSize, track, node);
            // Statuses 3, 4 and 5 mute the badge, the effect text and the captions. Only 4 and 5
            // also draw the lock icon.
            boolean locked = status == 3 || status == 4 || status == 5;
            layoutNodeLabel(track, node, labelMaxWidth(track, node, width));
            String[][] texts = this.effectTexts;
            // Formats the amount of the first effect once per node and stores it. A node without
            // effects stores an empty string, so it is not formatted again.
            if (texts[track][node] == null) {
                int firstType;
                if (InstitutionRules.effectCount(track, node) > 0) {
                    firstType = InstitutionRules.effectType(track, node, 0);
                } else {
                    firstType = -1;
                }
                texts[track][node] = firstType >= 0
                        ? formatAmount(InstitutionRules.effectAmount(firstType, InstitutionRules.effectValue(track, node, 0)))
                        : "";
            }
            String effectText = texts[track][node];
            int effectHeight = badgeHeight();
            int condition;
            if (InstitutionRules.effectCount(track, node) > 0) {
                // Conditions are stored four per node, so the first effect of track 1, node 5
                // reads index (42 + 5) * 4 = 188. Condition 1 shows the war icon and 2 the peace
                // icon.
                condition = InstitutionRules.effectConditions[(track * 42 + node) * 4];
            } else {
                condition = 0;
            }
            int conditionIcon;
            if (condition == 1) {
                conditionIcon = ImageAssets.warIcon;
            } else if (condition == 2) {
                conditionIcon = ImageAssets.diploTruceIcon;
            } else {
                conditionIcon = -1;
            }
            int effectCount = InstitutionRules.effectCount(track, node);
            boolean hasPenalty = false;
            // Any negative effect value, not only the first one, adds the penalty dot to the
            // badge.
            for (int k = 0; k < effectCount; k++) {
                if (InstitutionRules.effectValue(track, node, k) < 0) {
                    hasPenalty = true;
                    break;
                }
            }
            int iconLimit = UiDraw.scaled(9);
            int iconSize = MathUtil.clampedSize(5, lineHeight(), iconLimit);
            int dotRadius = Math.max(UiDraw.scaled(3), lineHeight() / 5);
            int textOffset = UiDraw.scaled(7) + (conditionIcon >= 0 ? UiDraw.scaled(3) + iconSize : 0);
            int contentWidth = textWidth(UiDraw.smallFont, effectText) + textOffset
                    + (hasPenalty ? dotRadius * 2 + UiDraw.scaled(4) : 0);
            // The badge width is 7 px of left padding plus the text, the optional condition icon
            // with its 3 px gap, and the optional dot. For example, 30 px of text alone gives 44
            // px.
            int badgeWidth = UiDraw.scaled(7) + contentWidth;
            // The badge top sits at the bottom of the node, raised by ringInset, so the badge
            // overlaps the ring.
            int badgeY = Math.round(nodeY + radius) - ringInset(radius);
            int captionY = UiDraw.scaled(4) + (badgeY + effectHeight);
            String subLabel = subLabels[track][node];
            String[][] labels = this.nodeLabels;
            int lineCount;
            if (subLabel != null) {
                lineCount = 2;
            } else {
                lineCount = labels[track][node] != null ? 1 : 0;
            }
            Rect nodeRect = nodeRects[node];
            int roundedRadius = Math.round(radius);
            int ringRadius = (InstitutionRules.isKeystone(track, node) ? UiDraw.scaled(7) : UiDraw.scaled(3)) + roundedRadius;
            int top = UiDraw.scaled(2) + ringRadius;
            // The hit area is as wide as the wider of the label and the badge, and runs from just
            // above the ring down to the last caption line.
            int halfWidth = MathUtil.maxHalf(2, Math.max(labelWidths[track][node], badgeWidth) / 2, top);
            nodeRect.set(Math.round(nodeX) - halfWidth, Math.round(nodeY) - top, halfWidth * 2,
                    lineHeight() * lineCount + captionY - (Math.round(nodeY) - top));
            // the node's cell takes the taps that select its reform
            cellButtons[node].set(nodeRect.x, nodeRect.y, nodeRect.width, nodeRect.height);
            boolean hovered = isHovered(nodeRect);
            boolean selected = selectedNode == node;
            if (hovered) {
                this.hoverNode = node;
            }
            if (status == 1) {
                float glowRadius = radius * 2.5F;
                Color highlight = Palette.highlight;
                float alpha;
                if (UiDraw.isDarkTheme()) {
                    alpha = 0.6F;
                } else {
                    alpha = 0.42F;
                }
                ShapePainter.drawGlowRing(nodeX, nodeY, glowRadius, alpha, highlight, batch);
            }
            float ringScale = 1.0F;
            // For the first 600 ms the pulse glow shrinks in alpha while a ring grows from radius
            // + 4 by up to 16 px along easeOut. At 300 ms the progress is 0.5.
            if (track == pulseTrack && node == pulseNode) {
                long elapsed = System.currentTimeMillis() - pulseStart;
                if (elapsed < 600L) {
                    float progress = elapsed / 600.0F;
                    float fade = 1.0F - Easing.easeOut(progress);
                    ShapePainter.drawGlowRing(nodeX, nodeY, (progress + 2.2F) * radius, fade * 0.9F, tint, batch);
                    glow.set(tint.r, tint.g, tint.b, fade);
                    float baseRadius = radius + UiDraw.scaled(4);
                    float spread = UiDraw.scaled(16);
                    strokeCircle(nodeX, nodeY, Easing.easeOut(progress) * spread + baseRadius,
                            Math.max(2.0F, UiDraw.scaledF(3.0F)) * fade + 0.5F, this.glowColor, batch);
                } else {
                    pulseNode = -1;
                }
            }
            Color rim;
            Color core;
            float rimWidth;
            // Status picks the colours. Status 0 has a core filled with the track colour and an
            // icon in accent text. Status 1 has a highlight rim at least 3 px or 16% of nodeSize.
            // Status 2 has a panel core inside a track-coloured rim. Every other status is greyed
            // out.
            if (status != 0) {
                if (status != 1) {
                    if (status != 2) {
                        rim = Palette.locked;
                        core = UiDraw.disabledFill;
                        tint = UiDraw.disabledColor;
                        rimWidth = UiDraw.scaled(2);
                    } else {
                        core = UiDraw.panelColor;
                        rimWidth = UiDraw.scaled(2);
                        rim = tint;
                    }
                } else {
                    rim = Palette.highlight;
                    core = UiDraw.panelColor;
                    rimWidth = Math.max(UiDraw.scaled(3), nodeSize * 0.16F);
                    tint = rim;
                }
            } else {
                if (trackActive) {
                    core = tint;
                } else {
                    core = fillColor;
                    core.set(tint).lerp(UiDraw.panelColor, 0.45F);
                }
                Color onAccent = Palette.textOnAccent;
                rimWidth = UiDraw.scaled(2);
                rim = tint;
                tint = onAccent;
            }
            float outerRadius = radius + UiDraw.scaled(3);
            Color shadow = UiDraw.shadowColor;
            int effectType = -1;
            // Shapes are painted back to front: the shadow, the keystone ring, the selection or
            // hover halo, the rim, then the core inset by the rim width.
            fillNodeShape(batch, look, nodeX, nodeY, outerRadius, shadow);
            if (keystone) {
                strokeCircle(nodeX, nodeY, radius + UiDraw.scaled(7), Math.max(1.5F, UiDraw.scaledF(2.0F)),
                        locked ? Palette.locked : rim, batch);
            }
            // The halo is an outer ring in text or hover colour with a panel-coloured gap inside
            // it. The selected halo is 1 px larger than the hovered one.
            if (selected || hovered) {
                fillNodeShape(batch, look, nodeX, nodeY, radius + UiDraw.scaled(selected ? 5 : 4),
                        selected ? UiDraw.textColor : UiDraw.hoverColor);
                fillNodeShape(batch, look, nodeX, nodeY, radius + UiDraw.scaled(selected ? 2 : 1), UiDraw.panelColor);
            }
            fillNodeShape(batch, look, nodeX, nodeY, radius, rim);
            if (look) {
                // Look nodes inset their core by 1.41 times the rim width instead of the plain rim
                // width.
                ringScale = 1.41F;
            }
            fillNodeShape(batch, look, nodeX, nodeY, radius - rimWidth * ringScale, core);
            // Status-0 nodes get an extra inner outline at 80% of the radius, in accent text at
            // 32% alpha. Look nodes get it as a diamond with its own core drawn inside.
            if (status == 0) {
                Color onAccent = Palette.textOnAccent;
                float red = onAccent.r;
                float green = onAccent.g;
                float blue = onAccent.b;
                Color ring = this.ringColor;
                ring.set(red, green, blue, 0.32F);
                if (look) {
                    float diamondRadius = radius * 0.8F;
                    fillDiamond(nodeX, nodeY, diamondRadius, ring, batch);
                    fillDiamond(nodeX, nodeY, diamondRadius - Math.max(1.5F, UiDraw.scaledF(1.5F)) * 1.41F, core, batch);
                } else {
                    strokeCircle(nodeX, nodeY, radius * 0.8F, Math.max(1.2F, UiDraw.scaledF(1.5F)), this.ringColor, batch);
                }
            }
            if (InstitutionRules.effectCount(track, node) > 0) {
                effectType = InstitutionRules.effectType(track, node, 0);
            }
            int effectIcon = Palette.effectIcon(effectType);
            // The icon is scaled from nodeSize by 1.2 for look nodes, 1.12 for keystones and 1.05
            // otherwise, then centred on the node.
            int nodeIconSize = Math.round(nodeSize * (look ? 1.2F : keystone ? 1.12F : 1.05F));
            LazyTexture icon = RenderUtil.tintedIcon(effectIcon, tint, batch, effectIcon);
            float halfIcon = nodeIconSize / 2.0F;
            icon.draw(batch, Math.round(nodeX - halfIcon), Math.round(nodeY - halfIcon), nodeIconSize, nodeIconSize);
            Color white = Color.WHITE;
            batch.setColor(white);
            if (status == 4 || status == 5) {
                // The lock badge is at least 10 px or two thirds of nodeSize, sitting on a
                // disabled-fill disc near the node's upper edge.
                int lockSize = Math.max(UiDraw.scaled(10), nodeSize * 2 / 3);
                int lockX = RenderUtil.roundOffset(radius, 0.45F, nodeX);
                int lockY = Math.round(nodeY - radius * 0.95F);
                float lockExtent = lockSize;
                float lockHalf = lockExtent / 2.0F;
                fillCircle(lockX + lockHalf, lockY + lockHalf, lockExtent * 0.62F, UiDraw.disabledFill, batch);
                int lock = ImageAssets.lockIcon;
                batch.setColor(UiDraw.iconTint(UiDraw.mutedText, lock));
                ImageManager.getImage(ImageAssets.lockIcon).draw(batch, lockX, lockY, lockSize, lockSize);
                batch.setColor(white);
            }
            int badgeX = Math.round(nodeX) - badgeWidth / 2;
            UiDraw.drawBox(batch, badgeX, badgeY, badgeWidth, effectHeight, locked ? UiDraw.disabledFill : UiDraw.panelColor,
                    status == 1 ? Palette.highlight : UiDraw.borderColor, UiDraw.scaled(1));
            // Unlocked badges colour the text by the sign of the first effect only, even when a
            // later effect is negative.
            Color effectColor = locked ? UiDraw.mutedText
                    : InstitutionRules.effectValue(track, node, 0) >= 0 ? Palette.positive : Palette.negative;
            int effectX = UiDraw.scaled(7) + badgeX;
            if (conditionIcon >= 0) {
                RenderUtil.tintedIcon(conditionIcon, locked ? UiDraw.mutedText : UiDraw.textColor, batch, conditionIcon)
                        .draw(batch, effectX, IconLayout.centerY(effectHeight, iconSize, 2, badgeY), iconSize, iconSize);
                effectX = IconLayout.afterIcon(3, iconSize, effectX, white, batch);
            }
            UiDraw.drawText(effectX, UiDraw.centerTextY(UiDraw.smallFont, badgeY, effectHeight), effectColor, batch, effectText);
            if (hasPenalty) {
                fillCircle(MathUtil.insetCenter(7, badgeX + badgeWidth, dotRadius), effectHeight / 2.0F + badgeY, dotRadius,
                        locked ? UiDraw.mutedText : Palette.negative, batch);
            }
            Color captionColor = locked ? UiDraw.mutedText : UiDraw.textColor;
            // Both branches place the two caption lines at the same positions. Status 0 draws them
            // with drawTextCentered and the small font, and the other statuses use
            // drawSmallCentered.
            if (status == 0) {
                String firstLine = labels[track][node];
                if (firstLine != null) {
                    UiDraw.drawTextCentered(batch, UiDraw.smallFont, firstLine, Math.round(nodeX), lineHeight() / 2 + captionY,
                            captionColor);
                }
                String secondLine = subLabels[track][node];
                if (secondLine != null) {
                    BitmapFont small = UiDraw.smallFont;
                    int centerX = Math.round(nodeX);
                    int secondY = lineHeight() + captionY;
                    UiDraw.drawTextCentered(batch, small, secondLine, centerX, lineHeight() / 2 + secondY, captionColor);
                }
            } else {
                String firstLine = labels[track][node];
                if (firstLine != null) {
                    UiDraw.drawSmallCentered(Math.round(nodeX), lineHeight() / 2 + captionY, captionColor, batch, firstLine);
                }
                String secondLine = subLabels[track][node];
                if (secondLine != null) {
                    int centerX = Math.round(nodeX);
                    int secondY = lineHeight() + captionY;
                    UiDraw.drawSmallCentered(centerX, lineHeight() / 2 + secondY, captionColor, batch, secondLine);
                }
            }
            // A hovered node that is not selected builds a header with chips for look, keystone
            // and choice. It then adds one line per effect with an optional war or peace suffix
            // and, for status 5, the option already taken.
            if (hovered && !selected) {
                StringBuilder builder = new StringBuilder("[H]");
                int trackIcon = Palette.trackIcon(track);
                builder.append(Markup.colorIcon(Palette.trackColor(track), trackIcon));
                builder.append(LanguageManager.get(InstitutionRules.nodeKey(track, node)));
                if (InstitutionRules.isLook(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_look_chip"));
                }
                if (InstitutionRules.isKeystone(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_keystone_chip"));
                }
                if (InstitutionRules.isChoice(track, node)) {
                    builder.append(" \u00b7 ");
                    builder.append(LanguageManager.get("course_choice_chip"));
                }
                int count = InstitutionRules.effectCount(track, node);
                for (int k = 0; k < count; k++) {
                    int value = InstitutionRules.effectValue(track, node, k);
                    int type = InstitutionRules.effectType(track, node, k);
                    String line = LanguageManager.format(InstitutionRules.effectKey(type),
                            formatAmount(InstitutionRules.effectAmount(type, value)));
                    // The same four-slot stride as above, offset by the effect index k.
                    int effectCondition = InstitutionRules.effectConditions[(track * 42 + node) * 4 + k];
                    String conditionKey;
                    if (effectCondition == 1) {
                        conditionKey = "course_cond_war";
                    } else if (effectCondition == 2) {
                        conditionKey = "course_cond_peace";
                    } else {
                        conditionKey = null;
                    }
                    if (conditionKey != null) {
                        line = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(line, " (")
                                .append(LanguageManager.get(conditionKey)).append(')').toString();
                    }
                    builder.append('\n');
                    builder.append(Markup.icon(Palette.effectIcon(type)));
                    builder.append(Markup.condition(line, value >= 0));
                }
                if (InstitutionRules.nodeStatus(state, track, node) == 5) {
                    int taken = InstitutionRules.takenChoice(track, InstitutionRules.ownedNodes(track, state), node);
                    if (taken >= 0) {
                        builder.append('\n');
                        int lock = ImageAssets.lockIcon;
                        builder.append(Markup.colorIcon(UiDraw.mutedText, lock));
                        builder.append(LanguageManager.format("course_choice_taken",
                                LanguageManager.get(InstitutionRules.nodeKey(track, taken))));
                    }
                }
                this.tooltip = builder.toString();
            }
        }
        // The height is fixed by the layout and header alone, regardless of how many nodes were
        // drawn.
        return totalHeight;
    }

    public final void drawButton(SpriteBatch batch, Rect rect, String text) {
        // The 1 px pressed offset applies only while hovered, with a press that started inside the
        // button, and before a drag has begun.
        boolean hovered = isButtonHovered(rect);
        int offset;
        if (hovered && this.pressX >= 0 && rect.contains(this.pressX, pressY) && !dragging) {
            offset = UiDraw.scaled(1);
        } else {
            offset = 0;
        }
        // The border is four stroke-wide rectangles. They shift down together with the fill when
        // the button is pressed.
        int stroke = Math.max(1, UiDraw.scaled(1));
        if (hovered) {
            UiDraw.fillRect(batch, rect.x, rect.y + offset, rect.width, rect.height, UiDraw.hoverColor);
        }
        Color color = hovered ? UiDraw.mutedText : UiDraw.borderColor;
        UiDraw.fillRect(batch, rect.x, rect.y + offset, rect.width, stroke, color);
        UiDraw.fillRect(batch, rect.x, rect.y + offset + rect.height - stroke, rect.width, stroke, color);
        UiDraw.fillRect(batch, rect.x, rect.y + offset, stroke, rect.height, color);
        UiDraw.fillRect(batch, rect.x + rect.width - stroke, rect.y + offset, stroke, rect.height, color);
        int left = rect.x;
        int buttonWidth = rect.width;
        int centerX = buttonWidth / 2 + left;
        int top = rect.y;
        // The label is centred horizontally and limited to the button width minus 16 px.
        UiDraw.drawLabel(batch, text, centerX, Centering.middle(rect.height, 2, top, offset),
                buttonWidth - UiDraw.scaled(16), hovered ? UiDraw.textColor : UiDraw.mutedText);
    }

    @Override
    public final boolean onDrag(int x, int y) {
        // Drag events are consumed while a press is active, even when the panel cannot scroll, so
        // they do not reach other handlers.
        if (visible && pressX >= 0) {
            if (!scrollable) {
                return true;
            }
            // Scrolling starts only after the pointer moves more than 8 scaled pixels vertically
            // from the press point, so small jitter during a tap does not scroll.
            if (!dragging && Math.abs(y - pressY) > UiDraw.scaled(8)) {
                dragging = true;
                changed = true;
            }
            if (dragging) {
                // Moving the pointer up gives a positive delta and increases scrollOffset. For
                // example, going from y 200 to y 190 adds 10.
                int delta = lastDragY - y;
                if (delta != 0) {
                    float scroll = scrollOffset;
                    float step = delta;
                    scrollOffset = scroll + step;
                    scrollVelocity = step * 10.0F;
                    clampScroll();
                }
                lastDragY = y;
            }
            return true;
        }
        return false;
    }

    /**
     * The fields are per-view state shared between frames. drawCourseSlot reads selectedIndex,
     * actionPending, pressed, scrollable, viewportRect and scrollOffset. It writes buttonRect,
     * actionButtons, statsRect, nodeRects and barRect, rebuilds the parallel column* and cached*
     * arrays, and may set tooltip.
     */

    /** Видимая область прокрутки. */
    public final Rect viewportRect = new Rect();

    public final Rect frameRect = new Rect();

    public final Rect[] tabRects = new Rect[6];

    /** Прямоугольник блока статистики. */
    public final Rect statsRect = new Rect();

    public final Rect[] columnRects = new Rect[9];

    public final int[] columnSpans = new int[9];

    public final int[][] cellIndices;

    public final int[][] cellCounts;

    public final String[] lineCache;

    public final String[] titleCache;

    public final String[] noteCache;

    public int statusLineCount;

    /** Раскладка полосы иконок; [0] — число иконок. */
    public final int[] toolbarLayout;

    /**
     * Mutable integer rectangle whose origin is at the top-left. The same instances are
     * overwritten with set on every frame, so a stored Rect always reflects the most recent draw.
     */
    public static final class Rect {
        /**
         * Both edges are inclusive, so a rect at x 10 with width 20 accepts px from 10 to 30. A
         * width or height of zero or less never contains any point.
         */
        public final boolean contains(int px, int py) {
            int w = this.width;
            if (w > 0) {
                int h = height;
                if (h > 0) {
                    int left = x;
                    if (px >= left && px <= left + w) {
                        int top = y;
                        if (py >= top && py <= top + h) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public final void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int x, y, width, height;

      public final void clear() {
         this.x = 0;
         this.y = 0;
         this.width = 0;
         this.height = 0;
      }

        public int w, h;

        public int x2, y2;
    }

    /**
     * Holder for the result of computeLayout. The drawing pass builds one and passes it unchanged
     * to each of the three drawNode calls. offsets has one more slot than columns and rows.
     */
    public static final class TreeLayout {
        public int count;
        public final int[] offsets = new int[10];
        public final int[] columns = new int[9];
        public final int[] rows = new int[9];
    }

    /** Рисует карточку выбранного курса: трек, кнопки действий, статистику, плитки и полосу иконок. Возвращает занятую высоту. */
    public final int drawCourseSlot(SpriteBatch batch, CountryState country, int lx, int ly, int cw) {
        // The selected index is read once here and drives every InstitutionRules lookup and
        // palette choice below.
        int index = this.selectedIndex;
        int pad = UiKit.dp(12);
        int panelGap = UiKit.dp(12);
        int minCardH = UiKit.dp(80);
        int titleH = titleHeight();
        int headerH = UiKit.dp(4) + titleH;
        // Card height is the larger of the minimum and the chip row plus header, plus two gaps.
        // With a dp scale of 1, chipHeight 20 and titleHeight 24: headerH is 28, max(80, 48) is
        // 80, and adding 24 gives 104.
        int courseCardH = Math.max(minCardH, chipHeight() + headerH) + panelGap + panelGap;

        // ── Карточка курса — одна на полную ширину. ──
        Color pc = Palette.paletteColor(index);
        // A non-negative slot means the course occupies a focus slot (it is a goal). Slot numbers
        // shown to the player are slot + 1.
        int slot = InstitutionRules.focusSlotOf(index, country);
        boolean active = slot >= 0;
        Color separator = UiKit.separatorColor;
        UiKit.drawFrame(batch, lx, ly, cw, courseCardH, UiKit.borderColor, separator, UiKit.dp(1));

        // Цветная полоса цвета курса сверху.
        UiKit.fillRect(batch, lx, ly, cw, UiKit.dp(4), pc);

        // ── Визуал трека: дуга прогресса XP + эмблема уровня. ──
        float trackSize = Math.min(UiKit.dp(36), (courseCardH - pad * 2) / 2.0F - UiKit.dp(8));
        // trackSize acts as a radius, capped at dp 36 and shrunk for short cards. For a 104-high
        // card with pad 12, (104 - 24) / 2 - 8 = 32. The track centre sits just right of the
        // padding and halfway down the card, shifted dp 2 below the colour bar.
        float trackCx = UiKit.dp(6) + (lx + pad) + trackSize + UiKit.dp(8);
        float trackCy = courseCardH / 2.0F + (UiKit.dp(2) + ly);
        float glowSize = trackSize * 2.3F;
        UiEffects.drawShaderRect(trackCx, trackCy, glowSize, UiKit.isDark() ? 0.35f : 0.22f, pc, batch);
        // Unspent points take priority: the pulsing badge is drawn when any points are free, and
        // the completion icon is drawn only when none are free and the track is complete.
        int unspent = InstitutionRules.pointsAvailable(index, country);
        drawSlot(trackCx, trackCy, trackSize,
                InstitutionRules.xpProgress(index, InstitutionRules.getTrackXp(index, country)), index,
                active ? pc : UiKit.itemColor, batch);
        if (unspent > 0) {
            // «Свободное очко навыка» — пульсирующий бейдж на углу.
            float badgeOffset = trackSize * 0.78f;
            float badgeX = trackCx + badgeOffset;
            float badgeY = trackCy - badgeOffset;
            float badgeSize = trackSize * 1.1f;
            Color badge = Palette.PALETTE_10;
            float badgeAlpha = UiKit.isDark() ? 0.75f : 0.55f;
            // The same pulse value feeds both the badge size and its alpha, so the two change
            // together.
            float pulse = FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.45f);
            UiEffects.drawShaderRect(badgeX, badgeY, Easing.scaleAffine(pulse, 0.08f, 0.92f, badgeSize),
                    Easing.scaleAffine(pulse, 0.35f, 0.65f, badgeAlpha), badge, batch);
            // The badge shows the count of unspent points, offset slightly right of and above the
            // glow centre.
            drawLevelBadge(batch, UiKit.dp(4) + Math.round(badgeX), Math.round(badgeY) - UiKit.dp(2), unspent);
        } else if (InstitutionRules.isTrackComplete(index, country)) {
            drawBadgeIcon(batch, trackCx, trackCy, trackSize);
        }
        // Hover-tooltip для всей зоны трека.
        int trackHitX = Math.round(trackCx - trackSize - UiKit.dp(8));
        // The hover box is the track's square (2 × trackSize) padded by dp 8 on every side.
        // hoverRect is reused as scratch for each hover test below, so its contents after this
        // call belong to the last test.
        int trackHitY = Math.round(trackCy - trackSize - UiKit.dp(8));
        float trackDiameter = trackSize * 2.0F;
        int trackHitW = Math.round(UiKit.dp(16) + trackDiameter);
        int trackHitH = Math.round(trackDiameter + UiKit.dp(16));
        Rect hitRect = hoverRect;
        hitRect.set(trackHitX, trackHitY, trackHitW, trackHitH);
        if (isPointInArea(hitRect)) {
            tooltip = courseName(index, country);
        }

        // ── Правая колонка действий (cap 280). ──
        int labelWidth = Math.min(Math.max(UiKit.dp(200), cw / 4), UiKit.dp(280));

        // ── Левая колонка: заголовок + капсула слота + описание. ──
        int trackRight = Math.round(trackCx + trackSize + UiKit.dp(8));
        // The left text column starts dp 16 right of the track's hover area. The right action
        // column is labelWidth wide: cw / 4 kept between dp 200 and dp 280, so for cw 1000 it is
        // 250. It is flush with the right padding at rbx.
        int lcx = UiKit.dp(16) + trackRight;
        int rightEdge = lx + cw;
        int rbx = rightEdge - pad - labelWidth;
        int lcw = MathUtil.fitWidth(16, rbx, lcx);
        String cardTitle = courseTitle(index);
        String lvlStr = active
                        ? LanguageManager.format("course_slot_label", slot + 1)
                        : LanguageManager.translate("course_chip_not_goal");
        int lvlTextW = measureTextWidth(UiKit.smallFont, lvlStr);
        int lvlPillW = UiKit.dp(14) + lvlTextW;
        BitmapFont titleFont;
        // The large font is chosen only when the full title, a dp 12 gap and the slot pill fit in
        // lcw. Otherwise bold is used, or the default font when bold is absent.
        if (UiKit.largeFont != null
                && UiKit.dp(12) + (measureTextWidth(UiKit.largeFont, cardTitle) + lvlPillW) <= lcw) {
            titleFont = UiKit.largeFont;
        } else {
            titleFont = UiKit.boldFont != null ? UiKit.boldFont : UiKit.defaultFont;
        }
        // The title is ellipsized to leave room for the pill and gap, so the pill check below
        // usually passes.
        String headerLabel = ellipsize(lcw - lvlPillW - UiKit.dp(12), titleFont, cardTitle);
        int headerY = Math.round((titleHeight() - titleFont.getLineHeight()) / 2f);
        int titleBlockH = titleHeight() + headerY;
        int lineGap = UiKit.dp(4);
        // textTop centres the title block, a gap and one caption line vertically on the track
        // centre, so the text stays level with the track.
        int textTop = Math.round(trackCy - (fontCapHeight() + (lineGap + titleBlockH)) / 2f);
        int thY = textTop + headerY;
        Color accent = UiKit.accentColor;
        UiKit.drawText(batch, titleFont, headerLabel, lcx, thY, accent);

        // Капсула слота: если курс — цель, цвета курса, иначе — серая.
        int titleW = UiKit.measureText(titleFont, headerLabel);
        // The pill is drawn only when this check against lcw passes. When it fails, only the title
        // appears and the pill tooltip cannot trigger.
        if (MathUtil.sumPadded(12, titleW, lvlPillW) <= lcw) {
            int capsH = rowBaseHeight() + UiKit.dp(2);
            int capsX = UiKit.dp(12) + (titleW + lcx);
            int capsY = Math.round(titleFont.getCapHeight() / 2f) + thY - capsH / 2;
            if (active) {
                UiKit.drawFrame(batch, capsX, capsY, lvlPillW, capsH, pc, pc, UiKit.dp(1));
                UiKit.drawLabel(UiKit.dp(7) + capsX, UiKit.centerText(UiKit.smallFont, capsY, capsH), Palette.PALETTE_20, batch, lvlStr);
            } else {
                UiKit.drawFrame(batch, capsX, capsY, lvlPillW, capsH, UiKit.disabledColor, separator, UiKit.dp(1));
                UiKit.drawLabel(UiKit.dp(7) + capsX, UiKit.centerText(UiKit.smallFont, capsY, capsH), UiKit.textColor, batch, lvlStr);
            }
            // Hovering the pill overrides a tooltip set by the track area, because it is tested
            // later.
            hitRect.set(capsX, capsY, lvlPillW, capsH);
            if (isPointInArea(hitRect)) {
                tooltip = LanguageManager.translate(active ? "course_is_goal" : "course_not_goal");
            }
        }

        // Описание курса — одна строка под заголовком.
        String instText = LanguageManager.translate("inst_" + InstitutionRules.trackName(index) + "_desc");
        // The description is clipped to a single line of width lcw.
        String instFit = clipText(lcw, UiKit.smallFont, instText);
        int subY = UiKit.dp(4) + (titleHeight() + textTop);
        Color textColor = UiKit.textColor;
        UiKit.drawLabel(lcx, subY, textColor, batch, instFit);
        hitRect.set(lcx, subY, lcw, chipHeight());
        if (isPointInArea(hitRect)) {
            // If nothing was clipped, the tooltip is just the course's tooltip text. If the line
            // was shortened, the full description comes first on its own line so no text is lost.
            tooltip = instFit.equals(instText) ? LanguageManager.translate(InstitutionRules.instTooltipKey(index))
                    : com.badlogic.gdx.scenes.scene2d.actions.a_2.b(instText, "\n")
                    .append(LanguageManager.translate(InstitutionRules.instTooltipKey(index))).toString();
        }

        // Правые кнопки действий (прижаты к правому краю).
        int innerTop = UiKit.dp(2) + ly;
        // The inner area starts dp 2 below the card top to skip the colour bar. The action
        // controls are positioned within it.
        int innerH = courseCardH - UiKit.dp(2);
        int infoSlotH = statusStripH();
        Rect button = buttonRect;
        // For a course that is already a goal, removal takes two steps. The button shows the
        // confirm label in danger colour while pressed is true, and the plain remove label
        // otherwise.
        if (InstitutionRules.focusSlotOf(index, country) >= 0) {
            // Снять активный курс (двухступенчато, с подтверждением).
            button.set(rbx, app.core.Layout.alignRow(innerH, infoSlotH, 2, innerTop), labelWidth, infoSlotH);
            if (pressed) {
                drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_remove_confirm"),
                            UiKit.dangerColor, true, null);
            } else {
                drawButton(batch, button, LanguageManager.translate("course_btn_remove_goal"));
            }
        } else {
            GovernmentForm form = country.currentForm;
            // If the current government form forbids the course, the right column shows only a
            // lock icon and a reason, with no cost or button.
            if (!InstitutionRules.isFormAllowed(form, index)) {
                // В этой государственной форме курс недоступен.
                String ftRestricted = LanguageManager.format("focus_forbidden_tt",
                                      form != null ? form.getLocalizedName() : "");
                int size = Math.min(UiKit.dp(16), chipHeight());
                String ftText = clipText(labelWidth - size - UiKit.dp(6), UiKit.smallFont, ftRestricted);
                int ftW = measureTextWidth(UiKit.smallFont, ftText);
                int blockY = (innerH - chipHeight()) / 2 + innerTop;
                int tY = UiKit.centerText(UiKit.smallFont, innerTop, innerH);
                batch.setColor(UiKit.tintFor(textColor, ImageAssets.lockIcon));
                LazyTexture lockIcon = ImageManager.getImage(ImageAssets.lockIcon);
                // The reason text is right-aligned to the column's edge, and the lock icon sits dp
                // 6 to its left, vertically centred on the text's cap height.
                int ftX = rbx + labelWidth - ftW;
                lockIcon.drawAtSize(
                    batch,
                    ftX - size - UiKit.dp(6),
                    Math.round((UiKit.smallFont.getCapHeight() - size) / 2f) + tY,
                    size,
                    size);
                batch.setColor(Color.WHITE);
                UiKit.drawLabel(ftX, tY, textColor, batch, ftText);
                hitRect.set(rbx, blockY, labelWidth, chipHeight());
                // The full reason becomes a tooltip only when the visible text was clipped.
                if (!ftText.equals(ftRestricted) && isPointInArea(hitRect)) tooltip = ftRestricted;
            } else {
                long bpCost = InstitutionRules.upkeepCost(index, country);
                long goldCost = InstitutionRules.goldCost(index, country);
                // Affording the course needs both enough diplomacy points and enough gold. The
                // cost values below are coloured per resource, independently of this combined
                // flag.
                boolean canAfford = country.getDiplomacyPoints() >= bpCost
                                    && country.getGold() >= goldCost;
                // With no free slot, the swap button is drawn enabled regardless of cost.
                // Affordability is enforced per slot in the swap strip instead.
                boolean hasFreeSlot = InstitutionRules.findFreeFocusSlot(country) >= 0;
                // stackBoxH vertically centres the button plus a dp 5 gap and one cost line inside
                // the inner area.
                int stackBoxH = Math.round((innerH - infoSlotH - UiKit.dp(5) - fontCapHeight()) / 2f) + innerTop;
                button.set(rbx, stackBoxH, labelWidth, infoSlotH);
                if (hasFreeSlot) {
                    drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_make_goal"),
                                UiKit.pendingColor, canAfford,
                                canAfford ? null : LanguageManager.translate("focus_cant_afford"));
                } else {
                    drawEntry(batch, buttonRect, LanguageManager.translate("course_btn_swap"),
                                UiKit.warnColor, true, null);
                }
                // Стоимость: две пары «иконка + число» — ДД и золото, по центру под кнопкой.
                {
                    int iconSpan = MathUtil.divideSpan(3, chipHeight(), UiKit.dp(10));
                    int dipTextOffset = UiKit.dp(3) + iconSpan;
                    int goldOffset = MathUtil.sumPadded(10,
                            UiKit.measureText(UiKit.smallFont, UiKit.formatCurrency(bpCost)) + dipTextOffset, iconSpan);
                    int goldTextOffset = UiKit.dp(3) + goldOffset;
                    // px centres the pair of icon-plus-number groups (diplomacy, then gold) under
                    // the button, using the measured widths of both formatted costs.
                    int px = (labelWidth - (UiKit.measureText(UiKit.smallFont, UiKit.formatCurrency(goldCost)) + goldTextOffset)) / 2 + rbx;
                    int py = UiKit.dp(5) + (stackBoxH + infoSlotH);
                    int iconSize = MathUtil.divideSpan(3, chipHeight(), UiKit.dp(10));
                    int iconY = Math.round((fontCapHeight() - iconSize) / 2f) + py;
                    batch.setColor(UiKit.tintFor(UiKit.ringColor, ImageAssets.navDiplomacyIcon));
                    ImageManager.getImage(ImageAssets.navDiplomacyIcon).drawAtSize(batch, px, iconY, iconSize, iconSize);
                    Color iconWhite = Color.WHITE;
                    int xc = app.core.Layout.drawIconAt(3, iconSize, px, iconWhite, batch);
                    String dipStr = UiKit.formatCurrency(bpCost);
                    // Each cost number turns PALETTE_9 when the country lacks that specific
                    // resource; otherwise it uses the accent colour.
                    UiKit.drawValue(xc, py, country.getDiplomacyPoints() >= bpCost ? accent : Palette.PALETTE_9, batch, dipStr);
                    int goldX = MathUtil.sumPadded(10, UiKit.measureText(UiKit.smallFont, dipStr), xc);
                    batch.setColor(UiKit.tintFor(UiKit.emblemColor, ImageAssets.goldIcon));
                    ImageManager.getImage(ImageAssets.goldIcon).drawAtSize(batch, goldX, iconY, iconSize, iconSize);
                    int goldValueX = app.core.Layout.drawIconAt(3, iconSize, goldX, iconWhite, batch);
                    String goldStr = UiKit.formatCurrency(goldCost);
                    UiKit.drawValue(goldValueX, py, country.getGold() < goldCost ? Palette.PALETTE_9 : accent, batch, goldStr);
                }
            }
        }

        // ── Полоса замены одного из двух занятых слотов. ──
        int selectorStartY = ly + courseCardH;
        // The swap strip appears only when all four conditions hold: it has been requested, the
        // course is not a goal, no focus slot is free, and the form allows the course. Otherwise
        // statistics start directly below the card.
        if (actionPending && InstitutionRules.focusSlotOf(index, country) < 0
                && InstitutionRules.findFreeFocusSlot(country) < 0
                && InstitutionRules.isFormAllowed(country.currentForm, index)) {
            int szY = UiKit.dp(8) + selectorStartY;
            int ssH = statusStripH();
            int ssGap = UiKit.dp(10);
            // The two replace buttons split the width equally around the gap: with cw 1000 and a
            // gap of 10, each is 495 wide.
            int ssW = (cw - ssGap) / 2;
            long bpCost = InstitutionRules.upkeepCost(index, country);
            long goldCost = InstitutionRules.goldCost(index, country);
            boolean pick = country.getDiplomacyPoints() >= bpCost
                               && country.getGold() >= goldCost;
            // bwPicked records the hovered slot, but only when the swap is affordable. With no
            // hover it stays -1 and a generic hint is shown instead of a preview.
            int bwPicked = -1;
            for (int s = 0; s < 2; s++) {
                Rect sr = actionButtons[s];
                sr.set(MathUtil.offsetAt(ssW, ssGap, s, lx), szY, ssW, ssH);
                int tid = InstitutionRules.getFocusSlot(s, country);
                // A slot holding an invalid track id is labelled "-".
                String instName = InstitutionRules.isValidTrack(tid) ? courseTitle(tid) : "-";
                String cap = LanguageManager.format("course_btn_replace", instName);
                drawEntry(batch, sr, cap, UiKit.warnColor, pick,
                            pick ? null : LanguageManager.translate("focus_cant_afford"));
                if (pick && isPointInArea(sr)) bwPicked = s;
            }
            int hY = MathUtil.sumPadded(6, ssH, szY);
            if (bwPicked >= 0) {
                // The preview shows the change each swap would cause. A multiplier of 1.15 minus 1
                // gives 0.15, formatted as a percentage for the course and for its opposite track.
                float prevPrimary = InstitutionRules.previewMultiplier(country, bwPicked, index, index);
                int oppId = InstitutionRules.oppositeTrack(index);
                float prevOpp = InstitutionRules.previewMultiplier(country, bwPicked, index, oppId);
                String prev = LanguageManager.format("course_preview",
                                                       courseTitle(index) + " " + formatFractionPercent(prevPrimary - 1f)
                                                       + ", " + courseTitle(oppId) + " " + formatFractionPercent(prevOpp - 1f));
                prev = clipText(cw, UiKit.smallFont, prev);
                UiKit.drawLabel(lx, hY, UiKit.accentColor, batch, prev);
            } else {
                String hint = clipText(cw, UiKit.smallFont, LanguageManager.translate("course_full_hint"));
                UiKit.drawLabel(lx, hY, UiKit.textColor, batch, hint);
            }
            // The statistics block starts below the strip's caption line instead of below the
            // card.
            selectorStartY = hY + chipHeight();
        }

        // ════════════ СТАТИСТИКА КУРСА (под блоком курса) ════════════
        int statY = UiKit.dp(10) + selectorStartY;

        boolean isPrimary = InstitutionRules.focusSlotOf(index, country) >= 0;
        float tpMult = InstitutionRules.trackMultiplier(index, country);
        int unsp = InstitutionRules.pointsAvailable(index, country);
        int res = InstitutionRules.countSpentNodes(index, country);
        int tempo = InstitutionRules.getTrackTempo(index, country);
        // Темп в тысячных: 1000 + доля от 6000, не больше 2000.
        int tempoPx = (int) ((tempo <= 0 ? 0 : Math.min(6000, tempo)) * 1000L / 6000) + 1000;
        // Negative means there is no next free node, which selects the "no next reform" caption
        // below.
        int nextLk = InstitutionRules.firstFreeNode(index, country);

        // Ячейка — сила курса.
        String[] titles = columnTitles;
        titles[0] = LanguageManager.translate("course_stat_power");
        float powerEffect;
        // Courses 2 and 4 show the inverse effect, course 3 shows half, and the rest show it
        // directly. With tpMult 1.25: course 0 gives 0.25, course 3 gives 0.125, and courses 2 and
        // 4 give 0.8 − 1 = −0.2.
        if (index != 2) {
            if (index == 3) {
                powerEffect = (tpMult - 1.0F) * 0.5F;
            } else if (index != 4) {
                powerEffect = tpMult - 1.0F;
            } else {
                powerEffect = 1.0F / tpMult - 1.0F;
            }
        } else {
            powerEffect = 1.0F / tpMult - 1.0F;
        }
        String[] values = columnValues;
        values[0] = formatFractionPercent(powerEffect);
        Color[] fills = cachedFills;
        fills[0] = toneColor(tpMult);
        String[] labels = columnLabels;
        labels[0] = localizeCached("inst_" + InstitutionRules.trackName(index) + "_effect");
        Color[] borders = cachedBorders;
        borders[0] = null;
        String[] tips = bodyText;
        tips[0] = headerText(index) + "\n" + describeBonus(tpMult, index)
                + "\n[S]" + LanguageManager.translate(InstitutionRules.instTooltipKey(index));

        // Ячейка — штраф противоположному курсу (только у цели).
        int n;
        // The drag cell exists only for goals. n is the index of the next cell, so every later
        // cell shifts by one and the total count is 4 or 5.
        if (isPrimary) {
            int oppId = InstitutionRules.oppositeTrack(index);
            // The penalty is a fraction turned into a rounded whole percentage, shown with a
            // leading minus.
            int pen = Math.round(InstitutionRules.penaltyFor(res) * 100.0F);
            titles[1] = LanguageManager.translate("course_stat_drag");
            values[1] = com.esotericsoftware.kryonet.a_2.g(pen, "-", "%");
            Color dragColor = fills[1] = Palette.PALETTE_9;
            labels[1] = courseTitle(oppId);
            borders[1] = null;
            tips[1] = IconGuide.coloredIcon(dragColor, ImageAssets.touchAppIcon)
                    + IconGuide.highlight(LanguageManager.format("course_drag_note", courseTitle(oppId), pen), false);
            n = 2;
        } else {
            n = 1;
        }

        // Ячейка — свободные очки.
        String pointsText = pointsNote(index, country);
        titles[n] = LanguageManager.translate("course_stat_points");
        values[n] = String.valueOf(unsp);
        fills[n] = unsp > 0 ? Palette.PALETTE_10 : UiKit.accentColor;
        labels[n] = pointsText;
        // For a course that is not a goal, the points note is drawn in PALETTE_9 instead of the
        // normal text colour.
        borders[n] = isPrimary ? null : Palette.PALETTE_9;
        tips[n] = courseName(index, country);

        // Ячейка — темп.
        int tempoRow = n + 1;
        String deeds = LanguageManager.translate("inst_" + InstitutionRules.trackName(index) + "_deeds");
        titles[tempoRow] = LanguageManager.translate("course_stat_tempo");
        values[tempoRow] = formatMultiplier(tempoPx);
        // The tempo value is highlighted at 1050 or above, meaning at least 5% over the 1000 base.
        fills[tempoRow] = tempoPx >= 1050 ? Palette.PALETTE_8 : UiKit.accentColor;
        labels[tempoRow] = deeds;
        borders[tempoRow] = null;
        StringBuilder tempoTip = new StringBuilder().append(IconGuide.icon(ImageAssets.speedIcon));
        tips[tempoRow] = Easing.formatInto("course_tempo_tt", new Object[]{
                tempoPx >= 1050 ? IconGuide.highlight(formatMultiplier(tempoPx), true) : formatMultiplier(tempoPx), deeds},
                tempoTip);

        // Ячейка — реформы.
        int reformRow = n + 2;
        StringBuilder reformTip = new StringBuilder().append(IconGuide.icon(ImageAssets.constructionIcon));
        String reformsHeld = Easing.formatInto("course_reforms_held",
                new Object[]{res, InstitutionRules.maxLevel(index)}, reformTip);
        titles[reformRow] = LanguageManager.translate("course_stat_reforms");
        values[reformRow] = res + "/" + InstitutionRules.maxLevel(index);
        fills[reformRow] = UiKit.accentColor;
        // The reform caption has three cases. A non-goal course with reforms shows a dormant
        // percentage. Otherwise, the next free reform is named if one exists, else a "no next
        // reform" text is shown.
        if (!isPrimary && res > 0) {
            // The dormant percentage is 50 for countries that are not tracked. Otherwise it is the
            // synergy of the two current focus slots (at war or not) times 100, rounded.
            int halfF = Math.round((!InstitutionRules.isTrackedCountry(country) ? 0.5F
                    : InstitutionRules.synergyValue(country, country.focusSlot0, country.focusSlot1,
                            InstitutionRules.isAtWar(country))) * 100.0F);
            labels[reformRow] = LanguageManager.format("course_stat_dormant", halfF);
            Color dormantColor = borders[reformRow] = Palette.PALETTE_10;
            StringBuilder dormantTip = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(reformsHeld, "\n")
                    .append(IconGuide.coloredIcon(dormantColor, ImageAssets.hourglassIcon));
            tips[reformRow] = Easing.formatInto("course_dormant_note", new Object[]{halfF}, dormantTip);
        } else if (nextLk >= 0) {
            String nextReform = labels[reformRow] = LanguageManager.translate(InstitutionRules.reformKey(index, nextLk));
            borders[reformRow] = null;
            StringBuilder lookTip = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(reformsHeld, "\n")
                    .append(IconGuide.icon(ImageAssets.trendingUpIcon));
            tips[reformRow] = Easing.formatInto("course_look_line", new Object[]{nextReform}, lookTip);
        } else {
            labels[reformRow] = LanguageManager.translate("course_stat_no_look");
            borders[reformRow] = null;
            tips[reformRow] = reformsHeld;
        }
        int count = n + 3;

        // Колонок — сколько влезает при минимальной ширине, но не меньше двух.
        int mcols = Math.max(UiKit.dp(150), chipHeight() * 9);
        int colCount;
        // Starting from the cell count, columns are removed while each would be narrower than
        // mcols, but never below 2. With 5 cells, cw 900 and mcols 200: 900 / 5 = 180 is too
        // narrow, 900 / 4 = 225 fits, so 4 columns.
        for (colCount = count; colCount > 2 && cw / colCount < mcols; colCount--) {
        }
        int rowCount = Easing.scaleIndex(count, colCount, 1, colCount);
        int perRow = Easing.scaleIndex(count, rowCount, 1, rowCount);
        BitmapFont valueFont = UiKit.boldFont;
        if (valueFont == null) {
            valueFont = UiKit.defaultFont;
        }
        int textPad = UiKit.dp(12);
        // Если пояснение не помещается справа от значения — раскладка в столбик.
        boolean stacked = false;
        // If any note cannot fit beside its value in its own cell (full width divided by that
        // row's cell count, minus padding), every cell switches to stacked layout. This keeps the
        // row heights uniform.
        for (int j = 0; j < count && !stacked; j++) {
            int cellTextW = cw / Math.min(perRow, count - j / perRow * perRow) - textPad * 2;
            int valueW = UiKit.dp(8) + measureTextWidth(valueFont, values[j]);
            String note = labels[j];
            if (note != null && measureTextWidth(UiKit.smallFont, note) > cellTextW - valueW) {
                stacked = true;
            }
        }
        float valueLine = UiKit.dp(3) + chipHeight();
        float noteLine;
        if (stacked) {
            noteLine = fontCapHeight() + (float) (UiKit.dp(3) + fallbackLineHeight());
        } else {
            BitmapFont bold = UiKit.boldFont;
            noteLine = bold != null ? bold.getCapHeight() : fallbackLineHeight() * 0.7F;
        }
        // Each row is dp 10 padding, the title line, the value line, the note line, and dp 10
        // more. The note line is taller in stacked mode.
        int perLH = UiKit.dp(10) + (Math.round(valueLine + noteLine) + UiKit.dp(10));
        int statH = MathUtil.addProduct(1, rowCount - 1, rowCount * perLH);
        statsRect.set(lx, statY, cw, statH);
        UiKit.drawFrame(batch, lx, statY, cw, statH, UiKit.borderColor, UiKit.separatorColor, UiKit.dp(1));
        for (int j = 0; j < count; j++) {
            int ri = j / perRow;
            int ci = j % perRow;
            // fc is the number of cells in this row. A shorter last row spreads its cells across
            // the full width.
            int fc = Math.min(perRow, count - ri * perRow); // колонок в этом ряду
            int cColW = cw / fc;
            int stX = ci * cColW + lx;
            int sY = Easing.multiplyAddOffset(1, perLH, ri, statY);
            if (ci > 0) {
                UiKit.fillRect(batch, stX, UiKit.dp(8) + sY, Math.max(1, UiKit.dp(1)), perLH - UiKit.dp(16), UiKit.separatorColor);
            }
            if (ri > 0 && ci == 0) {
                UiKit.fillRect(batch, UiKit.dp(8) + lx, sY - UiKit.dp(1), cw - UiKit.dp(16), Math.max(1, UiKit.dp(1)), UiKit.separatorColor);
            }
            // The last cell in a row absorbs the remainder of the integer division. For cw 1000
            // and 3 cells: 333, 333, then 1000 − 666 = 334.
            if (ci == fc - 1) cColW = rightEdge - stX;
            int cellPad = UiKit.dp(12);
            int cxi = stX + cellPad;
            int cwi = cColW - cellPad * 2;
            int cyi = UiKit.dp(10) + sY;
            String lab = clipText(cwi, UiKit.smallFont, titles[j]);
            Color labelColor = UiKit.textColor;
            UiKit.drawLabel(cxi, cyi, labelColor, batch, lab);
            int valY = UiKit.dp(3) + (chipHeight() + cyi);
            BitmapFont f = UiKit.boldFont;
            if (f == null) {
                f = UiKit.defaultFont;
            }
            String valueText = ellipsize(cwi, f, values[j]);
            UiKit.drawText(batch, f, valueText, cxi, valY, fills[j]);
            String noteSource = labels[j];
            if (noteSource != null) {
                Color noteColor = borders[j];
                if (noteColor == null) {
                    noteColor = labelColor;
                }
                if (stacked) {
                    String note = clipText(cwi, UiKit.smallFont, noteSource);
                    int noY = fallbackLineHeight() + valY;
                    UiKit.drawLabel(cxi, UiKit.dp(3) + noY, noteColor, batch, note);
                } else {
                    int vW = UiKit.measureText(f, valueText);
                    int nOff = UiKit.dp(8) + vW;
                    String note = clipText(cwi - nOff, UiKit.smallFont, noteSource);
                    BitmapFont bold = UiKit.boldFont;
                    // An inline note starts dp 8 after the ellipsized value. It is shifted so its
                    // cap height lines up with the value font's cap height.
                    UiKit.drawLabel(cxi + nOff,
                            Math.round((bold != null ? bold.getCapHeight() : fallbackLineHeight() * 0.7F) - fontCapHeight()) + valY,
                            noteColor, batch, note);
                }
            }
            // The whole cell, including padding, is the hover area for its tooltip. Cells with a
            // null tip are skipped.
            hitRect.set(stX, sY, cColW, perLH);
            if (tips[j] != null && isPointInArea(hitRect)) {
                tooltip = tips[j];
            }
        }

        // Полоса умений: 3 плитки курса — в ряд, либо столбиком при узкой панели.
        int bars = statY + statH + UiKit.dp(14);
        // Passing null asks layoutRows only for the height. legendH is used as one bound for the
        // tiles' visible height.
        int legendH = UiKit.dp(8) + layoutRows(cw, null);
        int visH;
        if (scrollable) {
            Rect view = viewportRect;
            // The visible height is the distance from the tiles' scrolled top to the viewport's
            // bottom, passed through MathUtil.clamp together with legendH.
            visH = MathUtil.fitWidth(8, view.y + view.height - (Math.round(scrollOffset) + bars), legendH);
        } else {
            visH = 0;
        }
        int nodeGap = UiKit.dp(18);
        // narrowPaneW is the width of one tile when three share the row. Tiles sit side by side
        // only when each gets at least dp 250; otherwise they stack at full width.
        int narrowPaneW = Easing.solveLinearDivide(nodeGap, 2, cw, 3);
        int minPaneW = UiKit.dp(250);
        Rect[] nodes = nodeRects;
        if (narrowPaneW >= minPaneW) {
            Layout lay = computeLayout(index, narrowPaneW, visH);
            int vhMax = 0;
            for (int i = 0; i < 3; i++) {
                int csx = MathUtil.offsetAt(narrowPaneW, nodeGap, i, lx);
                // Side by side, the row takes the height of the tallest tile.
                int nh = drawNode(batch, country, index, i, csx, bars, narrowPaneW, lay);
                nodes[i].set(csx, bars, narrowPaneW, nh);
                vhMax = Math.max(vhMax, nh);
            }
            bars += vhMax;
        } else {
            // Одна колонка при тесной панели: плитки в столбик.
            Layout lay = computeLayout(index, cw, 0);
            for (int i = 0; i < 3; i++) {
                int nh = drawNode(batch, country, index, i, lx, bars, cw, lay);
                nodes[i].set(lx, bars, cw, nh);
                // When stacked, a gap follows each tile except the last, so the next block starts
                // right under the third tile.
                bars = nh + (i < 2 ? nodeGap : 0) + bars;
            }
        }

        // ── Полоса иконок с подписями. ──
        int toolY = UiKit.dp(8) + bars;
        int[] layout = toolbarLayout;
        // layoutRows fills toolbarLayout, and slot 0 is the icon count. When it is zero, the strip
        // is skipped and barRect keeps its previous value.
        int rBox = layoutRows(cw, layout);
        int iconCount = layout[0];
        if (iconCount != 0) {
            barRect.set(lx, toolY, cw, rBox);
            Color courseColor = Palette.paletteColor(index);
            int isx = Math.max(UiKit.dp(14), chipHeight());
            int spritePitch = UiKit.dp(6) + chipHeight();
            float iconW = isx;
            float spriteR = iconW * 0.42f;
            for (int i = 0; i < iconCount; i++) {
                int iconX = lx + legendX[i];
                int iconY = legendRow[i] * spritePitch + toolY;
                float centerX = iconW / 2f + iconX;
                float centerY = spritePitch / 2f + iconY;
                // The icon index selects a fixed marker style. Indices 0–8 are drawn shapes or the
                // lock icon, 9 uses the war icon, and any higher index uses the truce icon.
                switch (i) {
                case 0:
                    drawCircleWithOutline(centerX, centerY, spriteR, courseColor, batch);
                    break;
                case 1: {
                    float glowR = spriteR * 2.4f;
                    Color ring = Palette.PALETTE_10;
                    UiEffects.drawShaderRect(centerX, centerY, glowR, UiKit.isDark() ? 0.5f : 0.35f, ring, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR, ring, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(3), UiKit.strokeColor, batch);
                    break;
                }
                case 2:
                    drawCircleWithOutline(centerX, centerY, spriteR, courseColor, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(2), UiKit.strokeColor, batch);
                    break;
                case 3:
                    drawCircleWithOutline(centerX, centerY, spriteR, Palette.PALETTE_12, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(2), UiKit.disabledColor, batch);
                    break;
                case 4: {
                    float outerR = UiKit.dp(3) + spriteR;
                    Color ring = Palette.PALETTE_10;
                    drawCircleWithOutline(centerX, centerY, outerR, ring, batch);
                    drawCircleWithOutline(centerX, centerY, UiKit.dp(3) + spriteR - Math.max(1.5f, UiKit.dpFloat(2.0f)), UiKit.strokeColor, batch);
                    drawRing(centerX, centerY, (UiKit.dp(3) + spriteR) * 0.62f, ring, batch);
                    break;
                }
                case 5: {
                    int sz = Math.round(spriteR * 2.0f);
                    batch.setColor(UiKit.tintFor(UiKit.textColor, ImageAssets.lockIcon));
                    LazyTexture icon = ImageManager.getImage(ImageAssets.lockIcon);
                    float half = sz / 2f;
                    icon.drawAtSize(batch, Math.round(centerX - half), Math.round(centerY - half), sz, sz);
                    batch.setColor(Color.WHITE);
                    break;
                }
                case 6:
                    drawCircleOutline(centerX, centerY, UiKit.dp(1) + spriteR, Math.max(1.2f, UiKit.dpFloat(1.5f)), courseColor, batch);
                    drawCircleWithOutline(centerX, centerY, spriteR - UiKit.dp(3), courseColor, batch);
                    break;
                case 7:
                    drawMarker(centerX, centerY, UiKit.dp(1) + spriteR, courseColor, batch);
                    break;
                case 8:
                    drawCircleWithOutline(centerX, centerY, Math.max(UiKit.dp(3), chipHeight() / 5f), Palette.PALETTE_9, batch);
                    break;
                default: {
                    int sid;
                    if (i == 9) {
                        sid = ImageAssets.warIcon;
                    } else {
                        sid = ImageAssets.diploTruceIcon;
                    }
                    int spr = Math.round(spriteR * 2.0f);
                    LazyTexture im = Easing.drawWithColor(sid, UiKit.accentColor, batch, sid);
                    float half = spr / 2f;
                    im.drawAtSize(batch, Math.round(centerX - half), Math.round(centerY - half), spr, spr);
                    batch.setColor(Color.WHITE);
                    break;
                }
                }
                String lab = getIconLabel(i);
                // Each caption starts dp 6 right of its icon box and is centred vertically in the
                // row pitch.
                UiKit.drawLabel(UiKit.dp(6) + (iconX + isx), UiKit.centerText(UiKit.smallFont, iconY, spritePitch), UiKit.textColor, batch, lab);
            }
            toolY += rBox;
        }
        // The returned height runs from ly to the bottom of the last block drawn. It includes the
        // icon strip only when it had icons.
        return toolY - ly;
    }
    public app.editor.ScreenContext listener;
    public final Rect actionRect = new Rect();
    public final int[][] cachedForms;
    public boolean slotChooserOpen = false;
    public int downX = -1;
    public final String[][] subLabelTable;

    // Касание
    @Override
    public final boolean pressAt(int px, int py) {
        // A hidden panel returns false so the touch can reach other handlers.
        if (!visible) return false;
        // downX >= 0 marks a press in progress, and changed starts false so a later drag can flag
        // this press as not a tap.
        downX = px; pressedIndex = py; dragY = py; changed = false;
        pressX = px; pressY = py; lastDragY = py; dragging = false;
        // dirty is true only for a press inside cursorRect, and not inside clampScroll while a
        // reform cell is selected.
        dirty = cursorRect.contains(px, py) && (focusIndex2 < 0 || !clampScroll.contains(px, py));
        if (dirty) idleTime = 0.0f;
        return true;
    }

    @Override
    public final boolean onTouchUp(int px, int py) {
        int touched;
        CountryState country;
        if (!visible) return false;
        // State is reset before the tap test, so the next press always starts clean even when this
        // release is ignored.
        boolean wasPressed = downX >= 0;
        boolean wasDragged = changed;
        changed = false; downX = -1; pressedIndex = -1; dirty = false;
        pressX = -1; pressY = -1; dragging = false;
        if (!wasPressed || wasDragged) return true;
        if (cardRect.contains(px, py)) {
            postEvent(SoundManager.SoundEffect.BUTTON_CLICK);
            closePanel();
            return true;
        }
        // Without a player country the touch is consumed but nothing else happens.
        country = GameState.instance == null ? null : GameState.instance.playerCountry;
        if (country == null) return true;
        if (this.focusIndex2 >= 0) {
            if (actionButton.contains(px, py)) {
                touched = this.selectedIndex;
                int reform = this.focusIndex2;
                // A result of 1 adopts at once, 0 goes down the afford-and-confirm path, and any
                // other value is denied. Example: the first tap on reform 5 sets lastFocus=5 and
                // stamps animStart; a second tap 2000 ms later revokes, while one 3500 ms later
                // only re-arms.
                int registered = InstitutionRules.blockReason(country, touched, reform);
                if (registered == 1) {
                    GameState gameState = GameState.instance;
                    this.dispatchAction(GovernmentAction.adopt(
                            gameState != null ? gameState.day : 0, country.getName(), touched, reform));
                } else if (registered == 0) {
                    if (!InstitutionRules.canAfford(country, touched, reform)) {
                        postEvent(SoundManager.SoundEffect.DENIED);
                    } else if (this.lastFocus == reform && System.currentTimeMillis() - this.animStart <= 3000L) {
                        // a second tap within 3 s confirms
                        this.lastFocus = -1;
                        GameState gameState = GameState.instance;
                        this.dispatchAction(GovernmentAction.revoke(
                                gameState != null ? gameState.day : 0, country.getName(), touched, reform));
                    } else {
                        this.lastFocus = reform;
                        this.animStart = System.currentTimeMillis();
                        postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                    }
                } else {
                    postEvent(SoundManager.SoundEffect.DENIED);
                }
                return true;
            }
            // Taps inside clampScroll are swallowed so they don't fall through to the cells
            // beneath.
            if (this.clampScroll.contains(px, py)) {
                return true;
            }
        }
        // Track cells are tested before the cursorRect bounds check, so they work even outside
        // that area.
        for (int i = 0; i < 6; ++i) {
            if (!this.cellRects[i].contains(px, py)) continue;
            this.selectTrack(i);
            return true;
        }
        // A tap outside cursorRect drops the current selection.
        if (!this.cursorRect.contains(px, py)) {
            this.clearSelection();
            return true;
        }
        if (this.buttonRect.contains(px, py)) {
            touched = this.selectedIndex;
            // slot >= 0 means the selected track already occupies a focus slot; confirming sends
            // SET_FOCUS with that slot and -1.
            int slot = InstitutionRules.focusSlotOf(touched, country);
            if (slot >= 0) {
                // a second tap within 3 s confirms
                if (this.pressed && System.currentTimeMillis() - this.focusTime <= 3000L) {
                    this.pressed = false;
                    GameState gameState = GameState.instance;
                    GovernmentAction action = new GovernmentAction(gameState != null ? gameState.day : 0, country.getName(), GovernmentAction.ActionType.SET_FOCUS, slot, -1);
                    this.dispatchAction(action);
                } else {
                    this.pressed = true;
                    this.focusTime = System.currentTimeMillis();
                    postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                }
            } else if (!InstitutionRules.isFormAllowed(country.currentForm, touched)) {
                postEvent(SoundManager.SoundEffect.DENIED);
            } else {
                // Otherwise a free slot is taken directly, and when both are full the slot chooser
                // is toggled so actionButtons can pick one.
                int freeSlot = InstitutionRules.findFreeFocusSlot(country);
                if (freeSlot >= 0) {
                    this.trySetFocus(country, touched, freeSlot);
                } else {
                    this.actionPending = !this.actionPending;
                    postEvent(SoundManager.SoundEffect.TAB_SWITCH);
                }
            }
            return true;
        }
        // The index of the slot-choice button is the slot passed to trySetFocus.
        for (int i = 0; i < 2; ++i) {
            if (!this.actionButtons[i].contains(px, py)) continue;
            this.trySetFocus(country, this.selectedIndex, i);
            return true;
        }
        for (int i = 0; i < 2; ++i) {
            if (!this.buttonRects[i].contains(px, py)) continue;
            // A focus-slot button selects the track stored in that slot, if it is valid.
            int track = InstitutionRules.getFocusSlot(i, country);
            if (InstitutionRules.isValidTrack(track)) {
                this.selectTrack(track);
            }
            return true;
        }
        for (int i = 0; i < 42; ++i) {
            if (!this.cellButtons[i].contains(px, py)) continue;
            // Tapping the selected cell again deselects it. Choosing a new cell clears lastFocus
            // so an armed revoke can't carry over to another reform.
            if (this.focusIndex2 == i) {
                this.clearSelection();
            } else {
                this.focusIndex2 = i;
                this.focusIndex = -1;
                this.lastFocus = -1;
            }
            postEvent(SoundManager.SoundEffect.TAB_SWITCH);
            return true;
        }
        // A tap that hits nothing clears the selection and also disarms the focus confirmation.
        this.clearSelection();
        this.pressed = false;
        return true;
    }

    public final void dispatchAction(GovernmentAction governmentAction) {
        // The listener's outer object takes precedence. With neither a listener nor a game state,
        // the action is dropped.
        if (this.listener != null) {
            this.listener.outer.queueAction(governmentAction);
        } else if (GameState.instance != null) {
            GameState.instance.queueAction(governmentAction);
        }
    }

    public final void refreshCell(int row, int col, int form) {
        BitmapFont oldFont = this.font;
        BitmapFont current = UiDraw.mainFont;
        int[][] cachedForms = this.cachedForms;
        // Widths depend on the font, so a font change resets all 6×42 cached forms to -1 and
        // forces every cell to be laid out again on its next refresh.
        if (oldFont != current) {
            this.font = current;
            for (int r = 0; r < 6; ++r) {
                for (int c = 0; c < 42; ++c) {
                    cachedForms[r][c] = -1;
                }
            }
        }
        int[] rowForms = cachedForms[row];
        int cur = rowForms[col];
        String[][] labelTable = this.labelTable;
        // Work is redone only when the form changed or no label exists yet. splitLabel fills both
        // label tables for this cell, and the stored width is the wider of the two lines.
        if (cur != form || labelTable[row][col] == null) {
            rowForms[col] = form;
            String topMain = LanguageManager.translate(InstitutionRules.reformKey(row, col));
            splitLabel(UiDraw.mainFont, topMain, form, true, labelTable[row], this.subLabelTable[row], col);
            int labelWidth = UiDraw.textWidth(UiDraw.mainFont, labelTable[row][col]);
            int subWidth = UiDraw.textWidth(UiDraw.mainFont, this.subLabelTable[row][col]);
            this.cellWidths2[row][col] = Math.max(labelWidth, subWidth);
        }
    }

    /*
     * Draws the player country's course screen. It has a header with a close button, gold and
     * diplomacy totals, a flag and the regime and name texts. Below that are six track cells and a
     * scissor-clipped scrolling body with the goals and the course tree, then a scrollbar and a popup
     * for one focused reform. Every frame clears all hit rectangles and refills them while drawing, so
     * input code reads the rects of the last drawn frame. A tooltip is collected during drawing and
     * drawn last. The bitmasks and the popup text arrays keep state between frames, so only changes
     * trigger an animation or a rebuild.
     */
    public int contentHeight;
    public boolean dragMoved = false;
    public long pressTime = 0L;
    public final int[] iconStates = new int[9];
    public int drawnCount = 0;
    public boolean scrollDragging = false;
    public final String[] slotLabels;
    public final String[] slotTooltips;
    public final String[] slotDescriptions;
    /**
     * animX is the track and animOnY the highest newly unlocked bit index; animStart is the
     * wall-clock start time in milliseconds.
     */
    public int animX;
    public int animOnY;
    public final int[] nodeOrder;
    public final int[] nodeRows;
    public final int[] nodeColumns;

    @Override
    public final void drawContent(SpriteBatch batch) {
        // Returns before the clearing below, so while hidden the hit rects keep the values of the
        // last drawn frame.
        if (!isShown()) {
            return;
        }

        // Null when there is no game or no player country; the header then shows only a generic
        // title and the content section is skipped.
        final CountryState country = GameState.current != null ? GameState.current.playerCountry : null;
        this.tooltip = null;

        // Hit areas are rebuilt on every frame.
        cardRect.clear();
        for (Rect r : cellRects)    r.clear();
        for (Rect r : buttonRects)  r.clear();
        for (Rect r : actionButtons) r.clear();
        for (Rect r : cellButtons)  r.clear();
        iconRect.clear();
        barRect.clear();
        clampScroll.clear();
        actionButton.clear();
        buttonRect.clear();
        for (Rect r : bandRects)    r.clear();
        for (Rect r : iconRects)    r.clear();
        drawnCount = 0;
        choiceCount = 0;

        final int fullW = width, fullH = height;

        // ===================== HEADER ===========================================
        final int titleH = MathUtil.growAtLeast(20, bodyMaxWidth(), UiDraw.dp(52));
        // Shift the hover index before any cell can set hoverCourse again this frame.
        this.hoverNode = this.hoverCourse; this.hoverCourse = -1;
        UiDraw.fillPanel(batch, 0, 0, fullW, titleH, UiDraw.panelBg);
        UiDraw.fillRect(batch, 0, titleH, fullW, UiDraw.dp(3), Palette.PALETTE_11);

        final String closeText = LanguageManager.translate("menu_close");
        int closeH = MathUtil.growAtLeast(12, rowHeight(), UiDraw.dp(32));
        // Button width is the text width plus dp(40), at least dp(132), but never more than a
        // third of the screen: with fullW 900 it caps at 300.
        int closeW = Math.min(fullW / 3,
                Math.max(UiDraw.dp(132), UiDraw.dp(40) + UiDraw.textWidth(UiDraw.mainFont, closeText)));
        cardRect.set(fullW - closeW - UiDraw.dp(10), (titleH - closeH) / 2, closeW, closeH);
        drawEntry(batch, cardRect, closeText, UiDraw.buttonColor, true, null);

        final int leftPad = UiDraw.dp(18);
        // Moves left as header items are placed from the right, and bounds the space left for the
        // regime and name texts.
        int rightEdge = cardRect.x - UiDraw.dp(16);

        // Gold and diplomacy points, right-aligned before the close button.
        if (country != null && UiDraw.mainFont != null) {
            final int scale = UiDraw.dp(16);
            final String goldText = UiDraw.formatNumber(
                    country.getGold());

            final int headerY = UiDraw.centerBaseline(UiDraw.mainFont, 0, titleH);

            // Laid out right to left: gold text ends at rightEdge, its icon sits scale plus dp(5)
            // before it, and the diplomacy text ends dp(20) before the gold icon area.
            final int goldTextX = rightEdge - UiDraw.textWidth(UiDraw.mainFont, goldText);
            UiDraw.drawStrongText(goldTextX, headerY, Color.WHITE, batch, goldText);

            // The gold icon is tinted with the palette color; the tint is reset to white before
            // the next text and icon.
            batch.setColor(Palette.PALETTE_11);
            LazyTexture goldTex = ImageManager.getImage(
                    ImageAssets.goldIcon
            );

            final int goldEdge = goldTextX - scale;
            final int iconX = goldEdge - UiDraw.dp(5);
            final int iconY = (titleH - scale) / 2;

            goldTex.drawAtSize(batch, iconX, iconY, scale, scale);

            final String diplomacyText = UiDraw.formatNumber(
                    country.getDiplomacyPoints()
            );

            final int diploTextX = goldEdge - UiDraw.dp(20) - UiDraw.textWidth(UiDraw.mainFont, diplomacyText);
            UiDraw.drawStrongText(diploTextX, headerY, Color.WHITE, batch, diplomacyText);

            batch.setColor(Color.WHITE);

            LazyTexture diploTex = ImageManager.getImage(
                    ImageAssets.handshakeIcon
            );

            final int diploEdge = diploTextX - scale;
            final int diploIconX = diploEdge - UiDraw.dp(5);

            diploTex.drawAtSize(batch, diploIconX, iconY, scale, scale);

            // Leaves dp(24) between the diplomacy block and the country texts.
            rightEdge = diploEdge - UiDraw.dp(24);
        }

        final BitmapFont headerFont = UiDraw.titleFont != null ? UiDraw.titleFont : UiDraw.mainFont;
        final int headerY = UiDraw.centerBaseline(headerFont, 0, titleH);

        if (country == null) {
            final String lbl = clipText(rightEdge - leftPad, headerFont, LanguageManager.translate("course_title"));
            UiDraw.drawText(leftPad, headerY, Color.WHITE, batch, lbl);
        } else {
            // Portrait height is titleH minus dp(20), limited by bodyMaxWidth and at least dp(20);
            // width keeps a 3:2 ratio, so 30 high gives 45 wide.
            final int portraitH = Math.max(UiDraw.dp(20), Math.min(titleH - UiDraw.dp(20), bodyMaxWidth()));
            final int portraitW = portraitH * 3 / 2;
            final int portraitY = (titleH - portraitH) / 2;

            bandColor.set(Palette.PALETTE_11.r, Palette.PALETTE_11.g, Palette.PALETTE_11.b, 0.55f);

            // Any exception from the lookup, or a missing controller, leaves -1 and leads to the
            // placeholder below.
            int slotIdx = -1;
            if (DiplomacyController.instance != null) {
                try {
                    slotIdx = DiplomacyController.instance.findSlot(country.getName());
                } catch (Exception ignored) {
                    slotIdx = -1;
                }
            }

            if (slotIdx >= 0) {
                batch.setColor(Color.WHITE);
                // The flag is drawn one dp larger on each side so bandColor forms a border around
                // it.
                UiDraw.drawFlag(
                        batch,
                        slotIdx,
                        leftPad - UiDraw.dp(1),
                        portraitY - UiDraw.dp(1),
                        UiDraw.dp(2) + portraitW,
                        UiDraw.dp(2) + portraitH,
                        null,
                        bandColor,
                        UiDraw.dp(1)
                );
                batch.setColor(Color.WHITE);
            } else {
                // Without a flag slot, a bordered box with a tinted flag icon centred in it stands
                // in the portrait area.
                UiDraw.fillRect(
                        batch,
                        leftPad - UiDraw.dp(1),
                        portraitY - UiDraw.dp(1),
                        UiDraw.dp(2) + portraitW,
                        UiDraw.dp(2) + portraitH,
                        bandColor
                );

                UiDraw.fillRect(
                        batch,
                        leftPad,
                        portraitY,
                        portraitW,
                        portraitH,
                        UiDraw.panelBg
                );

                final int imgW = MathUtil.shrinkAtLeast(8, portraitH, UiDraw.dp(10));
                final int imgX = Align.center(portraitW, imgW, 2, leftPad);
                final int imgY = Align.center(portraitH, imgW, 2, portraitY);

                batch.setColor(UiDraw.iconTint(Palette.PALETTE_11, ImageAssets.flagIcon));
                final LazyTexture flagTex = ImageManager.getImage(ImageAssets.flagIcon);
                flagTex.drawAtSize(batch, imgX, imgY, imgW, imgW);

                batch.setColor(Color.WHITE);
            }

            final int leftX = MathUtil.addScaled(14, portraitW, leftPad);
            final String regimeFull = regimeLabel(country);
            final String nameFull = country.getLocalizedName();
            final int columnGap = UiDraw.dp(26);

            // Width between the portrait and rightEdge, never below dp(40).
            final int availableW = Math.max(UiDraw.dp(40), rightEdge - leftX);
            final int desiredNameW = Math.min(measureTextWidth(headerFont, nameFull), UiDraw.dp(90));
            // The name keeps at least its own width capped at dp(90), and more if the regime
            // leaves room. Example: available 500, regime 200, gap 26 gives 274, so a 150-wide
            // name fits unclipped.
            final int nameBudget = Math.max(desiredNameW,
                    availableW - measureTextWidth(headerFont, regimeFull) - columnGap);

            final String nameDraw = clipText(nameBudget, headerFont, nameFull);

            final int slotCount = InstitutionRules.countFocusSlots(country);

            // With any focus slots, the regime uses fitText in the palette color; otherwise it is
            // clipped and drawn in 60% white.
            boolean floatingHeader = slotCount > 0;

            final String regimeDraw = floatingHeader
                    ? fitText(
                    Math.max(
                            UiDraw.dp(40),
                            availableW - measureTextWidth(headerFont, nameDraw) - columnGap
                    ),
                    headerFont,
                    regimeFull
            )
                    : clipText(
                    Math.max(
                            UiDraw.dp(40),
                            availableW - measureTextWidth(headerFont, nameDraw) - columnGap
                    ),
                    headerFont,
                    regimeFull
            );

            if (floatingHeader) {
                UiDraw.drawFontText(batch, headerFont, regimeDraw, leftX, headerY, Palette.PALETTE_11);
            } else {
                bandColor.set(1.0f, 1.0f, 1.0f, 0.60f);
                UiDraw.drawText(leftX, headerY, bandColor, batch, regimeDraw);
            }

            // Each style is measured with the width function that matches how it was fitted, so
            // the divider and name start right after it.
            final int regimeW = floatingHeader ? UiDraw.textWidth(headerFont, regimeDraw) : measureTextWidth(headerFont, regimeDraw);
            final int gapCX = leftX + regimeW + columnGap / 2;

            // Divider between regime and country name.
            UiDraw.fillRect(
                    batch,
                    gapCX - Math.max(1, UiDraw.dp(1)),
                    titleH / 4,
                    Math.max(1, UiDraw.dp(2)),
                    titleH / 2,
                    Palette.PALETTE_11
            );

            final int nameLeftX = leftX + regimeW + columnGap;

            UiDraw.drawText(nameLeftX, headerY, Color.WHITE, batch, nameDraw);

            final int hintW = measureTextWidth(headerFont, nameDraw);

            // Spans from the portrait to the end of the name over the full header height; hovering
            // it shows the unclipped regime and name.
            extraButton.set(
                    leftPad,
                    0,
                    hintW + nameLeftX - leftPad,
                    titleH
            );

            if (hitsArea(extraButton)) {
                tooltip = LanguageManager.translate("hud_course_tt") + "\n" + regimeFull + " | " + nameFull;
            }
        }

        // ===================== CONTENT ==============================================================

        if (country != null && UiDraw.mainFont != null && UiDraw.smallFont != null) {
            // Remember newly unlocked nodes to animate them.
            for (int index = 0; index < 6; index++) {
                long mask = InstitutionRules.getTrackTree(index, country);

                // Bits set now but not last frame. With several new bits only the highest is kept:
                // added 0b1010 gives 63 - 60 = 3. If several tracks change, the last one wins.
                long added = mask & (~bitmasks[index]);

                if (animating && added != 0) {
                    animX = pulseTrack = index;
                    animOnY = pulseNode = 63 - Long.numberOfLeadingZeros(added);
                    animStart = pulseStart = System.currentTimeMillis();
                }

                bitmasks[index] = mask;
            }

            // Set only after the loop, so the first pass just records the masks.
            animating = true;

            final int slotGap = UiDraw.dp(16);
            final int cellY = UiDraw.dp(10) + (UiDraw.dp(3) + titleH);
            final int cellH = MathUtil.growAtLeast(24, rowHeight(), UiDraw.dp(44));
            final int innerW = fullW - slotGap * 2;
            final int cellGap = UiDraw.dp(8);
            // Letterbox: derive the widest cell that fits; if even that is too
            // narrow to carry an icon plus caption, fall back to icon-only cells.
            final int cellW = LayoutMath.divideEvenly(cellGap, 5, innerW, 6);
            final boolean cellInline = cellW >= UiDraw.dp(118);
            final GovernmentForm paket = country.currentForm;

            for (int slot = 0; slot < 6; slot++) {
                final Rect cr = cellRects[slot];
                // Cells sit in a grid starting slotGap from the left, cellW wide and cellGap
                // apart.
                cr.set(MathUtil.gridPosition(cellW, cellGap, slot, slotGap), cellY, cellW, cellH);

                final boolean isSelected = slot == selectedIndex;
                // A track counts as a goal when it occupies any focus slot.
                final boolean isGoal = InstitutionRules.focusSlotOf(slot, country) >= 0;
                // Tracks the current government form forbids are drawn dimmed.
                final boolean available = InstitutionRules.isFormAllowed(paket, slot);
                // The selected cell never uses the hover fill.
                final boolean hovered = !isSelected && hitsArea(cr);
                final Color slotColor = Palette.paletteColor(slot);

                if (isSelected) {
                    // The pointer sits centred under the selected cell's bottom edge.
                    drawPointer(cr.width / 2 + cr.x, cr.y + cr.height, UiDraw.dp(8), slotColor, batch);
                }

                final Color cellFill = isSelected ? slotColor : hovered ? UiDraw.hoverFill : UiDraw.cellFill;
                final Color cellStroke = isSelected || isGoal ? slotColor : UiDraw.border;
                UiDraw.drawBox(batch, cr.x, cr.y, cr.width, cr.height, cellFill, cellStroke, UiDraw.dp(1));

                // Goal tracks get a colored top strip.
                if (isGoal && !isSelected) {
                    UiDraw.fillRect(batch, cr.x, cr.y, cr.width, UiDraw.dp(4), slotColor);
                }

                final Color iconCol = isSelected ? Palette.PALETTE_20
                        : (available ? UiDraw.textColor : UiDraw.disabledText);
                final int iconSize = MathUtil.shrinkAtMost(18, cellH, UiDraw.dp(22));
                // Disallowed tracks show the lock icon instead of their own.
                final int iconId = available ? Palette.shortLabelIdForIndex(slot)
                        : ImageAssets.lockStatIcon;
                // Content + caption centered as a group inside the cell.
                final int labelW = cellInline
                        ? UiDraw.dp(8) + (isSelected ? UiDraw.textWidth(UiDraw.mainFont, captionFor(slot))
                        : measureTextWidth(UiDraw.mainFont, captionFor(slot))) : 0;
                final int wholeW = iconSize + labelW;
                // Centres icon plus caption, capping the group at the cell width minus dp(20),
                // with a left inset of at least dp(10). Example: cell 200, group 150 gives an
                // offset of 25.
                final int iconX = Math.max(UiDraw.dp(10),
                        (cr.width - Math.min(wholeW, cr.width - UiDraw.dp(20))) / 2) + cr.x;
                final int iconCenterY = LayoutMath.centerLine(5, cr.height, 2, cr.y);
                LayoutMath.drawWithColor(iconId, isSelected ? Palette.PALETTE_20 : available ? slotColor : UiDraw.disabledIcon, batch, iconId).drawAtSize(batch, iconX, iconCenterY - iconSize / 2, iconSize, iconSize);
                batch.setColor(Color.WHITE);
                if (cellInline) {
                    final int labelX = UiDraw.dp(8) + (iconX + iconSize);
                    final int labelBase = UiDraw.centerBaseline(UiDraw.mainFont, cr.y, cr.height - UiDraw.dp(5));
                    if (isSelected) {
                        UiDraw.drawStrongText(labelX, labelBase, iconCol, batch,
                                fitText(cr.x + cr.width - UiDraw.dp(10) - labelX, UiDraw.mainFont, captionFor(slot)));
                    } else {
                        UiDraw.drawLabel(labelX, labelBase, iconCol, batch,
                                clipText(cr.x + cr.width - UiDraw.dp(10) - labelX, UiDraw.mainFont, captionFor(slot)));
                    }
                }

                // Slim progress gauge at the cell's bottom.
                final int reformsDone = InstitutionRules.countSpentNodes(slot, country);
                final int bx = UiDraw.dp(8) + cr.x;
                final int bw = cr.width - UiDraw.dp(16);
                final int by = cr.y + cr.height - UiDraw.dp(8);
                final int barH = Math.max(2, UiDraw.dp(3));
                if (isSelected) {
                    bandColor.set(Palette.PALETTE_20.r, Palette.PALETTE_20.g, Palette.PALETTE_20.b, 0.28f);
                    UiDraw.fillRect(batch, bx, by, bw, barH, bandColor);
                } else {
                    UiDraw.fillRect(batch, bx, by, bw, barH, UiDraw.trackColor);
                }
                // Progress ratio capped at 1 and scaled to the bar: 3 of 6 reforms on a 184-wide
                // bar fills 92.
                final int fill = Math.round(Math.min(1f, reformsDone / (float) InstitutionRules.maxLevel(slot)) * bw);
                if (fill > 0) {
                    UiDraw.fillRect(batch, bx, by, fill, barH,
                            isSelected ? Palette.PALETTE_20 : slotColor);
                }

                // Badge with the number of points ready to spend on this track.
                final int freePicks = InstitutionRules.pointsAvailable(slot, country);
                if (freePicks > 0) {
                    // Badge anchored dp(4) inside the cell's top-right corner.
                    drawReadyBadge(batch, cr.x + cr.width - UiDraw.dp(4), UiDraw.dp(4) + cr.y, freePicks);
                }

                // The selected cell shows its tooltip only while the pointer is over it.
                if (hovered || (isSelected && hitsArea(cr))) {
                    final StringBuilder tt = new StringBuilder(headerTextFor(slot))
                            .append('\n').append(effectText(InstitutionRules.trackMultiplier(slot, country), slot))
                            .append('\n').append(TooltipHelpers.iconTag(ImageAssets.accountTreeIcon))
                            .append(LanguageManager.format("course_reforms_held", reformsDone, InstitutionRules.maxLevel(slot)));
                    if (isGoal) tt.append('\n')
                            .append(TooltipHelpers.coloredIconTag(slotColor,
                                    ImageAssets.flagIcon))
                            .append(LanguageManager.translate("course_is_goal"));
                    if (freePicks > 0) tt.append('\n')
                            .append(TooltipHelpers.coloredIconTag(Palette.PALETTE_10,
                                    ImageAssets.autoAwesomeIcon))
                            .append(LanguageManager.format("course_points_ready", freePicks));
                    if (!available) tt.append('\n')
                            .append(TooltipHelpers.coloredIconTag(UiDraw.disabledText,
                                    ImageAssets.lockStatIcon))
                            .append(LanguageManager.format("focus_forbidden_tt", paket != null ? paket.getLocalizedName() : ""));
                    this.tooltip = tt.toString();
                }
            }

            // ===================== SCROLLING BODY ==========================================================
            final int continentY = UiDraw.dp(14) + (cellY + cellH);
            final int viewH = LayoutMath.fillRemainder(10, fullH, continentY, UiDraw.dp(60));
            cursorRect.set(slotGap, continentY, innerW, viewH);
            // Side-by-side layout needs a view at least dp(960) wide and compact mode off.
            scrollable = cursorRect.width >= UiDraw.dp(960) && !UiDraw.isCompactMode();
            int viewW = cursorRect.width - UiDraw.dp(14);

            // Flush before enabling the scissor so sprites already queued are not clipped.
            batch.flush();
            // GL_SCISSOR_TEST
            Budget.gl.glEnable(3089);
            int scissorX = cursorRect.x, scissorY = cursorRect.y, scissorW = cursorRect.width, scissorH = cursorRect.height;

            // Under a view transform both corners are mapped, with floor for the minimum and ceil
            // for the maximum so partial pixels stay covered; negative sizes clamp to 0.
            if (viewTransform.isActive()) {
                float[] p = corner;
                transformPoint(scissorX, scissorY, p);
                int minX = (int) Math.floor(p[0]);
                int minY = (int) Math.floor(p[1]);

                transformPoint(scissorX + scissorW, scissorY + scissorH, p);
                scissorW = Math.max(0, (int) Math.ceil(p[0]) - minX);
                scissorH = Math.max(0, (int) Math.ceil(p[1]) - minY);

                scissorX = minX;
                scissorY = minY;
            }

            // GL scissor Y counts from the bottom: screen height 1080, y 100 and height 600 give
            // 380.
            int scissorGlY = UiDraw.screenHeight - scissorY - scissorH;
            ParcelZipUtil.setScissor(scissorX, scissorGlY, scissorW, scissorH);

            final int scrolledTop = cursorRect.y - Math.round(scrollOffset);
            int cardsBottom;
            if (scrollable) {
                // Goals column is 26% of the view, clamped to dp(290)..dp(410): viewW 1200 at one
                // pixel per dp gives 312.
                final int warnW = Math.max(UiDraw.dp(290), Math.min(UiDraw.dp(410), Math.round(viewW * 0.26f)));
                final int warnGap = UiDraw.dp(20);
                final int treeLeft = cursorRect.x + warnW + warnGap;
                final int treeW = viewW - warnW - warnGap;

                // Goals on the left, the course tree beside them.
                final int warnBottom = drawCourseGoals(cursorRect.x, scrolledTop, warnW,
                        cursorRect.height, batch, country);
                final int curveBottom = drawCourseSlot(batch, country, treeLeft, scrolledTop, treeW);
                cardsBottom = Math.max(warnBottom, curveBottom);
            } else {
                final int warnBottom = drawCourseGoals(cursorRect.x, scrolledTop, viewW, 0, batch, country);
                final int curveBottom = drawCourseSlot(batch, country,
                        cursorRect.x, UiDraw.dp(18) + (scrolledTop + warnBottom), viewW);
                cardsBottom = MathUtil.addScaled(18, warnBottom, curveBottom);
            }

            // Flush while the scissor is still on, so the queued body sprites are clipped before
            // it is disabled.
            batch.flush();
            Budget.gl.glDisable(3089);

            contentHeight = UiDraw.dp(8) + cardsBottom;
            // Example: contentHeight 1500 with a 600-high view allows 900 pixels of scroll.
            maxScroll = Math.max(0, contentHeight - cursorRect.height);
            updateScrollLimits();

            if (maxScroll > 0 && cursorRect.height > 0) {
                int sbx = cursorRect.x + cursorRect.width - UiDraw.dp(5);
                int sbW = UiDraw.dp(4);
                int sbH = cursorRect.height;
                // Thumb height is sbH squared over contentHeight, at least dp(24), with long math
                // so the square cannot overflow: 600 * 600 / 1500 = 240.
                int thumbH = Math.max(UiDraw.dp(24), (int) (((long) sbH * (long) sbH) / (long) Math.max(1, contentHeight)));
                // Thumb travel is the track height minus the thumb height: offset 450 of 900 with
                // 360 travel puts it 180 down.
                int thumbY = cursorRect.y + ((sbH - thumbH > 0) ? Math.round((scrollOffset / maxScroll) * (sbH - thumbH)) : 0);

                UiDraw.fillRect(batch, sbx, cursorRect.y, sbW, sbH, UiDraw.border);
                UiDraw.fillRect(batch, sbx, thumbY, sbW, thumbH, UiDraw.thumbColor);
            }

            int totIdx = focusIndex2;

            if (totIdx >= 0) {
                int selIdx = selectedIndex;
                Rect nr = cellButtons[totIdx];

                // Drop the popup when its reform button was not laid out this frame or lies
                // entirely outside the view.
                if (nr.width <= 0 || nr.height <= 0 || nr.y + nr.height < cursorRect.y || nr.y > cursorRect.y + cursorRect.height) {
                    resetCardFocus();
                } else {
                    // Rebuild the effect texts only when the focused reform changes, not every
                    // frame.
                    if (focusIndex != totIdx) {
                        // Rebuild the effect lines of the focused reform.
                        int cnt = InstitutionRules.effectCount(selIdx, totIdx);

                        // Fills to the array length: effects beyond it are left out, and slots
                        // past cnt are nulled so lines from a previous reform vanish.
                        for (int i = 0; i < buildHeaderText.length; i++) {
                            if (i < cnt) {
                                int eIdx = InstitutionRules.effectTarget(selIdx, totIdx, i);
                                buildHeaderText[i] = getLegendLabel(eIdx);
                                captions[i] = formatSignedPercent(InstitutionRules.adjustValue(eIdx, InstitutionRules.effectValue(selIdx, totIdx, i)));
                            } else {
                                buildHeaderText[i] = null;
                                captions[i] = null;
                            }
                        }
                        focusIndex = totIdx;
                        activeIndex = -1;
                        cachedWidth = -1;
                    }

                    final int sw = width, sh = height;

                    // Popup width is needW clamped between dp(440) and the screen-based cap;
                    // because the cap is applied last, it wins when it is smaller than dp(440).
                    final int wpanelMax = MathUtil.shrinkAtMost(24, sw, UiDraw.dp(640));
                    final int wpanelMin = UiDraw.dp(440);
                    final int iconSize = Math.min(UiDraw.dp(18), rowHeight());

                    // Title line width.
                    int contentW = UiDraw.dp(12) + (textBlockHeight() + (UiDraw.dp(2) + rowHeight()))
                            + measureTextWidth(UiDraw.mainFont, LanguageManager.translate(InstitutionRules.reformKey(selIdx, totIdx)));

                    // Subtitle line width.
                    String sub = reformSubtitle(selIdx, totIdx);
                    if (sub != null) {
                        contentW = MathUtil.addScaled(24, measureTextWidth(UiDraw.smallFont, sub), contentW);
                    }

                    // Effect lines with a "+N%" value.
                    int pctVisualW = measureTextWidth(UiDraw.mainFont, "+100%");
                    for (String building : buildHeaderText) {
                        if (building == null) continue;

                        int lineW = iconSize + UiDraw.dp(10) +
                                measureTextWidth(UiDraw.mainFont, building) +
                                UiDraw.dp(16) + pctVisualW;

                        contentW = Math.max(contentW, lineW);
                    }

                    int needW = UiDraw.dp(4) + LayoutMath.paddedWidth(4, UiDraw.dp(12), 2, contentW);
                    int popW = Math.min(wpanelMax, Math.max(wpanelMin, needW));
                    // The first call, with the last argument false, supplies popH for placement;
                    // the second call below draws into the box.
                    int popH = drawCard(batch, country, selIdx, totIdx, 0, 0, popW, false);

                    // The popup opens dp(10) right of the button, raised by a third of its height;
                    // if it would pass the right margin, it is placed on the left of the button
                    // instead.
                    int tx = UiDraw.dp(10) + (nr.x + nr.width);
                    int ty = UiDraw.dp(4) + nr.y - popH / 3;

                    if (tx + popW > sw - UiDraw.dp(12)) {
                        tx = MathUtil.placeLeftOf(10, nr.x, popW);
                    }

                    int popX = Math.max(UiDraw.dp(12), Math.min(sw - UiDraw.dp(12) - popW, tx));
                    // Clamped to dp(12) screen margins and never above the top of the view.
                    int popY = Math.max(cursorRect.y, Math.min(sh - UiDraw.dp(12) - popH, ty));

                    clampScroll.set(popX, popY, popW, popH);
                    scrollView.set(popX, popY, popW, popH);

                    // Drop shadow.
                    batch.setColor(0, 0, 0, UiDraw.isDarkTheme() ? 0.45f : 0.22f);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(
                            batch, UiDraw.dp(4) + popX, UiDraw.dp(5) + popY,
                            popW, popH);
                    batch.setColor(Color.WHITE);

                    Color pnlFill = UiDraw.cellFill;
                    Color pnlStroke = Palette.paletteColor(selIdx);
                    int pnlBorder = UiDraw.dp(2);

                    UiDraw.drawBox(batch, popX, popY, popW, popH, pnlFill, pnlStroke, pnlBorder);
                    drawCard(batch, country, selIdx, totIdx, popX, popY, popW, true);

                }
            }

            // Drawn last, after the scissor is off, so the tooltip sits above all content and is
            // not clipped.
            if (tooltip != null) {
                TooltipHelpers.drawTooltip(batch, tooltip, null);
                tooltip = null;
            }
        }
    }

    public float    scrollOffset  = 0f;
    public float    maxScroll     = 0f;
    public float    idleTime   = 0f;
    public final Rect scrollView = new Rect();

    public final String[][] focusPathKeys;
    public final String[] legendKeys;
    public int itemCount;
    public final String[] unlockKeys;
    public int touchedIndex;

    public int fontRef;
    public int x1;
    public final int[] legendX;
    public final int[] legendRow;
    public final int[] rowWidths;
    public final int[] legendWidths;

    /**
     * Returns early when width, height, density and text scale all equal the values stored on the
     * last pass in fontRef, x1, animTime and animTarget. Otherwise it stores the new values,
     * clears font and arranges over the full screen.
     */
    public final void rebuildLayout() {
        if (fontRef == UiDraw.screenWidth && x1 == UiDraw.screenHeight
                && animTime == UiDraw.density && animTarget == UiDraw.textScale) return;
        fontRef  = UiDraw.screenWidth;
        x1 = UiDraw.screenHeight;
        animTime = UiDraw.density;
        animTarget = UiDraw.textScale;
        font = null; arrange(0, 0, UiDraw.screenWidth, UiDraw.screenHeight, new ArrayList<>());
    }

    @Override public final void drawBackdrop(SpriteBatch batch, float alpha) {
        if (batch == null || alpha <= 0.01f) return;
        batch.setColor(UiDraw.backdropColor.r, UiDraw.backdropColor.g, UiDraw.backdropColor.b, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
    }

    /**
     * Returns false whenever the panel is hidden or closing, even if the pointer lies inside area.
     */
    public final boolean hitsArea(Rect area) {
        if (!visible || isClosing()) return false;
        int sx = AppSupport.volatileCounterI, sy = AppSupport.volatileCounterJ;
        if (!area.contains(sx, sy)) return false;

        // While focusIndex is 0 or more, a pointer inside scrollView is held back from every area
        // except actionButton.
        if (actionButton != area && focusIndex >= 0 && scrollView.contains(sx, sy)) return false;
        return true;
    }

    public final boolean inScrollArea(Rect area) {
        return hitsArea(area) && contentRect.contains(AppSupport.volatileCounterI, AppSupport.volatileCounterJ);
    }

    /**
     * Builds each label on first request and then reuses it from legendKeys, where null means not
     * built yet. idx must be a valid index into legendKeys.
     */
    public final String getLegendLabel(int idx) {
        if (legendKeys[idx] == null)
            legendKeys[idx] = formatName(InstitutionRules.courseFxKey(idx));
        return legendKeys[idx];
    }

    // Places the legend entries in at most two right-aligned rows and returns the height they take.
    public final int layoutRows(int maxWidth, int[] outCount) {
        int pad = Math.max(UiDraw.dp(14), Math.round(capHeight())), gap = UiDraw.dp(18);
        int labelH = Math.round(capHeight());
        int lineHeight  = UiDraw.dp(6) + labelH;
        int[] colW = rowWidths;
        colW[0] = 0;
        colW[1] = 0;
        int[] rows = legendRow;
        int lineW = 0, row = 0, count = 0;

        // Eleven entries, matching getIconLabel indices 0 to 10, where 10 falls to the default
        // case.
        for (int i = 0; i < 11; i++) {
            int icon = UiDraw.dp(6) + pad;
            int w = measureTextWidth(UiDraw.smallFont, getIconLabel(i)) + icon;

            // For example, with maxWidth 100 and gap 18, entries 40, 40 and 30 wide go like this:
            // 40 fits, then 40+18+40=98 fits, then 98+18+30=146 overflows, so colW[0]=98 and the
            // third entry starts row 1 at width 30.
            int next = lineW == 0 ? w : lineW + gap + w;
            if (next > maxWidth) {
                // Stops when the second row is already full, or when a single entry alone is wider
                // than maxWidth on an empty first row. Entries after the stop are not placed and
                // are not counted.
                if (row == 1 || lineW == 0) break;
                colW[row] = lineW;
                lineW = w;
                row = 1;
                if (w > maxWidth) break;
            } else {
                lineW = next;
            }
            rows[i] = row;
            count = i + 1;
        }
        // Records the width of the row still open when the loop ends.
        colW[row] = lineW;

        // Each row starts at maxWidth minus its total width, which right-aligns it. In the
        // example, row 0 starts at 2 and row 1 starts at 70.
        int left0 = maxWidth - colW[0];
        int left1 = maxWidth - colW[1];

        for (int i = 0; i < count; i++) {
            int icon  = UiDraw.dp(6) + pad;
            int w = measureTextWidth(UiDraw.smallFont, getIconLabel(i)) + icon;

            if (rows[i] == 0) { legendX[i] = left0; left0 = w + gap + left0; }
            else { legendX[i] = left1; left1 = w + gap + left1; }
        }

        if (outCount != null) outCount[0] = count;

        // The height is one or two line heights, or 0 when no entry fit.
        return count != 0 ? (row + 1) * lineHeight : 0;
    }

    public final String getIconLabel(int idx) {
        return switch (idx) {
            case 0 -> LanguageManager.translate("course_legend_adopted");
            case 1 -> LanguageManager.translate("course_legend_available");
            case 2 -> LanguageManager.translate("course_legend_need_point");
            case 3 -> LanguageManager.translate("course_legend_locked");
            case 4 -> LanguageManager.translate("course_legend_choice");
            case 5 -> LanguageManager.translate("course_legend_closed");
            case 6 -> LanguageManager.translate("course_legend_keystone");
            case 7 -> LanguageManager.translate("course_legend_look");
            case 8 -> LanguageManager.translate("course_legend_price");
            case 9 -> localize(0, "course_cond_war");
            default -> localize(1, "course_cond_peace");
        };
    }

    /**
     * Ignores the coordinates, so the panel claims every point whenever it is visible.
     */
    @Override
    public final boolean containsPoint(int sx, int sy) {
        return visible;
    }

    @Override
    public final boolean isPopup() { return true; }

    /**
     * Consumes scroll input whenever the panel is visible, even when there is no room to scroll.
     * Each unit of amt moves the offset by dp(48) or three row spans, whichever is larger. The
     * move also resets idleTime, and clampScroll then keeps the offset in range.
     */
    @Override
    public final boolean onScroll(float amt) {
        if (!visible) return false;
        if (maxScroll > 0f) {
            scrollOffset += amt * Math.max(UiDraw.dp(48), rowSpan() * 3);
            idleTime = 0f;
            clampScroll();
        }
        return true;
    }

    public final void open(int index) {
        GameState session = GameState.instance;
        CountryState player;
        if (session != null) {
            player = session.playerCountry;
        } else {
            player = null;
        }
        // Tries the player's current course first, then findCourse(0, player), then the previously
        // selected index, and finally 0. The player-based steps run only when a session with a
        // player exists.
        if (!InstitutionRules.isValidCourse(index) && player != null) {
            index = InstitutionRules.currentCourse(player);
        }
        if (!InstitutionRules.isValidCourse(index) && player != null) {
            index = InstitutionRules.findCourse(0, player);
        }
        if (!InstitutionRules.isValidCourse(index)) {
            if (InstitutionRules.isValidCourse(selectedIndex)) {
                index = selectedIndex;
            } else {
                index = 0;
            }
        }
        selectedIndex = index;
        // Rebuilds the content after selectedIndex is set, so it uses the new course.
        rebuildContent();
        actionPending = false;
        pressed = false;
        scrollOffset = 0f;
        idleTime = 0f;
        animating = false;
        touchedIndex = -1;
        setShown(true);
    }

    // The input routing's drag goes to onDrag with the absolute point.
    @Override
    public final boolean touchDragged(int x, int y) {
        return onDrag(x, y);
    }

    // ── Members the view's parts call under other names; each hands on to the member above that
    // does the same work, and the few small drawing and sizing parts they need. ──

    /** The panel's open/close transition, as the scissor code reads it. */
    public final Transition viewTransform = transition;
    /** Branch layout the summary tiles are drawn with (filled per tile by drawNode). */
    public final BranchLayout tileLayout = new BranchLayout();

    public static int measureTextWidth(BitmapFont font, String text) {
        return textWidth(font, text);
    }

    public static String clipText(int width, BitmapFont font, String text) {
        return clipLabel(width, font, text);
    }

    public static String fitText(int width, BitmapFont font, String text) {
        return clipLabel(width, font, text);
    }

    public static String elideText(int width, BitmapFont font, String text) {
        return ellipsizeLabel(width, font, text);
    }

    public static String ellipsize(int width, BitmapFont font, String text) {
        return ellipsizeLabel(width, font, text);
    }

    public static String ellipsizeText(int width, BitmapFont font, String text) {
        return ellipsizeLabel(width, font, text);
    }

    /** The text wrapped to lines of at most width pixels. */
    public static String wrapText(int width, BitmapFont font, String text) {
        return font == null || text == null ? (text == null ? "" : text) : UiDraw.wrapText(font, text, width);
    }

    public static void wrapText(BitmapFont font, String text, int width, boolean ellipsis, String[] lines1, String[] lines2, int lane) {
        splitTextToFit(font, text, width, ellipsis, lines1, lines2, lane);
    }

    public static void splitLabel(BitmapFont font, String text, int width, boolean ellipsis, String[] lines1, String[] lines2, int lane) {
        splitTextToFit(font, text, width, ellipsis, lines1, lines2, lane);
    }

    public static String formatFractionPercent(float fraction) {
        return formatPercent(fraction);
    }

    public static String formatEffect(float fraction) {
        return formatPercent(fraction);
    }

    /** An effect amount in hundredths, shown as a signed percent. */
    public static String formatAmount(int hundredths) {
        return formatSignedPercent(hundredths);
    }

    public static String formatName(String key) {
        return trimTrailingColons(key);
    }

    public final String localize(int slot, String key) {
        return localizeCached(slot, key);
    }

    /** The translation of key with its first letter raised, not cached. */
    public final String localizeCached(String key) {
        String text = LanguageManager.translate(key);
        return !text.isEmpty() && Character.isLowerCase(text.charAt(0))
                ? text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1) : text;
    }

    public static String trackName(int track) {
        return describeInstitution(track);
    }

    public static String trackTitle(int track) {
        return describeInstitution(track);
    }

    public static String trackLabel(int track) {
        return describeInstitution(track);
    }

    public static String courseTitle(int track) {
        return describeInstitution(track);
    }

    public static String courseLabel(int track) {
        return describeInstitution(track);
    }

    /** The course a single track forms. */
    public static String courseName(int track, CountryState state) {
        return LanguageManager.format("course_name_single", describeInstitution(track));
    }

    public static String summary(CountryState state) {
        return courseName(state);
    }

    public static String headerText(int track) {
        return headerFor(track);
    }

    public static String headerTextFor(int track) {
        return headerFor(track);
    }

    public static String captionFor(int slot) {
        return LanguageManager.format("course_slot_label", slot + 1);
    }

    public static String chipLabel(int track, int node) {
        return nodeChipLabel(track, node);
    }

    public static String describeBonus(float factor, int track) {
        return describeEffect(factor, track);
    }

    public static String effectText(float factor, int track) {
        return describeEffect(factor, track);
    }

    public static String multiplierText(float factor, int track) {
        return describeEffect(factor, track);
    }

    public static String effectDescription(float factor, int track) {
        return describeEffect(factor, track);
    }

    public static Color effectColor(float factor) {
        return toneColor(factor);
    }

    public static String getCourseStatusText(int track, CountryState state) {
        return courseStatusFor(track, state);
    }

    public static String statusLine(int track, CountryState state) {
        return courseStatusFor(track, state);
    }

    /** What comes next for a course: when its next point arrives. */
    public static String courseHint(int track, CountryState state) {
        return courseStatusFor(track, state);
    }

    public static String devLineText(int track, CountryState state) {
        return courseDevLine(track, state);
    }

    public static String pointsNote(int track, CountryState state) {
        return courseProgressText(track, state);
    }

    /** The country's government form name. */
    public static String regimeLabel(CountryState state) {
        return state != null && state.currentForm != null ? state.currentForm.getLocalizedName() : "";
    }

    /** A reform's description line, or null when it has none. */
    public static String reformSubtitle(int track, int node) {
        String key = InstitutionRules.reformKey(track, node) + "_desc";
        return LanguageManager.has(key) ? LanguageManager.translate(key) : null;
    }

    public static long pathToNode(int track, int node) {
        return neighbourMask(track, node);
    }

    public static void postEvent(SoundManager.Sound sound) {
        playSound(sound);
    }

    // Shapes.
    public static void drawFilledCircle(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawDot(x, y, radius, color, batch);
    }

    public static void fillDot(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawDot(x, y, radius, color, batch);
    }

    public static void fillCircle(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawDot(x, y, radius, color, batch);
    }

    public static void drawMarker(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawDot(x, y, radius, color, batch);
    }

    public static void drawCircleWithOutline(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawOutlinedCircle(x, y, radius, color, batch);
    }

    public static void strokeCircle(float x, float y, float radius, float width, Color color, SpriteBatch batch) {
        fillCircle(x, y, radius, width, color, batch);
    }

    public static void drawCircleOutline(float x, float y, float radius, float width, Color color, SpriteBatch batch) {
        fillCircle(x, y, radius, width, color, batch);
    }

    /** A ring of the standard stroke width. */
    public static void drawRing(float x, float y, float radius, Color color, SpriteBatch batch) {
        fillCircle(x, y, radius, Math.max(1.5f, UiKit.scaleFloat(2.0f)), color, batch);
    }

    public static void drawRingMark(float x, float y, float radius, Color color, SpriteBatch batch) {
        drawRing(x, y, radius, color, batch);
    }

    /** A filled diamond (a square turned 45 degrees) of the given half-diagonal, row by row. */
    public static void fillDiamond(float x, float y, float radius, Color color, SpriteBatch batch) {
        if (radius <= 0.5f) return;
        batch.setColor(color);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        int r = Math.round(radius);
        for (int dy = -r; dy < r; dy++) {
            int half = r - Math.abs(dy + (dy < 0 ? 1 : 0));
            pixel.draw(batch, Math.round(x) - half, Math.round(y) + dy, half * 2, 1);
        }
        batch.setColor(Color.WHITE);
    }

    /** A node: look nodes are diamonds, the others discs. */
    public static void fillNodeShape(SpriteBatch batch, boolean look, float x, float y, float radius, Color color) {
        if (look) fillDiamond(x, y, radius * 1.2f, color, batch);
        else drawDot(x, y, radius, color, batch);
    }

    public static void drawBar(SpriteBatch batch, boolean look, float x, float y, float radius, Color color) {
        fillNodeShape(batch, look, x, y, radius, color);
    }

    public static void drawBadgeIcon(SpriteBatch batch, float x, float y, float radius) {
        drawCheckBadge(batch, x, y, radius);
    }

    public static void drawLevelBadge(SpriteBatch batch, int centerX, int topY, int count) {
        drawCountBadge(batch, centerX, topY, count);
    }

    public static void drawReadyBadge(SpriteBatch batch, int centerX, int topY, int count) {
        drawCountBadge(batch, centerX, topY, count);
    }

    /** count small dots in a row from (x, y), one per point to spend. */
    public static void drawPips(SpriteBatch batch, int x, int y, int count) {
        float r = Math.max(2f, UiKit.scaleFloat(3f));
        for (int i = 0; i < Math.min(count, 5); i++) {
            drawDot(x + r + i * r * 2.6f, y + r, r, Palette.PALETTE_10, batch);
        }
    }

    public static int drawIconRow(int x, int y, int width, int icon, SpriteBatch batch, String label) {
        return drawIconLabel(x, y, width, icon, batch, label);
    }

    public static void drawPointer(float x, float y, float size, Color color, SpriteBatch batch) {
        drawArrow(x, y, size, color, batch);
    }

    public static void drawSlot(float x, float y, float radius, float progress, int track, Color color, SpriteBatch batch) {
        drawProgressRing(x, y, radius, progress, track, color, batch);
    }

    public static void drawTokenIcon(float x, float y, float radius, float progress, int track, Color color, SpriteBatch batch) {
        drawProgressRing(x, y, radius, progress, track, color, batch);
    }

    /** One summary tile: the branch card of the track, its node rows spaced for the layout's node size. */
    public final int drawNode(SpriteBatch batch, CountryState country, int track, int branch, int x, int y, int width, Layout lay) {
        BranchLayout bl = tileLayout;
        bl.nodeSize = Math.max(UiDraw.scale(14), lay.count);
        int step = bl.nodeSize * 2 + lineHeight() * 2 + UiDraw.scale(8);
        int rows = 0;
        for (int node = 0; node < 42; node++) {
            if (node / 14 == branch && InstitutionRules.isValidNode(track, node)) {
                rows = Math.max(rows, InstitutionRules.row(track, node) + 1);
            }
        }
        rows = Math.min(rows, bl.rowY.length);
        int top = UiDraw.scale(12);
        for (int r = 0; r < bl.rowY.length; r++) {
            bl.rowY[r] = top + r * step + step / 2;
            bl.rowHeights[r] = step;
        }
        for (int s = 0; s < bl.sectionTops.length; s++) {
            bl.sectionTops[s] = top + Math.min(s, rows) * step;
        }
        return drawBranch(batch, country, track, branch, x, y, width, 0, bl);
    }

    // Sizes.
    public static int fontSize() {
        return bodyLineHeight();
    }

    public static int baseSize() {
        return bodyLineHeight();
    }

    public static int maxControlSize() {
        return largeLineHeight() + UiDraw.scale(8);
    }

    public static int reservedWidth() {
        return controlSize() + UiDraw.scale(8);
    }

    public static int randomOffset() {
        return controlSize();
    }

    public static float fontCapHeight() {
        return capHeight();
    }

    public static int fallbackLineHeight() {
        return bodyLineHeight();
    }

    public static int textHeight() {
        return bodyLineHeight();
    }

    /** Line height of the small font (captions under the nodes). */
    public static int lineHeight() {
        BitmapFont font = UiDraw.smallFont;
        return font != null ? (int) Math.ceil(font.getLineHeight()) : UiDraw.scale(13);
    }

    public static int rowBaseHeight() {
        return bodyLineHeight();
    }

    /** One icon row, as drawIconLabel lays it out. */
    public static int rowHeight() {
        return bodyLineHeight() + UiDraw.scale(6);
    }

    public static int rowSpan() {
        return rowHeight();
    }

    public static int rowGap() {
        return UiDraw.scale(4);
    }

    public static int titleHeight() {
        return largeLineHeight();
    }

    public static int headerHeight() {
        return headerBlockHeight();
    }

    public static int chipHeight() {
        return bodyLineHeight() + UiDraw.scale(6);
    }

    /** The count badge's height, as drawCountBadge sizes it. */
    public static int badgeHeight() {
        return Math.max(UiDraw.scale(10), (UiDraw.scale(4) + bodyLineHeight()) / 2) * 2;
    }

    public static int statusStripH() {
        return mediumLineHeight() + UiDraw.scale(12);
    }

    public static int textBlockHeight() {
        return bodyLineHeight() * 2;
    }

    public static int bodyMaxWidth() {
        return titleLineHeight();
    }

    public static int pillPadding(int textWidth, int state) {
        return UiDraw.scale((state & 1) != 0 ? 10 : 6);
    }

    /** The ring's stroke, as drawProgressRing draws it. */
    public static int ringInset(float radius) {
        return Math.round(Math.max(2.5f, 0.13f * radius));
    }

    public static float nodeRadius(int nodeSize, int track, int node) {
        return scaleForCourse(nodeSize, track, node) / 2f;
    }

    public static int labelMaxWidth(int track, int node, int width) {
        return Math.max(UiDraw.scale(40), width / 4);
    }

    public static int y2Center(int top, int height, int inner) {
        return top + (height - inner) / 2;
    }

    public static int computeRowHeight(int flags, int type) {
        return rowHeightFor(flags, type);
    }

    // Hit tests and state.
    public final boolean isPointInArea(Rect area) {
        return hitsArea(area);
    }

    public final boolean isHovered(Rect area) {
        return hitsArea(area);
    }

    public final boolean isButtonHovered(Rect area) {
        return hitsArea(area);
    }

    public final boolean isShown() {
        return isActive();
    }

    public final void setShown(boolean shown) {
        setVisible(shown);
    }

    public final void closePanel() {
        close();
    }

    public final void rebuildContent() {
        rebuildLayout();
    }

    public final void resetSelection() {
        resetFocus();
    }

    public final void resetCardFocus() {
        resetFocus();
    }

    public final void clearSelection() {
        resetFocus();
    }

    public final void selectTrack(int track) {
        selectTab(track);
    }

    public final void updateScrollLimits() {
        clampScroll();
    }

    /** Where the point (px, py) of this panel is drawn now under its transition. */
    public final void transformPoint(int px, int py, float[] out) {
        transition.transformPoint(x, y, getWidth(), getHeight(), px, py, out);
    }

    /** A node's label lines and width for a caption of at most maxWidth (the cell layout refreshCell keeps). */
    public final void layoutNodeLabel(int track, int node, int maxWidth) {
        refreshCell(track, node, maxWidth);
    }

    // The buffers and caches the parts declare final without creating them (the node label tables
    // are the cell tables refreshCell fills); sized by how the parts index them: per track and node (6 x 42), per effect slot (4), per localized slot (8), the
    // eleven legend entries in two rows, up to three names in a requirement line.
    {
        timestamps = new long[42];
        cachedForms = new int[6][42];
        labelCache = new String[42];
        detailCache = new String[42];
        translatedTexts = new String[8];
        displayTexts = new String[8];
        cellLines = new String[42][];
        effectLabels = new String[4];
        effectValues = new String[4];
        labelLine1 = new String[4];
        labelLine2 = new String[4];
        descLine1 = new String[1];
        descLine2 = new String[1];
        noteLine1 = new String[1];
        noteLine2 = new String[1];
        slotIds = new int[2];
        slotColors = new Color[2];
        nameBuffer = new String[3];
        slotIndexes = new int[2];
        cellHeights2 = new int[6][42];
        scratchBuilder = new StringBuilder();
        nodeLabels = labelTable;
        subLabelTable = new String[6][42];
        nodeSubLabels = subLabelTable;
        captionWidths = new int[6][42];
        labelWidths = cellWidths2;
        effectTexts = new String[6][42];
        branchTitles = new String[3];
        branchDescriptions = new String[3];
        trackOrder = new int[6];
        choiceNames = new String[3];
        branchHeights = new int[3];
        branchTops = new int[3];
        branchAlphas = new float[3];
        cellIndices = new int[6][42];
        cellCounts = new int[6][3];
        lineCache = new String[6];
        titleCache = new String[6];
        noteCache = new String[6];
        toolbarLayout = new int[1];
        slotLabels = new String[2];
        slotTooltips = new String[2];
        slotDescriptions = new String[2];
        nodeOrder = new int[42];
        nodeRows = new int[42];
        nodeColumns = new int[42];
        focusPathKeys = new String[6][];
        legendKeys = new String[InstitutionRules.modifierKeys.length];
        unlockKeys = new String[42];
        legendX = new int[11];
        legendRow = new int[11];
        rowWidths = new int[2];
        legendWidths = new int[11];
    }
}

/*
 * Stateless static helpers that the screens call for layout arithmetic, easing, scrolling, random
 * numbers and the small string and log steps that many of them share. Most layout helpers take a
 * spacing in unscaled units first and scale it with UiDraw.dp; each group below states its rule
 * once. Coordinates grow downwards, so "below" adds and "above" subtracts.
 */
package app.util;

import app.editor.UiDraw;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import java.util.Random;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Shared arithmetic and string-building helpers.
 */
public final class MathUtil {

    /** The shared generator behind the random helpers (libGDX's MathUtils.random). */
    public static final Random random = MathUtils.random;
    /**
     * Takes MathUtils.random when the class initialises, as random does, so the two fields refer
     * to one generator and draws through either advance the same sequence.
     */
    public static final Random rng = MathUtils.random;

    private MathUtil() {
    }

    // ---- Sums: dp(gap) + a + b. Used to step past a row or an item. ----

    public static int above(int gap, int from, int size) { return from - UiDraw.dp(gap) - size; }
    /**
     * With dp(gap) at 8, a 40-high row at y 100 gives 148, the y just past it plus the gap; every
     * method in this group returns that same sum for the same arguments.
     */
    public static int addDp(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int addGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int addPadded(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int addScaled(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int addWithGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * The three-int advance is this padded sum; the four-int advance further down computes a * b +
     * c + d and the four-float one a * b * c + d, so the argument count and types pick the
     * formula.
     */
    public static int advance(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int advancePast(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int afterGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int alignSpan(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int below(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int belowWithGap(int gap, int size, int pos) { return UiDraw.dp(gap) + size + pos; }
    public static int cellPitch(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * No bound is applied here, in clampIntRange or in this three-argument clampStep: the result
     * is the plain padded sum and can exceed any limit; the four-argument clampStep further down
     * is the one that clamps.
     */
    public static int clampBetween(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int clampIntRange(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int clampStep(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * Math.max is not involved; maxPadded and maxOffset return the sum as is.
     */
    public static int maxPadded(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int endWithGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int expandBy(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int joinWidth(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int leftInset(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int lineSpan(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int maxOffset(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int minSpan(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int nextPosition(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * Gives the same result as UiHelper.nextRowY for the same three arguments.
     */
    public static int nextRowY(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offset(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetBelow(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetBy(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetFor(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetPast(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetSum(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int offsetY(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int padWidth(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int scaledOffset(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int spaced(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int spanOf(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int spanWidth(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int spanWithGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int spreadSpace(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * A negative size steps back upwards instead, since nothing checks the sign.
     */
    public static int stack(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int stackHeight(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int sum(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    public static int sumPadded(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }
    /**
     * A negative a or b subtracts instead, and int overflow wraps silently as Java int arithmetic
     * does.
     */
    public static int sumWithGap(int gap, int a, int b) { return UiDraw.dp(gap) + a + b; }

    // ---- Room left: edge - dp(gap) - size. ----

    public static int alignEnd(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * Right edge 300, dp(gap) 8 and size 50 give x 242, so the item ends 8 short of the edge; a
     * size wider than the edge gives a negative x, which is kept. The four-argument alignEnd,
     * alignRight, bottomAligned, fitWidth and remainingWidth further down take start, length, pad
     * and size instead, with pad not scaled.
     */
    public static int alignRight(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int availableWidth(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int bottomAligned(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * No clamping happens in clampAtLeast, clampBounds, clampInside, clampMax or clampPos; each
     * returns edge - dp(gap) - size and may go below zero.
     */
    public static int clampAtLeast(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int clampBounds(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int clampInside(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int clampMax(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int clampPos(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * Returns a coordinate or length in the units of edge; nothing indexes or clamps.
     */
    public static int clampedIndex(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int clipHeight(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * The result is a length in the units of edge, not a number of items: edge 200, dp(gap) 10 and
     * size 30 give 160.
     */
    public static int fitCount(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int fitInside(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int fitWidth(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int fitWithin(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int freeWidth(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int gapBetween(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int innerSpan(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int inset(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * The only float member of this group: edge and size keep their fractions and the scaled gap
     * joins a float sum, so 100.5 - 8 - 20.25 gives 72.25 when dp(gap) is 8.
     */
    public static float insetCenter(int gap, float edge, float size) { return edge - UiDraw.dp(gap) - size; }
    public static int leftOf(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int limitWidth(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int offsetInRange(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int offsetLeft(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int placeAligned(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int placeLeftOf(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int positionWithin(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int remaining(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int remainingSpace(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int remainingSpan(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int remainingWidth(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * Edge 120 shrunk by a dp(gap) of 6 and a size of 14 gives 100.
     */
    public static int shrinkBy(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spaceBetween(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spanBefore(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spanBetween(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spanHeight(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int spanMinusGap(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    /**
     * With y growing downwards this is the top of an item of height size that ends dp(gap) above
     * edge: 200 - 8 - 30 gives 162.
     */
    public static int stackAbove(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }
    public static int subtractDp(int gap, int edge, int size) { return edge - UiDraw.dp(gap) - size; }

    // ---- At least a minimum: max(dp(gap) + size, min). ----

    public static int atLeast(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    /**
     * dp(gap) 8 plus size 20 is 28, so min 32 gives 32; size 30 gives 38. The result never falls
     * below min, and there is no upper limit.
     */
    public static int atLeastPadded(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    /**
     * Sets a floor at min, not a cap, like every method in this group.
     */
    public static int capSpan(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int clampMinimum(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int clampRange(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int clampSpan(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int fit(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int fitHeight(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int fitLines(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int fitSpan(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int fitSquare(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int growAtLeast(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int heightFor(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int maxDp(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    /**
     * Nothing is halved; the result is max(dp(gap) + size, min).
     */
    public static int maxHalf(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int maxSize(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int maxWithGap(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int maxWithPadding(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int padAtLeast(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int padToMin(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    /**
     * Three-argument padded; the four-int padded further down computes a * b + c + d instead, so
     * the argument count picks the formula.
     */
    public static int padded(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int paddedAtLeast(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int paddedHeight(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    /**
     * Same result as GridMath.paddedSize and UiMath.padMax for the same arguments.
     */
    public static int paddedSize(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int pickSize(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int rowHeight(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }
    public static int rowStep(int gap, int size, int min) { return Math.max(UiDraw.dp(gap) + size, min); }

    // ---- Inset, capped: min(span - dp(gap), max). ----

    public static int boundedSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /**
     * Screen 800, dp(gap) 32 and max 600 give 600; screen 500 gives 468. A span smaller than
     * dp(gap) gives a negative size, since no floor is applied.
     */
    public static int clampSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clampToBounds(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clampToRange(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clampWidth(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int clampedSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /**
     * Nothing is divided; splitting a span into parts is the equal-parts group further down.
     */
    public static int divideSpan(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int fitExtent(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int fitRemaining(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /**
     * Same formula as MathHelper.fitSize, UiMath.insetMin and UiHelper.clampPanelSize.
     */
    public static int fitSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int fitWithGap(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int iconSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int insetAtMost(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int insetCapped(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int insetSize(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int limitToRange(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int limitToScreen(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int paddedAtMost(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    /**
     * Returns the capped inset, not a share of span.
     */
    public static int portion(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int reduceByGap(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int shrinkAtMost(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }
    public static int shrinkSpan(int gap, int span, int max) { return Math.min(span - UiDraw.dp(gap), max); }

    // ---- Inset, floored: max(span - dp(gap), min). ----

    public static int available(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    /**
     * Span 100, dp(gap) 16 and min 40 give 84; span 50 gives 40, since 34 is under the floor. A
     * large span passes through with only the gap removed.
     */
    public static int clampAlt(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int clampHeight(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int clampRemainder(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int clampTo(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int insetFloored(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int insetWidth(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    /**
     * No rounding or stepping happens; the result is the floored inset.
     */
    public static int quantizedOffset(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int shrinkAtLeast(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    public static int shrinkWithMin(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }
    /**
     * Returns a length in the units of span, not a ratio.
     */
    public static int scaleFactor(int gap, int span, int min) { return Math.max(span - UiDraw.dp(gap), min); }

    // ---- Equal parts: (span - dp(gap) * (count - 1)) / count. ----

    public static int columnWidth(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    /**
     * Span 320 in 3 parts with dp(gap) 10: (320 - 20) / 3 gives 100. Integer division drops the
     * remainder, so 321 also gives 100; count 1 ignores the gap and count 0 throws
     * ArithmeticException.
     */
    public static int fraction(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    /**
     * Halves only when count is 2; any other count splits into that many parts.
     */
    public static int halfAfterInset(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int share(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int split(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int splitSpace(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    /**
     * Three-argument splitWidth; the four-argument splitWidth in the centring group computes
     * max((right - left) / div, min) instead.
     */
    public static int splitWidth(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int splitWithGap(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    public static int spreadSize(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }
    /**
     * Same formula as UiHelper.computeCellWidth and UiMath.halfPadded.
     */
    public static int trimSpan(int gap, int span, int count) { return (span - UiDraw.dp(gap) * (count - 1)) / count; }

    // ---- Repeated gaps: dp(gap) * count + base. ----

    public static int addGaps(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    /**
     * dp(gap) 8 for 3 gaps plus base 40 gives 64; count 0 returns base, and a negative count moves
     * back from it.
     */
    public static int addProduct(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    public static int plusGaps(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    /**
     * This three-argument spacedOffset scales the gap with UiDraw.dp; the four-argument
     * spacedOffset in the grid group adds its gap unscaled and multiplies by index.
     */
    public static int spacedOffset(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    public static int withGaps(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }
    /**
     * The sum is computed in int and only then widened to float, so the result has no fraction.
     */
    public static float scaleFloat(int gap, int count, int base) { return UiDraw.dp(gap) * count + base; }

    // ---- Grid cells: (size + gap) * index + origin. ----

    public static int addRows(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /**
     * Unlike the groups above, gap is used as given and not passed through UiDraw.dp: size 48, gap
     * 4, index 2 and origin 10 give 114. Index 0 returns origin.
     */
    public static int buttonX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int cellOffset(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int cellPos(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int cellPosition(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int cellX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int columnX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /**
     * Returns a position along the grid, not an index.
     */
    public static int gridIndex(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int gridPos(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int gridPosition(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int gridX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int itemY(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int offsetAt(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int place(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int rowPosition(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /**
     * Same formula as UiMath.rowY.
     */
    public static int rowY(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int segmentX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int slotPosition(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int slotX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    /**
     * The four-argument spacedOffset; see the three-argument one above for how the two differ.
     */
    public static int spacedOffset(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int spacedX(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int stackOffset(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int stepFrom(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }
    public static int stepOffset(int size, int gap, int index, int origin) { return (size + gap) * index + origin; }

    // ---- Centring: (outer - inner) / div + origin, and the variant floored at a margin. ----

    public static int alignInside(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /**
     * Outer 300, inner 100, div 2 and origin 20 give 120, which centres the inner span inside the
     * outer one; an inner span wider than outer starts before origin. Division truncates toward
     * zero.
     */
    public static int centerOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static int centerWithOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    public static int centeredOffset(int outer, int inner, int div, int origin) { return (outer - inner) / div + origin; }
    /**
     * Here and in the rest of this group the last argument is a floor and no origin is added: (100
     * - 140) / 2 is -20, so min 8 gives 8.
     */
    public static int centerClamped(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    public static int centerWithMargin(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    public static int gapBelow(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    public static int halfShortfall(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    public static int scaledPadding(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    public static int spread(int outer, int inner, int div, int min) { return Math.max((outer - inner) / div, min); }
    /**
     * Right 500, left 100 and div 4 give 100; min 150 raises that to 150, while min 50 leaves it
     * at 100.
     */
    public static int splitWidth(int right, int left, int div, int min) { return Math.max((right - left) / div, min); }

    // ---- End-aligned: start + length - pad - size. ----

    public static int alignBottom(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * Start 20, length 300, pad 10 and size 40 give 270, so the item ends at 310, pad short of
     * start + length. pad is used as given, not through UiDraw.dp.
     */
    public static int alignEdge(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * Four-argument overload of the three-argument alignEnd above, which measures back from a
     * single edge and scales its gap.
     */
    public static int alignEnd(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int alignRight(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int anchorRight(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * With y growing downwards this puts an item's top so that its bottom sits pad above start +
     * length; the three-argument bottomAligned above measures from a single edge instead.
     */
    public static int bottomAligned(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int bottomEdge(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int bottomInset(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int bottomOffset(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * Nothing is centred; like the rest of the group this places size against the far end.
     */
    public static int centeredStart(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int fitWidth(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * Returns a coordinate, not an index.
     */
    public static int offsetIndex(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int placeWithin(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int remainingWidth(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int rightAligned(int start, int length, int pad, int size) { return start + length - pad - size; }
    public static int rightEdge(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * The float form keeps fractions: start 0, length 400.5, pad 8 and size 40 give 352.5.
     */
    public static float scrollToShow(float start, float length, float pad, float size) { return start + length - pad - size; }
    public static int stackBelow(int start, int length, int pad, int size) { return start + length - pad - size; }
    /**
     * The three-argument stackHeight above is a padded sum; this four-argument one end-aligns.
     */
    public static int stackHeight(int start, int length, int pad, int size) { return start + length - pad - size; }

    /** Room between two edges less count gaps: a - b - count * gap. */
    public static int innerSpan(int a, int b, int count, int gap) { return a - b - count * gap; }

    // ---- Products: a * b + c + d. ----

    public static int advance(int a, int b, int c, int d) { return a * b + c + d; }
    /**
     * a 4, b 16, c 8 and d 2 give 74; all int, so large products wrap silently.
     */
    public static int bufferSize(int a, int b, int c, int d) { return a * b + c + d; }
    public static int computeSpan(int a, int b, int c, int d) { return a * b + c + d; }
    /**
     * Four-int padded; the three-argument padded above is a floored sum.
     */
    public static int padded(int a, int b, int c, int d) { return a * b + c + d; }
    public static int stackSize(int a, int b, int c, int d) { return a * b + c + d; }
    /**
     * A plain a * b + c + d in float; no interpolation between two values takes place.
     */
    public static float lerpOffset(float a, float b, float c, float d) { return a * b + c + d; }
    public static float mulAdd(float a, float b, float c, float d) { return a * b + c + d; }
    public static float spacedPosition(float a, float b, float c, float d) { return a * b + c + d; }
    /**
     * Step 3 of 30 degrees from 15 with d 0 gives 105.
     */
    public static float stepAngle(float a, float b, float c, float d) { return a * b + c + d; }

    // ---- Clamped sums: a + b kept within min..max (min wins when the bounds cross). ----

    public static int addClamped(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    /**
     * Offset 90 plus drag 25 with max 100 and min 0 gives 100. With max -5 and min 0 the result is
     * 0, as min wins. Note that max comes before min in this group's arguments.
     */
    public static int clampOffset(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    /**
     * The four-argument clampStep; the three-argument clampStep above is a plain padded sum with
     * no bounds.
     */
    public static int clampStep(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    /**
     * An all-int call resolves to this overload; the float stepClamped below takes delta, step,
     * value and max and applies no lower bound.
     */
    public static int stepClamped(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    public static int stepValue(int a, int b, int max, int min) { return Math.max(min, Math.min(max, a + b)); }
    public static float clampFloatSum(float a, float b, float max, float min) { return Math.max(min, Math.min(max, a + b)); }
    /**
     * a + b stays float, so a drag smaller than one unit still moves the value.
     */
    public static float dragScroll(float a, float b, float max, float min) { return Math.max(min, Math.min(max, a + b)); }

    /** Adds step * delta to value and caps it at max. */
    public static float stepClamped(float delta, float step, float value, float max) { return Math.min(max, value + delta * step); }

    /** A value scaled and offset, then kept within min..max. */
    public static float mapRatio(float t, float scale, float offset, float max, float min) { return Math.max(min, Math.min(max, t * scale + offset)); }

    /** Ramps by step per beat from base, up to max. */
    public static float pulse(float beats, float step, float base, float max) { return Math.min(max, beats * step + base); }

    /** a * b + c, capped at max. */
    public static float mergeValues(float a, float b, float c, float max) { return Math.min(max, a * b + c); }

    // ---- Scrolling: value + amount * step kept within min..max. ----

    public static float applyScroll(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    /**
     * This five-argument approach does not stop at a target; it clamps value + amount * step to
     * min..max like the rest of the group. The four-argument approach below is the one that stops
     * at target.
     */
    public static float approach(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    /**
     * Offset 120, wheel amount -3, step 40, max 200 and min 0 give 0; amount 3 gives 240, capped
     * to 200. min wins when max is below it.
     */
    public static float clampScroll(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    /**
     * No damping happens in damp, dampedValue or smoothDamp: the value moves by the full amount *
     * step in one call.
     */
    public static float damp(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float dampedValue(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float scrollBy(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float scrollClamped(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    /**
     * An amount of 0 returns value clamped into min..max, which also pulls an out-of-range value
     * back in.
     */
    public static float scrollStep(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    public static float smoothDamp(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }
    /**
     * No target is involved; only the min..max bounds stop the movement.
     */
    public static float stepToward(float amount, float step, float value, float max, float min) { return Math.max(min, Math.min(max, value + amount * step)); }

    // ---- Approach: moves value towards target by dt * speed without passing it. ----

    public static float approach(float dt, float speed, float value, float target) {
        // Rising from 0.2 towards 1 at speed 2 with dt 0.5 gives 1, not 1.2; falling from 1
        // towards 0 gives 0. With non-negative dt and speed, equal value and target take the
        // falling branch and return target.
        return value < target ? Math.min(target, value + dt * speed) : Math.max(target, value - dt * speed);
    }
    /**
     * Only the upper stop applies: a value already above target is pulled straight down to it,
     * since Math.min returns target.
     */
    public static float approachUp(float dt, float speed, float value, float target) { return Math.min(target, value + dt * speed); }
    /**
     * A value already below target jumps straight up to it, since Math.max returns target.
     */
    public static float approachDown(float dt, float speed, float value, float target) { return Math.max(target, value - dt * speed); }
    /**
     * Same formula as approachDown: value 0.8 falling by 0.5 * 1 towards 0 gives 0.3, and the next
     * step gives 0.
     */
    public static float decay(float dt, float speed, float value, float target) { return Math.max(target, value - dt * speed); }

    // ---- Blends: (a - b) * t + c, which is b + (a - b) * t when c is b. ----

    public static float blend(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * With c set to b, a 10, b 4 and t 0.5 give 7. t is not clamped, so t 1.5 gives 13 and a
     * negative t goes below b.
     */
    public static float blendPosition(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * Nothing is clamped here or in lerpClamp; t outside 0..1 extrapolates.
     */
    public static float clampLerp(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * Same formula as MathHelper.interpolate.
     */
    public static float interpolate(float a, float b, float t, float c) { return (a - b) * t + c; }
    /**
     * With c = b, t 0 gives b and t 1 gives a, the reverse of the three-argument lerp below, which
     * gives a at 0 and b at 1.
     */
    public static float lerp(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float lerpBlend(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float lerpClamp(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float lerpSpan(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float lerpValue(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float mix(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float remap(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float scaledDiff(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float subMulAdd(float a, float b, float t, float c) { return (a - b) * t + c; }
    public static float tangentTerm(float a, float b, float t, float c) { return (a - b) * t + c; }

    /** Linear interpolation from a to b. */
    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    // ---- Triple products: a * b * c + d. ----

    public static float drift(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * No randomness here or in drift: the result is the plain product plus d.
     */
    public static float jitter(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * a 2, b 3, c 0.5 and d 1 give 4.
     */
    public static float maxPan(float a, float b, float c, float d) { return a * b * c + d; }
    public static float mulMulAdd(float a, float b, float c, float d) { return a * b * c + d; }
    public static float offsetWobble(float a, float b, float c, float d) { return a * b * c + d; }
    public static float productPlus(float a, float b, float c, float d) { return a * b * c + d; }
    public static float smoothBlend(float a, float b, float c, float d) { return a * b * c + d; }
    public static float weightedFactor(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * This float advance computes a * b * c + d; a call with four int arguments resolves to the
     * int advance, a * b + c + d, so 2, 3, 4, 5 give 15 there and 29 here only when passed as
     * floats.
     */
    public static float advance(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * Multiplies all four, so d is a factor here, not the offset it is in the methods above.
     */
    public static float product(float a, float b, float c, float d) { return a * b * c * d; }
    public static float scaleDisplacement(float a, float b, float c, float d) { return a * b * c * d; }
    /**
     * Same as MathHelper.mulSub: d 10 less 2 * 3 * 0.5 gives 7.
     */
    public static float minusProduct(float a, float b, float c, float d) { return d - a * b * c; }
    public static float subtractProduct(float a, float b, float c, float d) { return d - a * b * c; }

    // ---- Curves: (c - a * b) * d; with b = 2, c = 3, d = t * t this is smoothstep. ----

    public static float easeCurve(float a, float b, float c, float d) { return (c - a * b) * d; }
    /**
     * Produces smoothstep only when given the terms named in the group note; other arguments give
     * the plain (c - a * b) * d.
     */
    public static float interpolate4(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float scaledComplement(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float scaledDifference(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float smoothCurve(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float smoothRange(float a, float b, float c, float d) { return (c - a * b) * d; }
    /**
     * With t 0.25 as a, 2 as b, 3 as c and 0.0625 as d this gives 0.15625; t 0.5 gives 0.5 and t 1
     * gives 1.
     */
    public static float smoothStep(float a, float b, float c, float d) { return (c - a * b) * d; }

    // ---- Affine: (a * b + c) * d. ----

    public static float extentOf(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * a 2, b 3, c 4 and d 0.5 give 5; d scales the whole sum, unlike a * b + c + d above.
     */
    public static float mulAddMul(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float scaleAffine(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float scaledLerp(float a, float b, float c, float d) { return (a * b + c) * d; }

    /** The larger of a * b * c and min. */
    public static float clampExtent(float a, float b, float c, float min) { return Math.max(min, a * b * c); }
    /**
     * 0.5 * 10 * 0.1 is 0.5, so min 2 gives 2.
     */
    public static float clampRadius(float a, float b, float c, float min) { return Math.max(min, a * b * c); }

    // ---- Scaled sizes: round(value * scale), at least min (at most max for scaledCapped). ----

    public static int clampRound(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /**
     * Value 37 at scale 0.5 is 18.5, which Math.round lifts to 19; min 24 raises it to 24.
     */
    public static int fractionOf(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /**
     * Math.round rounds halves upward, so a product of -2.5 becomes -2 before min is applied.
     */
    public static int roundScale(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int roundScaled(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scale(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaleAtLeast(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaleBy(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /**
     * Only a lower bound applies here, in scaledBetween and in scaledMax; scaledCapped is the one
     * with a ceiling.
     */
    public static int scaleClamp(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaleRound(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaleToInt(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaled(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledAtLeast(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledBetween(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledMax(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledMin(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledSize(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    public static int scaledStep(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /**
     * No wrapping happens; the result is the rounded product, at least min.
     */
    public static int wrapOffset(float value, float scale, int min) { return Math.max(min, Math.round(value * scale)); }
    /**
     * The last argument is a ceiling here: 300 * 0.5 is 150, so max 128 gives 128; a negative
     * product passes through, as there is no floor.
     */
    public static int scaledCapped(float value, float scale, int max) { return Math.min(max, Math.round(value * scale)); }

    /** round(value / divisor) + offset. */
    public static int roundQuotientOffset(float value, float divisor, int offset) { return Math.round(value / divisor) + offset; }

    // ---- Plain clamps and maths. ----

    public static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * When min is above max the result is min: clamp(5, 10, 3) gives 10. A NaN value comes back as
     * NaN, since Math.min and Math.max pass NaN through.
     */
    public static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Same as the int clamp.
     */
    public static int clampInt(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /** value kept at most max and at least min. */
    /** The share of a count, rounded, and at least min (SponsorUprisingAction: wanted patch cells). */
    public static int clampCount(int value, float share, int min) { return Math.max(min, Math.round(value * share)); }
    /**
     * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0, and values
     * beyond the int range give Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    public static int toInt(float value) { return (int) value; }
    /**
     * MathUtils.sin reads a lookup table, so the result is an approximation of Math.sin.
     */
    public static float sin(float radians) { return MathUtils.sin(radians); }
    public static float cos(float radians) { return MathUtils.cos(radians); }
    /**
     * Takes degrees: 60 gives about 0.5.
     */
    public static float cosDeg(float degrees) { return MathUtils.cosDeg(degrees); }

    // ---- Random numbers from the shared generator. ----

    public static float random(float max) { return MathUtils.random(max); }
    /**
     * Returns a value from min up to but not including max.
     */
    public static float random(float min, float max) { return MathUtils.random(min, max); }
    /**
     * Same draw as random(min, max).
     */
    public static float randomRange(float min, float max) { return MathUtils.random(min, max); }
    /** 0..max inclusive. */
    public static int randomIndex(int max) { return MathUtils.random(max); }
    /** min..max inclusive. */
    public static int randomInt(int min, int max) { return MathUtils.random(min, max); }
    /**
     * Same as randomInt: both bounds are inclusive, so random(1, 6) can return 6.
     */
    public static int random(int min, int max) { return MathUtils.random(min, max); }

    // ---- Text: a translated key with a suffix appended to the caller's builder; the builder's whole text is returned. ----

    public static String appendKey(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    /**
     * The builder keeps what was appended, so two calls on one builder return both labels joined;
     * clear it with setLength(0) before reuse if only one is wanted.
     */
    public static String appendKeyWithSuffix(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendKeyed(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendLabel(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendLocalized(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendLocalizedPair(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendPair(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }
    public static String appendText(String key, String suffix, StringBuilder sb) { return sb.append(LanguageManager.translate(key)).append(suffix).toString(); }

    /** Appends the number and returns the builder's text. */
    public static String appendNumber(long value, StringBuilder sb) { return sb.append(value).toString(); }
    /**
     * No plus sign is written: 5 appends 5 and -5 appends -5.
     */
    public static String formatSigned(long value, StringBuilder sb) { return sb.append(value).toString(); }

    /** Sets the font's scale and returns the translated key, ready to be measured or drawn. */
    public static String fitText(BitmapFont font, float scaleX, float scaleY, String key) { return scaledText(font, scaleX, scaleY, key); }
    /**
     * Delegates to scaledText, so the font's scale stays changed after the call.
     */
    public static String styledText(BitmapFont font, float scaleX, float scaleY, String key) { return scaledText(font, scaleX, scaleY, key); }
    public static String translateWithScale(BitmapFont font, float scaleX, float scaleY, String key) { return scaledText(font, scaleX, scaleY, key); }
    /**
     * The scale is set on the font's data and is not restored, so text drawn or measured
     * afterwards with this font uses it until the scale is set again. The key is translated after
     * the scale change; a failing translate leaves the new scale in place.
     */
    public static String scaledText(BitmapFont font, float scaleX, float scaleY, String key) {
        font.getData().setScale(scaleX, scaleY);
        return LanguageManager.translate(key);
    }

    // ---- Logging: the exception's message is appended to the builder, and the whole text is logged under tag. ----

    public static void logError(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }
    /**
     * A Throwable whose getMessage returns null adds the text null to the builder, as
     * StringBuilder does for a null String.
     */
    public static void logException(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }
    /**
     * The exception is not rethrown; only its message reaches the log, without the stack trace.
     */
    public static void logFailure(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }

    /** Appends a and b to the builder and logs its whole text under tag. */
    public static void appendPairAndLog(StringBuilder sb, String a, String b, Application app, String tag) { app.log(tag, sb.append(a).append(b).toString()); }

    /** The easing step TradeHelper reaches through MathUtil.Easing. */
    public static final class Easing {
        private Easing() {
        }

        /**
         * Forwards to MathUtil.scale, so value 10 at scale 0.25 gives 3 (2.5 rounded up) unless
         * min is higher.
         */
        public static int scale(float value, float scale, int min) { return MathUtil.scale(value, scale, min); }
    }
}

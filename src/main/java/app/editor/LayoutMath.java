/*
 * Stateless static helpers that layout code uses to clamp, scale and divide int and float values,
 * and to append numbers, localized text or log lines to a caller's StringBuilder. No helper keeps
 * state, so they can be called in any order. The string helpers return the builder's whole
 * contents, not just the part they appended. The class also acts as a
 * TextInputState.ResultListener whose onResult always answers false.
 */
package app.editor;

import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.gesture.TextInputState;
import com.badlogic.gdx.backends.android.b_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Shared arithmetic and string-building helpers for layout code.
 */
public final class LayoutMath implements TextInputState.ResultListener {

    /**
     * Clamps UiDraw.px(i) + i2 to the range i4..i3. Because max is applied last, i4 wins when it
     * exceeds i3, so bounds of 10..5 always yield 10.
     */
    public static int clampAligned(int i, int i2, int i3, int i4) {
        return Math.max(i4, Math.min(i3, UiDraw.px(i) + i2));
    }

    /**
     * Integer division truncates toward zero, so (3 + 4 - 10) / 2 gives -1. An i4 of 0 throws
     * ArithmeticException.
     */
    public static int chunkCount(int i, int i2, int i3, int i4) {
        return (i + i2 - i3) / i4;
    }

    public static int fillRemainder(int i, int i2, int i3, int i4) {
        return Math.max(i4, i2 - UiDraw.px(i) - i3);
    }

    public static int clampDifference(int i, int i2, int i3, int i4) {
        // Example: i=50, i2=10 and bounds 0..30 give 40, which is clamped to 30.
        return Math.max(i4, Math.min(i3, i - i2));
    }

    /**
     * Returns a value in [-d2, d - d2), so d=2 and d2=1 span [-1, 1).
     */
    public static double randomOffset(double d, double d2) {
        return (Math.random() * d) - d2;
    }

    public static float scaleAffine(float f, float f2, float f3, float f4) {
        return (f * f2 + f3) * f4;
    }

    public static int roundAffine(float f, float f2, float f3) {
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        return Math.round((f * f2) + f3);
    }

    public static int roundQuotientOffset(float f, float f2, int i) {
        return Math.round(f / f2) + i;
    }

    public static int remainingSpace(int i, int i2, int i3) {
        return i3 - (UiDraw.px(i) + i2);
    }

    public static int solveLinearDivide(int i, int i2, int i3, int i4) {
        return (i3 - (i * i2)) / i4;
    }

    public static int sumOffsets(int i, int i2, int i3, int i4, int i5) {
        return ((i - i2) / i3) + i4 + i5;
    }

    public static LazyTexture drawWithColor(int i, Color color, SpriteBatch target, int i2) {
        // The call on target with the alpha-adjusted colour runs before the image lookup, and
        // ImageManager.getImage's result is returned unchanged.
        target.setColor(UiDraw.withAlpha(color, i));
        return ImageManager.getImage(i2);
    }

    public static String appendRoundedFloat(float f, float f2, StringBuilder sb, String str) {
        sb.append(Math.round(f * f2));
        sb.append(str);
        return sb.toString();
    }

    public static String concatIntString(int i, String str) {
        return i + str;
    }

    public static String appendLocalized(String str, String str2, StringBuilder sb) {
        sb.append(LanguageManager.get(str));
        sb.append(str2);
        return sb.toString();
    }

    public static String appendLocalizedOne(String str, StringBuilder sb) {
        sb.append(LanguageManager.get(str));
        return sb.toString();
    }

    public static String appendFormatted(String str, Object[] objArr, StringBuilder sb) {
        sb.append(LanguageManager.format(str, objArr));
        return sb.toString();
    }

    public static StringBuilder o(int i, char c) {
        return new StringBuilder(i).append(c);
    }

    public static void appendHex(int i, String str, StringBuilder sb) {
        // Negative values print as two's complement, so -1 gives ffffffff.
        sb.append(Integer.toHexString(i));
        sb.append(str);
    }

    public static void appendErrorAndLog(Exception exc, StringBuilder sb, b_2 logger, String str) {
        // A null message is appended as the text null. The logger receives the builder's full
        // contents, including anything already in it.
        sb.append(exc.getMessage());
        logger.log(str, sb.toString());
    }

    public static void appendFields(StringBuilder sb, int i, String str, int i2, String str2) {
        sb.append(i);
        sb.append(str);
        sb.append(i2);
        sb.append(str2);
    }

    public static void logWithValue(StringBuilder sb, int i, String str, b_2 logger, String str2) {
        sb.append(i);
        sb.append(str);
        logger.log(str2, sb.toString());
    }

    public static float clampFloatSum(float f, float f2, float f3, float f4) {
        return Math.max(f4, Math.min(f3, f + f2));
    }

    public static int subtractProduct(int i, int i2, int i3) {
        return i3 - (UiDraw.px(i) * i2);
    }

    public static int multiplyAddOffset(int i, int i2, int i3, int i4) {
        return ((UiDraw.px(i) + i2) * i3) + i4;
    }

    public static int solveScaled(int i, int i2, int i3, int i4, int i5) {
        return (i4 - ((i - i2) * i3)) / i5;
    }

    public static float clampQuotient(float f, float f2, float f3, float f4) {
        // An f2 of 0 makes a positive f infinite, which the min then caps at f3.
        return Math.max(f4, Math.min(f3, f / f2));
    }

    public static int divideOffset(int i, int i2, int i3, int i4) {
        return ((i2 - UiDraw.px(i)) / i3) + i4;
    }

    public static int clampDifferenceAlt(int i, int i2, int i3, int i4) {
        return Math.max(i4, Math.min(i3, i2 - UiDraw.px(i)));
    }

    // Other names the callers use for the helpers above.

    public static int clampWithPadding(int i, int i2, int i3, int i4) { return clampAligned(i, i2, i3, i4); }
    public static int divCeil(int i, int i2, int i3, int i4) { return chunkCount(i, i2, i3, i4); }
    public static int scaleIndex(int i, int i2, int i3, int i4) { return chunkCount(i, i2, i3, i4); }
    public static int spanCount(int i, int i2, int i3, int i4) { return chunkCount(i, i2, i3, i4); }
    public static int fitOffset(int i, int i2, int i3, int i4) { return fillRemainder(i, i2, i3, i4); }
    public static int spanAtLeast(int i, int i2, int i3, int i4) { return fillRemainder(i, i2, i3, i4); }
    public static int clampBelow(int i, int i2, int i3, int i4) { return clampDifference(i, i2, i3, i4); }
    public static float weighted(float f, float f2, float f3, float f4) { return scaleAffine(f, f2, f3, f4); }
    public static float blend(float f, float f2, float f3, float f4) { return scaleAffine(f, f2, f3, f4); }
    public static int lerpInt(float f, float f2, float f3) { return roundAffine(f, f2, f3); }
    public static int offsetByRatio(float f, float f2, int i) { return roundQuotientOffset(f, f2, i); }
    public static int roundedQuotient(float f, float f2, int i) { return roundQuotientOffset(f, f2, i); }
    public static int center(float f, float f2, int i) { return roundQuotientOffset(f, f2, i); }
    public static int centerIn(float f, float f2, int i) { return roundQuotientOffset(f, f2, i); }
    public static int centerOffset(float f, float f2, int i) { return roundQuotientOffset(f, f2, i); }
    public static int subtractPadded(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int shrinkBy(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int leftOfWithGap(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int remaining(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int subtractSpan(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int spanWidth(int i, int i2, int i3) { return remainingSpace(i, i2, i3); }
    public static int divideEvenly(int i, int i2, int i3, int i4) { return solveLinearDivide(i, i2, i3, i4); }
    public static int divideRemaining(int i, int i2, int i3, int i4) { return solveLinearDivide(i, i2, i3, i4); }
    public static int splitWidth(int i, int i2, int i3, int i4) { return solveLinearDivide(i, i2, i3, i4); }
    public static int centered(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static int centerShifted(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static int centeredPosition(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static int alignCenter(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static int flagEnd(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static int centeredBottom(int i, int i2, int i3, int i4, int i5) { return sumOffsets(i, i2, i3, i4, i5); }
    public static LazyTexture tintedIcon(int i, Color color, SpriteBatch target, int i2) { return drawWithColor(i, color, target, i2); }
    public static LazyTexture tintedTexture(int i, Color color, SpriteBatch target, int i2) { return drawWithColor(i, color, target, i2); }
    public static String appendScaledRounded(float f, float f2, StringBuilder sb, String str) { return appendRoundedFloat(f, f2, sb, str); }
    public static String percent(float f, float f2, StringBuilder sb, String str) { return appendRoundedFloat(f, f2, sb, str); }
    public static String join(int i, String str) { return concatIntString(i, str); }
    public static String appendSuffix(int i, String str) { return concatIntString(i, str); }
    public static String appendTranslated(String str, String str2, StringBuilder sb) { return appendLocalized(str, str2, sb); }
    public static String appendTranslated(String str, StringBuilder sb) { return appendLocalizedOne(str, sb); }
    public static String appendTranslation(String str, StringBuilder sb) { return appendLocalizedOne(str, sb); }
    public static String appendTranslated(String str, Object[] objArr, StringBuilder sb) { return appendFormatted(str, objArr, sb); }
    public static void appendColorKey(int i, String str, StringBuilder sb) { appendHex(i, str, sb); }
    public static void logError(Exception exc, StringBuilder sb, b_2 logger, String str) { appendErrorAndLog(exc, sb, logger, str); }
    public static void logFailure(Exception exc, StringBuilder sb, b_2 logger, String str) { appendErrorAndLog(exc, sb, logger, str); }
    public static void appendTerms(StringBuilder sb, int i, String str, int i2, String str2) { appendFields(sb, i, str, i2, str2); }
    public static void logAppended(StringBuilder sb, int i, String str, b_2 logger, String str2) { logWithValue(sb, i, str, logger, str2); }
    public static float clampScroll(float f, float f2, float f3, float f4) { return clampFloatSum(f, f2, f3, f4); }
    public static float offsetClamped(float f, float f2, float f3, float f4) { return clampFloatSum(f, f2, f3, f4); }
    public static int inset(int i, int i2, int i3) { return subtractProduct(i, i2, i3); }
    public static int innerWidth(int i, int i2, int i3) { return subtractProduct(i, i2, i3); }
    public static int columnWidth(int i, int i2, int i3) { return subtractProduct(i, i2, i3); }
    public static int stepOffset(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int rowOffset(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int rowTop(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int addProduct(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int rowsHeight(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int paddedWidth(int i, int i2, int i3, int i4) { return multiplyAddOffset(i, i2, i3, i4); }
    public static int cellSize(int i, int i2, int i3, int i4, int i5) { return solveScaled(i, i2, i3, i4, i5); }
    public static int cellWidth(int i, int i2, int i3, int i4, int i5) { return solveScaled(i, i2, i3, i4, i5); }
    public static float clampedRatio(float f, float f2, float f3, float f4) { return clampQuotient(f, f2, f3, f4); }
    public static float sizeFraction(float f, float f2, float f3, float f4) { return clampQuotient(f, f2, f3, f4); }
    public static float widthForCount(float f, float f2, float f3, float f4) { return clampQuotient(f, f2, f3, f4); }
    public static int distribute(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int centerInLine(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int centerLine(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int centeredDp(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int centerOffset(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int centerStart(int i, int i2, int i3, int i4) { return divideOffset(i, i2, i3, i4); }
    public static int fitIconSize(int i, int i2, int i3, int i4) { return clampDifferenceAlt(i, i2, i3, i4); }
    public static int clampLessPadding(int i, int i2, int i3, int i4) { return clampDifferenceAlt(i, i2, i3, i4); }
    public static int sumOffsets(int i, int i2, int i3, int i4) { return (i - i2) / i3 + i4; }

    /** The end of row i: i * i2 + i3 + i4. */
    public static int rowEnd(int i, int i2, int i3, int i4) { return i * i2 + i3 + i4; }

    /** max(i, round(f * f2)). */
    public static int scaleToInt(float f, float f2, int i) { return Math.max(i, Math.round(f * f2)); }
    public static int roundScaled(float f, float f2, int i) { return Math.max(i, Math.round(f * f2)); }

    /** Steps past an item: UiDraw.px(i) + i2 + i3. */
    public static int advance(int i, int i2, int i3) { return UiDraw.px(i) + i2 + i3; }
    public static int sumPadded(int i, int i2, int i3) { return UiDraw.px(i) + i2 + i3; }
    public static int stackBelow(int i, int i2, int i3) { return UiDraw.px(i) + i2 + i3; }
    public static int offset(int i, int i2, int i3) { return UiDraw.px(i) + i2 + i3; }
    public static int offsetBy(int i, int i2, int i3) { return UiDraw.px(i) + i2 + i3; }

    /** Room left: i2 - UiDraw.px(i) - i3. */
    public static int alignEnd(int i, int i2, int i3) { return i2 - UiDraw.px(i) - i3; }
    public static int spaceLeft(int i, int i2, int i3) { return i2 - UiDraw.px(i) - i3; }

    /** At least a minimum: max(UiDraw.px(i) + i2, i3). */
    public static int atLeast(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }
    public static int atLeastPadded(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }
    public static int maxPadded(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }
    public static int sizeFor(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }
    public static int centerWithin(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }
    public static int stackAbove(int i, int i2, int i3) { return Math.max(UiDraw.px(i) + i2, i3); }

    /** Inset and capped: min(i2 - UiDraw.px(i), i3); maxInset floors instead. */
    public static int minInset(int i, int i2, int i3) { return Math.min(i2 - UiDraw.px(i), i3); }
    public static int fitSize(int i, int i2, int i3) { return Math.min(i2 - UiDraw.px(i), i3); }
    public static int clampBetween(int i, int i2, int i3) { return Math.min(i2 - UiDraw.px(i), i3); }
    public static int maxInset(int i, int i2, int i3) { return Math.max(i2 - UiDraw.px(i), i3); }

    /** Padding on both sides: UiDraw.px(i) * i2 + i3. */
    public static int pad(int i, int i2, int i3) { return UiDraw.px(i) * i2 + i3; }

    /** End-aligned: i + i2 - i3 - i4. */
    public static int remaining(int i, int i2, int i3, int i4) { return i + i2 - i3 - i4; }
    public static int spanEnd(int i, int i2, int i3, int i4) { return i + i2 - i3 - i4; }

    /** Centred: (i - i2) / i3 + i4; centeredClamp keeps the result at least i4. */
    public static int center(int i, int i2, int i3, int i4) { return (i - i2) / i3 + i4; }
    public static int centeredClamp(int i, int i2, int i3, int i4) { return Math.max((i - i2) / i3, i4); }

    /** Grid step: (i + i2) * i3 + i4. */
    public static int gridOrigin(int i, int i2, int i3, int i4) { return (i + i2) * i3 + i4; }

    @Override
    public boolean onResult(boolean flag) {
        return false;
    }
}

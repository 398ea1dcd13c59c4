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
import com.badlogic.gdx.graphics.g2d.k_2;
import ru.nortarex.david.cgs.game.LanguageManager;

/**
 * Shared arithmetic and string-building helpers for layout code.
 */
public final class LayoutMath implements TextInputState.ResultListener {

    /**
     * Clamps UiDraw.px(i) + i2 to the range i4..i3. Because max is applied last, i4 wins when it
     * exceeds i3, so bounds of 10..5 always yield 10.
     */
    public static int A(int i, int i2, int i3, int i4) {
        return Math.max(i4, Math.min(i3, UiDraw.px(i) + i2));
    }

    /**
     * Integer division truncates toward zero, so (3 + 4 - 10) / 2 gives -1. An i4 of 0 throws
     * ArithmeticException.
     */
    public static int B(int i, int i2, int i3, int i4) {
        return (i + i2 - i3) / i4;
    }

    public static int C(int i, int i2, int i3, int i4) {
        return Math.max(i4, i2 - UiDraw.px(i) - i3);
    }

    public static int D(int i, int i2, int i3, int i4) {
        // Example: i=50, i2=10 and bounds 0..30 give 40, which is clamped to 30.
        return Math.max(i4, Math.min(i3, i - i2));
    }

    /**
     * Returns a value in [-d2, d - d2), so d=2 and d2=1 span [-1, 1).
     */
    public static double b(double d, double d2) {
        return (Math.random() * d) - d2;
    }

    public static float c(float f, float f2, float f3, float f4) {
        return (f * f2 + f3) * f4;
    }

    public static int d(float f, float f2, float f3) {
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        return Math.round((f * f2) + f3);
    }

    public static int e(float f, float f2, int i) {
        return Math.round(f / f2) + i;
    }

    public static int f(int i, int i2, int i3) {
        return i3 - (UiDraw.px(i) + i2);
    }

    public static int g(int i, int i2, int i3, int i4) {
        return (i3 - (i * i2)) / i4;
    }

    public static int h(int i, int i2, int i3, int i4, int i5) {
        return ((i - i2) / i3) + i4 + i5;
    }

    public static LazyTexture i(int i, Color color, k_2 target, int i2) {
        // The call on target with the alpha-adjusted colour runs before the image lookup, and
        // ImageManager.get's result is returned unchanged.
        target.H(UiDraw.withAlpha(color, i));
        return ImageManager.get(i2);
    }

    public static String j(float f, float f2, StringBuilder sb, String str) {
        sb.append(Math.round(f * f2));
        sb.append(str);
        return sb.toString();
    }

    public static String k(int i, String str) {
        return i + str;
    }

    public static String l(String str, String str2, StringBuilder sb) {
        sb.append(LanguageManager.get(str));
        sb.append(str2);
        return sb.toString();
    }

    public static String m(String str, StringBuilder sb) {
        sb.append(LanguageManager.get(str));
        return sb.toString();
    }

    public static String n(String str, Object[] objArr, StringBuilder sb) {
        sb.append(LanguageManager.format(str, objArr));
        return sb.toString();
    }

    public static StringBuilder o(int i, char c) {
        return new StringBuilder(i).append(c);
    }

    public static void p(int i, String str, StringBuilder sb) {
        // Negative values print as two's complement, so -1 gives ffffffff.
        sb.append(Integer.toHexString(i));
        sb.append(str);
    }

    public static void q(Exception exc, StringBuilder sb, b_2 logger, String str) {
        // A null message is appended as the text null. The logger receives the builder's full
        // contents, including anything already in it.
        sb.append(exc.getMessage());
        logger.m(str, sb.toString());
    }

    public static void r(StringBuilder sb, int i, String str, int i2, String str2) {
        sb.append(i);
        sb.append(str);
        sb.append(i2);
        sb.append(str2);
    }

    public static void s(StringBuilder sb, int i, String str, b_2 logger, String str2) {
        sb.append(i);
        sb.append(str);
        logger.m(str2, sb.toString());
    }

    public static float t(float f, float f2, float f3, float f4) {
        return Math.max(f4, Math.min(f3, f + f2));
    }

    public static int u(int i, int i2, int i3) {
        return i3 - (UiDraw.px(i) * i2);
    }

    public static int v(int i, int i2, int i3, int i4) {
        return ((UiDraw.px(i) + i2) * i3) + i4;
    }

    public static int w(int i, int i2, int i3, int i4, int i5) {
        return (i4 - ((i - i2) * i3)) / i5;
    }

    public static float x(float f, float f2, float f3, float f4) {
        // An f2 of 0 makes a positive f infinite, which the min then caps at f3.
        return Math.max(f4, Math.min(f3, f / f2));
    }

    public static int y(int i, int i2, int i3, int i4) {
        return ((i2 - UiDraw.px(i)) / i3) + i4;
    }

    public static int z(int i, int i2, int i3, int i4) {
        return Math.max(i4, Math.min(i3, i2 - UiDraw.px(i)));
    }

    @Override
    public boolean onResult(boolean flag) {
        return false;
    }
}

/*
 * Density scaling under the name some editor code uses; it hands on to UiDraw.dp.
 */
package app.editor;

/**
 * Density-independent sizes.
 */
public final class Dimens {

    private Dimens() {
    }

    public static int dp(int value) { return UiDraw.dp(value); }
}

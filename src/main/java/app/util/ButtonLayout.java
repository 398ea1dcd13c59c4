/*
 * Stateless helper for a button label: the middle of the button plus the press offset.
 */
package app.util;

/**
 * Button label placement.
 */
public final class ButtonLayout {

    private ButtonLayout() {
    }

    public static int center(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
    public static int labelCenter(int size, int div, int origin, int pressed) { return size / div + origin + pressed; }
}

/*
 * Stateless placement helper: a position kept inside the screen.
 */
package app.editor;

/**
 * Placement.
 */
public final class Layouts {

    private Layouts() {
    }

    /** Keeps pos within min..(screen - size). */
    public static int clampPosition(int screen, int size, int pos, int min) { return Math.max(min, Math.min(screen - size, pos)); }
}

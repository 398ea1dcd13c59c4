/*
 * Escapes text for libGDX colour markup.
 */
package app.ui;

/**
 * Markup helpers.
 */
public final class TextMarkup {

    private TextMarkup() {
    }

    /** Doubles every "[" so that markup shows it as text. */
    public static String escape(String text) { return text.replace("[", "[["); }
}

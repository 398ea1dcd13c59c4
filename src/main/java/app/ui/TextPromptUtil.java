/*
 * Holder of the option listener an event prompt reports the player's choice to.
 */
package app.ui;

public final class TextPromptUtil {
    private TextPromptUtil() {
    }

    /** OptionDialog.OptionListener under its other name. */
    public interface OptionListener extends OptionDialog.OptionListener {
    }
}

/*
 * HUD text coloured by the sign of a value: good when positive, bad when negative.
 */
package app.ui;

public final class HudText {
    private HudText() {
    }

    public static String colorBySign(String text, int value) {
        return value == 0 ? text : Tooltip.colorize(text, value > 0);
    }
}

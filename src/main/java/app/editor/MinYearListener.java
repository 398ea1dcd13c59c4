/*
 * Sets a technology's minYear from the trimmed typed text, read as an integer.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.Technology;

public final class MinYearListener implements NumberInputDialog.Listener2 {

    public final Technology config;

    public MinYearListener(Technology config) { this.config = config; }

    @Override
    public void onText(String text) {
        // Non-integer text such as "1990.5" throws and is ignored, and no year range is checked.
        try { config.minYear = Integer.parseInt(text.trim()); }
        catch (NumberFormatException ignored) {}
    }

    @Override public void onCancel() { }
}

/*
 * Text metrics of the settings rows.
 */
package ui.settings;

import app.editor.UiDraw;

public final class SettingsText {
    private SettingsText() {
    }

    /** The height of a settings row's label line: the body font's line, or 18 scaled units without fonts. */
    public static int lineHeight() {
        return UiDraw.font != null ? (int) Math.ceil(UiDraw.font.getLineHeight()) : UiDraw.dp(18);
    }
}

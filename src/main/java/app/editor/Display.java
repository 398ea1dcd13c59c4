/*
 * Whether the player has hidden the map's UI (the U key): while it is hidden the map screen's
 * touch handling skips every panel.
 */
package app.editor;

public final class Display {
    public static boolean uiHidden;

    private Display() {
    }
}

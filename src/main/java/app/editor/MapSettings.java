/*
 * Map display flags shared by the map screen's input and drawing: whether the free-land overlay
 * is shown and whether the pause menu was asked for.
 */
package app.editor;

public class MapSettings {
    private static MapSettings instance;

    public boolean showFreeLand;
    public boolean menuRequested;

    public static MapSettings getInstance() {
        if (instance == null) instance = new MapSettings();
        return instance;
    }
}

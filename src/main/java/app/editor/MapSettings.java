/*
 * TODO p5
 */
package app.editor;

public class MapSettings {

    public static class MapMode {
    }
}

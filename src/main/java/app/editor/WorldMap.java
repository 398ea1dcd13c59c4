/*
 * TODO p5
 */
package app.editor;

public class WorldMap {

    public static class CityFoundListener {
    }
}

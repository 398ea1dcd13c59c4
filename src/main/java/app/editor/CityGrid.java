/*
 * TODO p5
 */
package app.editor;

public class CityGrid {

    public static class Point {
    }
}

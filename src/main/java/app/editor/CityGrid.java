/*
 * Label anchor points of the editor's cities, one per MapNode in list order, with y flipped
 * against the map height into the camera's y-up space. zoomAlpha fades city and road overlays out
 * as the camera zooms away (full at zoom 1 or closer, gone from zoom 3).
 */
package app.editor;

import java.util.ArrayList;
import java.util.List;

public class CityGrid {

    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public final float height;
    public final ArrayList<Point> points = new ArrayList<Point>();

    public CityGrid(float height, List<MapNode> nodes) {
        this.height = height;
        refresh(nodes);
    }

    public final void refresh(List<MapNode> nodes) {
        points.clear();
        if (nodes == null) return;
        for (MapNode node : nodes) {
            points.add(new Point(node.x, height - node.y));
        }
    }

    public static float zoomAlpha(float zoom) {
        return Math.max(0f, Math.min(1f, (3f - zoom) / 2f));
    }

    /** The same as refresh (the map editor's name). */
    public final void rebuild(List<MapNode> nodes) {
        refresh(nodes);
    }
}

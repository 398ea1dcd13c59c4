/*
 * Triangulates simple polygons by ear clipping; libGDX's EarClippingTriangulator does the work.
 */
package geometry;

import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.utils.ShortArray;

/**
 * Polygon triangulator.
 */
public class Triangulator extends EarClippingTriangulator {

    /**
     * Triangle indices, three per triangle, for the x, y pairs in vertices. The returned array is
     * reused by the next call.
     */
    public ShortArray triangulate(float[] vertices) {
        return computeTriangles(vertices);
    }
}

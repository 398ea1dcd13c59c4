/*
 * A Catmull-Rom spline through 2D control points (libGDX's CatmullRomSpline, not continuous, so
 * the first and last points only shape the ends).
 */
package geom;

import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;

/**
 * 2D spline.
 */
public class Spline<T extends Vector2> extends CatmullRomSpline<Vector2> {

    public Spline(T[] controlPoints) {
        super(controlPoints, false);
    }
}

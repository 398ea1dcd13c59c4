/*
 * A mutable x, y pair: libGDX's Vector2 with a distanceTo helper.
 */
package app.math;

import com.badlogic.gdx.math.Vector2;

/**
 * Two floats.
 */
public class FloatPair extends Vector2 {

    public FloatPair() {
    }

    public FloatPair(float x, float y) {
        super(x, y);
    }

    public float distanceTo(Vector2 other) {
        return dst(other);
    }
}

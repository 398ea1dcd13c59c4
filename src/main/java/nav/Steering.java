/*
 * Steering helper: moves a coordinate along one component of a direction vector, normalised by
 * the vector's length and scaled by a weight.
 */
package nav;

public final class Steering {
    private Steering() {
    }

    public static float nudge(float component, float length, float weight, float position) {
        return position + component / length * weight;
    }
}

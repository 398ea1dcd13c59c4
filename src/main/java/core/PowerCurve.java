/*
 * Combat power arithmetic.
 */
package core;

/**
 * Power curve.
 */
public final class PowerCurve {

    private PowerCurve() {
    }

    /** count / per * weight + total: count units in groups of per, each group worth weight, added to total. */
    public static float accumulate(float count, float per, float weight, float total) { return count / per * weight + total; }
}

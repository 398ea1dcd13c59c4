/*
 * Speed helpers for army units: the average of summed speed weights kept within bounds, and that
 * speed scaled by supply (base share always applied, the rest in proportion to supply 0..1).
 */
package world;

public final class SpeedMath {
    private SpeedMath() {
    }

    public static float clampedAverage(float sum, int count, float max, float min) {
        float avg = count > 0 ? sum / count : 1f;
        return Math.max(min, Math.min(max, avg));
    }

    public static float withSupply(float supply, float base, float weight, float speed) {
        float s = Math.max(0f, Math.min(1f, supply));
        return speed * (base + weight * s);
    }
}

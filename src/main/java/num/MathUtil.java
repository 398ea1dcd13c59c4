/*
 * The layout arithmetic under the name num.MathUtil that one screen qualifies it by; each method
 * hands on to app.util.MathUtil, where the helpers live.
 */
package num;

public final class MathUtil {

    private MathUtil() {
    }

    public static float approach(float dt, float speed, float value, float target) {
        return app.util.MathUtil.approach(dt, speed, value, target);
    }

    public static float decay(float dt, float speed, float value, float target) {
        return app.util.MathUtil.decay(dt, speed, value, target);
    }

    public static int nextRowY(int gap, int a, int b) {
        return app.util.MathUtil.nextRowY(gap, a, b);
    }

    public static int cellPos(int size, int gap, int index, int origin) {
        return app.util.MathUtil.cellPos(size, gap, index, origin);
    }

    public static int alignRight(int start, int length, int pad, int size) {
        return app.util.MathUtil.alignRight(start, length, pad, size);
    }
}

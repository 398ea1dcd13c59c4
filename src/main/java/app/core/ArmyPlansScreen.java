/*
 * Small list and text helpers (the last items of a list, a value with its unit) and the skin
 * spec a skin state belongs to.
 */
package app.core;

import java.util.List;

public final class ArmyPlansScreen {
    /** What a skin state is made from. */
    public static final class Spec {
    }

    private ArmyPlansScreen() {
    }

    /** The n-th item from the end (1 is the last). */
    public static Object getFromEnd(List list, int n) {
        return list.get(list.size() - n);
    }

    public static String appendUnit(StringBuilder sb, long value, String unit) {
        return sb.append(value).append(unit).toString();
    }
}

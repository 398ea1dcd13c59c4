/*
 * Orders ScenarioData by group order, then by year ascending. A missing group counts as 999, so it
 * sorts after lower orders.
 */
package app.editor;

import java.util.Comparator;

public final class SlotPriorityComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        ScenarioData a = (ScenarioData) o1;
        ScenarioData b = (ScenarioData) o2;
        int ga = a.group != null ? a.group.order : 999;
        int gb = b.group != null ? b.group.order : 999;
        if (ga != gb) {
            return Integer.compare(ga, gb);
        }
        return Integer.compare(a.year, b.year);
    }
}

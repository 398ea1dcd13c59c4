/*
 * Orders ScenarioGroup objects by their order field, lowest first; Integer.compare avoids the
 * overflow a subtraction could hit.
 */
package app.editor;

import java.util.Comparator;

public final class SlotOrderComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        ScenarioData.ScenarioGroup ga = (ScenarioData.ScenarioGroup) o1;
        ScenarioData.ScenarioGroup gb = (ScenarioData.ScenarioGroup) o2;
        return Integer.compare(ga.order, gb.order);
    }
}

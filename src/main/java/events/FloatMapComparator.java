/*
 * Compares EventGraph.EventNode objects by the Float each maps to, lower first, ties broken by
 * ascending id: equal values with ids 7 and 3 put 3 first. The map is held by reference, so its
 * later changes alter the order.
 */
package events;

import java.util.Comparator;
import java.util.HashMap;

/** Orders event nodes by their value in the map, then by id. */
public final class FloatMapComparator implements Comparator {
    public final HashMap values;

    public FloatMapComparator(final HashMap values) {
        super();
        this.values = values;
    }

    @Override
    public final int compare(final Object a, final Object b) {
        final EventGraph.EventNode aNode = (EventGraph.EventNode)a;
        final EventGraph.EventNode bNode = (EventGraph.EventNode)b;
        final float av = (Float)this.values.get(aNode);
        final float bv = (Float)this.values.get(bNode);
        return (av != bv) ? (av < bv ? -1 : 1) : (aNode.id - bNode.id);
    }
}

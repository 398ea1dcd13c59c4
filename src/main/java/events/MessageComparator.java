/*
 * Sorts validation messages so errors (level 0) come before warnings (level 1), with the order
 * value breaking ties within a level.
 */
package events;

import java.util.Comparator;

/** Orders validation messages by level, then by order. */
public final class MessageComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        EventValidator.ValidationMessage ma = (EventValidator.ValidationMessage) a;
        EventValidator.ValidationMessage mb = (EventValidator.ValidationMessage) b;
        if (ma.level != mb.level) return ma.level - mb.level;
        return ma.order - mb.order;
    }
}

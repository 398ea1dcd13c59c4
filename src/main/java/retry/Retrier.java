/*
 * Schedules the bundled event transport's upload attempts: the attempt number due next for each
 * context with stored events.
 */
package retry;

import java.util.LinkedHashMap;
import java.util.Map;

import model.EventContext;

public final class Retrier {
    public final Map<EventContext, Integer> scheduled = new LinkedHashMap<>();

    /** Schedules attempt number attempt for the context, unless a later one is already due. */
    public synchronized void schedule(EventContext context, int attempt) {
        Integer due = scheduled.get(context);
        if (due == null || due < attempt) scheduled.put(context, attempt);
    }
}

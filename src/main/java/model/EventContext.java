/*
 * The destination of stored transport events: the backend they are uploaded to and their
 * priority. Two contexts with the same backend and priority are the same context.
 */
package model;

import java.util.Objects;

public final class EventContext {
    public final String backendName;
    public final int priority;

    public EventContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventContext)) return false;
        EventContext c = (EventContext) o;
        return priority == c.priority && Objects.equals(backendName, c.backendName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(backendName) * 31 + priority;
    }
}

/*
 * Puts the bundled event transport's stored events back on the schedule: each context with events
 * in the source gets an upload attempt from the scheduler (CctUploader's default kind).
 */
package storage;

import retry.Retrier;

public final class EventStore {
    public final EventDatabase source;
    public final Retrier scheduler;

    public EventStore(EventDatabase source, Retrier scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }
}

/*
 * The upload scheduling of the bundled event transport: the clock it measures delays with and the
 * PriorityConfig of each Priority.
 */
package app.scheduling;

import java.util.Map;

import clock.TimeSource;

public final class SchedulerSettings {
    public final TimeSource clock;
    public final Map configs;

    public SchedulerSettings(TimeSource clock, Map configs) {
        this.clock = clock;
        this.configs = configs;
    }
}

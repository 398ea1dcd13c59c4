/*
 * Upload scheduling for one priority of the bundled event transport: the usual delay between
 * attempts, the longest an event may wait, and the device conditions a job needs.
 */
package app.scheduling;

import java.util.Set;

public final class PriorityConfig {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public PriorityConfig(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}

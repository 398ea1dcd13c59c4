/*
 * Device conditions that an upload job of the bundled event transport can wait for.
 */
package app.scheduling;

public final class SchedulerConfig {

    private SchedulerConfig() {
    }

    public enum Flag {
        DEVICE_IDLE
    }
}

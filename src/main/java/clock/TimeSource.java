/*
 * A source of the current time in milliseconds. Budget answers with the wall clock and
 * ParcelZipUtil with the time since boot.
 */
package clock;

/**
 * Clock.
 */
public interface TimeSource {

    /** The current time in milliseconds. */
    long now();
}

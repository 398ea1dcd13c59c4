/*
 * How urgently the bundled event transport uploads an event; the scheduler settings hold one
 * configuration for each value.
 */
package app.priority;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}

/*
 * An event the bundled event transport stores and uploads; a backend may decorate it before it is
 * stored (EventBackend.prepare).
 */
package events;

public abstract class LogEvent {
}

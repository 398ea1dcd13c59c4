/*
 * Marks an object that a ListenerRegistry holds.
 */
package app.listeners;

/**
 * Registered listener.
 */
public interface Listener {
}

/*
 * Holds a listener's subscription together with the lock that guards its removal.
 */
package app.listeners;

import app.core.Subscription;

/**
 * Subscription holder.
 */
public class ListenerHolder {
    public final Object lock = new Object();
    public Subscription subscription;
}

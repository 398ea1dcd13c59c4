/*
 * A listener's registration: the registry that holds it and the listener itself.
 */
package app.core;

/**
 * Registration record.
 */
public final class Subscription {
  public Object owner;
  public Object listener;
}

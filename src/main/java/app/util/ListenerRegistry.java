/*
 * The listeners registered with one owner.
 */
package app.util;

import app.listeners.Listener;
import java.util.ArrayList;
import java.util.List;

/**
 * Listener registry.
 */
public class ListenerRegistry {
    public final List<Listener> listeners = new ArrayList<>();
}

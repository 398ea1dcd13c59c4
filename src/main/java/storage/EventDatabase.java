/*
 * The bundled event transport's store of events waiting for upload, by the context (backend) they
 * go to, with the time each was stored. cleanUp drops what has waited longer than the retention
 * time and counts it in the client metrics; loadContexts lists the contexts that still have
 * events.
 */
package storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.EventContext;

public final class EventDatabase {
    /** Store size limit in bytes. */
    public static final int defaultCapacity = 10 * 1024 * 1024;
    /** Events older than this are dropped by cleanUp. */
    public static final long RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public final int capacity;
    public final Context context;
    public final String name;
    public final Metrics metrics = new Metrics();
    private final Map<EventContext, List<Long>> events = new LinkedHashMap<>();

    /** How many stored events were dropped since the window began; reset starts a new window. */
    public static final class Metrics {
        public long droppedEvents;
        public long windowStartMillis = System.currentTimeMillis();

        public synchronized void reset() {
            droppedEvents = 0;
            windowStartMillis = System.currentTimeMillis();
        }
    }

    public EventDatabase(int capacity, Context context, String name) {
        this.capacity = capacity;
        this.context = context;
        this.name = name;
    }

    /** Drops expired events and returns how many were dropped. */
    public synchronized Object cleanUp() {
        long oldest = System.currentTimeMillis() - RETENTION_MILLIS;
        int dropped = 0;
        for (Iterator<List<Long>> it = events.values().iterator(); it.hasNext(); ) {
            List<Long> times = it.next();
            for (Iterator<Long> t = times.iterator(); t.hasNext(); ) {
                if (t.next() < oldest) {
                    t.remove();
                    dropped++;
                }
            }
            if (times.isEmpty()) it.remove();
        }
        synchronized (metrics) {
            metrics.droppedEvents += dropped;
        }
        return dropped;
    }

    public synchronized List<EventContext> loadContexts() {
        return new ArrayList<>(events.keySet());
    }
}

/*
 * Abstract request: the log events to send, plus an extras byte array.
 */
package R;

import events.LogEvent;

public abstract class BackendRequest {
    public abstract Iterable<LogEvent> events();

    public abstract byte[] extras();
}

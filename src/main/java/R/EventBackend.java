/*
 * Backend contract: send turns a request into a response, and prepare maps one LogEvent to
 * another.
 */
package R;

import events.LogEvent;

public interface EventBackend {
    BackendResponseValue send(BackendRequestValue request);

    LogEvent prepare(LogEvent event);
}

/*
 * Backend contract: send turns a request into a response, and prepare maps one EventEncoder to
 * another.
 */
package R;

import events.EventEncoder;

public interface EventBackend {
    BackendResponseValue send(BackendRequestValue request);

    EventEncoder prepare(EventEncoder event);
}

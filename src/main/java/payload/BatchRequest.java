/*
 * The body of one upload of the bundled event transport: the log requests it carries, each with the
 * events of one source, which the JSON encoder writes out.
 */
package payload;

import java.util.List;

public final class BatchRequest {
    public final List logRequests;

    public BatchRequest(List logRequests) {
        this.logRequests = logRequests;
    }
}

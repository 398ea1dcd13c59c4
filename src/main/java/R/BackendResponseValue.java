/*
 * Immutable value holding a response status and the wait in milliseconds before the next request,
 * with value equality against any BackendResponse.
 */
package R;

import app.core.Align;
import app.core.BackendResponse;

public final class BackendResponseValue extends BackendResponse {
    public final BackendResponse.Status status;
    public final long nextRequestWaitMillis;

    public BackendResponseValue(BackendResponse.Status status, long nextRequestWaitMillis) {
        this.status = status;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public final long nextRequestWaitMillis() {
        return this.nextRequestWaitMillis;
    }

    @Override
    public final BackendResponse.Status status() {
        return this.status;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof BackendResponse) {
                BackendResponse other = (BackendResponse)o;
                o = other.status();
                // Status is compared with equals and the wait with ==, the same two inputs
                // hashCode uses.
                if (this.status.equals(o) && this.nextRequestWaitMillis == other.nextRequestWaitMillis()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        int h = (this.status.hashCode() ^ 1000003) * 1000003;
        long millis = this.nextRequestWaitMillis;
        // Folds the long into an int by XORing its high and low halves: 0x100000005 gives 1 ^ 5 =
        // 4.
        return h ^ (int)(millis >>> 32 ^ millis);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BackendResponse{status=");
        sb.append(this.status);
        sb.append(", nextRequestWaitMillis=");
        return Align.buildWithLong(sb, this.nextRequestWaitMillis, "}");
    }
}

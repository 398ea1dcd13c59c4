/*
 * Immutable value pairing a list of log events with a byte array of extras, implementing
 * BackendRequest with value equality. equals accepts any BackendRequest, comparing events by list
 * equality and extras by content. hashCode mixes the same two parts, so equal requests hash alike.
 */
package R;

import events.LogEvent;

import java.util.ArrayList;
import java.util.Arrays;

public final class BackendRequestValue extends BackendRequest {
    public final ArrayList events;
    public final byte[] extras;

    public BackendRequestValue(ArrayList events, byte[] extras) {
        this.events = events;
        this.extras = extras;
    }

    @Override
    public final Iterable<LogEvent> events() {
        return this.events;
    }

    @Override
    public final byte[] extras() {
        return this.extras;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return true;
        } else if (o instanceof BackendRequest) {
            BackendRequest other = (BackendRequest)o;
            o = other.events();
            if (this.events.equals(o)) {
                byte[] otherExtras;
                // A peer of the same class is read through its field directly; other
                // BackendRequest types go through extras().
                if (other instanceof BackendRequestValue) {
                    otherExtras = ((BackendRequestValue)other).extras;
                } else {
                    otherExtras = other.extras();
                }

                // Arrays.equals compares contents and treats two null arrays as equal.
                if (Arrays.equals(this.extras, otherExtras)) {
                    return result;
                }
            }

            result = false;
            return result;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Standard 1000003 mix: the events hash is XORed with 1000003 and multiplied by it, then
        // XORed with the content hash of extras, which is 0 for null.
        return (this.events.hashCode() ^ 1000003) * 1000003 ^ Arrays.hashCode(this.extras);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BackendRequest{events=");
        sb.append(this.events);
        sb.append(", extras=");
        sb.append(Arrays.toString(this.extras));
        sb.append("}");
        return sb.toString();
    }

    // Always fails; not meant to be called.
    public BackendRequestValue() {
        throw null;
    }
}

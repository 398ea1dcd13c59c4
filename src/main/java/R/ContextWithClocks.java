/*
 * Immutable holder bundling an Android Context with two TimeSource clocks, one for uptime and one
 * for wall time. SingletonFactory builds it for providerId 0.
 */
package R;

import android.content.Context;

import clock.TimeSource;

public final class ContextWithClocks {
    public final Context context;
    public final TimeSource uptimeClock;
    public final TimeSource wallClock;

    public ContextWithClocks(Context context, TimeSource uptimeClock, TimeSource wallClock) {
        this.context = context;
        this.uptimeClock = uptimeClock;
        this.wallClock = wallClock;
    }
}

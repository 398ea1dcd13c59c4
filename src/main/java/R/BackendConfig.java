/*
 * Abstract settings given to a backend: the application context, a backend name, and an uptime
 * clock and a wall-clock TimeSource.
 */
package R;

import android.content.Context;

import clock.TimeSource;

public abstract class BackendConfig {
    public abstract Context getApplicationContext();

    public abstract String getBackendName();

    public abstract TimeSource getUptimeClock();

    public abstract TimeSource getWallClock();
}

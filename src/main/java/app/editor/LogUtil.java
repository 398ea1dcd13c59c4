/*
 * Logging of the bundled event transport: its tags carry the "TRuntime." prefix and are cut to the
 * 23 characters Android allows, and each message is written only when that tag's level is
 * loggable.
 */
package app.editor;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static String tag(String name) {
        String tag = "TRuntime." + name;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void error(String name, String message, Throwable error) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, error);
        }
    }

    public static void debug(Object arg, String name, String format) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }
}

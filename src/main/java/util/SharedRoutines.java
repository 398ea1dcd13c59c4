/*
 * Shared routines: a logged exception and a StringBuilder capacity estimate.
 */
package util;

import com.badlogic.gdx.Application;

/**
 * Shared helpers.
 */
public final class SharedRoutines {

    private SharedRoutines() {
    }

    public static void logError(Throwable e, StringBuilder sb, Application app, String tag) { app.log(tag, sb.append(e.getMessage()).toString()); }
    /** a * b + c + d. */
    public static int sizeHint(int a, int b, int c, int d) { return a * b + c + d; }
}

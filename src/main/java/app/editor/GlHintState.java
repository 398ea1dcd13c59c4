/*
 * Holds static GL state flags and undoes the applied hints once.
 */
package app.editor;

import app.core.AppSupport;

public final class GlHintState {
    public static boolean smoothEnabled;
    public static boolean multisampleEnabled;
    public static boolean hintsApplied;

    public static void restoreHints() {
        // hintsApplied is cleared first, so a second call does nothing. Multisampling is disabled
        // only if multisampleEnabled is set.
        if (!hintsApplied) {
            return;
        }
        hintsApplied = false;
        if (multisampleEnabled) {
            // GL_MULTISAMPLE
            AppSupport.gl.glDisable(32925);
        }
        // GL_LINE_SMOOTH_HINT back to GL_DONT_CARE
        AppSupport.gl.glHint(3154, 4352);
    }
}

/*
 * Static helpers that each write one display cutout mode into a window's LayoutParams. Nothing
 * here touches a window; the mode applies only once the caller sets those params on a window.
 */
package app.editor;

import android.view.WindowManager;

/** Setters for LayoutParams.layoutInDisplayCutoutMode. */
public final class CutoutModes {

    /** Always draw into the cutout region. */
    public static void setAlwaysCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    /** Draw into the cutout region on short edges. */
    public static void setShortEdgesCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** Never draw into the cutout region. */
    public static void setNeverCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }
}

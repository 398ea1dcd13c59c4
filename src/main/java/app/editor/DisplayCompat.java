package app.editor;

import android.os.VibrationAttributes;
import android.view.Surface;

/**
 * Thin static wrappers over Android APIs: a VibrationAttributes builder, setting a fixed usage on
 * it, and Surface.setFrameRate with default compatibility.
 */
public final class DisplayCompat {
    public static VibrationAttributes.Builder newVibrationBuilder() {
        return new VibrationAttributes.Builder();
    }

    public static VibrationAttributes.Builder applyUsage(VibrationAttributes.Builder b) {
        return b.setUsage(19);
    }

    public static void setFrameRate(Surface s, float hz) {
        s.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}

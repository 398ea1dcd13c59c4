/*
 * Asks Android for a preferred frame rate in two independent ways: on the game's surface when
 * running on API 30 or newer, and on the activity window's layout params. Each attempt has its own
 * catch, so a failure in the first still lets the second run.
 */
package app.editor;

import app.core.AppSupport;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.platform.PlatformFrameRateService;

/** Applies a preferred frame rate to the game surface and the activity window. */
public final class AndroidFrameRateService implements PlatformFrameRateService {

    public final AndroidLauncher activity;

    public AndroidFrameRateService(AndroidLauncher activity) {
        this.activity = activity;
    }

    @Override
    public void applyPreferredFrameRate(final int frameRate) {
        // Zero or negative rates are ignored entirely.
        if (frameRate <= 0) return;
        try {
            if (Build.VERSION.SDK_INT >= 30
                && AppSupport.graphics instanceof AndroidGraphics) {
                View view = AppSupport.graphics.getView();
                // Only a SurfaceView exposes a surface, so any other view type skips this step;
                // the surface must also be non-null and valid before a rate is set on it.
                if (view instanceof SurfaceView) {
                    Surface surface = ((SurfaceView) view).getHolder().getSurface();
                    if (surface != null && surface.isValid()) {
                        DisplayCompat.setFrameRate(surface, frameRate);
                    }
                }
            }
        } catch (Throwable ignored) { }
        try {
            // Window attributes are changed on the UI thread, and the edited params take effect
            // only when written back with setAttributes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Window window = activity.getWindow();
                        WindowManager.LayoutParams layout = window.getAttributes();
                        layout.preferredRefreshRate = frameRate;
                        window.setAttributes(layout);
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }
}

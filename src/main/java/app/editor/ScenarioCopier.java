/*
 * Copies the bundled "scenarios" asset folder into target at background priority and logs the
 * elapsed time. It then creates the marker file and sets
 * ScenarioFileResolver.allowInternalListing. Both steps happen only when the copy returns without
 * throwing.
 */
package app.editor;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import ru.nortarex.david.cgs.AndroidLauncher;

/** Runnable that copies bundled scenarios to the target directory on a background thread. */
public final class ScenarioCopier implements Runnable {

    public final int version;

    public final File target;

    public final AssetManager assets;

    public final File marker;

    public ScenarioCopier(int version, File target, AssetManager assets,
                                    File marker) {
        this.version = version;
        this.target  = target;
        this.assets  = assets;
        this.marker  = marker;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        long copyT0 = SystemClock.uptimeMillis();
        Log.i("AndroidLauncher", "Copying scenarios for version "
            + version + " to " + target.getAbsolutePath());
        try {
            // A single 64 KiB buffer is shared across the whole copy.
            byte[] buf = new byte[65536];
            AndroidLauncher.copyAssetDir(assets, "scenarios", target, buf);
            // A marker that cannot be created is only logged; the copy still counts as done, and
            // internal listing is still enabled.
            try { marker.createNewFile(); } catch (Exception me) {
                Log.w("AndroidLauncher", "Could not create marker file", me);
            }
            ScenarioFileResolver.allowInternalListing = true;
            Log.i("AndroidLauncher", "Scenarios copied successfully in "
                + (SystemClock.uptimeMillis() - copyT0) + " ms");
        } catch (Throwable t) {
            // On any failure during the copy, neither the marker nor the listing flag is set.
            Log.e("AndroidLauncher", "Scenario copy failed", t);
        }
    }
}

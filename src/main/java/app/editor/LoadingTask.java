/*
 * Wraps LoadingScreen.loadAll for a worker and records any failure in loadError and loadFailed on
 * the screen rather than letting it escape.
 */
package app.editor;

import app.core.AppSupport;

// Runs the loading screen's background load and records any failure on the screen.
public final class LoadingTask implements Runnable {
    private final LoadingScreen screen;

    public LoadingTask(LoadingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        try {
            LoadingScreen.loadAll(screen);
        } catch (OutOfMemoryError e) {
            AppSupport.platformConfig.error("LoadingScreen", "OUT OF MEMORY during loading! " + e.getMessage(), e);
            screen.primaryAtlas = null;
            screen.secondaryAtlas = null;
            screen.uiAtlas = null;
            screen.fontAtlas = null;
            screen.mapTexture = null;
            System.gc();
            screen.loadError = "Out of Memory! Try closing other apps.";
            screen.loadFailed = true;
        } catch (Throwable e) {
            AppSupport.platformConfig.error("LoadingScreen", "Background load failed: " + e.getMessage(), e);
            screen.loadError = LoadingScreen.describeError(e);
            screen.loadFailed = true;
        }
    }
}

/*
 * Scales the current world size to the screen with the stretch scaler, centres the resulting
 * rectangle and applies it. The camera is always recentred, whatever centerCamera says.
 */
package app.viewport;

import ui.settings.MapUtils;
import app.math.FloatPair;

public final class StretchViewport extends Viewport {

    public MapUtils.Stretcher scaling;

    @Override
    public void update(int screenWidth, int screenHeight, boolean centerCamera) {
        // The world size itself is left unchanged; only the screen rectangle is recomputed.
        FloatPair scaled = scaling.a(worldWidth, worldHeight, screenWidth, screenHeight);
        int viewportWidth = Math.round(scaled.x);
        int viewportHeight = Math.round(scaled.y);

        int viewportX = (screenWidth - viewportWidth) / 2;
        int viewportY = (screenHeight - viewportHeight) / 2;
        this.screenX = viewportX;
        this.screenY = viewportY;
        this.screenWidth = viewportWidth;
        this.screenHeight = viewportHeight;

        apply(true);
    }
}

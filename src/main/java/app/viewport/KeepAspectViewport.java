/*
 * Fits the requested world size to the screen with the aspect-fit scaler. It then lengthens the
 * world along any axis the fit leaves short, so the viewport fills the screen without distortion.
 * Finally it centres the rectangle and applies it.
 */
package app.viewport;

import app.core.Align;
import ui.settings.MapUtils;
import app.math.FloatPair;

public final class KeepAspectViewport extends Viewport {

    public MapUtils.AspectFit scaling;

    public float requestedWidth;
    public float requestedHeight;

    @Override
    public void update(int screenWidth, int screenHeight, boolean centerCamera) {
        FloatPair scaled = scaling.a(requestedWidth, requestedHeight,
                screenWidth, screenHeight);
        int viewportWidth = Math.round(scaled.x);
        int viewportHeight = Math.round(scaled.y);

        float worldWidth = requestedWidth;
        float worldHeight = requestedHeight;
        // Extend the world along any axis that would otherwise leave empty screen space
        if (viewportWidth < screenWidth) {
            float ratio = viewportHeight;
            // If the fit gives 800x600 on a 1000x600 screen, ratio is 600 and lengthen is 200 *
            // (600 / 600) = 200, so the world becomes 1000 wide.
            float lengthen = (screenWidth - viewportWidth) * (worldHeight / ratio);
            worldWidth += lengthen;
            viewportWidth = Align.b(lengthen, ratio / worldHeight, viewportWidth);
        }
        // This check uses the width already lengthened above, so both axes can grow in one update.
        if (viewportHeight < screenHeight) {
            float ratio = viewportWidth;
            float lengthen = (screenHeight - viewportHeight) * (worldWidth / ratio);
            worldHeight += lengthen;
            viewportHeight = Align.b(lengthen, ratio / worldWidth, viewportHeight);
        }
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;

        // Integer division puts any odd leftover pixel on the far side.
        int viewportX = (screenWidth - viewportWidth) / 2;
        int viewportY = (screenHeight - viewportHeight) / 2;
        this.screenX = viewportX;
        this.screenY = viewportY;
        this.screenWidth = viewportWidth;
        this.screenHeight = viewportHeight;

        apply(centerCamera);
    }
}

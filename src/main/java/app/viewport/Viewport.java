/*
 * Base for viewports. Subclasses compute the world size and screen rectangle in update, then call
 * apply, which sets the GL viewport and passes the world size to the camera.
 */
package app.viewport;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import app.util.ParcelZipUtil;

public abstract class Viewport {

    public OrthographicCamera camera;

    public float worldWidth;
    public float worldHeight;
    public int screenX;
    public int screenY;
    public int screenWidth;
    public int screenHeight;
    public final Vector2 tempVector = new Vector2();

    public abstract void update(int screenWidth, int screenHeight, boolean centerCamera);

    public final void apply(boolean centerCamera) {
        int x = this.screenX;
        int y = this.screenY;
        int width = this.screenWidth;
        int height = this.screenHeight;
        // When the logical size matches the back buffer, coordinates pass through unchanged.
        // Otherwise each value is converted with ParcelZipUtil first.
        if (AppSupport.graphics.getWidth() == AppSupport.graphics.getBackBufferWidth() && AppSupport.graphics.getHeight() == AppSupport.graphics.getBackBufferHeight()) {
            AppSupport.primaryStore.glViewport(x, y, width, height);
        } else {
            AppSupport.primaryStore.glViewport(ParcelZipUtil.toBackBufferX(x), ParcelZipUtil.toBackBufferY(y)
                    , ParcelZipUtil.toBackBufferX(width), ParcelZipUtil.toBackBufferY(height));
        }
        OrthographicCamera camera = this.camera;
        camera.viewportWidth = worldWidth;
        camera.viewportHeight = worldHeight;
        if (centerCamera) {
            // A 1000x600 world puts the camera at (500, 300), so world origin maps to the
            // viewport's corner.
            camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0f);
        }
        // e() runs only after the camera's size and position are set.
        camera.update();
    }
}

/*
 * Receives the background map of one scenario card of the scenario carousel: the texture becomes
 * the card's picture and the card counts as loaded. A texture that arrives after the screen was
 * disposed is disposed instead.
 */
package app.editor;

import app.render2.TextureLoader;
import com.badlogic.gdx.graphics.Texture;

public final class BackgroundMapCallback implements TextureLoader.TextureCallback {
    public final MenuScreen screen;
    public final int index;

    public BackgroundMapCallback(MenuScreen screen, int index) {
        this.screen = screen;
        this.index = index;
    }

    @Override
    public final void onLoaded(Texture texture) {
        if (screen.disposed) {
            if (texture != null) texture.dispose();
            screen.loadPending[index] = false;
            screen.pendingCount--;
            return;
        }
        screen.pictures[index] = texture;
        screen.loadDone[index] = true;
        screen.loadPending[index] = false;
        screen.pendingCount--;
        screen.loadedCount++;
    }
}

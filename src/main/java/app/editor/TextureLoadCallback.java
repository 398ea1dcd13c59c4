/*
 * Records the texture for one picture slot of a ScenarioScreen and updates its pending and loaded
 * counts. If the screen is already disposed, the texture is disposed instead and nothing is
 * recorded.
 */
package app.editor;

import com.badlogic.gdx.graphics.Texture;
import app.render2.TextureLoader;

public final class TextureLoadCallback implements TextureLoader.TextureCallback {
    public final ScenarioScreen owner;
    public final int index;

    public TextureLoadCallback(ScenarioScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onLoaded(Texture texture) {
        if (owner.disposed) {
            if (texture != null) texture.dispose();
            return;
        }
        owner.pictures[index] = texture;
        // A 200×100 image gives the ratio 2.0; this ratio is computed only when show[index] is
        // null.
        if (owner.show[index] == null && texture != null) {
            owner.aspectRatios[index] = (float) texture.getTextureData().getWidth()
                / (float) texture.getTextureData().getHeight();
        }
        owner.loadFailed[index] = true;
        owner.loading[index] = false;
        owner.pendingCount--;
        owner.loadedCount++;
    }
}

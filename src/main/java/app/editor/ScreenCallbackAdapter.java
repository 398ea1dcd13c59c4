/*
 * Hands a loaded texture to its target or, if the target is already disposed, disposes the texture
 * at once so it is not leaked; a null texture is ignored.
 */
package app.editor;

import com.badlogic.gdx.graphics.Texture;
import app.render2.TextureLoader;

public final class ScreenCallbackAdapter implements TextureLoader.TextureCallback {
    public final TextureTarget screen;

    public ScreenCallbackAdapter(TextureTarget screen) {
        this.screen = screen;
    }

    @Override
    public void onLoaded(Texture tex) {
        if (tex == null) return;
        TextureTarget s = this.screen;
        if (s.disposed) tex.dispose();
        else s.texture = tex;
    }
}

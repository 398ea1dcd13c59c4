/*
 * Receiver of a texture that loads in the background: ScreenCallbackAdapter stores the loaded
 * texture in texture, or disposes it when disposed is already set.
 */
package app.editor;

import com.badlogic.gdx.graphics.Texture;

public class TextureTarget {
    public boolean disposed;
    public Texture texture;
}

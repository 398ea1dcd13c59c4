/*
 * Receives a preview texture that was loaded asynchronously and keeps it only if the mods screen
 * still has the same mod selected, compared by reference, so a slow load cannot replace the
 * preview of a later selection.
 */
package app.ui;

import app.editor.ScenarioData;
import app.render2.TextureLoader;

public final class StaleResultGuard implements TextureLoader.TextureCallback {
    public final ModsScreen target;
    public final ScenarioData expected;

    public StaleResultGuard(ModsScreen target, ScenarioData expected) {
        this.target = target;
        this.expected = expected;
    }

    @Override
    public final void onLoaded(com.badlogic.gdx.graphics.Texture texture) {
        // A texture for a mod that is no longer selected is released instead of shown.
        if (this.target.selectedMod == this.expected) {
            this.target.selectedPreview = texture;
        } else if (texture != null) {
            texture.dispose();
        }
    }
}

/*
 * Draws the icon of a deposit kind centred on a point, for the map's deposit markers.
 */
package app.editor;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public interface ToolbarIconRenderer {
    void drawIcon(SpriteBatch batch, int kind, float centerX, float centerY, float radius);
}

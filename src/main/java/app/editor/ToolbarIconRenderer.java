/*
 * Draws the icon of a deposit kind centred on a point, for the map's deposit markers.
 */
package app.editor;

import com.badlogic.gdx.graphics.g2d.k_2;

public interface ToolbarIconRenderer {
    void drawIcon(k_2 batch, int kind, float centerX, float centerY, float radius);
}

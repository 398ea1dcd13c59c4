/*
 * Stand-in for the country-name layer drawn over a save preview (a map renderer, not rebuilt
 * here). It keeps the players, grid and highlight it is given; prepare and draw put no labels on
 * the preview, which then shows the country fill alone.
 */
package editor;

import app.editor.IntGrid;
import app.editor.NationInfo;
import com.badlogic.gdx.graphics.OrthographicCamera;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashMap;
import java.util.Set;

public final class MapRenderer {
    /** Players by colour key. */
    public final HashMap<Integer, NationInfo> players;
    public final IntGrid source;
    public final int width;
    public final int height;
    /** Label scale relative to the map. */
    public float scale = 1.0F;
    /** Colour keys whose labels are highlighted, or null for none. */
    public Set<Integer> highlight;

    public MapRenderer(HashMap<Integer, NationInfo> players, IntGrid source, int width, int height) {
        this.players = players;
        this.source = source;
        this.width = width;
        this.height = height;
    }

    public void prepare() {
    }

    public void setHighlight(Set<Integer> keys) {
        highlight = keys;
    }

    public void draw(SpriteBatch batch, OrthographicCamera camera) {
    }

    public void dispose() {
        highlight = null;
    }
}

/*
 * The HUD's minimap: dragging on it moves the map camera to the matching point of the world.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import app.editor.UiDraw;

public final class Minimap {
    public final MapScreen screen;
    public int x, y, width = UiDraw.dp(160), height = UiDraw.dp(100);
    /** The pointer position of a drag that began on the minimap, or null. */
    public int[] activeDrag;

    public Minimap(MapScreen screen) {
        this.screen = screen;
        x = UiDraw.dp(8);
        y = UiDraw.designHeight - height - UiDraw.dp(8);
    }

    public boolean touchDown(int px, int py) {
        if (px < x || px > x + width || py < y || py > y + height) return false;
        activeDrag = new int[] {px, py};
        moveCameraTo(px, py);
        return true;
    }

    public boolean touchDragged(int px, int py) {
        if (activeDrag == null) return false;
        activeDrag[0] = px;
        activeDrag[1] = py;
        moveCameraTo(px, py);
        return true;
    }

    public boolean touchUp(int px, int py) {
        if (activeDrag == null) return false;
        activeDrag = null;
        return true;
    }

    private void moveCameraTo(int px, int py) {
        float fx = Math.max(0, Math.min(1, (px - x) / (float) width));
        float fy = Math.max(0, Math.min(1, (py - y) / (float) height));
        screen.cameraTarget.set(fx * screen.mapSize.width, (1 - fy) * screen.mapSize.height);
    }
}

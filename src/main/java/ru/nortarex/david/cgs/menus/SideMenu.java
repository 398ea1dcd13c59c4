/*
 * The HUD's side menu: a column of entries along the right edge, scrolled by dragging.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import app.ui.Panel;

public final class SideMenu extends Panel {
    public final MapScreen screen;
    public float scroll;

    public SideMenu(MapScreen screen) {
        this.screen = screen;
        visible = false;
    }

    @Override
    protected boolean dragsByDelta() {
        return true;
    }

    @Override
    public boolean onDragged(int dx, int dy) {
        scroll = Math.max(0, scroll - dy);
        return true;
    }
}

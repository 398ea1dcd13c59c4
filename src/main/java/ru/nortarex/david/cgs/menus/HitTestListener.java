/*
 * Tells ChainMenu whether a point hits the UI. It checks the main menu's layout touchables first,
 * then the touch-router layers from minLevel up. Only at level 0 does it also check the main
 * menu's animated panel, while that panel is not idle.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.UiDraw;
import app.ui.Panel;

import java.util.ArrayList;

public final class HitTestListener implements ChainMenu.HitTester {

    public HitTestListener(MainMenu menu) {
        this.menu = menu;
    }

    public final MainMenu menu;

    @Override
    public boolean contains(int minLevel, int x, int y) {
        boolean myHit = MainMenu.containsAny(x, y, menu.getLayoutTouchables());
        if (myHit) {
            return true;
        }

        var tr = UiDraw.touchRouter;
        if (tr != null) {
            ArrayList<Panel> layers = tr.layers;
            if (layers != null) {
                // A negative minLevel is clamped to 0. A visible popup layer counts as a hit
                // wherever the point is.
                for (int i = Math.max(0, minLevel); i < layers.size(); i++) {
                    Panel layer = layers.get(i);
                    if (layer != null && layer.visible && (layer.isPopup() || layer.containsPoint(x, y))) {
                        return true;
                    }
                }
            }
        }

        if (minLevel == 0) {
            AnimatedPanel panel = menu.animatedPanel;
            if (panel != null && panel.state != AnimatedPanel.Phase.IDLE &&
                    MainMenu.containsAny(x, y, panel.bounds)) {
                return true;
            }
        }
        return false;
    }

}

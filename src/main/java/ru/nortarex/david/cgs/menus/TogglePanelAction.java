/*
 * Opens the map screen's legend panel when it is closed and closes it when it is open; both paths
 * reset drag first. Opening refreshes the items and each row's tip before layout, so the new
 * layout uses current content.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.UiDraw;
import app.editor.MapScreen;
import com.badlogic.gdx.math.Rectangle;

public final class TogglePanelAction implements Runnable {

    @Override
    public void run() {
        var mapScreen = MapScreen.instance;
        // Nothing happens while the map screen is interactive or a build is pending, or when there
        // is no legend menu.
        if (mapScreen == null || mapScreen.legendMenu == null || mapScreen.interactive || mapScreen.isBuildPending()) {
            return;
        }
        HudModPanel panel = mapScreen.legendMenu;
        if (!panel.isOpen()) {
            Rectangle originRect = mapScreen.menu != null ? mapScreen.menu.getButtonBounds() : null;
            panel.resetDrag();
            panel.refreshItems(true);
            for (int i = 0; i < panel.rows.size(); i++) {
                panel.rows.get(i).refreshTip();
            }

            Rectangle fallbackRect = panel.fallbackRect;
            // Example: button bounds at x 100 with width 40 centre the layout on 120. When there
            // are no bounds or the width is zero, a zero rect is stored and the layout centres on
            // the screen.
            if (originRect != null && originRect.width > 0.0F) {
                fallbackRect.set(originRect);
                panel.layoutPanel((int) (originRect.x + originRect.width / 2.0F));
            } else {
                fallbackRect.set(0.0F, 0.0F, 0.0F, 0.0F);
                panel.layoutPanel(UiDraw.screenWidth / 2);
            }
            panel.setVisible(true);
        } else {
            panel.resetDrag();
            panel.setVisible(false);
        }
    }

}

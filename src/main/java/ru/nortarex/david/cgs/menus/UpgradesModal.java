/*
 * The upgrades menu's purchase dialog: how many levels of the chosen building to buy; Enter
 * buys, Escape closes, arrows change the amount. The purchase goes to the map screen as an
 * UpgradeBuildingAction.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.UpgradeBuildingAction;

public final class UpgradesModal {
    public boolean shown;
    public CGSUpgradesMenu.UpgradeType type;
    public int quantity = 1;
    public float scroll;

    public void open(CGSUpgradesMenu.UpgradeType type) {
        this.type = type;
        x = (app.editor.UiDraw.designWidth - width) / 2;
        y = (app.editor.UiDraw.designHeight - height) / 2;
        quantity = 1;
        shown = true;
    }

    public void buy() {
        MapScreen screen = MapScreen.instance;
        if (screen != null && type != null) {
            screen.sendAction(new UpgradeBuildingAction(GameState.getInstance().localPlayerId, type, quantity));
        }
        shown = false;
    }

    public boolean handleKey(int keycode) {
        switch (keycode) {
            case 66: case 160:
                buy();
                return true;
            case 111: case 4:
                shown = false;
                return true;
            case 19: case 22:
                quantity = Math.min(100, quantity + 1);
                return true;
            case 20: case 21:
                quantity = Math.max(1, quantity - 1);
                return true;
            default:
                return false;
        }
    }

    public void scroll(float amount) {
        quantity = Math.max(1, Math.min(100, quantity - Math.round(amount)));
    }

    /** The dialog's rectangle; its lower half is the buy button, a tap outside closes it. */
    public int x, y, width = app.editor.UiDraw.dp(360), height = app.editor.UiDraw.dp(200);

    public void touchDown(int px, int py) {
    }

    public void touchUp(int px, int py) {
        boolean inside = px >= x && px <= x + width && py >= y && py <= y + height;
        if (!inside) shown = false;
        else if (py >= y + height / 2) buy();
    }
}

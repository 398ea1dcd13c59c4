/*
 * The sandbox's toolbar for the selected country: six modifier tabs, the edit, info, show-all and
 * close buttons, and the modifier menu that opens when the selected country is dragged onto
 * another one. applyModifier carries out a modifier between the two countries.
 */
package ui;

import app.editor.UiDraw;
import app.editor.WarManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.PeaceAction;

public final class EditorToolbar {
    /** Rows of the modifier menu; rows 0-3 are war, peace, better and worse relations. */
    public static final int MODIFIERS = 7;

    public boolean visible = true;
    public int panelX, panelY, panelWidth, panelHeight;
    public int tabsX, tabsY, tabWidth, tabHeight, tabSpacing;
    public int buttonsY, buttonWidth, buttonHeight;
    public int editButtonX, editButtonWidth, infoButtonX, toggleButtonX, closeButtonX;
    /** The modifier tab dragged drops apply, -1 for none (then the menu opens). */
    public int activeTab = -1;
    public boolean showAll;
    public boolean menuOpen;
    public CountryState menuTarget;
    public int menuX, menuY, menuWidth, menuHeight, rowHeight;

    public EditorToolbar() {
        layout(UiDraw.designWidth, UiDraw.designHeight);
    }

    public void layout(int screenW, int screenH) {
        tabWidth = UiDraw.dp(56);
        tabHeight = UiDraw.dp(44);
        tabSpacing = UiDraw.dp(6);
        buttonWidth = UiDraw.dp(56);
        buttonHeight = UiDraw.dp(44);
        editButtonWidth = UiDraw.dp(96);
        panelWidth = (tabWidth + tabSpacing) * 6 + editButtonWidth + buttonWidth * 3 + tabSpacing * 6;
        panelHeight = UiDraw.dp(64);
        panelX = (screenW - panelWidth) / 2;
        panelY = screenH - panelHeight - UiDraw.dp(10);
        tabsX = panelX + tabSpacing;
        tabsY = buttonsY = panelY + (panelHeight - tabHeight) / 2;
        editButtonX = tabsX + (tabWidth + tabSpacing) * 6 + tabSpacing;
        infoButtonX = editButtonX + editButtonWidth + tabSpacing;
        toggleButtonX = infoButtonX + buttonWidth + tabSpacing;
        closeButtonX = toggleButtonX + buttonWidth + tabSpacing;
        rowHeight = UiDraw.dp(40);
        menuWidth = UiDraw.dp(220);
        menuHeight = rowHeight * MODIFIERS + UiDraw.dp(10);
    }

    public static boolean hit(int px, int py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public boolean contains(int px, int py) {
        return visible && hit(px, py, panelX, panelY, panelWidth, panelHeight)
                || menuOpen && hit(px, py, menuX, menuY, menuWidth, menuHeight);
    }

    /** Carries out modifier row between the two countries; false when it cannot apply. */
    public static boolean applyModifier(int row, CountryState selected, CountryState target) {
        if (selected == null || target == null || selected == target) return false;
        GameState state = GameState.getInstance();
        WarManager world = state.warManager;
        int a = world != null ? world.findNameId(selected.getName()) : -1;
        int b = world != null ? world.findNameId(target.getName()) : -1;
        String other = target.getName();
        switch (row) {
            case 0:
                if (a == -1 || b == -1 || world.isAtWar(a, b)) return false;
                state.executeAction(new DeclareWarAction(state.localPlayerId, a, b));
                return true;
            case 1:
                if (a == -1 || b == -1 || !world.isAtWar(a, b)) return false;
                state.executeAction(new PeaceAction(state.localPlayerId, a, b, true));
                return true;
            case 2:
                selected.modifyAiRelation(other, 25);
                target.modifyAiRelation(selected.getName(), 25);
                return true;
            case 3:
                selected.modifyAiRelation(other, -25);
                target.modifyAiRelation(selected.getName(), -25);
                return true;
            default:
                return false;
        }
    }
}

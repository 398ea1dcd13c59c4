/*
 * The country side panel: an overview tab and an army tab of the player's country. pinned keeps
 * it open while the map changes views.
 */
package app.ui;

import app.editor.MapScreen;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class SidePanel extends TitledPanel {
    public static final String[] TAB_KEYS = {"side_tab_overview", "side_tab_army"};

    public final MapScreen screen;
    public int tab;
    public boolean pinned;

    public SidePanel(MapScreen screen) {
        super(TAB_KEYS[0]);
        this.screen = screen;
    }

    public void showTab(int tab) {
        this.tab = Math.max(0, Math.min(TAB_KEYS.length - 1, tab));
        titleKey = TAB_KEYS[this.tab];
        children.clear();
        layoutRows();
        setVisible(true);
    }

    /** One line per figure of the tab (buttons that do nothing but show it). */
    @Override
    public void layoutRows() {
        CountryState c = GameState.getInstance().playerCountry;
        if (c == null) return;
        if (tab == 0) {
            addRow(LanguageManager.translate("res_gold") + ": " + c.getGold(), null, null);
            addRow(LanguageManager.translate("res_diplomacy") + ": " + c.getDiplomacyPoints(), null, null);
        } else {
            addRow(LanguageManager.translate("unit_infantry") + ": " + c.infantry, null, null);
            addRow(LanguageManager.translate("unit_artillery") + ": " + c.artillery, null, null);
            addRow(LanguageManager.translate("unit_tanks") + ": " + c.tanks, null, null);
            addRow(LanguageManager.translate("unit_aircraft") + ": " + c.aircraft, null, null);
            addRow(LanguageManager.translate("unit_ships") + ": " + c.ships, null, null);
        }
    }
}

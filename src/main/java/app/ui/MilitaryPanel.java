/*
 * The military screen's side panel: six tabs (wars, army, navy, air, nuclear, plans). The wars tab
 * lists the player's wars; a war row selects it, and the two action rows show its report or open
 * diplomacy (WarSelectAction). The army, navy, air and nuclear tabs list the player's stock of each
 * unit kind, the plans tab each army plan with its count. Escape steps back: selected unit,
 * details, the panel.
 */
package app.ui;

import java.util.ArrayList;

import app.editor.MapScreen;
import app.editor.WarManager;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.menus.MainMenu;

public final class MilitaryPanel extends ReportWriter {
    public static final String[] TAB_KEYS = {"mil_tab_wars", "mil_tab_army", "mil_tab_navy", "mil_tab_air",
            "mil_tab_nuclear", "mil_tab_plans"};

    /** Name and count keys of the unit kinds on the army, navy, air and nuclear tabs. */
    public static final String[][] UNIT_KEYS = {{"res_infantry", "mil_div", "res_artillery", "mil_bat", "res_tanks", "mil_units"},
            {"res_ships", "mil_units"}, {"res_aircraft", "mil_units"}, {"res_nukes", "mil_units"}};

    public final MapScreen screen;
    public int tab;
    /** The player's wars, in the world's order. */
    public final ArrayList<WarManager.War> wars = new ArrayList<>();
    public int selectedIndex = -1;
    public int selectedUnit = -1;
    public boolean showingDetails;
    /** Automatic army orders. */
    public boolean autoEnabled;

    public MilitaryPanel(MapScreen screen) {
        super(TAB_KEYS[0]);
        this.screen = screen;
    }

    public static void playSound(SoundManager.SoundEffect effect) {
        SoundManager.getInstance().play(effect);
    }

    public void selectTab(int tab) {
        if (tab < 0 || tab >= TAB_KEYS.length) return;
        this.tab = tab;
        titleKey = TAB_KEYS[tab];
        selectedUnit = -1;
        showingDetails = false;
        playSound(SoundManager.SoundEffect.TAB_SWITCH);
        needsLayout = true;
    }

    public void deselectUnit() {
        selectedUnit = -1;
    }

    /** Collects the player's wars and makes a row per war and the two action rows. */
    @Override
    public void layoutChildren() {
        wars.clear();
        children.clear();
        // the military view's plan row spans the map's top under the bars: the panel starts below it
        ArmyPlansBar bar = screen.menu != null ? screen.menu.armyPlansBar : null;
        int top = bar != null && bar.background.height > 0 ? bar.background.y + bar.background.height + padding / 2 : y;
        if (y < top) {
            height -= top - y;
            y = top;
        }
        WarManager world = screen.world;
        int me = screen.playerColorKey;
        if (world != null) {
            for (WarManager.War w : world.wars) {
                if (w == null || w.ended) continue;
                boolean mine = w.from != null && w.from.id == me || w.to != null && w.to.id == me;
                if (mine) wars.add(w);
            }
        }
        if (selectedIndex >= wars.size()) selectedIndex = wars.isEmpty() ? -1 : wars.size() - 1;
        if (tab != 0) {
            layoutTab();
            return;
        }
        for (int i = 0; i < wars.size(); i++) {
            final int index = i;
            WarManager.War w = wars.get(i);
            app.editor.NationInfo other = w.from != null && w.from.id == me ? w.to : w.from;
            addRow(other != null ? other.getDisplayName() : "?", i == selectedIndex ? app.editor.UiDraw.highlightColor : null, new Runnable() {
                @Override
                public void run() {
                    selectedIndex = index;
                    needsLayout = true;
                }
            });
        }
        addRow(LanguageManager.translate("mil_war_report"), null, new WarSelectAction(this, 0));
        addRow(LanguageManager.translate("cip_diplomacy"), null, new WarSelectAction(this, 1));
    }

    /**
     * Rows of tabs 1 to 5. The unit tabs list the player's stock of each unit kind (a row selects
     * the unit); the plans tab has a row per army plan with the number of its routes, which aims
     * the plan as the plan bar's button does.
     */
    private void layoutTab() {
        CountryState me = GameState.getInstance().playerCountry;
        if (me == null) return;
        if (tab == 5) {
            for (int i = 0; i < ArmyPlansBar.PLAN_NAMES.length; i++) {
                final int plan = i;
                addRow(LanguageManager.translate(ArmyPlansBar.PLAN_NAMES[i]) + ": " + planCount(me, i), null, new Runnable() {
                    @Override
                    public void run() {
                        MainMenu.selectArmyPlan(screen.menu, plan);
                    }
                });
            }
            return;
        }
        String[] units = UNIT_KEYS[tab - 1];
        long[][] stock = {{me.getInfantry(), me.getArtillery(), me.getTanks()}, {me.getShips()}, {me.getAircraft()},
                {me.getResourceAmount("nukes")}};
        for (int i = 0; i < units.length / 2; i++) {
            final int unit = i;
            addRow(LanguageManager.translate(units[i * 2]) + ": " + app.editor.UiDraw.formatNumber(stock[tab - 1][i]) + " "
                    + LanguageManager.translate(units[i * 2 + 1]), i == selectedUnit ? app.editor.UiDraw.highlightColor : null,
                    new Runnable() {
                @Override
                public void run() {
                    selectedUnit = unit;
                    needsLayout = true;
                }
            });
        }
    }

    /**
     * How many targets the country's plan holds: guarded borders and attack routes (its army plan
     * routes of that type), defence line strokes, planned landings.
     */
    public static int planCount(CountryState country, int plan) {
        if (plan == 2) return WarBalance.countPauses(country.defenceLine);
        if (plan == 3) return WarBalance.markerCount(country.landingOps);
        return WarBalance.countRoutesTo(plan, country.armyPlans);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            titleKey = TAB_KEYS[tab];
            needsLayout = true;
        }
        super.setVisible(visible);
        if (visible) GameState.getInstance().dirty = true;
    }
}

/*
 * The military screen's side panel: six tabs (wars, army, navy, air, nuclear, plans). The wars tab
 * lists the player's wars; a war row selects it, and the two action rows show its report or open
 * diplomacy (WarSelectAction). Escape steps back: selected unit, details, the panel.
 */
package app.ui;

import java.util.ArrayList;

import app.editor.MapScreen;
import app.editor.WarManager;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class MilitaryPanel extends ReportWriter {
    public static final String[] TAB_KEYS = {"mil_tab_wars", "mil_tab_army", "mil_tab_navy", "mil_tab_air",
            "mil_tab_nuclear", "mil_tab_plans"};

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
        if (tab != 0) return;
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

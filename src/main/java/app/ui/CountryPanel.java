/*
 * The sandbox's country panel: steps through the countries of the world (previous/next select
 * the country on the map), expands into details, locks the player to a country and opens the
 * sandbox tools (colorGroup). sessionGroup and session are the country list and the current
 * country as the multiplayer lobby hands them in.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;

public final class CountryPanel extends TitledPanel {
    /** A list of countries (by name) the panel steps through. */
    public static final class SessionGroup {
        public final ArrayList<String> names = new ArrayList<>();
    }

    /** Hands a chosen session to its panel. */
    public static final class SessionListener {
        public final CountryPanel owner;

        public SessionListener(CountryPanel owner) {
            this.owner = owner;
        }
    }

    public final MapScreen screen;
    public final ColorSelectionGroup colorGroup = new ColorSelectionGroup();
    public ColorSelectionGroup.Action chosenAction;
    public SessionGroup sessionGroup = new SessionGroup();
    public Object session;
    public int selectedIndex = -1;
    public boolean expanded;
    public boolean sandboxActive;
    /** The flag shown beside the panel. */
    public BaseActor icon;

    public CountryPanel(MapScreen screen) {
        super("sandbox_countries");
        this.screen = screen;
        colorGroup.listener = new ColorSelectionGroup.Listener(this);
        colorGroup.mapCallbacks = new MapScreen.SandboxCallbacks(screen);
    }

    public void setSandboxActive(boolean active) {
        sandboxActive = active;
        setVisible(active);
        if (!active) colorGroup.setOpen(false);
        // the sandbox's searchable country list at the right: in sandbox mode the map hands its
        // presses to it (ui.SandboxPanel), and it hands on those of this panel and its tools
        ui.SandboxPanel list = screen.sandboxPanel;
        if (list != null) {
            if (active) list.setPosition(UiDraw.designWidth - list.width - UiDraw.dp(8), list.y);
            list.setVisible(active);
        }
    }

    /** Takes the world's countries when no group was handed in. */
    private ArrayList<String> names() {
        if (sessionGroup.names.isEmpty() && screen.world != null) {
            for (NationInfo n : screen.world.playersByColor.values()) sessionGroup.names.add(n.name);
            Collections.sort(sessionGroup.names);
        }
        return sessionGroup.names;
    }

    public void applySessionGroup() {
        selectedIndex = -1;
        refresh();
    }

    /** The session names a country (its name): it becomes the shown one. */
    public void applySession() {
        if (session != null) {
            int i = names().indexOf(session.toString());
            if (i >= 0) changeSelection(0, i);
        }
    }

    /** Steps from the given index by dir (wrapping) and selects that country on the map. */
    public void changeSelection(int dir, int from) {
        ArrayList<String> list = names();
        if (list.isEmpty()) return;
        int n = list.size();
        selectedIndex = ((from < 0 ? 0 : from) + dir + n) % n;
        NationInfo nation = screen.world != null ? screen.world.findPlayerByName(list.get(selectedIndex)) : null;
        if (nation != null) screen.selectCountry(nation);
        refresh();
    }

    public void showCountry(CountryState country) {
        if (country == null) return;
        int i = names().indexOf(country.getName());
        if (i >= 0) changeSelection(0, i);
        setVisible(true);
    }

    public void refresh() {
        children.clear();
        layoutRows();
    }

    @Override
    public void layoutRows() {
        ArrayList<String> list = names();
        String shown = selectedIndex >= 0 && selectedIndex < list.size() ? list.get(selectedIndex) : "-";
        addRow(LanguageManager.countryName(shown), UiDraw.highlightColor, new PendingAction(this, expanded ? 7 : 0));
        addRow("<", null, new PendingAction(this, 4));
        addRow(">", null, new PendingAction(this, 5));
        if (expanded) {
            addRow(LanguageManager.translate(GameState.getInstance().sandboxCountryLocked ? "sandbox_unlock" : "sandbox_lock"),
                    null, new PendingAction(this, 3));
            addRow(LanguageManager.translate("sandbox_tools"), null, new PendingAction(this, 6));
        }
    }
}

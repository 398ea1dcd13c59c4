/*
 * The sandbox's country list with a search line: typed text filters the countries, a row
 * selects that country on the map.
 */
package ui;

import java.util.ArrayList;
import java.util.Collections;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.ui.TitledPanel;

public final class SandboxPanel extends TitledPanel {
    public final MapScreen screen;
    public boolean searchFocused;
    public String searchText;
    public final ArrayList<NationInfo> matches = new ArrayList<>();

    public SandboxPanel(MapScreen screen) {
        super("sandbox_countries");
        this.screen = screen;
    }

    /** Keeps the countries whose name holds the search text. */
    public void applySearch() {
        matches.clear();
        String q = searchText == null ? "" : searchText.toLowerCase();
        if (screen.world != null) {
            for (NationInfo n : screen.world.playersByColor.values()) {
                if (q.isEmpty() || n.getDisplayName().toLowerCase().contains(q)) matches.add(n);
            }
        }
        Collections.sort(matches, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        children.clear();
        for (final NationInfo n : matches) {
            addRow(n.getDisplayName(), null, new Runnable() {
                @Override
                public void run() {
                    screen.selectCountry(n);
                }
            });
        }
    }

    /** Backspace edits the search; Escape leaves it. */
    public boolean handleKey(int keycode) {
        if (!searchFocused) return false;
        if (keycode == 67) {
            if (searchText != null && !searchText.isEmpty()) {
                searchText = searchText.substring(0, searchText.length() - 1);
                applySearch();
            }
            return true;
        }
        if (keycode == 111 || keycode == 4) {
            searchFocused = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown(int px, int py) {
        // the sandbox's other panels (the console's sandbox switch shows the country panel, whose
        // tools button opens the cheats popup) take the press the map hands the sandbox panel
        app.ui.CountryPanel countries = screen.countryPanel;
        if (countries != null) {
            if (countries.colorGroup.visible && countries.colorGroup.containsPoint(px, py)) return countries.colorGroup.touchDown(px, py) || true;
            if (countries.visible && countries.containsPoint(px, py)) return countries.touchDown(px, py) || true;
        }
        if (!visible || !containsPoint(px, py)) return false;
        int searchBottom = y + padding * 2 + app.editor.UiDraw.lineHeight(app.editor.UiDraw.bodyFont);
        searchFocused = py <= searchBottom;
        super.touchDown(px, py);
        return true;
    }

    @Override
    public void layoutRows() {
        applySearch();
    }
}

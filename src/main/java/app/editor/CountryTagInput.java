/*
 * Turns text typed into an input dialog into a new country on the map editor screen that it
 * reaches through action.owner.screen. The text is cleaned and lowercased, and an empty result or
 * an existing tag is rejected with a toast. Otherwise it appends a CountryData with default names
 * and government, selects it, sets the selected color, recomputes the tab strip's scroll limit and
 * marks the map modified.
 */
package app.editor;

import app.editor2.NumberInputDialog;
import com.badlogic.gdx.graphics.Color;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.Locale;

/** Callback: user typed a country tag -> create CountryData with that tag. */
public final class CountryTagInput implements NumberInputDialog.Listener2 {
    public final CountryCreateAction action;
    public final String colorHex;
    public CountryTagInput(CountryCreateAction action, String colorHex) { this.action = action; this.colorHex = colorHex; }

    @Override public void onSubmit(String tag) {
        // Sanitize: only a-z, 0-9, underscore
        tag = tag.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase(Locale.ROOT);
        if (tag.isEmpty()) {
            action.owner.screen.game.showToast(LanguageManager.get("editor_map_invalid_tag"));
            return;
        }
        // Check if tag already exists
        for (Object item : action.owner.screen.countries) {
            MapEditor.CountryData existing = (MapEditor.CountryData) item;
            // The match ignores case, so an existing "FRA" blocks a new "fra".
            if (existing.tag.equalsIgnoreCase(tag)) {
                action.owner.screen.game.showToast(LanguageManager.format("editor_map_country_exists", tag.toUpperCase()));
                return;
            }
        }

        // Create new country
        MapEditor.CountryData cd = new MapEditor.CountryData();
        cd.tag = tag;
        cd.nameEn = tag.toUpperCase();
        cd.nameRu = tag.toUpperCase();
        cd.government = "PRESIDENTIAL_REPUBLIC";
        cd.color = colorHex;
        action.owner.screen.countries.add(cd);
        action.owner.screen.selectedCountry = cd;
        // Color.valueOf needs the hex without '#'. A bad hex falls back to a white copy, but
        // cd.color still keeps the bad string.
        try { action.owner.screen.selectedColor = Color.valueOf(cd.color.replace("#", "")); } catch (Exception ex) { action.owner.screen.selectedColor = new Color(Color.WHITE); }

        // Counts one tab more than there are countries. With 3 countries, tabWidth 100, spacing 10
        // and view 300, the limit is 4*110-300 = 140, and it is clamped at 0 when the tabs fit.
        int totalTabs = action.owner.screen.countries.size() + 1;
        action.owner.screen.maxTabScroll = Math.max(0, totalTabs * (action.owner.screen.tabWidth + action.owner.screen.tabSpacing) - action.owner.screen.tabViewWidth);

        action.owner.screen.modified = true;
        action.owner.screen.game.showToast(LanguageManager.format("editor_map_country_created", tag.toUpperCase(), colorHex));
    }

    @Override public void onCancel() {}
}

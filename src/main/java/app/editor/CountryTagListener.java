/*
 * Turns typed text into a country tag, rejects an empty or already used tag with a toast, and
 * otherwise appends a new country to the map editor. The new country gets the upper-cased tag as
 * both names, a default government and a random unused color. It then becomes the selected and
 * active country, with the brush tool set to its color.
 */
package app.editor;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.game.LanguageManager;
import app.util.MathUtil;

/**
 * Handles the tag typed for a new country in the map editor: validates it, creates the country
 * with a random unused color and selects it for brush painting.
 */
public final class CountryTagListener implements NumberInputDialog.Listener2 {
  @Override public final void onCancel() {
  }

  @Override public final void onTextEntered(String rawTag) {
    // The filter runs before trim, so spaces are already gone; for example, " Ger-many 1" becomes
    // "germany1".
    String tag = rawTag.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase(Locale.ROOT);
    EditorScreen2 owner = editor;
    if (tag.isEmpty()) {
      owner.toastPanel.showToast(LanguageManager.translate("editor_map_invalid_tag"));
      return;
    }
    Iterator iter = owner.countries.iterator();
    // Existing tags are compared ignoring case; reaching the end without a match creates the
    // country, while a match exits to the duplicate toast below.
    do {
      if (!iter.hasNext()) {
        EditorScreen2.CountryData country = new EditorScreen2.CountryData();
        country.tag = tag;
        country.nameEn = tag.toUpperCase();
        country.nameRu = tag.toUpperCase();
        country.government = "PRESIDENTIAL_REPUBLIC";
        ArrayList lst = owner.countries;
        String color = "#FFFFFF";
        // Up to 100 colors are drawn with each channel from MathUtil.random(10, 245); a candidate
        // is kept only when no existing country uses it, ignoring case.
        for (int attempt = 0; attempt < 100; ++attempt) {
          int r = MathUtil.random(10, 245);
          int g = MathUtil.random(10, 245);
          int b = MathUtil.random(10, 245);
          String candidate = String.format("#%02X%02X%02X", r, g, b);
          if (!candidate.equalsIgnoreCase("#FFFFFF") && !candidate.equalsIgnoreCase("#000000")) {
            Iterator iter2 = lst.iterator();
            boolean collision = false;
            do {
              if (!iter2.hasNext()) { break; }
              EditorScreen2.CountryData other = (EditorScreen2.CountryData)iter2.next();
              if (other.color.equalsIgnoreCase(candidate)) { collision = true; break; }
            } while (true);
            if (!collision) { color = candidate; break; }
          }
        }
        // White is left only when no free color was found
        if (color.equalsIgnoreCase("#FFFFFF")) {
          // This gray is not checked against existing countries, so it can repeat.
          color = "#808080";
        }
        country.color = color;
        owner.countries.add(country);
        owner.selectedCountry = country;
        owner.activeCountry = country;
        owner.tool = EditorScreen2.EditorTool.BRUSH;
        try {
          owner.brushColor = Color.valueOf(country.color.replace("#", ""));
        } catch (Exception e) {
          // An unparsable hex string leaves the brush white instead of failing the creation.
          owner.brushColor = new Color(Color.WHITE);
        }
        // Rows are counted as countries plus one; for example, 4 countries with row 30 and gap 5
        // in a view of 100 give max(0, 35*5 - 100) = 75.
        int totalRows = owner.countries.size() + 1;
        owner.maxScroll = Math.max(0, (owner.rowHeight + owner.rowGap) * totalRows - owner.viewHeight);
        owner.dirty = true;
        return;
      }
    } while (!((EditorScreen2.CountryData)iter.next()).tag.equalsIgnoreCase(tag));
    owner.toastPanel.showToast(LanguageManager.format("editor_map_country_exists", tag.toUpperCase()));
  }

  public CountryTagListener(EditorScreen2 editor) {
    this.editor = editor;
  }

  public final EditorScreen2 editor;

}

/*
 * The sandbox's country editor: a list of the countries (list mode) or the details of one, opened
 * from the editor toolbar for the selected country.
 */
package ui;

import app.ui.TitledPanel;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class CountryEditor extends TitledPanel {
    public boolean listMode;
    public CountryState country;

    public CountryEditor() {
        super("sandbox_country_editor");
    }

    /** Opens the details of the country (the list when it is null). */
    public void open(CountryState country) {
        this.country = country;
        listMode = country == null;
        children.clear();
        // setVisible lays the rows out when it shows the editor
        if (visible) layoutRows();
        setVisible(true);
    }

    public void refreshList() {
        children.clear();
        layoutRows();
    }

    public void refreshDetails() {
        children.clear();
        layoutRows();
    }

    @Override
    public void layoutRows() {
        if (listMode) {
            for (final CountryState c : GameState.getInstance().countries.values()) {
                addRow(LanguageManager.countryName(c.getName()), null, new Runnable() {
                    @Override
                    public void run() {
                        open(c);
                    }
                });
            }
            return;
        }
        if (country == null) return;
        addRow(LanguageManager.countryName(country.getName()), app.editor.UiDraw.highlightColor, null);
        addRow(LanguageManager.translate("res_gold") + ": " + country.getGold(), null, null);
        addRow(LanguageManager.translate("res_diplomacy") + ": " + country.getDiplomacyPoints(), null, null);
        addRow(LanguageManager.translate("sandbox_back_to_list"), null, new Runnable() {
            @Override
            public void run() {
                open(null);
            }
        });
    }
}

/*
 * One tab of the HUD customisation panel: its title and hint, the gauges it lists, and for each
 * gauge key its name, order, detail and tooltip for a country, and whether it is shown.
 */
package ui;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.menus.TopBarGauges;

public interface HudTab {
    /** The HUD's map view, as the map input selects it through this name. */
    app.ui.BuildMode eMAP = app.ui.BuildMode.eMAP;

    String getTitleKey();

    String getHintKey();

    TopBarGauges getItems();

    String getName(String key);

    int getOrder(String key);

    String getDetail(String key, CountryState country);

    String getTooltip(String key, CountryState country);

    boolean isShown(String key);
}

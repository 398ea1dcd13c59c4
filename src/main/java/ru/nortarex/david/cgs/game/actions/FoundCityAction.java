/*
 * Founds a city for gold at a tile on the acting country's land. It refuses if the tile belongs to
 * another colour, if nearestCity reports a city, or if the country cannot pay. It then charges the
 * cost, names the city (building a default name from the next id when none is given), creates it
 * and records the country's colour as the city's coalition.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.util.MathUtil;

import app.editor.WarManager;


import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class FoundCityAction extends InputAction {
    public int x, y;
    public String name;

    public FoundCityAction() {}
    public FoundCityAction(int playerId, int x, int y) {
        this.playerId = playerId; this.x = x; this.y = y;
    }
    public FoundCityAction(int playerId, int x, int y, String name) {
        this.playerId = playerId; this.x = x; this.y = y; this.name = name;
    }

    @Override
    public void execute(GameState state) {
        CityManager cm = state.cityManager;
        WarManager wm = state.warManager;
        CountryState player = resolveSourceCountry(state);
        if (cm == null || wm == null || player == null) return;
        int playerColor = wm.findNameId(player.getName());
        if (playerColor == -1) return;
        if (wm.colorAt(x, y) != playerColor) return;   // only on the player's own land

        
        // Founding goes ahead only when nearestCity returns a negative value; any index it returns
        // blocks the city.
        if (cm.nearestCity(x, y) >= 0) return;
        long cost = cm.nextCityCost(playerColor);
        if (player.getGold() < cost) return;
        // Gold is deducted before foundCity is called.
        player.addGold(-cost);

        String cname = this.name;
        // A blank name is replaced by the "city_new_name" label, a space and the next id; if the
        // highest id is 4, the number appended is 5.
        if (cname == null || cname.trim().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            MathUtil.appendLabel("city_new_name", " ", builder);
            cname = builder.append(nextFoundIndex(cm)).toString();
        } else {
            cname = cname.trim();
        }
        // Computed again here; nothing has changed the cities since the default name was built, so
        // the id matches the number in that name.
        int index = cm.foundCity(nextFoundIndex(cm), x, y, cname);
        // The coalition entry is written, and changeCount increased, only when foundCity returns
        // an index inside the current city count.
        if (index >= 0 && index < cm.cityCount) {
            cm.coalitionIds[index] = playerColor;
            cm.changeCount++;
        }
        AppSupport.app.log("InputAction", describe() + " cost=" + cost);
    }

    /** One more than the highest existing city id. */
    private int nextFoundIndex(CityManager cm) {
        // Starting from 0 gives 1 when there are no cities, and ids at or below 0 never raise it;
        // ids 3 and 7 give 8.
        int max = 0;
        for (int i = 0; i < cm.cityCount; i++) max = Math.max(max, cm.cities.get(i).id);
        return max + 1;
    }

    @Override
    public String describe() { return "FoundCity(at " + x + "," + y + ")"; }
}

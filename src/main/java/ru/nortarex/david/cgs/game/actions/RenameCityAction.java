/*
 * Renames one of the acting country's own cities. The name is trimmed, refused if it is empty and
 * cut to 32 characters. The city must carry the coalition id that the war manager gives the
 * country's name, and nothing changes if a manager, the country or the name is missing.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.WarManager;


import ru.nortarex.david.cgs.game.CityManager;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class RenameCityAction extends InputAction {
    public int cityId;
    public String name;

    public RenameCityAction() {
    }

    public RenameCityAction(int playerId, int cityId, String name) {
        this.playerId = playerId;
        this.cityId = cityId;
        this.name = name;
    }

    @Override
    public void execute(GameState state) {
        CityManager cm = state.cityManager;
        WarManager wm = state.warManager;
        CountryState playerCountry = resolveSourceCountry(state);
        if (cm == null || wm == null || playerCountry == null || name == null) return;

        String clean = name.trim();
        if (clean.isEmpty()) return;
        // A 40-character name keeps its first 32 characters.
        if (clean.length() > 32) clean = clean.substring(0, 32);

        int coalitionId = wm.findNameId(playerCountry.getName());
        if (coalitionId == -1) return;

        int idx = cm.indexOfId(cityId);
        // The city is found by id, and its coalition id must match the caller's, so other
        // countries' cities are never renamed.
        if (idx < 0 || cm.coalitionIds[idx] != coalitionId) return;

        int i = idx;
        if (i >= 0 && i < cm.cityCount && clean != null && !clean.isEmpty()) {
            cm.cities.get(i).name = clean;
        }

        AppSupport.platformConfig.log("InputAction", describe());
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("RenameCity(");
        sb.append("id=").append(cityId);
        sb.append(" -> ").append(name);
        sb.append(')');
        return sb.toString();
    }
}

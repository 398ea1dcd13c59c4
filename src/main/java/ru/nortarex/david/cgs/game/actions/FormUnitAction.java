/*
 * Turns the composition counts carried by the action into an army unit. Each unit kind is costed
 * against one of the acting country's stocks. The unit is spawned only when every stock covers its
 * cost; the costs are then deducted and the unit is spawned at the requested tile.
 */
package ru.nortarex.david.cgs.game.actions;

import app.editor.LayoutMath;
import app.editor.WarManager;

import campaign.units.ArmyComposition;

import app.util.ParcelZipUtil;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;

public class FormUnitAction extends InputAction {
    public int compInfantry, compArtillery, compCavalry, compSiege, compSupport;
    public String unitName;
    /** Spawn tile, -1 when unset. */
    public int spawnX = -1, spawnY = -1;

    public FormUnitAction() {}
    /**
     * A null composition leaves every count at 0, and execute then rejects the action as empty.
     */
    public FormUnitAction(int playerId, ArmyComposition composition, String unitName) {        this.playerId = playerId;
        if (composition != null) {
            this.compInfantry = composition.infantry;
            this.compArtillery = composition.artillery;
            this.compCavalry = composition.cavalry;
            this.compSiege = composition.siege;
            this.compSupport = composition.support;
        }
        this.unitName = unitName;
    }
    
    /**
     * A zero or negative cost yields 1, so a resource the unit does not need never blocks it;
     * otherwise the result comes from LayoutMath.clampQuotient.
     */
    private static float ratio(long stock, long cost) {
        if (cost <= 0) return 1f;
        return LayoutMath.clampQuotient(stock, cost, 1f, 0f);
    }

    @Override
    public void execute(GameState state) {
        
        WarManager wm = state.warManager;
        CountryState player = resolveSourceCountry(state);
        if (wm == null || player == null) return;
        // A set sourceColorKey takes priority over looking up the colour by the country's name.
        int playerColor = (sourceColorKey != -1) ? sourceColorKey : wm.findNameId(player.getName());
        if (playerColor == -1) return;

        ArmyComposition comp = new ArmyComposition(compInfantry, compArtillery, compCavalry, compSiege, compSupport);
        // An empty composition does nothing and spends nothing.
        if (comp.getTotal() <= 0) return;

        // Infantry costs 1000 infantry stock each and cavalry costs 50 tank stock each. Artillery
        // and siege are costed against artillery stock and support against manpower, both by
        // ParcelZipUtil. For example, 3 infantry and 2 cavalry cost 3000 infantry and 100 tanks.
        long infC = (long) comp.infantry * 1000L;
        long artC = ParcelZipUtil.calcArtilleryAndSiegeCost(comp);
        long cavC = (long) comp.cavalry * 50L;
        long sppC = ParcelZipUtil.calcSupportAndTotalCost(comp);

        // Capped at 1, this is the smallest of the four stock-to-cost ratios, so one short stock
        // blocks the whole unit.
        float frac = Math.min(Math.min(Math.min(Math.min(1.0f,
                         ratio(player.infantry,  infC)),
                         ratio(player.artillery, artC)),
                         ratio(player.tanks,     cavC)),
                         ratio(player.manpower,  sppC));

        // The unit is formed only when every resource is fully available.
        if (frac < 1.0f) return;
        player.infantry  = Math.max(0, player.infantry  - infC);
        player.artillery = Math.max(0, player.artillery - artC);
        player.tanks     = Math.max(0, player.tanks     - cavC);
        player.manpower  = Math.max(0, player.manpower  - sppC);            
        // Because any frac below 1 has already returned, frac is always exactly 1.0 when it
        // reaches spawnUnit.
        wm.spawnUnit(playerColor, comp, unitName, frac, spawnX, spawnY);
    }

    @Override
    public String describe() {
        return "FormUnit(name=" + unitName + ", total="
            + (compInfantry + compArtillery + compCavalry + compSiege + compSupport) + ")";
    }
}

/*
 * Moves a set of tiles between a suzerain and its puppet in either direction, paid for with
 * diplomacy points. execute verifies that the acting country is the target's puppet master,
 * resolves both ids through WarManager and checks the treaty cost before branching. Taking land
 * raises the vassal's liberty desire and may trigger breakFree instead of the transfer; giving
 * land lowers it and improves relations.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.util.MathUtil;

import app.editor.WarManager;
import app.editor.NationInfo;


import java.util.Set;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Transfers territory (pixels) between a suzerain and its vassal.
 */
public class VassalLandAction extends InputAction {
    public String targetCountryName;
    public boolean take; // true: take, false: give
    /**
     * Tile ids to move; a null or empty set makes execute return before any other check or cost.
     */
    public Set<Long> pixels;

    public VassalLandAction() {
    }

    public VassalLandAction(int playerId, String targetCountryName, boolean take, Set<Long> pixels) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.take = take;
        this.pixels = pixels;
    }

    @Override
    public void execute(GameState state) {
        CountryState source = resolveSourceCountry(state);
        if (source == null || targetCountryName == null || pixels == null || pixels.isEmpty()) {
            return;
        }

        CountryState target = state.countries.get(targetCountryName);
        if (target == null) {
            return;
        }

        // Only the suzerain of the target may act
        if (!target.isPuppet() || !source.getName().equals(target.getPuppetMasterName())) {
            return;
        }

        WarManager wm = state.warManager;
        if (wm == null) {
            return;
        }

        int sourceId = wm.findNameId(source.getName());
        int targetId = wm.findNameId(target.getName());

        // findNameId returns -1 for an unknown name; if either side is missing, the action ends
        // with no cost.
        if (sourceId == -1 || targetId == -1) {
            return;
        }

        // COST MANAGEMENT
        long cost = WarBalance.treatyBaseCost(source);
        if (source.diplomacyPoints < cost) {
            return;
        }

        NationInfo targetNation = wm.getPlayerByColor(targetId);
        // The vassal's tile count before the transfer, or 0 when WarManager has no nation for it;
        // both branches scale their effects against this value.
        long targetTotal = (targetNation != null) ? targetNation.pixels : 0L;

        if (take) {
            // SUZERAIN TAKES LAND FROM VASSAL
            float desireReduction = WarBalance.invasionValue(source, target, pixels.size(), targetTotal);
            
            // The cost is paid before the revolt check, so a take that ends in revolt still spends
            // the points but moves no tiles.
            source.diplomacyPoints -= cost;
            
            // Revolt happens when the new desire would reach 100: at 80, adding 25 makes the
            // vassal break free, while adding 19 is accepted.
            if (target.getLibertyDesire() + desireReduction >= 100f) {
                // Target revolted after the invasion!
                breakFree(state, wm, source, target, sourceId, targetId);
                AppSupport.platformConfig.log("InputAction", describe() + " -> REFUSED, vassal revolted");
                return;
            }

            target.setLibertyDesire(target.getLibertyDesire() + desireReduction);

            // Suzerain gains infamy, relations with the vassal cool down
            long victimPop = (targetNation != null) ? targetNation.population : 0L;
            long stolenTiles = pixels.size();
            source.addInfamy(stolenTiles <= 0 ? 0f : WarBalance.incomeScore(stolenTiles, victimPop) * 0.5f);
            // The share of the vassal's tiles taken is capped at 1, and taken as 1 when its total
            // is unknown. It is passed to MathUtil.scaleClamp with 30 and 1, and the result is
            // subtracted from the vassal's relation; 50 of 200 tiles gives a share of 0.25.
            int meaningRel = stolenTiles <= 0 ? 0 : MathUtil.scaleClamp(
                    targetTotal > 0 ? Math.min(1f, (float) stolenTiles / targetTotal) : 1f,
                    30, 1);
            target.modifyAiRelation(source.getName(), -meaningRel);

            // The first id receives the tiles in both branches: the suzerain here, the vassal in
            // the give branch.
            wm.transferTiles(sourceId, targetId, pixels);
            
            // Check for vassal destruction
            NationInfo postTransfer = wm.getPlayerByColor(targetId);
            // A vassal left with no tiles has its integration reset, and transferProvince is
            // called with the suzerain id first.
            if (postTransfer != null && postTransfer.pixels <= 0) {
                target.resetIntegration();
                wm.transferProvince(sourceId, targetId, false);
            }
        } else {
            // SUZERAIN GIVES LAND TO VASSAL
            // The suzerain cannot give away all of its own tiles
            NationInfo sourceNation = wm.getPlayerByColor(sourceId);
            // The suzerain must keep at least one tile: with 10 tiles, giving 10 is refused and
            // giving 9 is allowed. When its nation or count is unknown, this guard is skipped.
            if (sourceNation != null && sourceNation.pixels > 0) {
                if (pixels.size() >= sourceNation.pixels) {
                    return;
                }
            }

            source.diplomacyPoints -= cost;
            
            // After the move, liberty desire drops by progressScore of the tile count against the
            // vassal's total read before the transfer, and the relation rises by 5.
            wm.transferTiles(targetId, sourceId, pixels);
            
            // Positive psychological effect for the vassal
            target.setLibertyDesire(target.getLibertyDesire() - WarBalance.progressScore(pixels.size(), targetTotal));
            target.modifyAiRelation(source.getName(), 5);
        }

        AppSupport.platformConfig.log("InputAction", describe());
    }

    /**
     * Makes a revolting vassal independent: it clears the puppet and alliance links, resets
     * liberty desire and integration, and sets relations to -100 in both directions.
     */
    private void breakFree(GameState state, WarManager wm, CountryState suzerain, CountryState vassal,
                          int suzId, int vasId) {
        vassal.setPuppet(false, null);
        vassal.setAlly(false);
        if (vassal.getAllyOfCountryName() != null && vassal.getAllyOfCountryName().equals(suzerain.getName())) {
            vassal.setAllyOfCountryName(null);
        }
        vassal.setLibertyDesire(0f);
        vassal.resetIntegration();

        vassal.setAiRelation(suzerain.getName(), -100);
        suzerain.setAiRelation(vassal.getName(), -100);

        // Declare war between the former suzerain and vassal
        if (!wm.hasBorder(suzId, vasId)) {
            // War is declared with the vassal as the first argument, and only when hasBorder
            // reports no shared border.
            wm.declareWar(vasId, suzId, null, false);
        }
    }

    @Override
    public String describe() {
        return "VassalLand(target=" + targetCountryName + " " + (take ? "take" : "give") + " px=" + (pixels != null ? pixels.size() : 0) + ")";
    }
}

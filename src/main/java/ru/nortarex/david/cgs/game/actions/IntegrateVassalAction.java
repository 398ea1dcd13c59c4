/*
 * Lets a country absorb one of its puppets in two stages. Each invest call pays gold and diplomacy
 * to add 10 integration points and raises the puppet's liberty desire. A finalize call, allowed
 * once progress reaches 100 under the same master, adds infamy, resets integration and hands the
 * puppet over through the WarManager. Both modes require the target to be the issuer's puppet with
 * liberty desire under 50.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;
import app.editor.NationInfo;
import app.editor.WarManager;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.WarBalance;

public class IntegrateVassalAction extends InputAction {
    public static final int MODE_FINALIZE = 1;
    public static final int MODE_INVEST = 0;
    public String targetCountryName;
    /**
     * Values other than 0 and 1 pass the checks, change nothing, and are still logged.
     */
    public int mode; // 0 = invest, 1 = finalize
    
    public IntegrateVassalAction() {}

    public IntegrateVassalAction(int playerId, String targetCountryName, int mode) {
        this.playerId = playerId;
        this.targetCountryName = targetCountryName;
        this.mode = mode;
    }

    @Override
    public String describe() {
        return "IntegrateVassal(target=" + targetCountryName + " mode=" + (mode == 1 ? "finalize" : "invest") + ")";
    }

    @Override
    public void execute(GameState state) {
        CountryState master = resolveSourceCountry(state);
        if (master == null || targetCountryName == null) return;
        
        CountryState vassal = state.countries.get(targetCountryName);
        if (vassal == null) return;

        // Only the puppet's current master may act; any other issuer, or a target that is not a
        // puppet, makes the call a no-op.
        if (!vassal.isPuppet() || !master.getName().equals(vassal.getPuppetMasterName())) return;

        // Need liberty desire below 50%
        if (vassal.getLibertyDesire() >= 50.0f) return;

        if (mode == 0) { // Invest
            // Progress restarts when another master integrates
            if (vassal.getIntegrationMasterName() == null || !vassal.getIntegrationMasterName().equals(master.getName())) {
                vassal.setIntegrationProgress(0.0f);
                vassal.setIntegrationMasterName(master.getName());
            }
            
            // Progress is capped at 100, so starting from 0 it takes ten paid invests before
            // finalize is possible.
            if (vassal.getIntegrationProgress() >= 100.0f) return; // Already at 100%
            
            // Costs gold and diplomacy points
            long costSu = WarBalance.integrationGoldCost(vassal);
            long costDiplo = WarBalance.integrationDiplomacyCost(master, vassal);
            
            // Both costs are checked before either is deducted, so an unaffordable invest changes
            // nothing.
            if (master.getGold() < costSu || master.diplomacyPoints < costDiplo) return;

            master.addGold(-costSu);
            master.diplomacyPoints -= costDiplo;
            
            vassal.setIntegrationProgress(vassal.getIntegrationProgress() + 10.0f);
            // Integration raises the vassal's liberty desire
            vassal.setLibertyDesire(vassal.getLibertyDesire() + (WarBalance.libertyDesireFactor(master, vassal) + 0.5f) * 5.0f);
        } else if (mode == 1) { // Finalize
            if (vassal.getIntegrationProgress() < 100.0f) return; // Cannot finalize without 100%
            if (vassal.getIntegrationMasterName() == null || !vassal.getIntegrationMasterName().equals(master.getName())) return; // Must be progressed by the same master
            
            WarManager wm = state.warManager;
            if (wm == null) return;
            
            int masterInt = wm.findNameId(master.getName());
            int slaveInt = wm.findNameId(vassal.getName());
            
            // findNameId returns -1 for an unknown name, which aborts finalize before anything is
            // charged.
            if (masterInt == -1 || slaveInt == -1) return;

            // The puppet's NationInfo supplies the gold and income that size the annexation
            // infamy; without it both count as 0. The master is charged a quarter of the result.
            NationInfo minfo = wm.getPlayerByColor(slaveInt);
            long income = minfo != null ? minfo.income : 0;
            long gold = minfo != null ? minfo.gold : 0;
            float annexationRisk = WarBalance.annexationInfamy(gold, income);
            
            // Annexation adds infamy to the master
            master.addInfamy(annexationRisk * 0.25f);
            
            // Reset integration state
            vassal.resetIntegration();
            
            // Full annexation
            wm.transferProvince(masterInt, slaveInt, true); 
        }
        
        // Reached by every call that passes the shared checks and is not cut short inside its
        // mode.
        AppSupport.platformConfig.log("InputAction", describe());
    }
}

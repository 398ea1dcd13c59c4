/*
 * What one human player has bought for the country it plays: a level for each building and
 * upgrade (kept in step with the same counters on CountryState) and the gold a manual click on the
 * map earns. GameState keeps one per human country, by name.
 */
package ru.nortarex.david.cgs.game;

public class PlayerState {

    public int clickPowerLevel = 1;
    public int autoIncomeLevel = 1;
    public int financeLevel = 1;
    public int taxOfficeLevel, tradePostLevel, ironMineLevel, coalMineLevel, oilWellLevel, sawmillLevel,
            rubberPlantationLevel, aluminumMineLevel, uraniumMineLevel, copperMineLevel, steelMillLevel,
            oilRefineryLevel, munitionsFactoryLevel, partsWorkshopLevel, railroadLevel, universityLevel,
            lightIndustryLevel, electronicsPlantLevel, autoPlantLevel, mechBarracksLevel, barracksLevel,
            weaponsFactoryLevel, artilleryFactoryLevel, tankFactoryLevel, aircraftFactoryLevel,
            navalShipyardLevel, nuclearReactorLevel, spaceCenterLevel, fortificationLevel;
    public int diplomatLevel = 1;

    /** Gold of one manual click at click-power level 1. */
    public long baseGold = 10L;
    /** Debug multiplier of the click's gold. */
    public int clickMultiplier = 1;

    /** Gold one manual click earns: the base grown 15% a click-power level, times the multiplier. */
    public long getBaseGold() {
        return Math.round(baseGold * Math.pow(1.15, Math.max(0, clickPowerLevel - 1))) * Math.max(1, clickMultiplier);
    }

    /** A player's levels start from those its country already has. */
    static PlayerState fromCountry(CountryState country) {
        PlayerState ps = new PlayerState();
        for (java.lang.reflect.Field f : PlayerState.class.getFields()) {
            if (f.getType() != int.class || !f.getName().endsWith("Level")) continue;
            try {
                f.setInt(ps, CountryState.class.getField(f.getName()).getInt(country));
            } catch (ReflectiveOperationException ignored) {
                // every level field of PlayerState exists on CountryState
            }
        }
        return ps;
    }
}

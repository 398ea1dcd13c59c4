/*
 * Buys one or more units of a building upgrade for the acting country. The building is named
 * either by a menu enum or by a free-form custom key. execute resolves the player and source
 * country, refuses keys whose deposit is missing or that appear in the trade-post name set, then
 * calls buyOne up to quantity times. Each buyOne call checks buildability, prices the next level,
 * scales the price by the difficulty speed factor, and either completes the unit at once or starts
 * a construction job. A completed unit raises the matching level on both PlayerState and
 * CountryState, and every successful unit adds epoch progress and may bump shared counters in
 * MissionState and GameStatistics.
 */
package ru.nortarex.david.cgs.game.actions;

import app.core.AppSupport;

import app.game.GameStatistics;

import com.badlogic.gdx.backends.android.b_2;

import java.util.Locale;

import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.MissionState;
import ru.nortarex.david.cgs.game.PlayerState;
import ru.nortarex.david.cgs.game.BuildingMath;
import ru.nortarex.david.cgs.game.TutorialManager;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

public class UpgradeBuildingAction extends InputAction {
    /**
     * Menu enum naming the building; it is used only when customUpgradeKey is null, because buyOne
     * and describe both check the custom key first.
     */
    public CGSUpgradesMenu.UpgradeType upgradeType;
    /**
     * Free-form key for buildings outside the enum; it is normalised by dropping underscores and
     * lower-casing, so "steel_mill" and "STEEL_MILL" both become "steelmill".
     */
    public String customUpgradeKey;
    public int quantity = 1; // units per execution (clamped to 1..100 in ctors)

    /**
     * Leaves quantity at 1 and both keys null; with both null, buyOne returns false on its first
     * call and nothing is bought.
     */
    public UpgradeBuildingAction() {
    }

    public UpgradeBuildingAction(int playerId, CGSUpgradesMenu.UpgradeType upgradeType) {
        this(playerId, upgradeType, 1);
    }

    public UpgradeBuildingAction(int playerId, CGSUpgradesMenu.UpgradeType upgradeType, int quantity) {
        this.playerId = playerId;
        this.upgradeType = upgradeType;
        // For example 0 or -3 becomes 1, and 250 becomes 100.
        this.quantity = Math.min(Math.max(quantity, 1), 100);
    }

    /**
     * Constructor for custom upgrade keys.
     */
    public UpgradeBuildingAction(int playerId, String customUpgradeKey) {
        this(playerId, customUpgradeKey, 1);
    }

    public UpgradeBuildingAction(int playerId, String customUpgradeKey, int quantity) {
        this.playerId = playerId;
        this.customUpgradeKey = customUpgradeKey;
        // Uses the same clamp as the enum constructor, so both kinds of key share the 1..100 range
        // per execution.
        this.quantity = Math.min(Math.max(quantity, 1), 100);
    }

    /** Current built level of the given upgrade type. */
    private int getLevelForType(PlayerState ps, CGSUpgradesMenu.UpgradeType t) {
        // Reads the PlayerState counter for the type, and any type not listed falls to 0; a null
        // type would make the switch throw, so callers check for null first, as buyOne does.
        switch (t) {
            case CLICK_POWER: return ps.clickPowerLevel;
            case AUTO_INCOME: return ps.autoIncomeLevel;
            case FINANCE: return ps.financeLevel;
            case TAX_OFFICE: return ps.taxOfficeLevel;
            case TRADE_POST: return ps.tradePostLevel;
            case IRON_MINE: return ps.ironMineLevel;
            case COAL_MINE: return ps.coalMineLevel;
            case OIL_WELL: return ps.oilWellLevel;
            case SAWMILL: return ps.sawmillLevel;
            case RUBBER_PLANTATION: return ps.rubberPlantationLevel;
            case ALUMINUM_MINE: return ps.aluminumMineLevel;
            case URANIUM_MINE: return ps.uraniumMineLevel;
            case COPPER_MINE: return ps.copperMineLevel;
            case STEEL_MILL: return ps.steelMillLevel;
            case OIL_REFINERY: return ps.oilRefineryLevel;
            case MUNITIONS_FACTORY: return ps.munitionsFactoryLevel;
            case PARTS_WORKSHOP: return ps.partsWorkshopLevel;
            case RAILROAD: return ps.railroadLevel;
            case UNIVERSITY: return ps.universityLevel;
            case LIGHT_INDUSTRY: return ps.lightIndustryLevel;
            case ELECTRONICS_PLANT: return ps.electronicsPlantLevel;
            case AUTO_PLANT: return ps.autoPlantLevel;
            case MECH_BARRACKS: return ps.mechBarracksLevel;
            case BARRACKS: return ps.barracksLevel;
            case WEAPONS_FACTORY: return ps.weaponsFactoryLevel;
            case ARTILLERY_FACTORY: return ps.artilleryFactoryLevel;
            case TANK_FACTORY: return ps.tankFactoryLevel;
            case AIRCRAFT_FACTORY: return ps.aircraftFactoryLevel;
            case NAVAL_SHIPYARD: return ps.navalShipyardLevel;
            case NUCLEAR_REACTOR: return ps.nuclearReactorLevel;
            case SPACE_CENTER: return ps.spaceCenterLevel;
            case FORTIFICATION: return ps.fortificationLevel;
            case DIPLOMAT: return ps.diplomatLevel;
            default: return 0;
        }
    }

    /**
     * Attempts exactly one unit and returns whether it went through; false means the key is
     * unbuildable or unpriced, or the purchase was refused, and it makes execute stop its loop.
     * The custom-key branch returns before the enum branch, so the enum is ignored whenever a
     * custom key is set.
     */
    private boolean buyOne(GameState state, PlayerState playerState, CountryState countryState) {
        // === CUSTOM UPGRADE KEYS ===
        if (customUpgradeKey != null) {
            if (!countryState.canBuildUpgrade(customUpgradeKey)) {
                return false;
            }
            // Normalises the key for level, cost and construction lookups, e.g. "IRON_MINE"
            // becomes "ironmine"; canBuildUpgrade above still receives the raw key.
            String baseDefKey = customUpgradeKey.replace("_", "").toLowerCase(Locale.ROOT);
            int effLevel = countryState.getEffectiveLevel(baseDefKey);
            if (effLevel >= Integer.MAX_VALUE) {
                return false;
            }

            // Prices the next unit from the effective level; a null cost means no price exists for
            // this key, and the unit is refused.
            ru.nortarex.david.cgs.game.UpgradeCost baseCost = countryState.getResourceCostForUpgrade(baseDefKey, effLevel);
            if (baseCost == null) {
                return false;
            }
            float speedFactor = GameState.getCurrent().difficulty != null
                    ? GameState.getCurrent().difficulty.speedFactor : 1f;
            // The speed factor defaults to 1 when no difficulty is set; the cast truncates, so
            // 1000 at 0.75 gives 750 and 5 at 0.5 gives 2.
            baseCost.amount = (long) (baseCost.amount * speedFactor);

            // DYNAMIC BUILDING LOGIC
            int buildResult = countryState.startConstruction(baseDefKey, baseCost);
            // startConstruction returns 0 on refusal and 1 when the unit is finished at once. Any
            // other result still counts as success below: progress and statistics are added, but
            // no level is raised here.
            if (buildResult == 0) return false;

            if (buildResult == 1) {
                // Instant build: increase level of this custom upgrade
                if (countryState.customUpgradeLevels == null) {
                    // The map is created lazily on the first custom unit that completes at once.
                    countryState.customUpgradeLevels = new java.util.HashMap<>();
                }
                // The next level is read through getUpgradeLevel and written back, so a key at
                // level 2 becomes 3.
                int next = countryState.getUpgradeLevel(baseDefKey) + 1;
                countryState.customUpgradeLevels.put(baseDefKey, next);
                countryState.onBuildingBuilt(baseDefKey, 1);
                InstitutionRules.applyBuilding(baseDefKey, countryState);
            }

            // Add EPOCH PROGRESS
            ru.nortarex.david.cgs.game.EpochManager.getInstance().addProgress(12f, 0);
            
            // Count the purchase in mode 0 from source 1
            MissionState gsa = MissionState.getInstance();
            if (gsa.mode == 0 && gsa.source == 1) {
                gsa.bonusA++;
            }

            // Statistics for player purchases
            CountryState sourceCountry = resolveSourceCountry(state);
            // Reference comparison: only units bought by state.playerCountry count toward
            // GameStatistics, and save() runs once per unit, so an order of ten saves ten times.
            if (sourceCountry == state.playerCountry) {
                GameStatistics stats = GameStatistics.getInstance();
                stats.upgradesPurchased++;
                stats.save();
            }

            return true;
        }

        // === STANDARD MENU ENUM ===
        CGSUpgradesMenu.UpgradeType upgradeType = this.upgradeType;
        if (upgradeType == null) {
            return false;
        }
        // The enum branch checks buildability with the raw enum name, while levels and
        // construction use the normalised key built next.
        if (!countryState.canBuildUpgrade(upgradeType.name())) {
            return false;
        }
        String baseKey = upgradeType.name().replace("_", "").toLowerCase(Locale.ROOT);
        int effLevel = countryState.getEffectiveLevel(baseKey);
        // Built level from PlayerState plus the units still under construction under the
        // normalised key.
        int maxLevel = getLevelForType(playerState, upgradeType)
                + countryState.countUnderConstruction(baseKey);
        if (upgradeType == CGSUpgradesMenu.UpgradeType.UNIVERSITY) {
            if (maxLevel >= Integer.MAX_VALUE) return false;
        } else {
            if (maxLevel >= Integer.MAX_VALUE) return false;
        }

        // Unlike the custom branch, the cost lookup receives the raw enum name together with the
        // effective level.
        ru.nortarex.david.cgs.game.UpgradeCost cost = countryState.getResourceCostForUpgrade(upgradeType.name(), effLevel);
        if (cost == null) {
            return false;
        }
        float speedFactor = GameState.getCurrent().difficulty != null
                ? GameState.getCurrent().difficulty.speedFactor : 1f;
        // Uses the same speed-factor scaling and truncation as the custom branch.
        cost.amount = (long) (cost.amount * speedFactor);

        int cr;
        // Instant types never create a construction job: the boolean from executeUpgradePurchase
        // is mapped onto the same 0/1 result that startConstruction returns.
        if (isInstantUpgrade(upgradeType)) {
            cr = countryState.executeUpgradePurchase(cost) ? 1 : 0;
        } else {
            cr = countryState.startConstruction(baseKey, cost);
        }
        if (cr == 0) return false;
        // Only a completed unit applies effects. Each case raises both the PlayerState field read
        // by getLevelForType and the matching CountryState counter, so the two stay in step.
        if (cr == 1) {
            // Effect side-effects on completion of one unit
            switch (upgradeType) {
                case CLICK_POWER:
        playerState.clickPowerLevel++;
        countryState.incrementClickPowerLevel();
        break;
            case AUTO_INCOME:
                playerState.autoIncomeLevel++;
                countryState.incrementAutoIncomeLevel();
                // Reads the current gold income, adds 18 and stores the sum as the base income;
                // each mine case below adds 1 to its resource in the same way.
                countryState.setBaseGoldIncome(countryState.getGoldIncome() + 18);
                break;
            case FINANCE:
                playerState.financeLevel++;
                countryState.incrementFinanceLevel();
                break;
            case TAX_OFFICE:
                playerState.taxOfficeLevel++;
                countryState.incrementTaxOfficeLevel();
                break;
            case TRADE_POST:
                playerState.tradePostLevel++;
                countryState.incrementTradePostLevel();
                break;
            case IRON_MINE:
                playerState.ironMineLevel++;
                countryState.incrementIronMineLevel();
                countryState.setBaseIronIncome(countryState.getIronIncome() + 1);
                break;
            case COAL_MINE:
                playerState.coalMineLevel++;
                countryState.incrementCoalMineLevel();
                countryState.setBaseCoalIncome(countryState.getCoalIncome() + 1);
                break;
            case OIL_WELL:
                playerState.oilWellLevel++;
                countryState.incrementOilWellLevel();
                countryState.setBaseOilIncome(countryState.getOilIncome() + 1);
                break;
            case SAWMILL:
                playerState.sawmillLevel++;
                countryState.incrementSawmillLevel();
                countryState.setBaseTimberIncome(countryState.getTimberIncome() + 1);
                break;
            case RUBBER_PLANTATION:
                playerState.rubberPlantationLevel++;
                countryState.incrementRubberPlantationLevel();
                countryState.setBaseRubberIncome(countryState.getRubberIncome() + 1);
                break;
            case ALUMINUM_MINE:
                playerState.aluminumMineLevel++;
                countryState.incrementAluminumMineLevel();
                countryState.setBaseAluminumIncome(countryState.getAluminumIncome() + 1);
                break;
            case URANIUM_MINE:
                playerState.uraniumMineLevel++;
                countryState.incrementUraniumMineLevel();
                countryState.setBaseUraniumIncome(countryState.getUraniumIncome() + 1);
                break;
            case COPPER_MINE:
                playerState.copperMineLevel++;
                countryState.incrementCopperMineLevel();
                countryState.setBaseCopperIncome(countryState.getCopperIncome() + 1);
                break;
            case STEEL_MILL:
                playerState.steelMillLevel++;
                countryState.incrementSteelMillLevel();
                break;
            case OIL_REFINERY:
                playerState.oilRefineryLevel++;
                countryState.incrementOilRefineryLevel();
                break;
            case MUNITIONS_FACTORY:
                playerState.munitionsFactoryLevel++;
                countryState.incrementMunitionsFactoryLevel();
                break;
            case PARTS_WORKSHOP:
                playerState.partsWorkshopLevel++;
                countryState.incrementPartsWorkshopLevel();
                break;
            case RAILROAD:
                playerState.railroadLevel++;
                countryState.incrementRailroadLevel();
                break;
            case UNIVERSITY:
                playerState.universityLevel++;
                countryState.incrementUniversityLevel();
                break;
            case LIGHT_INDUSTRY:
                playerState.lightIndustryLevel++;
                countryState.incrementLightIndustryLevel();
                break;
            case ELECTRONICS_PLANT:
                playerState.electronicsPlantLevel++;
                countryState.incrementElectronicsPlantLevel();
                break;
            case AUTO_PLANT:
                playerState.autoPlantLevel++;
                countryState.incrementAutoPlantLevel();
                break;
            case MECH_BARRACKS:
                playerState.mechBarracksLevel++;
                countryState.incrementMechBarracksLevel();
                break;
            case BARRACKS:
                playerState.barracksLevel++;
                countryState.incrementBarracksLevel();
                // Barracks add 8 to base manpower income and weapons factories add 4; the
                // remaining factory types change levels only.
                countryState.setBaseManpowerIncome(countryState.getBaseManpowerIncome() + 8);
                break;
            case WEAPONS_FACTORY:
                playerState.weaponsFactoryLevel++;
                countryState.incrementWeaponsFactoryLevel();
                countryState.setBaseManpowerIncome(countryState.getBaseManpowerIncome() + 4);
                break;
            case ARTILLERY_FACTORY:
                playerState.artilleryFactoryLevel++;
                countryState.incrementArtilleryFactoryLevel();
                break;
            case TANK_FACTORY:
                playerState.tankFactoryLevel++;
                countryState.incrementTankFactoryLevel();
                break;
            case AIRCRAFT_FACTORY:
                playerState.aircraftFactoryLevel++;
                countryState.incrementAircraftFactoryLevel();
                break;
            case NAVAL_SHIPYARD:
                playerState.navalShipyardLevel++;
                countryState.incrementNavalShipyardLevel();
                break;
            case NUCLEAR_REACTOR:
                playerState.nuclearReactorLevel++;
                countryState.incrementNuclearReactorLevel();
                break;
            case SPACE_CENTER:
                playerState.spaceCenterLevel++;
                countryState.incrementSpaceCenterLevel();
                break;
            case FORTIFICATION:
                playerState.fortificationLevel++;
                countryState.incrementFortificationLevel();
                break;
            case DIPLOMAT:
                playerState.diplomatLevel++;
                countryState.incrementDiplomatLevel();
                break;
        }
        // Runs once per completed enum unit after the switch, with a count of 1, before
        // InstitutionRules sees the new building.
        countryState.onBuildingBuilt(baseKey, 1);
        InstitutionRules.applyBuilding(baseKey, countryState);
        }
        // Only the enum branch sends describe() to platformConfig.m; the custom branch returns
        // without it.
        AppSupport.platformConfig.log("InputAction", describe());
        
        // Add EPOCH PROGRESS
        ru.nortarex.david.cgs.game.EpochManager.getInstance().addProgress(12f, 0);
        
        // Count the purchase in mode 0 from source 1
        MissionState gsa = MissionState.getInstance();
        if (gsa.mode == 0 && gsa.source == 1) {
            gsa.bonusA++;
        }

        // Statistics for player purchases
        CountryState sourceCountry = resolveSourceCountry(state);
        if (sourceCountry == state.playerCountry) {
            GameStatistics stats = GameStatistics.getInstance();
            stats.upgradesPurchased++;
            stats.save();
            // the tutorial's purchase steps wait for "upg_" plus the building, e.g. upg_click_power
            TutorialManager.getInstance().onClickEvent("upg_" + upgradeType.name().toLowerCase(Locale.ROOT),
                    Analytics.EventCategory.BUY_UPGRADE);
        }

        return true;
    }

    /** True if the type builds instantly (no construction job). */
    public static boolean isInstantUpgrade(CGSUpgradesMenu.UpgradeType t) {
        // A null type is never instant; otherwise CountryState checks the raw enum name, not the
        // normalised key.
        return t != null && CountryState.isInstantUpgradeKey(t.name());
    }

    @Override
    public String describe() {
        // The custom key wins over the enum, and quantity 1 adds no suffix: this gives
        // "UpgradeBuilding(IRON_MINE)", while quantity 5 gives "UpgradeBuilding(IRON_MINE x5)".
        Object target = customUpgradeKey != null ? customUpgradeKey : upgradeType;
        String qty = quantity > 1 ? (" x" + quantity) : "";
        return "UpgradeBuilding(" + target + qty + ")";
    }

    @Override
    public void execute(GameState state) {
        // Both the player and the source country must resolve; if either is null, the action does
        // nothing.
        PlayerState playerState = resolvePlayerState(state);
        CountryState countryState = resolveSourceCountry(state);
        if (playerState == null || countryState == null) {
            return;
        }

        // Refuse buildings whose resource deposit is missing in this country.
        String lockKey = customUpgradeKey != null
                ? customUpgradeKey.replace("_", "").toLowerCase(Locale.ROOT)
                : (upgradeType != null ? upgradeType.name().replace("_", "").toLowerCase(Locale.ROOT) : null);
        // lockKey uses the same normalisation as buyOne, so the deposit, retired-key and
        // pending-tier checks all see the key that buyOne will use; it is null only when both keys
        // are null.
        if (BuildingMath.isDepositMissing(lockKey, countryState)) {
            b_2 cfg = AppSupport.platformConfig;
            if (cfg != null)
                cfg.log("UpgradeBuildingAction",
                        "refused " + lockKey
                        + ": no " + BuildingMath.resourceForMine(lockKey)
                        + " deposit in " + countryState.getName());
            return;
        }
        // The key is normalised again before the lookup, which leaves an already normalised
        // lockKey unchanged.
        if (lockKey != null && BuildingMath.tradepostNames.contains(lockKey.replace("_", "").toLowerCase(Locale.ROOT))) {
            // Keys retired from sale are refused.
            b_2 cfg = AppSupport.platformConfig;
            if (cfg != null)
                cfg.log("UpgradeBuildingAction",
                        "refused " + lockKey + ": retired from sale");
            return;
        }

        // Clamps again because quantity is a public field that can be set after construction; 0
        // still buys one unit.
        int rep = Math.min(Math.max(quantity, 1), 100);
        // Units are bought one at a time, so each one sees the cost and level left by the one
        // before. The loop ends at the first refusal and keeps the units already bought.
        for (int i = 0; i < rep; i++) {
            if (!buyOne(state, playerState, countryState)) break; // stop at out-of-funds/cap
            // Stop repeating while a tier choice is pending for this key.
            if (lockKey != null && countryState.pendingTierChoice(lockKey) != null) break;
        }
    }

}

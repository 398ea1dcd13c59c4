/*
 * One country of a match: its stocks, buildings, budget settings, diplomacy, wars being justified,
 * research, trade, loans and conquered land, all in public fields so that the JSON save and the
 * multiplayer snapshot carry them as they are. The daily, monthly and yearly steps (called by
 * GameState's day tick) run the economy: extraction, processing, military output, the budget,
 * construction, research, contracts, loans and the unrest terms. The static helpers are the rules
 * that depend only on their arguments.
 */
package ru.nortarex.david.cgs.game;

import app.core.FloatList;
import com.badlogic.gdx.utils.IntArray;
import app.core.LongList;
import app.game.GameStatistics;
import app.ui.CardData;
import app.ui.Notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountryState {

    // ==================== identity ====================

    public String name;
    public String tag;
    public String customName;
    public String colorHex;
    /** Colour key of the country's nation on the map (WorldMap.countryIdAt); -1 until the match sets it. */
    public int id = -1;
    public GovernmentForm currentForm;
    public GovernmentForm targetCourse;
    public boolean holdCourse;
    public int powerTier = 1;
    public int baseStrength = 50;
    public float territorySize;
    public int coreTerritorySize;
    public int warStartTerritorySize;
    public float growthModifier = 1f;
    public boolean rebelImposedName;
    public int lastTrackedGameDay;

    // ==================== stocks ====================

    public long gold;
    public long manpower;
    public long iron, coal, oil, timber, rubber, aluminum, uranium, copper;
    public long steel, fuel, ammo, mechParts, electronics, trucks, consumerGoods;
    public long infantry, artillery, tanks, aircraft, ships, nuclearWeapons, satellites;
    public long diplomacyPoints;
    public float diplomacyFrac;
    public float sciencePoints;
    public HashMap<String, Long> customResourceStocks = new HashMap<>();
    /** Fractions of raw resources left over by clicks, and the processing buildings' cycles, carried on. */
    public HashMap<String, Float> rawCarry = new HashMap<>();
    public long lastIronDelta, lastCoalDelta, lastOilDelta, lastTimberDelta, lastRubberDelta, lastAluminumDelta,
            lastUraniumDelta, lastCopperDelta, lastSteelDelta, lastFuelDelta, lastAmmoDelta, lastMechPartsDelta,
            lastElectronicsDelta, lastTrucksDelta, lastConsumerGoodsDelta, lastInfantryDelta, lastArtilleryDelta,
            lastTanksDelta, lastAircraftDelta, lastShipsDelta, lastNukesDelta;
    public long deployedInfantry;
    public long deployedArtillery, deployedTanks;

    // ==================== incomes and buildings ====================

    public long baseGoldIncome = 40, baseManpowerIncome = 20;
    public long baseIronIncome, baseCoalIncome, baseOilIncome, baseTimberIncome, baseRubberIncome,
            baseAluminumIncome, baseUraniumIncome, baseCopperIncome;
    public int cityIncomeBonus;
    public int clickPowerLevel = 1, autoIncomeLevel = 1, financeLevel = 1, diplomatLevel = 1;
    public int taxOfficeLevel, tradePostLevel, ironMineLevel, coalMineLevel, oilWellLevel, sawmillLevel,
            rubberPlantationLevel, aluminumMineLevel, uraniumMineLevel, copperMineLevel, steelMillLevel,
            oilRefineryLevel, munitionsFactoryLevel, partsWorkshopLevel, railroadLevel, universityLevel,
            lightIndustryLevel, electronicsPlantLevel, autoPlantLevel, mechBarracksLevel, barracksLevel,
            weaponsFactoryLevel, artilleryFactoryLevel, tankFactoryLevel, aircraftFactoryLevel,
            navalShipyardLevel, nuclearReactorLevel, spaceCenterLevel, fortificationLevel;
    public int aiEconomyLevel, aiMilitaryLevel;
    public HashMap<String, Integer> customUpgradeLevels = new HashMap<>();
    public List<ConstructionProject> underConstruction = new ArrayList<>();
    public HashMap<String, String> tierChoices = new HashMap<>();
    public HashSet<String> pausedProductions = new HashSet<>();
    public HashMap<String, Integer> productionAllocation = new HashMap<>();
    public HashSet<String> pinnedAllocations = new HashSet<>();
    public HashMap<String, Long> resourceStockpileFloor = new HashMap<>();
    public HashMap<Integer, HashMap<String, Integer>> cityBuildings = new HashMap<>();
    public HashMap<String, Integer> unassignedBuildings = new HashMap<>();
    public int pendingAiCityClicks;
    public float pendingAiCityRepair;

    // ==================== budget ====================

    public int targetTaxation = 30, targetSocialSecurity = 25, targetConscription = 10,
            targetMilitarySpending = 45, targetNuclearSpending, targetScienceFunding = 20, targetWarEconomy;
    public float actualTaxation = 30, actualSocialSecurity = 25, actualConscription = 10,
            actualMilitarySpending = 45, actualNuclearSpending, actualScienceFunding = 20, actualWarEconomy;
    public int[] socialShares;
    public int targetInfantryPct = 60;
    public int targetArtilleryPct = 25;
    public long lastGrossGold;
    public long lastNetGoldIncome;
    public long lastNaturalGrowth;
    public double lastManpowerGrowth;
    public int lastMgmtCost;
    public float lastArmyCost;
    public long lastDebtServiceCost;
    public long lastGoodsConsumed;
    public long lastGoodsDemand;
    public float lastGoodsPerLevelPerDay;
    public float lastGoodsProducedPerDay;
    public float goodsCoverage = -1f;
    public float taxHabit = -1f;
    public float draftHabit = -1f;
    public float socialHabit = -1f;
    public float effectiveSocialSecurity = 25f;
    public float livingStandard = 50f;
    public float economicCycleValue = 50f;
    public float landDevelopmentBaseline = -1f;
    public float priceIncomeRef;
    public float[] unrestTerms = new float[14];
    public float publicPressure;
    public int publicPressureCause;
    public float revolutionRisk;
    public boolean isRevolutionActive;
    public String lastRevolutionOldFormId;
    public float lastRevolutionOldSupport;
    public boolean lastRevolutionSameRegime;
    public float strikeRisk;
    public float strikeDaysLeft;
    public int strikeGraceUntilDay;
    public float cycleDevelopment, cycleDevSample, cycleDevTrend, cycleDevTimer, cycleDistress,
            cycleGrowthHeld, cycleBuildHeld, cycleClickPulse, cycleClickTempo, cycleSinceLastClick;
    public long cycleClickSecond;
    public int cycleClicksThisSecond;
    public float creditRating = 1f;
    public long marketDebt;
    public long marketDailyPayment;
    public int marketDebtDaysRemaining;
    public int marketMissedPayments;
    public int marketDefaultCooldown;
    public HashMap<String, Float> supportForms = new HashMap<>();
    public float supportDemocracy, supportAuthoritarianism, supportCommunism, supportTotalitarianism;

    // history shown by the country statistics panel (one entry a month)
    public IntArray happinessHistory = new IntArray();
    public IntArray armyStrengthHistory = new IntArray();
    public IntArray livingStandardHistory = new IntArray();
    public LongList populationHistory = new LongList();
    public LongList budgetHistory = new LongList();
    public FloatList growthHistory = new FloatList();

    // ==================== military ====================

    public float warExhaustion;
    public float nuclearDevastation;
    public long peakMilitaryStrength;
    public long totalCasualties;
    public long currentManpowerDrained;
    public long maxManpowerDrained;
    public int rebellionStage;
    public TemplateConfig armyDoctrine;
    public int[] armyPlans;
    public int[] defenceLine;
    public int[] landingOps;
    public long lastWarEndDay;
    public boolean instAtWar;
    public int instWarDay;

    // ==================== diplomacy ====================

    public ActiveCountrySet<String> activeEnemies = new ActiveCountrySet<>();
    public ActiveCountrySet<String> activeFriends = new ActiveCountrySet<>();
    public HashMap<String, Integer> aiRelations = new HashMap<>();
    public HashMap<String, Integer> influenceMap = new HashMap<>();
    public int playerRelation;
    public HashMap<String, Integer> nonAggressionPacts = new HashMap<>();
    public HashMap<Integer, Integer> casusBelliTargets = new HashMap<>();
    public boolean hasCasusBelli;
    public HashSet<String> marketAccessGrantedTo = new HashSet<>();
    public HashMap<String, Integer> lastGiftDay = new HashMap<>();
    public HashMap<String, Integer> financeInfluenceClicks = new HashMap<>();
    public HashMap<String, Integer> financeRelationClicks = new HashMap<>();
    public float infamy;
    public int lastInfamyGainDay = -100000;
    public int lastGoldUltimatumDay;
    public float tradeEmbargo;
    public boolean embargoNotified;
    public int lastEmbargoCheckDay;
    public boolean rogueNotified, rogueThreatNotified;

    // justification and war goal
    public int justificationTargetColorKey = -1;
    public int justificationProgress;
    public int justificationDaysPassed;
    public int justificationTotalDays;
    public int warGoalTargetColorKey = -1;
    public String warGoalReason;
    public int warGoalClaimCells;
    public float warGoalClaimShare;

    // alliance, economic union, coalition
    public boolean isAlly;
    public String allyOfCountryName;
    public String allianceName;
    public boolean allianceMandatoryWar;
    public int allianceSubsidiesPercent;
    public int allianceDoctrine;
    public int allianceDoctrineDay = -100000;
    public int allianceCohesion = 50;
    public int allianceCooldownTargetTick;
    public int allianceBanUntilDay = -1;
    public String econUnionName;
    public String econUnionLeader;
    public int econUnionDiscount;
    public long econUnionFund;
    public int econUnionFundMode;
    public int econUnionTariff;
    public boolean econUnionCommonMarket = true;
    public int econUnionPayoutDay = -100000;
    public int econUnionPolicyDay;
    public int econUnionCooldownTargetTick;
    public String coalitionAgainst;
    public int coalitionJoinedDay = -100000;
    public int lastCoalitionDay = -100000;
    public int lastCoalitionWarningDay;

    // puppets, vassal integration, tribute, reparations
    public boolean isPuppet;
    public String puppetMasterName;
    public float libertyDesire;
    public String integrationMasterName;
    public float integrationProgress;
    public int pendingIntegrationRequest;
    public int goldTributePercent;
    public int resourceTributePercent;
    public String reparationsCreditorName;
    public long reparationsDebtRemaining;
    public long reparationsGoldPaid;
    public long reparationsGoldReceived;

    // regime change and uprisings
    public int regimeChangeCooldownUntilDay;
    public int regimeChangeSeq;
    public List<EventRecord> regimeChangeHistory = new ArrayList<>();
    public int sponsoredUprisingCooldownUntilDay;

    // agreements, trade, loans, leases, lend-lease
    public List<AgreementRecord> agreementHistory = new ArrayList<>();
    public List<TradeContract> tradeContracts = new ArrayList<>();
    public List<Loan> loansGiven = new ArrayList<>();
    public List<Loan> loansTaken = new ArrayList<>();
    public List<TerritoryLease> territoryLeases = new ArrayList<>();
    public List<AidShipment> lendLeases = new ArrayList<>();
    public long lendLeaseSentUnits;
    public long lendLeaseReceivedUnits;
    public boolean tradeAutoOn;
    public boolean tradeAutoBuy = true;
    public boolean tradeAutoSell = true;
    public int tradeAutoBudget = 50;
    public int tradeAutoChecks;
    public int tradeAutoDays;
    public long tradeGoldIncome;
    public HashMap<String, Integer> tradeOrderMode = new HashMap<>();
    public HashMap<String, Integer> tradeOrderThresholdIdx = new HashMap<>();
    public long econFundAll, econFundLast, econFundMonth;
    public long econTariffAll, econTariffLast, econTariffMonth;
    public long econMarketBoughtAll, econMarketBoughtLast, econMarketBoughtMonth;
    public long econMarketSoldAll, econMarketSoldLast, econMarketSoldMonth;
    public int econStatsMonthDay;
    public long[] econYearFund = new long[12], econYearTariff = new long[12], econYearBought = new long[12],
            econYearSold = new long[12];
    public int econYearAt;

    // conquered land
    public List<ConqueredRegion> landIntegrations = new ArrayList<>();
    public List<IntegrationJob> integrationJobs = new ArrayList<>();

    // research and institutions
    public ArrayList<String> researchedTechs = new ArrayList<>();
    public ArrayList<String> researchQueue = new ArrayList<>();
    public String researchFocusBranch;
    public int researchFocusDebuffUntilDay;
    public int lastResearchedTechsSize;
    public int focusSlot0 = -1, focusSlot1 = -1, focusSlot2 = -1;
    public int focusRampDays0, focusRampDays1, focusRampDays2;
    public int instArmyXp, instArmyTempo, instArmyCarry;
    public long instArmyTree;
    public int instIndustryXp, instIndustryTempo, instIndustryCarry;
    public long instIndustryTree;
    public int instBureaucracyXp, instBureaucracyTempo, instBureaucracyCarry;
    public long instBureaucracyTree;
    public int instDiplomacyXp, instDiplomacyTempo, instDiplomacyCarry;
    public long instDiplomacyTree;
    public int instTradeXp, instTradeTempo, instTradeCarry;
    public long instTradeTree;
    public int instScienceXp, instScienceTempo, instScienceCarry;
    public long instScienceTree;
    public long instMarketGoldCarry;

    // epidemics
    public boolean hasEpidemic;
    public int epidemicTicksLeft;
    public float epidemicSeverity;
    public float epidemicCureEconomy, epidemicCureDiplomacy, epidemicCureQuarantine;
    public long epidemicDailyGoldDrain;
    public float cureProgress;

    // autoclickers (economy, diplomacy, military)
    public int autoclickerMultiplier = 1;
    public long autoclickerActiveEnd, autoclickerCooldownEnd, autoclickerPausedRemainingMs;
    public boolean isAutoclickerPaused;
    public long diploClickerActiveEnd, diploClickerCooldownEnd, diploClickerPausedRemainingMs;
    public boolean isDiploClickerPaused;
    public long milClickerActiveEnd, milClickerCooldownEnd, milClickerPausedRemainingMs;
    public boolean isMilClickerPaused;
    public boolean milClickerExpiredNotified;
    public int autoclickerEcoCooldownLevel, autoclickerEcoDurationLevel, autoclickerEcoTempoLevel;
    public int autoclickerDiploCooldownLevel, autoclickerDiploDurationLevel, autoclickerDiploTempoLevel;
    public int autoclickerMilCooldownLevel, autoclickerMilDurationLevel, autoclickerMilTempoLevel;

    /** For the JSON reader. */
    public CountryState() {
    }

    public CountryState(String name) {
        this.name = name;
    }

    // ==================== names ====================

    public String getName() { return name; }

    public String getTag() { return tag != null ? tag : name; }

    /** The name players see: a custom name, else the scenario's name for the tag. */
    public String getLocalizedName() {
        if (customName != null && !customName.isEmpty()) return customName;
        String localized = LanguageManager.countryName(getTag());
        return localized != null && !"Unknown".equals(localized) ? localized : name;
    }

    /** The name the current government form gives the country (e.g. a kingdom's), or null. */
    public String formCountryName() {
        if (currentForm == null || tag == null || rebelImposedName) return null;
        String formed = LanguageManager.countryNameFor(tag, currentForm);
        return formed == null || "Unknown".equals(formed) || formed.equals(LanguageManager.countryName(tag)) ? null : formed;
    }

    public void setColorHex(String hex) { colorHex = hex; }

    public boolean isOnMap() { return territorySize > 0f; }

    public int getTerritorySize() { return (int) territorySize; }

    public void setTerritorySize(int size) {
        territorySize = Math.max(0, size);
        if (size > 0 && coreTerritorySize == 0) coreTerritorySize = size;
    }

    public int getPowerTier() { return powerTier; }

    public void setPowerTier(int tier) { powerTier = tier; }

    public void setGrowthModifier(Float modifier) { growthModifier = modifier != null ? modifier : 1f; }

    public boolean isPlayerCountry() {
        GameState gs = GameState.current;
        return gs != null && name != null && gs.isHumanCountry(name);
    }

    /** Follows a rename of another country in every record kept by name. */
    void renameReferences(String oldName, String newName) {
        renameKey(aiRelations, oldName, newName);
        renameKey(influenceMap, oldName, newName);
        renameKey(nonAggressionPacts, oldName, newName);
        renameKey(lastGiftDay, oldName, newName);
        if (marketAccessGrantedTo.remove(oldName)) marketAccessGrantedTo.add(newName);
        if (activeEnemies.remove(oldName)) activeEnemies.add(newName);
        if (activeFriends.remove(oldName)) activeFriends.add(newName);
        if (oldName.equals(allyOfCountryName)) allyOfCountryName = newName;
        if (oldName.equals(puppetMasterName)) puppetMasterName = newName;
        if (oldName.equals(integrationMasterName)) integrationMasterName = newName;
        if (oldName.equals(coalitionAgainst)) coalitionAgainst = newName;
        if (oldName.equals(econUnionLeader)) econUnionLeader = newName;
        for (TradeContract c : tradeContracts) if (oldName.equals(c.counterpartyName)) c.counterpartyName = newName;
        for (TerritoryLease l : territoryLeases) if (oldName.equals(l.lesseeCountryName)) l.lesseeCountryName = newName;
        for (AidShipment a : lendLeases) if (oldName.equals(a.receiverName)) a.receiverName = newName;
        if (oldName.equals(reparationsCreditorName)) reparationsCreditorName = newName;
        for (Loan l : loansTaken) if (oldName.equals(l.lenderName)) l.lenderName = newName;
        for (Loan l : loansGiven) if (oldName.equals(l.debtorName)) l.debtorName = newName;
    }

    private static <V> void renameKey(Map<String, V> map, String oldName, String newName) {
        if (map != null && map.containsKey(oldName)) map.put(newName, map.remove(oldName));
    }

    // ==================== stocks ====================

    public long getGold() { return gold; }

    public void addGold(long amount) { gold += amount; }

    public void removeGold(long amount) { gold -= amount; }

    /** Pays amount when the treasury holds it; false leaves the gold untouched. */
    public boolean spendGold(long amount) {
        if (amount < 0L || gold < amount) return false;
        gold -= amount;
        return true;
    }

    public long getManpower() { return manpower; }

    public void addManpower(long amount) { manpower = Math.max(0L, manpower + amount); }

    public long getIron() { return iron; }
    public long getCoal() { return coal; }
    public long getOil() { return oil; }
    public long getTimber() { return timber; }
    public long getRubber() { return rubber; }
    public long getAluminum() { return aluminum; }
    public long getUranium() { return uranium; }
    public long getCopper() { return copper; }
    public long getSteel() { return steel; }
    public long getAmmo() { return ammo; }
    public long getMechParts() { return mechParts; }
    public long getInfantry() { return infantry; }
    public long getArtillery() { return artillery; }
    public long getTanks() { return tanks; }
    public long getAircraft() { return aircraft; }
    public long getShips() { return ships; }

    public void addIron(long v) { iron = Math.max(0L, iron + v); }
    public void addCoal(long v) { coal = Math.max(0L, coal + v); }
    public void addOil(long v) { oil = Math.max(0L, oil + v); }
    public void addTimber(long v) { timber = Math.max(0L, timber + v); }
    public void addRubber(long v) { rubber = Math.max(0L, rubber + v); }
    public void addAluminum(long v) { aluminum = Math.max(0L, aluminum + v); }
    public void addUranium(long v) { uranium = Math.max(0L, uranium + v); }
    public void addInfantry(long v) { infantry = Math.max(0L, infantry + v); }
    public void addArtillery(long v) { artillery = Math.max(0L, artillery + v); }
    public void addTanks(long v) { tanks = Math.max(0L, tanks + v); }
    public void addAircraft(long v) { aircraft = Math.max(0L, aircraft + v); }
    public void addShips(long v) { ships = Math.max(0L, ships + v); }

    public long getDiplomacyPoints() { return diplomacyPoints; }

    public void addDiplomacyPoints(long amount) { diplomacyPoints = Math.max(0L, diplomacyPoints + amount); }

    /** The canonical key of a resource name ("wood" is timber, case and underscores ignored). */
    public static String resourceKey(String key) {
        if (key == null) return null;
        String k = key.trim().toLowerCase(Locale.ROOT).replace("_", "");
        switch (k) {
            case "wood": return "timber";
            case "nukes": case "nuclear": return "nuclearweapons";
            default: return k;
        }
    }

    /** Stock of a resource by name; gold, manpower, units and custom resources included. */
    public long getResourceAmount(String key) {
        String k = resourceKey(key);
        if (k == null) return 0L;
        switch (k) {
            case "gold": return gold;
            case "manpower": return manpower;
            case "iron": return iron;
            case "coal": return coal;
            case "oil": return oil;
            case "timber": return timber;
            case "rubber": return rubber;
            case "aluminum": return aluminum;
            case "uranium": return uranium;
            case "copper": return copper;
            case "steel": return steel;
            case "fuel": return fuel;
            case "ammo": return ammo;
            case "mechparts": return mechParts;
            case "electronics": return electronics;
            case "trucks": return trucks;
            case "consumergoods": return consumerGoods;
            case "infantry": return infantry;
            case "artillery": return artillery;
            case "tanks": return tanks;
            case "aircraft": return aircraft;
            case "ships": return ships;
            case "nuclearweapons": return nuclearWeapons;
            case "satellites": return satellites;
            case "diplomacy": return diplomacyPoints;
            default:
                Long v = customResourceStocks.get(k);
                return v != null ? v : 0L;
        }
    }

    /** Adds (or with a negative amount removes) stock of a resource; stocks never go below 0. */
    public void addResourceAmount(String key, long amount) {
        String k = resourceKey(key);
        if (k == null || amount == 0L) return;
        long next = Math.max(0L, getResourceAmount(k) + amount);
        switch (k) {
            case "gold": gold += amount; return;
            case "manpower": manpower = next; return;
            case "iron": iron = next; return;
            case "coal": coal = next; return;
            case "oil": oil = next; return;
            case "timber": timber = next; return;
            case "rubber": rubber = next; return;
            case "aluminum": aluminum = next; return;
            case "uranium": uranium = next; return;
            case "copper": copper = next; return;
            case "steel": steel = next; return;
            case "fuel": fuel = next; return;
            case "ammo": ammo = next; return;
            case "mechparts": mechParts = next; return;
            case "electronics": electronics = next; return;
            case "trucks": trucks = next; return;
            case "consumergoods": consumerGoods = next; return;
            case "infantry": infantry = next; return;
            case "artillery": artillery = next; return;
            case "tanks": tanks = next; return;
            case "aircraft": aircraft = next; return;
            case "ships": ships = next; return;
            case "nuclearweapons": nuclearWeapons = next; return;
            case "satellites": satellites = next; return;
            case "diplomacy": diplomacyPoints = next; return;
            default: customResourceStocks.put(k, next);
        }
    }

    public void deductResourceAmount(String key, long amount) {
        addResourceAmount(key, -amount);
    }

    /**
     * Adds a fractional amount of a raw resource: whole units go to the stock and the fraction is
     * kept for the next call, so many small clicks add up.
     */
    public void addRawResourceWithCarry(String key, float amount) {
        String k = resourceKey(key);
        if (k == null || !(amount > 0f)) return;
        Float carried = rawCarry.get(k);
        float total = amount + (carried != null ? carried : 0f);
        long whole = (long) total;
        rawCarry.put(k, total - whole);
        if (whole > 0L) addResourceAmount(k, whole);
    }

    /** The part of a stock the country keeps back from trade. */
    public int stockpileFloorOf(String key) {
        Long v = resourceStockpileFloor.get(resourceKey(key));
        return v != null ? (int) Math.min(Integer.MAX_VALUE, v) : 0;
    }

    /** Raw materials are extracted by mines; everything else is made from them. */
    public static boolean isRawMaterial(String key) {
        String k = resourceKey(key);
        return "iron".equals(k) || "coal".equals(k) || "oil".equals(k) || "timber".equals(k)
                || "rubber".equals(k) || "aluminum".equals(k) || "uranium".equals(k) || "copper".equals(k);
    }

    /** A processing building consumes what it makes something from. */
    public static boolean isProcessingUpgrade(UpgradeRegistry.UpgradeDef def) {
        return def != null && def.consumption != null && !def.consumption.isEmpty();
    }

    /**
     * True when the country's land holds a deposit of the raw resource: a deposit of the world's
     * deposit layer lies on a pixel it owns. Without a deposit layer every resource is available.
     */
    public boolean hasResourceDeposit(String resource) {
        String k = resourceKey(resource);
        if (k == null) return false;
        GameState gs = GameState.current;
        deposits.DepositField field = gs != null ? (gs.deposits != null ? gs.deposits : gs.depositField) : null;
        if (field == null || gs.warManager == null || gs.warManager.colorGrid == null) return true;
        int index = deposits.Curves.findResourceIndex("timber".equals(k) ? "wood" : k);
        if (index < 0) return false;
        int key = gs.warManager.findNameId(name);
        for (int i = 0; i < field.siteCount; i++) {
            if (field.siteKind[i] == index && field.siteValue[i] > 0
                    && gs.warManager.colorGrid.get(field.siteX[i], field.siteY[i]) == key) return true;
        }
        return false;
    }

    // ==================== incomes ====================

    public float getGoldIncome() { return baseGoldIncome; }
    public long getIronIncome() { return baseIronIncome; }
    public long getCoalIncome() { return baseCoalIncome; }
    public long getOilIncome() { return baseOilIncome; }
    public long getTimberIncome() { return baseTimberIncome; }
    public long getRubberIncome() { return baseRubberIncome; }
    public long getAluminumIncome() { return baseAluminumIncome; }
    public long getUraniumIncome() { return baseUraniumIncome; }
    public long getCopperIncome() { return baseCopperIncome; }
    public long getBaseManpowerIncome() { return baseManpowerIncome; }

    public void setBaseGoldIncome(float v) { baseGoldIncome = Math.round(v); }
    public void setBaseIronIncome(float v) { baseIronIncome = Math.round(v); }
    public void setBaseCoalIncome(float v) { baseCoalIncome = Math.round(v); }
    public void setBaseOilIncome(float v) { baseOilIncome = Math.round(v); }
    public void setBaseTimberIncome(float v) { baseTimberIncome = Math.round(v); }
    public void setBaseRubberIncome(float v) { baseRubberIncome = Math.round(v); }
    public void setBaseAluminumIncome(float v) { baseAluminumIncome = Math.round(v); }
    public void setBaseUraniumIncome(float v) { baseUraniumIncome = Math.round(v); }
    public void setBaseCopperIncome(float v) { baseCopperIncome = Math.round(v); }
    public void setBaseManpowerIncome(long v) { baseManpowerIncome = v; }

    /** Daily base income of a raw resource (before the production bonus). */
    public float baseIncomeOf(String key) {
        switch (String.valueOf(resourceKey(key))) {
            case "iron": return baseIronIncome;
            case "coal": return baseCoalIncome;
            case "oil": return baseOilIncome;
            case "timber": return baseTimberIncome;
            case "rubber": return baseRubberIncome;
            case "aluminum": return baseAluminumIncome;
            case "uranium": return baseUraniumIncome;
            case "copper": return baseCopperIncome;
            default: return 0f;
        }
    }

    /**
     * Recomputes the mines' base incomes from their levels, the tier options chosen and the
     * technology effects; used after a tier choice changed what a level yields.
     */
    public void recomputeBaseIncomes() {
        UpgradeRegistry reg = registry();
        String[] mines = {"ironmine", "coalmine", "oilwell", "sawmill", "rubberplantation", "aluminummine",
                "uraniummine", "coppermine"};
        for (String mine : mines) {
            UpgradeRegistry.UpgradeDef def = reg.upgrades.get(mine);
            long income = Math.round(BuildingMath.totalOutput(def, getUpgradeLevel(mine)) * tierOptionMul(mine, 1) * tierOptionMul(mine, 3));
            switch (mine) {
                case "ironmine": baseIronIncome = income; break;
                case "coalmine": baseCoalIncome = income; break;
                case "oilwell": baseOilIncome = income; break;
                case "sawmill": baseTimberIncome = income; break;
                case "rubberplantation": baseRubberIncome = income; break;
                case "aluminummine": baseAluminumIncome = income; break;
                case "uraniummine": baseUraniumIncome = income; break;
                default: baseCopperIncome = income;
            }
        }
    }

    /** Production speed: railroads, the industry institution and the active epoch. */
    public float getProductionSpeedBonus() {
        float bonus = 1f + railroadLevel * 0.02f + InstitutionRules.getTrackTempo(1, this) / 10000f
                + techEffect(TechEffects.EffectType.PRODUCTION);
        EpochManager epoch = EpochManager.getInstance();
        if (epoch.active && epoch.activeIndex == 0) bonus *= epoch.speedMultiplier;
        return bonus * growthModifier * (isOnStrike() ? 0.5f : 1f) * (hasEpidemic ? 1f - epidemicSeverity * 0.1f : 1f);
    }

    /** Gold multiplier of taxation: 30% tax is 1.0. */
    public float getTaxMultiplier() {
        return 0.4f + actualTaxation / 50f;
    }

    /** Income multiplier from finance and tax offices, trade posts and the economic cycle. */
    public float getEffectiveIncomeMultiplier() {
        return 1f + financeLevel * 0.03f + taxOfficeLevel * 0.02f + tradePostLevel * 0.015f
                + (economicCycleValue - 50f) / 250f + techEffect(TechEffects.EffectType.GOLD_INCOME);
    }

    /** All gold multipliers stacked on top of the given income multiplier. */
    public float goldMultiplierStack(float incomeMultiplier) {
        float war = 1f - Math.min(0.5f, warExhaustion * 0.5f);
        float tribute = 1f - Math.max(0, goldTributePercent) / 100f;
        return Math.max(0f, incomeMultiplier * war * tribute * (1f - nuclearDevastation));
    }

    public float getEconomyMultiplier() { return goldMultiplierStack(getEffectiveIncomeMultiplier()); }

    /** Gold earned per click on the map: the click-power level, grown by 15% a level. */
    public double getClickGoldPower() {
        return 10.0 * Math.pow(1.15, Math.max(0, clickPowerLevel - 1)) * getTaxMultiplier();
    }

    public int getClickPowerLevel() { return clickPowerLevel; }

    public void setClickPowerLevel(int level) { clickPowerLevel = level; }

    /** Gold a click yields for a city base yield: diminishing above 100. */
    public static float clickExtractionMultiplier(long baseYield) {
        if (baseYield <= 100L) return 1f;
        return (float) (100.0 + Math.sqrt(baseYield - 100.0) * 10.0) / baseYield;
    }

    /** Diplomacy points a diplomat click earns at a diplomat level. */
    public static long diplomatClickPower(int diplomatLevel) {
        return 1L + Math.max(0, diplomatLevel - 1) / 2L;
    }

    public float getDiplomatLevel() { return diplomatLevel; }

    /** Gold per second the treasury grows at now: the last day's net income spread over a day. */
    public long getDynamicGoldIncomePerSec() {
        return Math.round(lastNetGoldIncome / (double) GameState.SECONDS_PER_DAY);
    }

    public long getLastGrossGold() { return lastGrossGold; }

    public long getLastNetGoldIncome() { return lastNetGoldIncome; }

    // ==================== buildings ====================

    private static final HashMap<String, java.lang.reflect.Field> LEVEL_FIELDS = new HashMap<>();
    private static final String[][] LEVEL_KEYS = {
            {"clickpower", "clickPowerLevel"}, {"autoincome", "autoIncomeLevel"}, {"finance", "financeLevel"},
            {"taxoffice", "taxOfficeLevel"}, {"tradepost", "tradePostLevel"}, {"ironmine", "ironMineLevel"},
            {"coalmine", "coalMineLevel"}, {"oilwell", "oilWellLevel"}, {"sawmill", "sawmillLevel"},
            {"rubberplantation", "rubberPlantationLevel"}, {"aluminummine", "aluminumMineLevel"},
            {"uraniummine", "uraniumMineLevel"}, {"coppermine", "copperMineLevel"}, {"steelmill", "steelMillLevel"},
            {"oilrefinery", "oilRefineryLevel"}, {"munitionsfactory", "munitionsFactoryLevel"},
            {"partsworkshop", "partsWorkshopLevel"}, {"railroad", "railroadLevel"}, {"university", "universityLevel"},
            {"diplomat", "diplomatLevel"}, {"lightindustry", "lightIndustryLevel"},
            {"electronicsplant", "electronicsPlantLevel"}, {"autoplant", "autoPlantLevel"},
            {"mechbarracks", "mechBarracksLevel"}, {"barracks", "barracksLevel"},
            {"weaponsfactory", "weaponsFactoryLevel"}, {"artilleryfactory", "artilleryFactoryLevel"},
            {"tankfactory", "tankFactoryLevel"}, {"aircraftfactory", "aircraftFactoryLevel"},
            {"navalshipyard", "navalShipyardLevel"}, {"nuclearreactor", "nuclearReactorLevel"},
            {"spacecenter", "spaceCenterLevel"}, {"fortification", "fortificationLevel"}};

    /** Name of the level field of a standard building key, or null for a custom building. */
    public static String levelFieldOf(String key) {
        String k = BuildingUtils.normalizeKey(key);
        for (String[] pair : LEVEL_KEYS) if (pair[0].equals(k)) return pair[1];
        return null;
    }

    private static java.lang.reflect.Field levelField(Class<?> type, String key) {
        String field = levelFieldOf(key);
        if (field == null) return null;
        String cacheKey = type.getName() + "#" + field;
        synchronized (LEVEL_FIELDS) {
            java.lang.reflect.Field f = LEVEL_FIELDS.get(cacheKey);
            if (f == null) {
                try {
                    f = type.getField(field);
                } catch (NoSuchFieldException e) {
                    return null;
                }
                LEVEL_FIELDS.put(cacheKey, f);
            }
            return f;
        }
    }

    /** Reads the level of a standard building key from a CountryState or PlayerState. */
    static int readLevel(Object owner, String key) {
        java.lang.reflect.Field f = levelField(owner.getClass(), key);
        try {
            return f != null ? f.getInt(owner) : 0;
        } catch (IllegalAccessException e) {
            return 0;
        }
    }

    /** Adds to the level of a standard building key of a CountryState or PlayerState. */
    static void addLevel(Object owner, String key, int delta) {
        java.lang.reflect.Field f = levelField(owner.getClass(), key);
        if (f == null) return;
        try {
            f.setInt(owner, f.getInt(owner) + delta);
        } catch (IllegalAccessException ignored) {
            // every level field is a public int
        }
    }

    /** Built level of a building (standard or the scenario's custom ones). */
    public int getUpgradeLevel(String key) {
        if (key == null) return 0;
        if (levelFieldOf(key) != null) return readLevel(this, key);
        Integer v = customUpgradeLevels.get(BuildingUtils.normalizeKey(key));
        return v != null ? v : 0;
    }

    /** Built level plus the units still under construction: the level the next unit is priced at. */
    public int getEffectiveLevel(String key) {
        return getUpgradeLevel(key) + countUnderConstruction(key);
    }

    public int countUnderConstruction(String key) {
        String k = BuildingUtils.normalizeKey(key);
        int n = 0;
        for (ConstructionProject p : underConstruction) if (p != null && k.equals(p.key)) n++;
        return n;
    }

    public void incrementClickPowerLevel() { clickPowerLevel++; }
    public void incrementAutoIncomeLevel() { autoIncomeLevel++; }
    public void incrementFinanceLevel() { financeLevel++; }
    public void incrementTaxOfficeLevel() { taxOfficeLevel++; }
    public void incrementTradePostLevel() { tradePostLevel++; }
    public void incrementIronMineLevel() { ironMineLevel++; }
    public void incrementCoalMineLevel() { coalMineLevel++; }
    public void incrementOilWellLevel() { oilWellLevel++; }
    public void incrementSawmillLevel() { sawmillLevel++; }
    public void incrementRubberPlantationLevel() { rubberPlantationLevel++; }
    public void incrementAluminumMineLevel() { aluminumMineLevel++; }
    public void incrementUraniumMineLevel() { uraniumMineLevel++; }
    public void incrementCopperMineLevel() { copperMineLevel++; }
    public void incrementSteelMillLevel() { steelMillLevel++; }
    public void incrementOilRefineryLevel() { oilRefineryLevel++; }
    public void incrementMunitionsFactoryLevel() { munitionsFactoryLevel++; }
    public void incrementPartsWorkshopLevel() { partsWorkshopLevel++; }
    public void incrementRailroadLevel() { railroadLevel++; }
    public void incrementUniversityLevel() { universityLevel++; }
    public void incrementLightIndustryLevel() { lightIndustryLevel++; }
    public void incrementElectronicsPlantLevel() { electronicsPlantLevel++; }
    public void incrementAutoPlantLevel() { autoPlantLevel++; }
    public void incrementMechBarracksLevel() { mechBarracksLevel++; }
    public void incrementBarracksLevel() { barracksLevel++; }
    public void incrementWeaponsFactoryLevel() { weaponsFactoryLevel++; }
    public void incrementArtilleryFactoryLevel() { artilleryFactoryLevel++; }
    public void incrementTankFactoryLevel() { tankFactoryLevel++; }
    public void incrementAircraftFactoryLevel() { aircraftFactoryLevel++; }
    public void incrementNavalShipyardLevel() { navalShipyardLevel++; }
    public void incrementNuclearReactorLevel() { nuclearReactorLevel++; }
    public void incrementSpaceCenterLevel() { spaceCenterLevel++; }
    public void incrementFortificationLevel() { fortificationLevel++; }
    public void incrementDiplomatLevel() { diplomatLevel++; }
    public void incrementAiEconomyLevel() { aiEconomyLevel++; }
    public void incrementAiMilitaryLevel() { aiMilitaryLevel++; }

    public int getAiEconomyLevel() { return aiEconomyLevel; }

    /** Buildings bought without a construction job: the abstract upgrades. */
    public static boolean isInstantUpgradeKey(String key) {
        String k = BuildingUtils.normalizeKey(key);
        return "clickpower".equals(k) || "autoincome".equals(k) || "finance".equals(k) || "diplomat".equals(k);
    }

    /** The match's upgrade catalogue. */
    static UpgradeRegistry registry() {
        GameState gs = GameState.current;
        return gs != null ? gs.getUpgradeRegistry() : UpgradeRegistry.createDefaults();
    }

    /** The definition of a building for this country: its own variant, else the catalogue's. */
    public UpgradeRegistry.UpgradeDef resolveUpgradeParams(UpgradeRegistry reg, String key) {
        if (reg == null || key == null) return null;
        String k = BuildingUtils.normalizeKey(key);
        Map<String, UpgradeRegistry.UpgradeDef> own = tag != null ? reg.countryUpgrades.get(tag) : null;
        UpgradeRegistry.UpgradeDef def = own != null ? own.get(k) : null;
        return def != null ? def : reg.upgrades.get(k);
    }

    /** True when the technology that gates this building (if any) is researched. */
    public boolean hasTechForUpgrade(String key) {
        String gate = Technology.getGatingTech(BuildingUtils.normalizeKey(key));
        return gate == null || hasTech(gate);
    }

    /** A building can be bought when it exists, its technology is known and a mine has its deposit. */
    public boolean canBuildUpgrade(String key) {
        if (key == null) return false;
        String k = BuildingUtils.normalizeKey(key);
        if (resolveUpgradeParams(registry(), k) == null) return false;
        if (pausedProductions.contains(k) && !isInstantUpgradeKey(k)) return false;
        return hasTechForUpgrade(k) && !BuildingMath.isDepositMissing(k, this);
    }

    /** Price of the next unit of a building at its effective level. */
    public UpgradeCost getResourceCostForUpgrade(String key) {
        return getResourceCostForUpgrade(key, getEffectiveLevel(key));
    }

    /**
     * Price of a building unit at a level: the base gold cost grown by the building's rate per
     * level, the tier cost multiplier, and each extra resource scaled by level as its cost entry
     * says. Null when the building is unknown.
     */
    public UpgradeCost getResourceCostForUpgrade(String key, int level) {
        UpgradeRegistry.UpgradeDef def = resolveUpgradeParams(registry(), key);
        if (def == null) return null;
        double tierMul = BuildingMath.tierMultiplier(def.buildingTierCostMul, BuildingMath.tierFor(def, level)) * tierOptionMul(key, 0);
        UpgradeCost cost = new UpgradeCost((long) Math.min(1e15, def.baseCost * Math.pow(def.growthRate, level) * tierMul));
        for (Map.Entry<String, UpgradeRegistry.ResourceCost> e : def.customResources.entrySet()) {
            UpgradeRegistry.ResourceCost rc = e.getValue();
            double scale = !rc.scaleWithLevel ? 1.0 : (rc.useLevelPlusOne ? level + 1 : Math.max(1, level)) * rc.levelMultiplier;
            cost.set(e.getKey(), (long) Math.ceil(rc.baseAmount * scale * def.resourceMultiplier * tierMul));
        }
        return cost;
    }

    /** The gold actually charged: finance levels give up to 30% off. */
    public long calculateEffectiveGoldCost(UpgradeCost cost) {
        if (cost == null) return 0L;
        float discount = Math.min(0.3f, Math.max(0, financeLevel - 1) * 0.01f);
        return (long) Math.ceil(cost.amount * (1f - discount));
    }

    /** Pays for a unit (gold and every resource) when all of it is in stock. */
    public boolean executeUpgradePurchase(UpgradeCost cost) {
        if (cost == null) return false;
        long goldCost = calculateEffectiveGoldCost(cost);
        if (gold < goldCost) return false;
        for (Map.Entry<String, Long> e : cost.resources().entrySet()) {
            if (getResourceAmount(e.getKey()) < e.getValue()) return false;
        }
        gold -= goldCost;
        for (Map.Entry<String, Long> e : cost.resources().entrySet()) addResourceAmount(e.getKey(), -e.getValue());
        return true;
    }

    /**
     * Pays for a unit and starts building it: 1 when it is finished at once (no build time), 2
     * when a construction job now runs, 0 when it could not be paid.
     */
    public int startConstruction(String key, UpgradeCost cost) {
        if (!executeUpgradePurchase(cost)) return 0;
        String k = BuildingUtils.normalizeKey(key);
        UpgradeRegistry.UpgradeDef def = resolveUpgradeParams(registry(), k);
        float seconds = def != null ? def.buildSeconds : 0f;
        if (seconds <= 0f || isInstantUpgradeKey(k)) return 1;
        ConstructionProject p = new ConstructionProject();
        p.key = k;
        p.totalDays = Math.max(1, Math.round(seconds * tierOptionMul(k, 2) / GameState.SECONDS_PER_DAY / getProductionSpeedBonus()));
        underConstruction.add(p);
        return 2;
    }

    /** Buys one unit of a building for the AI at its effective level; true when one was bought. */
    public boolean buySpecificUpgrade(String key) {
        if (!canBuildUpgrade(key)) return false;
        String k = BuildingUtils.normalizeKey(key);
        int result = startConstruction(k, getResourceCostForUpgrade(k, getEffectiveLevel(k)));
        if (result == 1) completeBuilding(k);
        return result != 0;
    }

    /**
     * The AI's budget step: buys the cheapest affordable building of its plan, military or
     * economic. False when nothing could be bought.
     */
    public boolean tryBuyUpgrade(boolean military) {
        String[] plan = military
                ? new String[]{"barracks", "weaponsfactory", "munitionsfactory", "artilleryfactory", "tankfactory",
                "aircraftfactory", "navalshipyard", "fortification"}
                : new String[]{"autoincome", "taxoffice", "ironmine", "coalmine", "sawmill", "oilwell", "steelmill",
                "lightindustry", "finance", "railroad", "university", "tradepost", "coppermine", "aluminummine",
                "rubberplantation", "oilrefinery", "partsworkshop", "electronicsplant"};
        String best = null;
        long bestCost = Long.MAX_VALUE;
        for (String k : plan) {
            if (!canBuildUpgrade(k)) continue;
            UpgradeCost cost = getResourceCostForUpgrade(k, getEffectiveLevel(k));
            if (cost == null) continue;
            long c = calculateEffectiveGoldCost(cost);
            if (c < bestCost && c <= gold) {
                best = k;
                bestCost = c;
            }
        }
        return best != null && buySpecificUpgrade(best);
    }

    /**
     * A unit of a building is finished: its level rises (also on the owner's PlayerState), a mine
     * or barracks raises its base income, and the institutions count it.
     */
    public void completeBuilding(String key) {
        String k = BuildingUtils.normalizeKey(key);
        if (levelFieldOf(k) != null) {
            addLevel(this, k, 1);
            GameState gs = GameState.current;
            PlayerState ps = gs != null && name != null ? gs.playerStates.get(name) : null;
            if (ps != null) addLevel(ps, k, 1);
        } else {
            customUpgradeLevels.put(k, getUpgradeLevel(k) + 1);
        }
        switch (k) {
            case "autoincome": baseGoldIncome += 18; break;
            case "ironmine": case "coalmine": case "oilwell": case "sawmill": case "rubberplantation": case "aluminummine":
            case "uraniummine": case "coppermine": recomputeBaseIncomes(); break;
            case "barracks": baseManpowerIncome += 8; break;
            case "weaponsfactory": baseManpowerIncome += 4; break;
            default:
        }
        onBuildingBuilt(k, 1);
        InstitutionRules.applyBuilding(k, this);
    }

    /** New buildings wait unassigned until the player places them in a city. */
    public void onBuildingBuilt(String key, int count) {
        String k = BuildingUtils.normalizeKey(key);
        unassignedBuildings.merge(k, count, Integer::sum);
    }

    public int placedCountInCity(int cityId, String key) {
        HashMap<String, Integer> city = cityBuildings.get(cityId);
        Integer v = city != null ? city.get(BuildingUtils.normalizeKey(key)) : null;
        return v != null ? v : 0;
    }

    public void placeBuildingInCity(int cityId, String key, int count) {
        if (count <= 0) return;
        cityBuildings.computeIfAbsent(cityId, id -> new HashMap<>()).merge(BuildingUtils.normalizeKey(key), count, Integer::sum);
    }

    public void removeBuildingFromCity(int cityId, String key, int count) {
        HashMap<String, Integer> city = cityBuildings.get(cityId);
        if (city == null || count <= 0) return;
        String k = BuildingUtils.normalizeKey(key);
        int left = placedCountInCity(cityId, k) - count;
        if (left > 0) city.put(k, left);
        else city.remove(k);
        if (city.isEmpty()) cityBuildings.remove(cityId);
    }

    /** Building slots used in a city (each placed building takes its definition's slots, at least 1). */
    public long cityUsedSlots(int cityId) {
        HashMap<String, Integer> city = cityBuildings.get(cityId);
        if (city == null) return 0L;
        UpgradeRegistry reg = registry();
        long used = 0L;
        for (Map.Entry<String, Integer> e : city.entrySet()) {
            UpgradeRegistry.UpgradeDef def = resolveUpgradeParams(reg, e.getKey());
            used += (long) Math.max(1, def != null ? def.slots : 1) * e.getValue();
        }
        return used;
    }

    /** Share of buildings placed in cities with three or more kinds of industry: 0..1. */
    public float getCityIndustrialClusterBonus() {
        if (cityBuildings.isEmpty()) return 0f;
        int clustered = 0;
        for (HashMap<String, Integer> city : cityBuildings.values()) if (city.size() >= 3) clustered++;
        return (float) clustered / cityBuildings.size();
    }

    /**
     * One multiplier (0 cost, 1 capacity, 2 build time, 3 output) of the tier options the country
     * chose for a building, multiplied over its tiers; 1 with none chosen.
     */
    public float tierOptionMul(String key, int which) {
        UpgradeRegistry.UpgradeDef def = resolveUpgradeParams(registry(), key);
        if (def == null || def.buildingTierChoices == null) return 1f;
        float mul = 1f;
        for (UpgradeRegistry.TierChoice choice : def.buildingTierChoices) {
            UpgradeRegistry.TierOption o = choice == null ? null
                    : CostCalculator.findOption(choice, tierChoices.get(CostCalculator.tierKey(choice.tier, key)));
            if (o != null) mul *= which == 0 ? o.costMul : which == 1 ? o.capMul : which == 2 ? o.timeMul : o.productionMul;
        }
        return mul;
    }

    /** A processing building's output from its chosen tier options: capacity times output. */
    public float tierOutputMul(String key) {
        return tierOptionMul(key, 1) * tierOptionMul(key, 3);
    }

    /** The tier option still to be chosen for a building, or null. */
    public UpgradeRegistry.TierChoice pendingTierChoice(String key) {
        UpgradeRegistry.UpgradeDef def = resolveUpgradeParams(registry(), key);
        if (def == null || def.buildingTierChoices == null) return null;
        int tier = BuildingMath.tierFor(def, getUpgradeLevel(key));
        for (UpgradeRegistry.TierChoice choice : def.buildingTierChoices) {
            if (choice != null && choice.tier <= tier
                    && !tierChoices.containsKey(CostCalculator.tierKey(choice.tier, BuildingUtils.normalizeKey(key)))) {
                return choice;
            }
        }
        return null;
    }

    /** Fraction of the current production cycle a building has completed (0..1). */
    public float getProductionCycleFill(String key) {
        Float f = rawCarry.get(BuildingUtils.normalizeKey(key));
        return f != null ? Math.max(0f, Math.min(1f, f)) : 0f;
    }

    /** Share of the planned allocation a building really gets, after shortages. */
    public float actualAllocationOf(String key) {
        Integer planned = productionAllocation.get(BuildingUtils.normalizeKey(key));
        float share = planned != null ? planned / 1000f : 0f;
        return inputsStarved(BuildingUtils.normalizeKey(key)) ? share * Math.max(0f, goodsCoverage) : share;
    }

    /** True when any input of a processing building is starved. */
    private boolean inputsStarved(String building) {
        for (Object[] r : RECIPES) {
            if (!r[1].equals(building)) continue;
            for (String in : (String[]) r[3]) if (isResourceStarved(in)) return true;
        }
        return false;
    }

    /** A boosted click speeds up a building's current cycle by a tenth. */
    public void applyClickBoost(String key) {
        String k = BuildingUtils.normalizeKey(key);
        rawCarry.merge(k, 0.1f, Float::sum);
    }

    public List<ProductionStoppage> getProductionStoppages() {
        ArrayList<ProductionStoppage> out = new ArrayList<>();
        for (String paused : pausedProductions) {
            ProductionStoppage s = new ProductionStoppage();
            s.messageKey = "prod_stop_paused";
            s.title = paused;
            s.description = LanguageManager.format("prod_stop_paused", paused);
            s.aliases = new String[]{paused};
            out.add(s);
        }
        if (isOnStrike()) {
            ProductionStoppage s = new ProductionStoppage();
            s.messageKey = "prod_stop_strike";
            s.title = LanguageManager.translate("prod_stop_strike");
            s.description = s.title;
            s.aliases = new String[0];
            out.add(s);
        }
        return out;
    }

    // ==================== relations and influence ====================

    public int getAiRelation(String other) {
        Integer v = other != null ? aiRelations.get(other) : null;
        return v != null ? v : 0;
    }

    public void setAiRelation(String other, int value) {
        if (other != null) aiRelations.put(other, Math.max(-100, Math.min(100, value)));
    }

    public void modifyAiRelation(String other, int delta) {
        setAiRelation(other, getAiRelation(other) + delta);
    }

    /** The relation the player sees with this country follows the AI's view. */
    public void syncPlayerRelation(int value) {
        playerRelation = Math.max(-100, Math.min(100, value));
    }

    public int getInfluence(String other) {
        Integer v = other != null ? influenceMap.get(other) : null;
        return v != null ? v : 0;
    }

    public void setInfluence(String other, int value) {
        if (other != null) influenceMap.put(other, Math.max(0, Math.min(100, value)));
    }

    public void addInfluence(String other, int delta) {
        setInfluence(other, getInfluence(other) + delta);
    }

    /** Diplomatic actions cost more with infamy and less with diplomats. */
    public float getDiplomacyCostMultiplier() {
        return Math.max(0.5f, 1f + infamy / 100f - Math.max(0, diplomatLevel - 1) * 0.02f);
    }

    // ==================== pacts, casus belli, war goals ====================

    public void setNonAggressionPact(String other, int untilDay) {
        if (other != null) nonAggressionPacts.put(other, untilDay);
    }

    public void removeNonAggressionPact(String other) {
        if (other != null) nonAggressionPacts.remove(other);
    }

    public boolean hasNonAggressionPactWith(String other, int day) {
        Integer until = other != null ? nonAggressionPacts.get(other) : null;
        return until != null && until > day;
    }

    /** A pact settles old claims: no casus belli or war goal against the other side remains. */
    public void settleGrievancesWith(int colorKey) {
        casusBelliTargets.remove(colorKey);
        hasCasusBelli = !casusBelliTargets.isEmpty();
        if (warGoalTargetColorKey == colorKey) clearWarGoal();
        if (justificationTargetColorKey == colorKey) cancelJustification();
    }

    public void grantCasusBelliAgainst(int colorKey, int untilDay) {
        casusBelliTargets.put(colorKey, untilDay);
        hasCasusBelli = true;
    }

    public boolean hasCasusBelliAgainst(int colorKey, int day) {
        Integer until = casusBelliTargets.get(colorKey);
        return until != null && until >= day;
    }

    /** A declared war uses up the casus belli it rested on. */
    public void consumeCasusBelliAgainst(int colorKey) {
        casusBelliTargets.remove(colorKey);
        hasCasusBelli = !casusBelliTargets.isEmpty();
    }

    public void setWarGoal(int colorKey, String reason, int claimCells, float claimShare) {
        warGoalTargetColorKey = colorKey;
        warGoalReason = reason;
        warGoalClaimCells = claimCells;
        warGoalClaimShare = claimShare;
    }

    public boolean hasWarGoalAgainst(int colorKey) {
        return colorKey != -1 && warGoalTargetColorKey == colorKey;
    }

    public void clearWarGoal() {
        warGoalTargetColorKey = -1;
        warGoalReason = null;
        warGoalClaimCells = 0;
        warGoalClaimShare = 0f;
    }

    /** Starts justifying a war against a colour key; progress grows daily to 100. */
    public void startJustification(int colorKey, int days) {
        justificationTargetColorKey = colorKey;
        justificationTotalDays = Math.max(1, days);
        justificationDaysPassed = 0;
        justificationProgress = 0;
    }

    /** A multiplayer guest shows its request at once, before the host confirms it. */
    public void predictJustify(int colorKey, int cost) {
        if (colorKey == -1) {
            cancelJustification();
            return;
        }
        if (justificationTargetColorKey != colorKey) startJustification(colorKey, JUSTIFY_DAYS);
        diplomacyPoints = Math.max(0L, diplomacyPoints - cost);
    }

    private static final int JUSTIFY_DAYS = 180;

    public void cancelJustification() {
        justificationTargetColorKey = -1;
        justificationTotalDays = 0;
        justificationDaysPassed = 0;
        justificationProgress = 0;
    }

    /** A finished justification gives a casus belli good for five years. */
    public void finishJustification(int day) {
        if (justificationTargetColorKey != -1) grantCasusBelliAgainst(justificationTargetColorKey, day + 1825);
        cancelJustification();
    }

    // ==================== infamy and coalitions ====================

    public int getInfamy() { return (int) infamy; }

    public void addInfamy(float amount) {
        infamy = Math.max(0f, infamy + amount);
        GameState gs = GameState.current;
        if (amount > 0f && gs != null) lastInfamyGainDay = gs.day;
    }

    /** Infamy fades each month: faster in peace, slower while at war or recently aggressive. */
    public void decayInfamy(int months, boolean atWar) {
        if (months <= 0) return;
        float perMonth = atWar ? 0.5f : 2f;
        infamy = Math.max(0f, infamy - perMonth * months);
    }

    /** How strongly others feel threatened: infamy over the 25 at which coalitions form. */
    public float getInfamyPressure() {
        return infamy / 25f;
    }

    public boolean isInCoalition() { return coalitionAgainst != null; }

    public void joinCoalitionAgainst(String target, int day) {
        coalitionAgainst = target;
        coalitionJoinedDay = day;
        lastCoalitionDay = day;
    }

    public void clearCoalition() {
        coalitionAgainst = null;
    }

    // ==================== alliances, puppets, integration ====================

    public boolean isAlly() { return isAlly; }

    public void setAlly(boolean ally) {
        isAlly = ally;
        if (!ally) allyOfCountryName = null;
    }

    public String getAllyOfCountryName() { return allyOfCountryName; }

    public void setAllyOfCountryName(String leader) { allyOfCountryName = leader; }

    /** The bloc's leader: the country this one is allied under, or itself when it leads. */
    public String getAllianceLeaderName() {
        if (!isAlly) return null;
        return allyOfCountryName != null ? allyOfCountryName : name;
    }

    public boolean isInSameAlliance(String other, Map<String, CountryState> countries) {
        if (other == null || countries == null || !isAlly) return false;
        CountryState o = countries.get(other);
        return o != null && o != this && o.isAlly && getAllianceLeaderName().equals(o.getAllianceLeaderName());
    }

    public boolean isAllianceMandatoryWar() { return allianceMandatoryWar; }

    public void setAllianceMandatoryWar(boolean mandatory) { allianceMandatoryWar = mandatory; }

    public int getAllianceSubsidiesPercent() { return allianceSubsidiesPercent; }

    public void setAllianceSubsidiesPercent(int percent) { allianceSubsidiesPercent = Math.max(-100, Math.min(100, percent)); }

    public boolean isPuppet() { return isPuppet; }

    public String getPuppetMasterName() { return isPuppet ? puppetMasterName : null; }

    public void setPuppet(boolean puppet, String master) {
        isPuppet = puppet;
        puppetMasterName = puppet ? master : null;
        if (!puppet) {
            goldTributePercent = 0;
            resourceTributePercent = 0;
        }
    }

    public float getLibertyDesire() { return libertyDesire; }

    public void setLibertyDesire(float value) { libertyDesire = Math.max(0f, Math.min(100f, value)); }

    public void setGoldTributePercent(int percent) { goldTributePercent = percent; }

    public void setResourceTributePercent(int percent) { resourceTributePercent = percent; }

    public String getIntegrationMasterName() { return integrationMasterName; }

    public void setIntegrationMasterName(String master) { integrationMasterName = master; }

    public float getIntegrationProgress() { return integrationProgress; }

    public void setIntegrationProgress(float progress) { integrationProgress = Math.max(0f, Math.min(100f, progress)); }

    public int getIntegrationLevel() { return WarBalance.integrationStage(integrationProgress); }

    public void resetIntegration() {
        integrationMasterName = null;
        integrationProgress = 0f;
    }

    // ==================== market access and gifts ====================

    public void grantMarketAccess(String other) {
        if (other != null) marketAccessGrantedTo.add(other);
    }

    public void revokeMarketAccess(String other) {
        if (other != null) marketAccessGrantedTo.remove(other);
    }

    public boolean hasMarketAccessTo(String other) {
        return other != null && marketAccessGrantedTo.contains(other);
    }

    /** Days left before another gift to the same country is welcome (a gift a month). */
    public int giftCooldownRemaining(String other, int day) {
        Integer last = other != null ? lastGiftDay.get(other) : null;
        return last == null ? 0 : Math.max(0, last + 30 - day);
    }

    // ==================== agreements ====================

    /** A signed agreement, as the agreement history lists it. */
    public static class AgreementRecord {
        public String kind;
        public String counterpartyName;
        public String subject;
        public long amount;
        public long amount2;
        public int term;
        public int day;
        public long treatyId;
    }

    /** Records an agreement on this side; the history keeps the latest 64. */
    public void recordAgreement(GameState state, String kind, String counterparty, String subject,
                                long amount, long amount2, int term, long treatyId) {
        AgreementRecord r = new AgreementRecord();
        r.kind = kind;
        r.counterpartyName = counterparty;
        r.subject = subject;
        r.amount = amount;
        r.amount2 = amount2;
        r.term = term;
        r.day = state != null ? state.day : 0;
        r.treatyId = treatyId;
        agreementHistory.add(r);
        while (agreementHistory.size() > 64) agreementHistory.remove(0);
    }

    /** Orders reparation entries by amount owed, largest first, then by name. */
    public static int compareReparationEntries(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
        int c = Long.compare(b.getValue(), a.getValue());
        return c != 0 ? c : a.getKey().compareTo(b.getKey());
    }

    /** Land leases change the map, so views of leased land rebuild when this counter moves. */
    public static volatile int leaseListVersion;

    public static void bumpLeaseListVersion() { leaseListVersion++; }

    // ==================== population and army ====================

    /** People living in the country's land: 1200 a map cell, grown by the living standard. */
    public long getTotalPopulation() {
        return (long) (territorySize * 1200f * (0.75f + livingStandard / 200f));
    }

    /** People under arms, weighted by the crews each unit needs. */
    public double getConscriptedCount() {
        return infantry + artillery * 10.0 + tanks * 5.0 + aircraft * 3.0 + ships * 200.0;
    }

    /** Working population: everyone not conscripted, two in three of working age. */
    public float getWorkersCount() {
        return (float) Math.max(0.0, (getTotalPopulation() - getConscriptedCount()) * 0.66);
    }

    /** Army strength: every unit weighted by what it is worth in battle. */
    public int calculateTotalStrength() {
        long s = infantry + artillery * 10L + tanks * 5L + aircraft * 2L + ships * 200L + nuclearWeapons * 1000L;
        return (int) Math.min(Integer.MAX_VALUE, s);
    }

    /** Strength plus what the manpower pool and the factories could still field. */
    public float calculatePotentialStrength() {
        float factories = barracksLevel * 300f + artilleryFactoryLevel * 150f + tankFactoryLevel * 200f
                + aircraftFactoryLevel * 150f + navalShipyardLevel * 400f;
        return calculateTotalStrength() + manpower * 0.5f + factories * getEconomyMultiplier();
    }

    /** Crews available for the units: conscripted share of the population over the crews needed. */
    public float militaryEfficiencyFor(long inf, long art, long tnk, long air, float conscription) {
        double needed = inf + art * 10.0 + tnk * 5.0 + air * 3.0;
        if (needed <= 0.0) return 1f;
        double available = conscription / 100.0 * getTotalPopulation() + manpower;
        return (float) Math.max(0.2, Math.min(1.5, available / needed));
    }

    public float getMilitaryEfficiency() {
        return militaryEfficiencyFor(infantry, artillery, tanks, aircraft, actualConscription);
    }

    public static float crewAvailabilityAt(float efficiency) {
        return Math.max(0f, Math.min(1f, efficiency));
    }

    /** Output of the war industry at a military spending percent: 50% is the norm. */
    public static float militarySpendingProductionMulAt(float spending) {
        return Math.max(0f, spending) / 50f;
    }

    /** Quality of the troops at a military spending percent: 0.5 at none, 1.0 at 100%. */
    public static float militaryQualityAt(float spending) {
        return 0.5f + Math.max(0f, Math.min(100f, spending)) / 200f;
    }

    /**
     * Daily output of the war industry (infantry, artillery, tanks, aircraft) and, in slot 4, the
     * manpower those units need.
     */
    public float[] militaryOutputPerDay(float production, float economyFactor) {
        float f = production * economyFactor;
        float inf = barracksLevel * 20f * f + mechBarracksLevel * 10f * f;
        float art = artilleryFactoryLevel * 0.6f * f;
        float tnk = tankFactoryLevel * 0.3f * f;
        float air = aircraftFactoryLevel * 0.2f * f;
        return new float[]{inf, art, tnk, air, inf + art * 10f + tnk * 5f + air * 3f};
    }

    /** Attack power of an army, weighted as the comparison panels weigh units. */
    public float combatPowerMultiplierFor(float inf, float art, float tnk, float air, float efficiency) {
        float doctrine = 1f + InstitutionRules.getTrackXp(0, this) / 20000f + techEffect(TechEffects.EffectType.ATTACK);
        return (inf * 1.2f + art * 12f + tnk * 6f + air * 2.4f) / 1000f * efficiency * doctrine;
    }

    public float getCombatPowerMultiplier() {
        return combatPowerMultiplierFor(infantry + deployedInfantry, artillery + deployedArtillery,
                tanks + deployedTanks, aircraft, getMilitaryEfficiency());
    }

    /** Defensive resistance: forts, troop quality, crews and the army's weight. */
    public float defenseResistanceFor(float inf, float art, float tnk, float air, float efficiency, float quality) {
        float weight = (inf + art * 10f + tnk * 5f + air * 2f) / 1000f;
        return (1f + fortificationLevel * 0.05f + techEffect(TechEffects.EffectType.DEFENSE)) * quality * efficiency * (1f + (float) Math.log1p(weight));
    }

    public float getDefenseResistance() {
        return defenseResistanceFor(infantry, artillery, tanks, aircraft, getMilitaryEfficiency(),
                militaryQualityAt(actualMilitarySpending));
    }

    public double getIntendedMilitarySpending() { return targetMilitarySpending; }

    public float getWarExhaustion() { return warExhaustion; }

    public float getNuclearDevastation() { return nuclearDevastation; }

    // ==================== budget ====================

    /** Daily army upkeep at a military spending percent and war exhaustion. */
    public int armyMaintenanceCostAt(int spending, float exhaustion) {
        double units = infantry * 0.05 + artillery * 0.5 + tanks * 1.0 + aircraft * 2.0 + ships * 20.0 + nuclearWeapons * 50.0;
        return (int) Math.min(Integer.MAX_VALUE, units * (0.5 + spending / 100.0) * (1.0 + exhaustion)
                / (1f + techEffect(TechEffects.EffectType.ARMY_UPKEEP)));
    }

    /** Monthly army upkeep at the current settings. */
    public long getArmyMaintenanceCost() {
        return 30L * armyMaintenanceCostAt(Math.round(actualMilitarySpending), warExhaustion);
    }

    /** Daily cost of social security at a percent of the budget scale. */
    public int socialSecurityCostAt(int percent) {
        return (int) (getTotalPopulation() / 1000L * percent / 50L);
    }

    /** Daily cost of science funding at a percent. */
    public int scienceCostAt(int percent) {
        return (int) (getTotalPopulation() / 1000L * percent / 60L + universityLevel * percent / 5L);
    }

    /** Daily cost of governing the land: grows with territory, shrinks with bureaucracy. */
    public int managementCost() {
        float bureaucracy = 1f - Math.min(0.5f, InstitutionRules.getTrackXp(2, this) / 20000f);
        return (int) (territorySize / 20f * bureaucracy / (1f + techEffect(TechEffects.EffectType.MGMT_COST)));
    }

    /** This day's budget by article, as the city card and the budget menu show it. */
    public BudgetState getBudget() {
        BudgetState b = new BudgetState();
        float economy = getEconomyMultiplier();
        put(b, BudgetState.Article.TAX_BASE, (baseGoldIncome + cityIncomeBonus + autoIncomeLevel * 6L) * getTaxMultiplier() * economy);
        put(b, BudgetState.Article.TAX_WORKERS, getWorkersCount() / 1000f * actualTaxation * 0.05f * economy);
        put(b, BudgetState.Article.TRADE_EXPORT, tradeGoldIncome);
        GameState gs = GameState.current;
        if (gs != null) {
            long tribute = 0L;
            for (CountryState other : gs.countries.values()) {
                if (other != this && other.isPuppet && name != null && name.equals(other.puppetMasterName)) {
                    tribute += Math.max(0L, other.lastGrossGold) * Math.max(0, other.goldTributePercent) / 100L;
                }
            }
            put(b, BudgetState.Article.TRIBUTE_IN, tribute);
        }
        long lending = 0L;
        for (Loan l : loansGiven) if (l.daysLeft > 0) lending += l.dailyRepayment;
        put(b, BudgetState.Article.LENDING_IN, lending);
        put(b, BudgetState.Article.MGMT, managementCost());
        put(b, BudgetState.Article.ARMY, armyMaintenanceCostAt(Math.round(actualMilitarySpending), warExhaustion));
        long grossIn = b.total(true);
        if (isPuppet) put(b, BudgetState.Article.TRIBUTE_OUT, grossIn * Math.max(0, goldTributePercent) / 100f);
        if (reparationsDebtRemaining > 0L) {
            put(b, BudgetState.Article.REPARATIONS_OUT, Math.min(reparationsDebtRemaining, Math.max(1L, grossIn / 10L)));
        }
        long debt = marketDebt > 0 ? marketDailyPayment : 0;
        for (Loan l : loansTaken) if (l.daysLeft > 0) debt += l.dailyRepayment;
        put(b, BudgetState.Article.DEBT_SERVICE, debt);
        int social = socialSecurityCostAt(Math.round(actualSocialSecurity));
        put(b, BudgetState.Article.SOCIAL_WAGES, SocialBudget.getCategoryAmount(social, socialShares, SocialBudget.SocialSpendingType.WAGES));
        put(b, BudgetState.Article.SOCIAL_BENEFITS, SocialBudget.getCategoryAmount(social, socialShares, SocialBudget.SocialSpendingType.BENEFITS));
        put(b, BudgetState.Article.SOCIAL_PENSIONS, SocialBudget.getCategoryAmount(social, socialShares, SocialBudget.SocialSpendingType.PENSIONS));
        put(b, BudgetState.Article.SCIENCE, scienceCostAt(Math.round(actualScienceFunding)));
        put(b, BudgetState.Article.EPIDEMIC, hasEpidemic ? epidemicDailyGoldDrain : 0L);
        b.balance = b.total(true) - b.total(false);
        return b;
    }

    private static void put(BudgetState b, BudgetState.Article a, double amount) {
        b.amounts[a.ordinal()] = Math.max(0L, Math.round(amount));
    }

    // ==================== society ====================

    /**
     * Happiness (0..1) the population would have at these tax, conscription and social security
     * percents, given the war, the living standard and the government's tolerances.
     */
    public float projectHappiness01(float tax, float conscription, float social) {
        float h = 0.5f + (social - 25f) / 100f
                - Math.max(0f, tax - taxToleranceAt(social)) / 80f
                - Math.max(0f, conscription - getDraftTolerance()) / 60f
                - warExhaustion * 0.3f + (livingStandard - 50f) / 200f;
        return Math.max(0f, Math.min(1f, h));
    }

    public float projectHappiness01(int tax, int conscription, int social) {
        return projectHappiness01((float) tax, (float) conscription, (float) social);
    }

    public int getHappinessPercent() {
        return Math.round(projectHappiness01(actualTaxation, actualConscription, actualSocialSecurity) * 100f);
    }

    /** The tax people accept without grievance at a social security percent. */
    public float taxToleranceAt(float social) {
        float base = taxHabit >= 0f ? taxHabit : (currentForm != null ? currentForm.maxTaxes * 0.6f : 30f);
        return base + social * 0.2f;
    }

    public float getTaxTolerance() { return taxToleranceAt(actualSocialSecurity); }

    /** Workers' tolerance follows the social security they actually receive. */
    public float getWorkTaxTolerance() { return taxToleranceAt(effectiveSocialSecurity); }

    /** The conscription people accept without grievance. */
    public int getDraftTolerance() {
        return Math.round(draftHabit >= 0f ? draftHabit : (currentForm != null ? currentForm.maxConscription * 0.5f : 10f));
    }

    /** The tax people are used to, or the current one before a habit formed. */
    public float taxHabitOrLive() { return taxHabit >= 0f ? taxHabit : actualTaxation; }

    /** Daily unrest from war exhaustion. */
    public static float exhaustionUnrestPerDay(float exhaustion) {
        return Math.max(0f, exhaustion) * 0.02f;
    }

    /** Workers produce more when content and educated. */
    public float getWorkerEfficiency() {
        return (0.5f + projectHappiness01(actualTaxation, actualConscription, actualSocialSecurity) * 0.5f
                + universityLevel * 0.01f) * (1f + techEffect(TechEffects.EffectType.WORKER_EFF));
    }

    /** The technologies' effects (TechEffects), summed from lastResearchedTechsSize on as research grows. */
    private transient float[] techEffects;

    /** What the researched technologies add up to for the effect: a fraction (0.05 is 5%). */
    public float techEffect(TechEffects.EffectType effect) {
        if (researchedTechs == null) return 0f;
        if (techEffects == null || lastResearchedTechsSize < 0 || lastResearchedTechsSize > researchedTechs.size()) {
            techEffects = new float[TechEffects.effectTypeCount];
            lastResearchedTechsSize = 0;
        }
        if (lastResearchedTechsSize < researchedTechs.size()) {
            TechEffects.accumulateEffects(techEffects, researchedTechs, lastResearchedTechsSize);
            lastResearchedTechsSize = researchedTechs.size();
        }
        return techEffects[effect.ordinal()];
    }

    /** The highest unrest of any conquered region not yet integrated. */
    public float getMaxNationalUnrest() {
        float max = 0f;
        for (ConqueredRegion r : landIntegrations) if (r != null) max = Math.max(max, r.unrest);
        return max;
    }

    public float getLivingStandardTrend(int days) {
        int back = Math.max(1, days);
        int n = livingStandardHistory.size;
        if (n == 0) return 0f;
        int then = livingStandardHistory.items[Math.max(0, n - 1 - back)];
        return livingStandard - then;
    }

    /** Consumer goods the population wants a day. */
    public float goodsDemandPerDay() {
        return getTotalPopulation() / 10000f * (livingStandard / 50f);
    }

    public boolean isOnStrike() { return strikeDaysLeft > 0f; }

    /** What would cure a shortage of consumer goods. */
    public GoodsSupply.Fix goodsFix() { return GoodsSupply.of(this); }

    /** Whether any casus belli is held. */
    public boolean hasCasusBelli() { return !casusBelliTargets.isEmpty(); }

    /** Starts a strike in the country under a colour key (debug command). */
    public static void triggerStrikeCard(int colorKey) {
        CountryState c = byColorKey(colorKey);
        if (c == null) return;
        c.strikeRisk = 1f;
        c.strikeDaysLeft = Math.max(c.strikeDaysLeft, 14f);
        app.ui.NoticeBuilder.addUnrestNotice(c.getName(), c.getLocalizedName(), c.strikeRisk, true);
    }

    /** Raises public pressure to protest level in the country under a colour key (debug command). */
    public static void triggerProtestCard(int colorKey) {
        CountryState c = byColorKey(colorKey);
        if (c == null) return;
        c.publicPressure = Math.max(c.publicPressure, 1f);
        c.publicPressureCause = 1;
        app.ui.NoticeBuilder.addUnrestNotice(c.getName(), c.getLocalizedName(), c.publicPressure, false);
    }

    /** Posts the unrest card of the country under a colour key; flag marks it as a warning. */
    public static void postCrisisCard2(int colorKey, boolean warning) {
        CountryState c = byColorKey(colorKey);
        if (c == null) return;
        app.ui.NoticeBuilder.addUnrestNotice(c.getName(), c.getLocalizedName(),
                Math.max(c.getMaxNationalUnrest(), c.revolutionRisk), warning);
    }

    static CountryState byColorKey(int colorKey) {
        GameState gs = GameState.current;
        if (gs == null || gs.warManager == null) return null;
        app.editor.NationInfo nation = gs.warManager.getPlayerByColor(colorKey);
        return nation != null ? gs.countries.get(nation.name) : null;
    }

    // ==================== market loans ====================

    public float getMarketInterestRate() {
        // a daily rate (the loan charges rate x days): 5% a year at a rating of 1
        return (0.05f / Math.max(0.2f, creditRating) + marketMissedPayments * 0.01f) / 365f;
    }

    /** The market lends up to two months of gross income, scaled by the credit rating. */
    public long getMaxMarketLoan() {
        return Math.max(0L, (long) (Math.max(0L, lastGrossGold) * 60L * creditRating) - marketDebt);
    }

    public void updateCreditRating() {
        float load = marketDebt / (float) (Math.max(1L, lastGrossGold) * 120L);
        creditRating = Math.max(0.2f, Math.min(1.5f, 1.2f - load - marketMissedPayments * 0.1f));
    }

    // ==================== conquered land ====================

    /** Land taken from another nation that is not yet integrated. */
    public static class ConqueredRegion {
        public int homelandKey;
        public String homelandName;
        public float cells;
        public float paidCells;
        public float integratedCells;
        public float unrest;
        public float assimilated;
        public boolean assimilationActive;
        public int assimilationDays;

        /** Assimilation needs the land fully integrated and calm. */
        public int hops;
        public float pendingCells;

        public boolean isComplete() { return integratedCells >= cells; }

        public float progress01() { return cells <= 0f ? 1f : integratedCells / cells; }

        public boolean canAssimilate() {
            return !assimilationActive && integratedCells >= cells && unrest < 0.5f;
        }
    }

    /** Integration paid for and running: its painted cells are done over the following days. */
    public static class IntegrationJob {
        public int homelandKey;
        public String homelandName;
        public int[] runs;
        public float cells;
        public float doneCells;
        public long paidGold;
        public int startDay;
    }

    public ConqueredRegion getLandIntegration(int homelandKey) {
        for (ConqueredRegion r : landIntegrations) if (r != null && r.homelandKey == homelandKey) return r;
        return null;
    }

    /** Cells of a region not yet paid for. */
    public static float unpaidCells(ConqueredRegion region) {
        return region == null ? 0f : Math.max(0f, region.cells - region.paidCells);
    }

    public float getUnpaidIntegrationCells() {
        float n = 0f;
        for (ConqueredRegion r : landIntegrations) n += unpaidCells(r);
        return n;
    }

    /** Share of the country's land still unintegrated. */
    public float getUnintegratedShare() {
        if (territorySize <= 0f) return 0f;
        float n = 0f;
        for (ConqueredRegion r : landIntegrations) if (r != null) n += Math.max(0f, r.cells - r.integratedCells);
        return Math.min(1f, n / territorySize);
    }

    public boolean hasUnstartedLandIntegration() {
        for (ConqueredRegion r : landIntegrations) if (unpaidCells(r) > 0f) return true;
        return false;
    }

    /** Gold to integrate a number of cells of a homeland: dearer with unrest and big empires. */
    public long integrationCostFor(float cells, int homelandKey) {
        ConqueredRegion r = getLandIntegration(homelandKey);
        float unrest = r != null ? r.unrest : 0f;
        double perCell = 40.0 * (1.0 + unrest) * (1.0 + territorySize / 50000.0) / Math.max(0.25f, WarBalance.scaleSquared());
        return (long) Math.ceil(Math.max(0f, cells) * perCell);
    }

    public long integrationCostFor(int cells, int homelandKey) {
        return integrationCostFor((float) cells, homelandKey);
    }

    /** Cells of a homeland a budget pays for, at most the debt size. */
    public int integrationCellsAffordable(long budget, float debtSize, int homelandKey) {
        long perCell = Math.max(1L, integrationCostFor(1f, homelandKey));
        return (int) Math.max(0L, Math.min((long) Math.floor(debtSize), budget / perCell));
    }

    /** The AI pays for cells of a homeland (0 = all unpaid) and starts their integration. */
    public void startLandIntegration(int homelandKey, int cells) {
        GameState gs = GameState.current;
        ConqueredRegion r = getLandIntegration(homelandKey);
        if (gs == null || r == null) return;
        float want = cells > 0 ? Math.min(cells, unpaidCells(r)) : unpaidCells(r);
        if (want <= 0f) return;
        long cost = integrationCostFor(want, homelandKey);
        if (!spendGold(cost)) return;
        IntegrationJob job = new IntegrationJob();
        job.homelandKey = homelandKey;
        job.homelandName = r.homelandName;
        job.cells = want;
        job.paidGold = cost;
        job.startDay = gs.day;
        r.paidCells += want;
        integrationJobs.add(job);
    }

    /** Share of the land that is developed: integrated and living well. */
    public float getLandDevelopment01() {
        return Math.max(0f, Math.min(1f, (1f - getUnintegratedShare()) * livingStandard / 100f));
    }

    public float getDevelopment01() { return getLandDevelopment01(); }

    /** Natural richness of the land: raw incomes per hundred cells, 1.0 at five units. */
    public float getNaturalLandQuality() {
        if (territorySize <= 0f) return 0f;
        float raw = baseIronIncome + baseCoalIncome + baseOilIncome + baseTimberIncome + baseRubberIncome
                + baseAluminumIncome + baseUraniumIncome + baseCopperIncome;
        return Math.min(1f, raw / (territorySize / 100f) / 5f);
    }

    /** What the land could yield if fully developed. */
    public float getLandPotentialQuality() {
        return Math.min(1f, getNaturalLandQuality() + railroadLevel * 0.01f + techEffect(TechEffects.EffectType.LAND_QUALITY));
    }

    public float getEffectiveLandQuality() {
        return getLandPotentialQuality() * getLandDevelopment01();
    }

    // ==================== epidemics ====================

    public float getCureProgress() { return cureProgress; }

    /** Cure speed from the money, diplomacy and quarantine put into the treatment. */
    /**
     * The cure's speed-up from the economy treatment (0 to 1): its level while the gold it costs
     * is paid. The cure runs 1 + 5x this fast (the treatment panel's acceleration).
     */
    public float getEffectiveCureSpeedMultiplier() {
        float economy = Math.max(0f, Math.min(1f, epidemicCureEconomy));
        return epidemicTreatmentShort ? 0f : economy;
    }

    /** Days the epidemic lasts untreated, gold and people it has cost so far. */
    public int epidemicTotalDays;
    public long epidemicGoldLost;
    /** The economy treatment's gold ran short on the last day (it then does not speed the cure). */
    public boolean epidemicTreatmentShort;

    /** An outbreak: severity (about 0.05 to 0.2) sets the deaths and the gold it drains. */
    public void startEpidemic(float severity, int days) {
        hasEpidemic = true;
        epidemicSeverity = severity;
        epidemicTicksLeft = epidemicTotalDays = Math.max(1, days);
        cureProgress = 0f;
        epidemicGoldLost = 0L;
        currentManpowerDrained = 0L;
        // at most a tenth of the severity's share of the people dies, spread over the untreated days
        maxManpowerDrained = (long) (Math.max(10000L, getTotalPopulation()) * severity * 0.1f);
        epidemicTreatmentShort = false;
    }

    /**
     * A day of the epidemic, as the treatment panel describes it: the economy treatment costs
     * population x 0.005 x its level in gold a day and speeds the cure 1 + 5x; diplomacy costs
     * population x 0.000005 x its level (at least 1) a day and protects (fewer deaths); quarantine
     * cuts income by 60% x its level and halves deaths at full level, raising unrest. Deaths run
     * up to maxManpowerDrained over the untreated days. Untreated the epidemic runs its days out;
     * the cure's progress goes from 0 to 1.
     */
    private void epidemicTick(GameState gs, int days) {
        long population = Math.max(10000L, getTotalPopulation());
        float economy = Math.max(0f, Math.min(1f, epidemicCureEconomy));
        float diplomacy = Math.max(0f, Math.min(1f, epidemicCureDiplomacy));
        float quarantine = Math.max(0f, Math.min(1f, epidemicCureQuarantine));
        long goldNeed = (long) (population * 0.005 * economy) * days;
        epidemicTreatmentShort = goldNeed > 0 && gold < goldNeed;
        if (goldNeed > 0 && !epidemicTreatmentShort) gold -= goldNeed;
        long dipNeed = diplomacy > 0f ? Math.max(1L, Math.round(population * 0.000005 * diplomacy)) * days : 0L;
        boolean protectedNow = dipNeed > 0 && diplomacyPoints >= dipNeed;
        if (protectedNow) diplomacyPoints -= dipNeed;
        float deathShare = epidemicSeverity * (protectedNow ? 1f - 0.5f * diplomacy : 1f) * (1f - 0.5f * quarantine);
        long deaths = Math.min(Math.max(0L, maxManpowerDrained - currentManpowerDrained),
                (long) (maxManpowerDrained * (deathShare / Math.max(1e-6f, epidemicSeverity)) * days / Math.max(1, epidemicTotalDays)));
        currentManpowerDrained += deaths;
        manpower = Math.max(0L, manpower - deaths);
        // quarantine cuts the income the panel takes: the balance before the epidemic's drain
        long income = Math.max(0L, lastNetGoldIncome + epidemicDailyGoldDrain);
        epidemicDailyGoldDrain = (long) (population / 5000f * epidemicSeverity)
                + (long) (income * 0.6f * quarantine);
        epidemicGoldLost += epidemicDailyGoldDrain * days + (epidemicTreatmentShort ? 0L : goldNeed);
        publicPressure = Math.min(1f, publicPressure + 0.005f * quarantine * days);
        float acceleration = 1f + getEffectiveCureSpeedMultiplier() * 5f;
        cureProgress = Math.min(1f, cureProgress + acceleration * days / Math.max(1, epidemicTotalDays));
        epidemicTicksLeft = (int) Math.ceil((1f - cureProgress) * epidemicTotalDays / acceleration);
        if (cureProgress >= 1f || epidemicTicksLeft <= 0) {
            hasEpidemic = false;
            epidemicTicksLeft = 0;
            cureProgress = 0f;
            if (gs != null && this == gs.playerCountry) gs.onPlayerEpidemicEnded(this);
            epidemicSeverity = 0f;
        }
    }

    // ==================== autoclickers ====================

    public float getAutoclickerSpeedModifier() {
        return 1f + autoclickerEcoTempoLevel * 0.05f;
    }

    /** Level of one autoclicker upgrade: mode 0 economy, 1 diplomacy, 2 military; track 0 cooldown, 1 duration, 2 tempo. */
    public int getAutoclickerUpgradeLevel(int mode, int track) {
        switch (mode * 3 + track) {
            case 0: return autoclickerEcoCooldownLevel;
            case 1: return autoclickerEcoDurationLevel;
            case 2: return autoclickerEcoTempoLevel;
            case 3: return autoclickerDiploCooldownLevel;
            case 4: return autoclickerDiploDurationLevel;
            case 5: return autoclickerDiploTempoLevel;
            case 6: return autoclickerMilCooldownLevel;
            case 7: return autoclickerMilDurationLevel;
            case 8: return autoclickerMilTempoLevel;
            default: return 0;
        }
    }

    public void setAutoclickerUpgradeLevel(int mode, int track, int level) {
        switch (mode * 3 + track) {
            case 0: autoclickerEcoCooldownLevel = level; break;
            case 1: autoclickerEcoDurationLevel = level; break;
            case 2: autoclickerEcoTempoLevel = level; break;
            case 3: autoclickerDiploCooldownLevel = level; break;
            case 4: autoclickerDiploDurationLevel = level; break;
            case 5: autoclickerDiploTempoLevel = level; break;
            case 6: autoclickerMilCooldownLevel = level; break;
            case 7: autoclickerMilDurationLevel = level; break;
            case 8: autoclickerMilTempoLevel = level; break;
            default:
        }
    }

    // ==================== government support ====================

    public float getSupportForm(GovernmentForm form) {
        if (form == null) return 0f;
        Float v = supportForms.get(form.name());
        return v != null ? v : 0f;
    }

    public void setSupportForm(GovernmentForm form, float percent) {
        if (form != null) supportForms.put(form.name(), Math.max(0f, percent));
        updateRegimeSupport();
    }

    /** A country without support figures backs its current form fully. */
    public void initSupportFormsIfNeeded() {
        if (!supportForms.isEmpty()) return;
        GovernmentForm form = currentForm != null ? currentForm : GovernmentForm.getDefault();
        if (form != null) supportForms.put(form.name(), 100f);
        updateRegimeSupport();
    }

    /** Scales the support of every form so that they add up to 100. */
    public void normalizeSupportForms() {
        float total = 0f;
        for (Float v : supportForms.values()) total += v != null ? v : 0f;
        if (total <= 0f) {
            supportForms.clear();
            initSupportFormsIfNeeded();
            return;
        }
        for (Map.Entry<String, Float> e : supportForms.entrySet()) {
            e.setValue(e.getValue() != null ? e.getValue() * 100f / total : 0f);
        }
        updateRegimeSupport();
    }

    /** The four regime totals follow the support of their forms. */
    private void updateRegimeSupport() {
        supportDemocracy = supportAuthoritarianism = supportCommunism = supportTotalitarianism = 0f;
        for (Map.Entry<String, Float> e : supportForms.entrySet()) {
            GovernmentForm f = GovernmentForm.valueOf(e.getKey());
            if (f == null || f.regime == null || e.getValue() == null) continue;
            switch (f.regime) {
                case DEMOCRACY: supportDemocracy += e.getValue(); break;
                case AUTHORITARIANISM: supportAuthoritarianism += e.getValue(); break;
                case COMMUNISM: supportCommunism += e.getValue(); break;
                default: supportTotalitarianism += e.getValue();
            }
        }
    }

    /** A new country starts under a form with full support for it and no course set. */
    public void setStartingGovernmentForm(GovernmentForm form) {
        currentForm = form;
        targetCourse = null;
        supportForms.clear();
        if (form != null) supportForms.put(form.name(), 100f);
        updateRegimeSupport();
    }

    // ==================== research ====================

    public boolean hasTech(String id) {
        return id != null && researchedTechs.contains(id);
    }

    public boolean isTechQueued(String id) {
        return id != null && researchQueue.contains(id);
    }

    /** Marks a technology researched (sandbox) and drops it from the queue. */
    public void applyTechUpgrade(String id) {
        if (id == null || hasTech(id)) return;
        researchedTechs.add(id);
        researchQueue.remove(id);
    }

    // ==================== production ====================

    /** The raw resources and what each processing building makes from what, per level a day. */
    private static final Object[][] RECIPES = {
            {"steel", "steelmill", 2f, new String[]{"iron", "coal"}, new float[]{2f, 1f}},
            {"fuel", "oilrefinery", 2f, new String[]{"oil"}, new float[]{2f}},
            {"ammo", "munitionsfactory", 3f, new String[]{"steel"}, new float[]{1f}},
            {"mechparts", "partsworkshop", 1f, new String[]{"steel", "aluminum"}, new float[]{1f, 1f}},
            {"consumergoods", "lightindustry", 3f, new String[]{"timber", "oil"}, new float[]{1f, 1f}},
            {"electronics", "electronicsplant", 1f, new String[]{"copper", "rubber"}, new float[]{1f, 1f}},
            {"trucks", "autoplant", 0.5f, new String[]{"steel", "mechparts"}, new float[]{1f, 1f}}};

    /** True for a building that turns resources into goods (its production can be paused). */
    public static boolean isProcessingBuilding(String key) {
        String k = BuildingUtils.normalizeKey(key);
        for (Object[] r : RECIPES) if (r[1].equals(k)) return true;
        return false;
    }

    /** Daily production of a resource at the current levels (raw or processed). */
    public long getResourceProduction(String key) {
        String k = resourceKey(key);
        if (isRawMaterial(k)) return Math.round(baseIncomeOf(k) * getProductionSpeedBonus());
        for (Object[] r : RECIPES) {
            if (r[0].equals(k)) {
                if (pausedProductions.contains(r[1])) return 0L;
                return Math.round(allocatedOutput(r) * getProductionSpeedBonus());
            }
        }
        return 0L;
    }

    public long getEstimatedResourceProduction(String key) { return getResourceProduction(key); }

    /**
     * A recipe's daily output before the speed bonus: its buildings' capacity, cut to what their
     * allocation share (permille) of each input the group of buildings using it needs makes; a
     * building without a share keeps its capacity.
     */
    private float allocatedOutput(Object[] r) {
        String building = (String) r[1];
        float out = getUpgradeLevel(building) * (Float) r[2] * tierOutputMul(building);
        Integer share = productionAllocation.get(building);
        if (share == null) return out;
        String[] in = (String[]) r[3];
        float[] amount = (float[]) r[4];
        for (int i = 0; i < in.length; i++) {
            float group = 0f;
            for (Object[] o : RECIPES) {
                String[] oin = (String[]) o[3];
                for (int j = 0; j < oin.length; j++) {
                    if (oin[j].equals(in[i]) && !pausedProductions.contains(o[1])) {
                        group += getUpgradeLevel((String) o[1]) * (Float) o[2] * tierOutputMul((String) o[1]) * ((float[]) o[4])[j];
                    }
                }
            }
            out = Math.min(out, share / 1000f * group / amount[i]);
        }
        return out;
    }

    /** Daily consumption of a resource by the processing buildings (and consumer goods by people). */
    public long getResourceConsumption(String key) {
        String k = resourceKey(key);
        float total = 0f;
        for (Object[] r : RECIPES) {
            if (pausedProductions.contains(r[1])) continue;
            String[] in = (String[]) r[3];
            float[] amount = (float[]) r[4];
            for (int i = 0; i < in.length; i++) {
                if (in[i].equals(k)) total += allocatedOutput(r) * amount[i] * getProductionSpeedBonus();
            }
        }
        return Math.round(total);
    }

    /** Less than a week of a resource is left at the current consumption. */
    public boolean isResourceStarved(String key) {
        long use = getResourceConsumption(key);
        return use > 0L && getResourceAmount(key) < use * 7L;
    }

    /**
     * Produces days worth of extraction, processing and war industry at rate times the normal
     * output (the AI's difficulty growth calls it with its growth rate); includeGold also pays the
     * budget's net income.
     */
    public void runProductionTick(float rate, int days, boolean includeGold) {
        if (days <= 0 || !(rate > 0f)) return;
        float bonus = getProductionSpeedBonus() * rate;
        String[] raw = {"iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium", "copper"};
        for (String k : raw) addResourceAmount(k, Math.round(baseIncomeOf(k) * bonus * days));
        for (Object[] r : RECIPES) {
            String building = (String) r[1];
            int level = getUpgradeLevel(building);
            if (level <= 0 || pausedProductions.contains(building)) continue;
            float want = allocatedOutput(r) * bonus * days;
            String[] in = (String[]) r[3];
            float[] amount = (float[]) r[4];
            for (int i = 0; i < in.length; i++) {
                want = Math.min(want, getResourceAmount(in[i]) / amount[i]);
            }
            // the war economy's share of industry is taken from consumer goods
            if ("consumergoods".equals(r[0])) want *= 1f - actualWarEconomy / 100f;
            // the fraction left over is the building's cycle, carried to the next day
            Float cycle = rawCarry.get(building);
            if (cycle != null) want += cycle;
            long made = (long) want;
            rawCarry.put(building, want - made);
            if (made <= 0L) continue;
            for (int i = 0; i < in.length; i++) addResourceAmount(in[i], -(long) Math.ceil(made * amount[i]));
            addResourceAmount((String) r[0], made);
        }
        float crew = crewAvailabilityAt(getMilitaryEfficiency());
        // ... and given to the war industry
        float[] perDay = militaryOutputPerDay(militarySpendingProductionMulAt(actualMilitarySpending) * crew
                * (1f + actualWarEconomy / 100f), getEconomyMultiplier() * rate);
        long men = (long) (perDay[0] * days);
        men = Math.min(men, manpower);
        manpower -= men;
        infantry += men;
        long guns = Math.min((long) (perDay[1] * days), steel / 2L);
        steel -= guns * 2L;
        artillery += guns;
        long tnk = Math.min((long) (perDay[2] * days), Math.min(steel / 4L, fuel));
        steel -= tnk * 4L;
        fuel -= tnk;
        tanks += tnk;
        long air = Math.min((long) (perDay[3] * days), aluminum / 3L);
        aluminum -= air * 3L;
        aircraft += air;
        if (includeGold) gold += (long) (getBudget().balance * rate) * days;
    }

    // ==================== the diplomacy panel's figures ====================

    public int getGoldTributePercent() { return goldTributePercent; }

    public int getResourceTributePercent() { return resourceTributePercent; }

    public int getNonAggressionPactExpiry(String other) {
        Integer until = other != null ? nonAggressionPacts.get(other) : null;
        return until != null ? until : -1;
    }

    /** Zone of the economic cycle (depression .. boom). */
    public int getEconomicCycleZone() { return WarBalance.cycleZone(economicCycleValue); }

    public float draftHabitOrLive() { return draftHabit >= 0f ? draftHabit : actualConscription; }

    public float socialHabitOrLive() { return socialHabit >= 0f ? socialHabit : actualSocialSecurity; }

    /** Share of industry a strike leaves working. */
    public float getStrikeOutputMul() { return isOnStrike() ? 0.5f : 1f; }

    /** Happiness lost to the politics of the day: public pressure and revolution risk. */
    public float getPoliticsHappinessPenalty() { return Math.min(0.5f, publicPressure * 0.3f + revolutionRisk * 0.2f); }

    /** Units under arms of every kind. */
    public long getMilitaryCount() { return infantry + artillery + tanks + aircraft + ships; }

    /** Where the manpower comes from and goes, one line each. */
    public String getManpowerReport() {
        return LanguageManager.format("manpower_report", manpower, Math.round(lastManpowerGrowth),
                (long) getConscriptedCount(), Math.round(actualConscription));
    }

    /** How much another country's intelligence knows about this one: its influence here, 0..100. */
    public float getEspionageLevelFrom(String other) {
        return Math.min(100f, getInfluence(other) + (hasMarketAccessTo(other) ? 20f : 0f));
    }

    /** Sanctions against another country: a trade embargo while at war with it, else none. */
    public int getSanctionLevelAgainst(String other) {
        if (other == null) return 0;
        if (activeEnemies.contains(other)) return 2;
        return coalitionAgainst != null && coalitionAgainst.equals(other) ? 1 : 0;
    }

    /** A raw resource is cheaper to buy where the land has it. */
    public float getTerrainResourceMul(String key) {
        return hasResourceDeposit(key) ? 0.8f : 1.2f;
    }

    /** Gold a day of passive income brings at the current economy. */
    public float getPassiveIncomeMultiplier() { return getEconomyMultiplier() * getTaxMultiplier(); }

    /** Pays days of passive income (base gold income) at a multiplier. */
    public void generatePassiveIncome(float multiplier, int days) {
        gold += Math.round((baseGoldIncome + cityIncomeBonus) * multiplier) * Math.max(0, days);
    }

    /** Cost of the bureaucracy per integrated cell (1 with no bureaucracy experience). */
    public float bureaucracyK() { return 1f - Math.min(0.5f, InstitutionRules.getTrackXp(2, this) / 20000f); }

    public boolean hasPendingLandIntegration() { return !integrationJobs.isEmpty(); }

    /** Cells whose integration is paid and under way. */
    public float getIntegrationQueueCells() {
        float n = 0f;
        for (IntegrationJob j : integrationJobs) if (j != null) n += j.cells - j.doneCells;
        return n;
    }

    /** Share of the conquered land integrated so far. */
    public float getLandIntegrationProgress01() {
        float all = 0f, done = 0f;
        for (ConqueredRegion r : landIntegrations) if (r != null) { all += r.cells; done += r.integratedCells; }
        return all <= 0f ? 1f : done / all;
    }

    /** Cells still weighing on happiness: conquered and not integrated. */
    public float getIntegrationDebuffCells() {
        float n = 0f;
        for (ConqueredRegion r : landIntegrations) if (r != null) n += Math.max(0f, r.cells - r.integratedCells);
        return n;
    }

    /** Happiness lost to unintegrated land. */
    public float getIntegrationHappinessPenalty() { return Math.min(0.3f, getUnintegratedShare() * 0.5f); }

    /** Integration cost of cells taken from a homeland some hops of land away: dearer far away. */
    public long integrationCostForHops(float cells, int hops) {
        return (long) Math.ceil(integrationCostFor(cells, -1) * (1f + Math.max(0, hops) * 0.25f));
    }

    /** The living standard the current settings lead to, part by part. */
    public LivingStandard.Breakdown getLivingStandardBreakdown() {
        LivingStandard.Breakdown b = LivingStandard.compute(getDevelopment01(),
                projectHappiness01(actualTaxation, actualConscription, actualSocialSecurity),
                Math.round(actualSocialSecurity), socialShares, Math.max(0f, goodsCoverage), warExhaustion,
                activeEnemies.count > 0, economicCycleValue);
        LivingStandard.applyForm(b, GovernmentForms.get(currentForm).livingStandardFactor);
        return b;
    }

    /** How society takes taxes, conscription and social security under a budget model. */
    public GovernmentAspects.Pressure societyReaction(float tax, float conscription, float effectiveSocial,
                                                      float social, GovernmentAspects.Pressure model) {
        GovernmentAspects.Pressure p = new GovernmentAspects.Pressure();
        p.popularity = projectHappiness01(tax, conscription, social);
        p.wealth = livingStandard / 100f;
        p.discontent = Math.max(0f, tax - taxToleranceAt(effectiveSocial));
        p.dissent = Math.max(0f, conscription - getDraftTolerance());
        p.repression = Math.max(0f, effectiveSocial - social) / 100f;
        p.unrest = (p.discontent + p.dissent) / 100f;
        p.tolerance = tax;
        p.toleranceLimit = taxToleranceAt(effectiveSocial);
        p.taxShock = Math.max(0f, tax - taxHabitOrLive()) / 5f;
        p.socialCut = Math.max(0f, socialHabitOrLive() - social) / 5f;
        return p;
    }

    /** Daily social security and science cost of the last day (for the statistics panel). */
    public long lastSocialSecurityCost;
    public long lastScienceCost;
    /** Researched technology ids in canonical spelling; rebuilt when null. */
    public HashSet<String> researchedTechsNormalized;

    // ==================== the day tick ====================

    /**
     * The country's part of days of the day tick: budget, extraction and industry, people and
     * goods, diplomacy points, research, construction, integration, justification, contracts,
     * loans, leases, epidemics and strikes.
     */
    void dailyTick(GameState gs, int days) {
        // budget
        BudgetState b = getBudget();
        lastGrossGold = b.total(true);
        lastNetGoldIncome = b.balance;
        lastMgmtCost = (int) b.get(BudgetState.Article.MGMT);
        lastArmyCost = b.get(BudgetState.Article.ARMY);
        lastDebtServiceCost = b.get(BudgetState.Article.DEBT_SERVICE);
        lastSocialSecurityCost = b.get(BudgetState.Article.SOCIAL_WAGES) + b.get(BudgetState.Article.SOCIAL_BENEFITS)
                + b.get(BudgetState.Article.SOCIAL_PENSIONS);
        lastScienceCost = b.get(BudgetState.Article.SCIENCE);
        // trade sales and tribute received are credited where they are paid, not again from the budget
        gold += (lastNetGoldIncome - b.get(BudgetState.Article.TRADE_EXPORT) - b.get(BudgetState.Article.TRIBUTE_IN)) * days;
        long reparations = b.get(BudgetState.Article.REPARATIONS_OUT) * days;
        if (reparations > 0L) {
            reparationsDebtRemaining = Math.max(0L, reparationsDebtRemaining - reparations);
            reparationsGoldPaid += reparations;
            CountryState creditor = reparationsCreditorName != null ? gs.countries.get(reparationsCreditorName) : null;
            if (creditor != null) {
                creditor.gold += reparations;
                creditor.reparationsGoldReceived += reparations;
            }
            if (reparationsDebtRemaining == 0L) reparationsCreditorName = null;
        }
        if (isPuppet && puppetMasterName != null) {
            CountryState master = gs.countries.get(puppetMasterName);
            if (master != null) master.gold += b.get(BudgetState.Article.TRIBUTE_OUT) * days;
        }

        // extraction, industry and the war industry at the normal rate
        long steelBefore = steel, ammoBefore = ammo, infBefore = infantry;
        runProductionTick(1f, days, false);
        lastSteelDelta = steel - steelBefore;
        lastAmmoDelta = ammo - ammoBefore;
        lastInfantryDelta = infantry - infBefore;

        // people
        long population = getTotalPopulation();
        double growth = baseManpowerIncome + population * (actualConscription / 100.0) * 0.0002;
        lastManpowerGrowth = growth;
        long cap = (long) (population * actualConscription / 100.0);
        manpower = Math.min(Math.max(manpower, cap), manpower + Math.round(growth * days));
        lastNaturalGrowth = Math.round(growth * days);
        float demand = goodsDemandPerDay() * days;
        long consumed = Math.min(consumerGoods, (long) Math.ceil(demand));
        consumerGoods -= consumed;
        lastGoodsDemand = (long) Math.ceil(demand);
        lastGoodsConsumed = consumed;
        goodsCoverage = demand > 0f ? Math.min(1f, consumed / demand) : 1f;
        float targetLiving = 30f + goodsCoverage * 40f + actualSocialSecurity / 2f - actualTaxation / 4f - warExhaustion * 20f;
        livingStandard += (Math.max(0f, Math.min(100f, targetLiving)) - livingStandard) * Math.min(1f, days / 60f);
        effectiveSocialSecurity += (actualSocialSecurity - effectiveSocialSecurity) * Math.min(1f, days / 30f);

        // budget settings move toward their targets by a point a day
        actualTaxation = approach(actualTaxation, targetTaxation, days);
        actualSocialSecurity = approach(actualSocialSecurity, targetSocialSecurity, days);
        actualConscription = approach(actualConscription, targetConscription, days);
        actualMilitarySpending = approach(actualMilitarySpending, targetMilitarySpending, days);
        actualNuclearSpending = approach(actualNuclearSpending, targetNuclearSpending, days);
        actualScienceFunding = approach(actualScienceFunding, targetScienceFunding, days);
        actualWarEconomy = approach(actualWarEconomy, targetWarEconomy, days);

        // diplomacy points and science
        diplomacyFrac += (0.5f + diplomatLevel * 0.5f) * days;
        long whole = (long) diplomacyFrac;
        diplomacyPoints += whole;
        diplomacyFrac -= whole;
        sciencePoints += (1f + universityLevel) * actualScienceFunding / 20f * days
                * (1f + techEffect(TechEffects.EffectType.RESEARCH_SPEED));
        while (!researchQueue.isEmpty()) {
            Technology tech = Technology.getById(researchQueue.get(0));
            if (tech == null || hasTech(tech.id)) {
                researchQueue.remove(0);
                continue;
            }
            float cost = Technology.getEffectiveScienceCost(tech, this);
            if (sciencePoints < cost) break;
            sciencePoints -= cost;
            researchQueue.remove(0);
            researchedTechs.add(tech.id);
            if (this == gs.playerCountry) GameStatistics.getInstance().recordTechResearched();
        }

        // construction and integration
        for (Iterator<ConstructionProject> it = underConstruction.iterator(); it.hasNext(); ) {
            ConstructionProject p = it.next();
            if (p == null) {
                it.remove();
                continue;
            }
            p.daysDone += days;
            if (p.daysDone >= p.totalDays) {
                it.remove();
                completeBuilding(p.key);
            }
        }
        for (Iterator<IntegrationJob> it = integrationJobs.iterator(); it.hasNext(); ) {
            IntegrationJob job = it.next();
            if (job == null) {
                it.remove();
                continue;
            }
            job.doneCells = Math.min(job.cells, job.doneCells + Math.max(1f, job.cells / 30f) * days);
            if (job.doneCells >= job.cells) {
                it.remove();
                gs.completeIntegrationJob(this, job);
            }
        }
        for (ConqueredRegion r : landIntegrations) {
            if (r == null) continue;
            r.unrest = Math.max(0f, r.unrest - 0.002f * days);
            if (r.assimilationActive) {
                r.assimilationDays += days;
                r.assimilated = Math.min(1f, r.assimilated + days / 365f);
                if (r.assimilated >= 1f) r.assimilationActive = false;
            }
        }

        // justification
        if (justificationTargetColorKey != -1 && justificationTotalDays > 0) {
            justificationDaysPassed += days;
            justificationProgress = Math.min(100, justificationDaysPassed * 100 / justificationTotalDays);
            if (justificationDaysPassed >= justificationTotalDays) finishJustification(gs.day);
        }

        tradeTick(gs, days);

        // epidemics and strikes
        if (hasEpidemic) epidemicTick(gs, days);
        if (strikeDaysLeft > 0f) strikeDaysLeft = Math.max(0f, strikeDaysLeft - days);
        publicPressure = Math.max(0f, publicPressure - 0.01f * days);

        // war
        boolean atWar = activeEnemies.count > 0;
        warExhaustion = atWar ? Math.min(1f, warExhaustion + 0.001f * days) : Math.max(0f, warExhaustion - 0.002f * days);
        long strength = calculateTotalStrength();
        if (strength > peakMilitaryStrength) peakMilitaryStrength = strength;
        // the day's history for the statistics panel
        happinessHistory.add(getHappinessPercent());
        armyStrengthHistory.add(calculateTotalStrength());
        livingStandardHistory.add(Math.round(livingStandard));
        populationHistory.add(getTotalPopulation());
        budgetHistory.add(lastNetGoldIncome * 30L);
        growthHistory.add((float) lastManpowerGrowth);
        lastTrackedGameDay = gs.day;
    }

    private static float approach(float actual, int target, int days) {
        float step = Math.min(Math.abs(target - actual), days);
        return actual + Math.signum(target - actual) * step;
    }

    /** Trade contracts this country opened, land it leases out, loans it owes and market debt. */
    private void tradeTick(GameState gs, int days) {
        long tradeGold = 0L;
        for (Iterator<TradeContract> it = tradeContracts.iterator(); it.hasNext(); ) {
            TradeContract c = it.next();
            if (c == null) {
                it.remove();
                continue;
            }
            CountryState partner = gs.countries.get(c.counterpartyName);
            CountryState seller = c.buying ? partner : this;
            CountryState buyer = c.buying ? this : partner;
            long units = Math.min(c.unitsPerDay() * days, c.totalAmount - c.deliveredAmount);
            if (partner == null || activeEnemies.contains(c.counterpartyName)) {
                c.routeStatus = 1;
                units = 0L;
            } else {
                c.routeStatus = 0;
                units = Math.min(units, seller.getResourceAmount(c.resource));
                units = Math.min(units, c.lockedPrice > 0 ? buyer.gold / c.lockedPrice : units);
            }
            if (units > 0L) {
                seller.addResourceAmount(c.resource, -units);
                buyer.addResourceAmount(c.resource, units);
                long price = units * c.lockedPrice;
                buyer.gold -= price;
                seller.gold += price;
                c.deliveredAmount += units;
                if (!c.buying) tradeGold += price;
            }
            c.daysElapsed += days;
            if (c.daysElapsed >= TradeContract.DURATION_DAYS || c.deliveredAmount >= c.totalAmount) {
                if (c.autoRenew && partner != null) {
                    c.daysElapsed = 0;
                    c.deliveredAmount = 0L;
                } else {
                    it.remove();
                }
            }
        }
        tradeGoldIncome = tradeGold / Math.max(1, days);
        econTariffLast = tradeGold;

        for (Iterator<TerritoryLease> it = territoryLeases.iterator(); it.hasNext(); ) {
            TerritoryLease l = it.next();
            if (l == null) {
                it.remove();
                continue;
            }
            CountryState lessee = gs.countries.get(l.lesseeCountryName);
            if (lessee != null) {
                long rent = Math.min(Math.max(0L, lessee.gold), l.dailyRent * days);
                lessee.gold -= rent;
                gold += rent;
            }
            l.daysLeft -= days;
            if (l.daysLeft <= 0 && !l.refusedReturn) {
                if (gs.warManager != null && lessee != null && l.pixels != null) {
                    gs.warManager.transferTiles(gs.warManager.findNameId(name), gs.warManager.findNameId(lessee.name), (java.util.Set<Long>) l.pixels);
                }
                it.remove();
                bumpLeaseListVersion();
            }
        }

        for (Iterator<Loan> it = loansTaken.iterator(); it.hasNext(); ) {
            Loan loan = it.next();
            if (loan == null) {
                it.remove();
                continue;
            }
            loan.daysLeft -= days;
            if (loan.daysLeft <= 0) {
                it.remove();
                CountryState lender = gs.countries.get(loan.lenderName);
                if (lender != null) lender.loansGiven.remove(loan);
            }
        }

        if (marketDebt > 0) {
            marketDebt = Math.max(0L, marketDebt - marketDailyPayment * days);
            marketDebtDaysRemaining = Math.max(0, marketDebtDaysRemaining - days);
            if (gold < 0L) {
                marketMissedPayments++;
                updateCreditRating();
            }
            if (marketDebt == 0) {
                marketDailyPayment = 0;
                marketDebtDaysRemaining = 0;
            }
        }
    }

    /** The month's step: the month's trade figures. */
    void monthlyTick(GameState gs, int months) {
        // the month's trade figures roll in AllianceEconomy.rollMonthlyStats (a 12-month ring)
        updateCreditRating();
    }

    /** The year's step: the tax, draft and social habits move toward the actual rates. */
    void yearlyTick(GameState gs) {
        taxHabit = taxHabit < 0f ? actualTaxation : (taxHabit * 3f + actualTaxation) / 4f;
        draftHabit = draftHabit < 0f ? actualConscription : (draftHabit * 3f + actualConscription) / 4f;
        socialHabit = socialHabit < 0f ? actualSocialSecurity : (socialHabit * 3f + actualSocialSecurity) / 4f;
    }

    /**
     * The JSON reader gives every map key as a string; maps keyed by colour key or city id get
     * their integer keys back after a load.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void normalizeJsonLoadedKeys() {
        casusBelliTargets = intKeys((Map) casusBelliTargets);
        HashMap<Integer, HashMap<String, Integer>> cities = intKeys((Map) cityBuildings);
        cityBuildings = cities;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V> HashMap<Integer, V> intKeys(Map map) {
        HashMap<Integer, V> out = new HashMap<>();
        if (map == null) return out;
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object k = e.getKey();
            try {
                out.put(k instanceof Number ? ((Number) k).intValue() : Integer.parseInt(String.valueOf(k)), (V) e.getValue());
            } catch (NumberFormatException ignored) {
                // a key that is no number cannot name a colour key or city
            }
        }
        return out;
    }

    // ==================== records ====================

    /** A building unit being built. */
    public static class ConstructionProject {
        public String key;
        public int totalDays;
        public int daysDone;
    }

    /** A lend-lease programme: shipments of one unit type sent every month. */
    public static class AidShipment {
        public String receiverName;
        public int type;
        public long perShipment;
        public int shipmentsLeft;
        public int daysToNext;
        public long deliveredTotal;

        public AidShipment() {
        }

        public AidShipment(String receiverName, int type, long perShipment, int shipments) {
            this.receiverName = receiverName;
            this.type = type;
            this.perShipment = perShipment;
            this.shipmentsLeft = shipments;
        }
    }

    /** A loan between two countries; lender and debtor hold the same record. */
    public static class Loan {
        public String debtorName;
        public String lenderName;
        public long principal;
        public long dailyRepayment;
        public int daysLeft;
        public HashSet<Long> collateralPixels = new HashSet<>();

        public Loan() {
        }

        public Loan(String debtorName, String lenderName, long principal, long dailyRepayment, int days,
                    java.util.Set<Long> collateralPixels) {
            this.debtorName = debtorName;
            this.lenderName = lenderName;
            this.principal = principal;
            this.dailyRepayment = dailyRepayment;
            this.daysLeft = days;
            if (collateralPixels != null) this.collateralPixels.addAll(collateralPixels);
        }
    }

    /** Why a building of the production panel does not produce. */
    public static class ProductionStoppage {
        public String messageKey;
        public String title;
        public String description;
        public String[] aliases;
    }

    /** Land leased out: the lessee holds the pixels and pays daily rent until the term ends. */
    public static class TerritoryLease {
        public String lesseeCountryName;
        public HashSet<Long> pixels = new HashSet<>();
        public long dailyRent;
        public int daysLeft;
        public boolean refusedReturn;

        public TerritoryLease() {
        }

        public TerritoryLease(String lesseeCountryName, java.util.Set<Long> pixels, long dailyRent, int days) {
            this.lesseeCountryName = lesseeCountryName;
            if (pixels != null) this.pixels.addAll(pixels);
            this.dailyRent = dailyRent;
            this.daysLeft = days;
        }
    }

    /** A year-long contract to buy or sell a resource at a locked price. */
    public static class TradeContract {
        public static final int DURATION_DAYS = 365;
        public String counterpartyName;
        public String resource;
        public boolean buying;
        public long totalAmount;
        public long lockedPrice;
        public int daysElapsed;
        public long deliveredAmount;
        public int routeStatus;
        public boolean auto;
        public boolean autoRenew;

        public TradeContract() {
        }

        public TradeContract(String counterpartyName, String resource, boolean buying, long totalAmount, long lockedPrice) {
            this.counterpartyName = counterpartyName;
            this.resource = resource;
            this.buying = buying;
            this.totalAmount = totalAmount;
            this.lockedPrice = lockedPrice;
        }

        /** Units delivered each day: the total spread over the contract's year. */
        public long unitsPerDay() {
            return (totalAmount + DURATION_DAYS - 1) / DURATION_DAYS;
        }

        /** Units that should have arrived after a number of days. */
        public long scheduledBy(int days) {
            return Math.min(totalAmount, unitsPerDay() * Math.max(0, days));
        }

        /** Old saves stored resource names in other spellings; they are made canonical. */
        public void migrateLegacy() {
            if (resource != null) {
                String k = resourceKey(resource);
                if ("mechparts".equals(k)) resource = "mechParts";
                else if ("consumergoods".equals(k)) resource = "consumerGoods";
                else resource = k;
            }
            if (routeStatus < 0) routeStatus = 0;
        }
    }
}

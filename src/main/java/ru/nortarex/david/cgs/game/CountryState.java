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
import app.core.IntList;
import app.core.LongList;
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
    /** Fractions of raw resources left over by clicks, carried to the next click. */
    public HashMap<String, Float> rawCarry = new HashMap<>();
    public long lastIronDelta, lastCoalDelta, lastOilDelta, lastTimberDelta, lastRubberDelta, lastAluminumDelta,
            lastUraniumDelta, lastCopperDelta, lastSteelDelta, lastFuelDelta, lastAmmoDelta, lastMechPartsDelta,
            lastElectronicsDelta, lastTrucksDelta, lastConsumerGoodsDelta, lastInfantryDelta, lastArtilleryDelta,
            lastTanksDelta, lastAircraftDelta, lastShipsDelta, lastNukesDelta;
    public long deployedInfantry;
    public float deployedArtillery, deployedTanks;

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
    public ArrayList<String> pausedProductions = new ArrayList<>();
    public HashMap<String, Integer> productionAllocation = new HashMap<>();
    public ArrayList<String> pinnedAllocations = new ArrayList<>();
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
    public float[] unrestTerms = new float[6];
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
    public int marketDebt;
    public int marketDailyPayment;
    public int marketDebtDaysRemaining;
    public int marketMissedPayments;
    public int marketDefaultCooldown;
    public HashMap<String, Float> supportForms = new HashMap<>();
    public float supportDemocracy, supportAuthoritarianism, supportCommunism, supportTotalitarianism;

    // history shown by the country statistics panel (one entry a month)
    public IntList happinessHistory = new IntList();
    public IntList armyStrengthHistory = new IntList();
    public IntList livingStandardHistory = new IntList();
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

    public final ActiveCountrySet<String> activeEnemies = new ActiveCountrySet<>();
    public final ActiveCountrySet<String> activeFriends = new ActiveCountrySet<>();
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
        for (int i = 0; i < field.count; i++) {
            if (field.resourceIndices[i] == index && field.amounts[i] > 0
                    && gs.warManager.colorGrid.get(field.xs[i], field.ys[i]) == key) return true;
        }
        return false;
    }

/*
 * Carries the whole state of a running game as plain public fields, gathered into one object for
 * multiplayer exchange. The top-level object holds clock values, a rename map and one list per
 * kind of world object. Each nested class is a flat record for one country, war, wave, ship, unit,
 * fortification, silo, air defence, city, new country or territory change. Records point at
 * countries through int color keys, or through names and tags, and never through references to
 * other records, so the object graph is a tree with no cycles. There is no logic or validation
 * here, so whoever fills a snapshot and whoever applies it must agree on what every field means.
 */
package ru.nortarex.david.cgs.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Полный снепшот состояния игрового мира для мультиплеера.
 */
public class WorldStateSnapshot {

    /**
     * The clock values are independent ints, and nothing here ties tickNumber to gameDays or to
     * aiBrainGameTick, so the code filling the snapshot has to keep them consistent.
     */
    public int tickNumber;
    public int gameDays;
    /**
     * Defaults to 1, so a snapshot built without setting it reports speed 1 rather than 0.
     */
    public int playSpeed = 1;
    public int aiBrainGameTick;
    /**
     * This map and every list at this level are created along with the object, so they start empty
     * rather than null and a consumer can iterate them without a null check even when the producer
     * added nothing.
     */
    public HashMap<String, String> renamedCountries = new HashMap<>();
    public ArrayList<CountrySnapshot> countries = new ArrayList<>();
    public ArrayList<WarSnapshot> wars = new ArrayList<>();
    public ArrayList<WaveSnapshot> activeWaves = new ArrayList<>();
    public ArrayList<ShipSnapshot> ships = new ArrayList<>();
    public ArrayList<UnitSnapshot> units = new ArrayList<>();
    public ArrayList<FortificationSnapshot> fortifications = new ArrayList<>();
    public ArrayList<SiloSnapshot> missileSilos = new ArrayList<>();
    public ArrayList<AirDefenseSnapshot> airDefenses = new ArrayList<>();
    public ArrayList<CitySnapshot> cities = new ArrayList<>();
    /**
     * Each entry moves exactly one cell, so a change covering many cells needs one entry per cell.
     * BulkTransfer below describes a whole transfer with two color keys instead.
     */
    public ArrayList<TerritoryDelta> territoryDeltas = new ArrayList<>();
    /** Дельты морской территории — отдельно от основной */
    public ArrayList<TerritoryDelta> navalTerritoryDeltas = new ArrayList<>();
    public ArrayList<BulkTransfer> bulkTransfers = new ArrayList<>();
    /** Цвета стран, которыми управляют реальные игроки (не AI) */
    public ArrayList<Integer> humanPlayerColors = new ArrayList<>();
    /** Информация о новых странах */
    public ArrayList<NewCountryInfo> newCountries = new ArrayList<>();

    /**
     * The colour is stored twice, as the int colorKey and as float r, g, b components, and nothing
     * here checks that the two agree or that the floats lie in any range.
     */
    public static class NewCountryInfo {
        public int colorKey;
        public float r, g, b;
        public String name;
        public String customName;
        public int strength;
        public String tag;
        /**
         * Declaring the eight-argument constructor removes Java's implicit no-argument one, so
         * this empty constructor is what keeps new NewCountryInfo() available. It leaves numbers
         * at 0 and strings at null.
         */
        public NewCountryInfo() {}
        public NewCountryInfo(int colorKey, float r, float g, float b, String name, String customName, int strength, String tag) {
            this.colorKey = colorKey;
            this.r = r; this.g = g; this.b = b;
            this.name = name;
            this.customName = customName;
            this.strength = strength;
            this.tag = tag;
        }
    }

    /**
     * One flat record per country, identified by name and tag rather than by a color key. Numeric
     * fields without an initializer read 0 when the producer leaves them unset. Only the fields
     * given an explicit starting value below can tell an unset value apart from a real 0.
     */
    public static class CountrySnapshot {
        public String name;
        public String tag;
        public int currentPixels;
        public int originalPixels;
        public long manpower;
        public long trucks;
        public long aircraft;
        public long ships;
        public long mechParts;
        public long fuel;
        public long ammo;
        public long steel;
        public long coal;
        public long oil;
        public long rubber;
        public long timber;
        public long electronics;
        public long aluminum;
        public long copper;
        public long iron;
        public long uranium;
        public long consumerGoods;
        public long satellites;
        public long econFundAll;
        public long econFundLast;
        public long nuclearWeapons;
        public float nuclearDevastation;
        public int sawmillLevel;
        public int electronicsPlantLevel;
        public int aluminumMineLevel;
        public long lastGrossGold;
        public long lastNetGoldIncome;
        public long lastNaturalGrowth;
        public int munitionsFactoryLevel;
        public int autoIncomeLevel;
        public int autoPlantLevel;
        public int baseStrength;
        public int weaponsFactoryLevel, tankFactoryLevel, artilleryFactoryLevel, aircraftFactoryLevel;
        public int lightIndustryLevel;
        public int partsWorkshopLevel;
        public int railroadLevel;
        public int spaceCenterLevel;
        public int navalShipyardLevel;
        public int taxOfficeLevel;
        public int diplomatLevel;
        public long gold;
        public long infantry;
        public long artillery;
        public long tanks;
        public long econTariffLast, econTariffAll;
        public long econMarketBoughtLast, econMarketBoughtAll;
        public long econMarketSoldLast, econMarketSoldAll;
        public boolean tradeAutoOn;
        public long tradeGoldIncome;
        /**
         * These yearly arrays have no initializer and stay null until assigned. econYearAt is a
         * separate int, and nothing here checks it against their lengths.
         */
        public long[] econYearFund, econYearTariff, econYearBought, econYearSold;
        public int econYearAt;
        public int tradePostLevel;
        public int allianceSubsidiesPercent;
        public int allianceDoctrine;
        /**
         * Starts at -100000 instead of 0, so an untouched value cannot be mistaken for day 0.
         * lastInfamyGainDay, lastCoalitionDay, coalitionJoinedDay and econUnionPayoutDay use the
         * same starting value, and allianceCohesion below starts at 50 rather than 0.
         */
        public int allianceDoctrineDay = -100000;
        public int allianceCohesion = 50;
        public int allianceCooldownTargetTick;

        /** День, до которого действует запрет на вступление в союз. -1 = нет запрета. */
        public int allianceBanUntilDay = -1;
        public String allianceName;
        public boolean allianceMandatoryWar;
        /**
         * Unlike the lists at the top level, these maps and the marketAccessGrantedTo set have no
         * initializer, so they are null unless the producer assigns them, and a consumer has to
         * treat null and empty as separate cases.
         */
        public HashMap<String, Integer> nonAggressionPacts;
        public HashMap<Integer, Integer> casusBelliTargets;
        public boolean hasCasusBelli;
        public HashMap<String, Integer> influenceMap;
        public HashMap<String, Integer> aiRelations;
        public HashSet<String> marketAccessGrantedTo;
        public int aiEconomyLevel;
        public int aiMilitaryLevel;
        public long baseGoldIncome;
        public long baseManpowerIncome;
        public long baseAluminumIncome;
        public long baseRubberIncome;
        public long baseCopperIncome;
        public long baseUraniumIncome;
        public long baseIronIncome;
        // ══ Фокусы ══
        public int focusSlot0 = -1, focusSlot1 = -1, focusSlot2 = -1;
        public int focusRampDays0, focusRampDays1, focusRampDays2;
        public long baseCoalIncome;
        public long baseOilIncome;
        public long baseTimberIncome;
        public int coalMineLevel;
        public int oilWellLevel;
        public int uraniumMineLevel;
        public int ironMineLevel;
        public int rubberPlantationLevel;
        public int fortificationLevel;
        public int copperMineLevel;
        public String integrationMasterName;
        public float integrationProgress;
        public boolean isPuppet;
        public String allyOfCountryName;
        public String puppetMasterName;
        public String currentFormName;
        public String coalitionAgainst;
        public int justificationProgress;
        public int justificationDaysPassed;
        public int justificationTotalDays;
        /**
         * Starts at -1 rather than 0, so an unset target differs from color key 0.
         * warGoalTargetColorKey and UnitSnapshot.targetEnemyColor follow the same convention.
         */
        public int justificationTargetColorKey = -1;
        public boolean isAlly;
        public float sciencePoints;
        public int barracksLevel;
        public int clickPowerLevel;
        public float warExhaustion;
        public float infamy;
        public int playerRelation;

        public int powerTier;
        public String warGoalReason;

        /**
         * Six parallel groups (army, industry, bureaucracy, diplomacy, trade, science) share one
         * shape: an int xp, a long tree, and int tempo and carry values. They are separate fields
         * rather than an array, so code that copies them has to name each group.
         */
        public int instArmyXp;
        public long instArmyTree;
        public int instArmyTempo, instArmyCarry;
        public int instIndustryXp;
        public long instIndustryTree;
        public int instIndustryTempo, instIndustryCarry;
        public int instBureaucracyXp;
        public long instBureaucracyTree;
        public int instBureaucracyTempo, instBureaucracyCarry;
        public int instDiplomacyXp;
        public long instDiplomacyTree;
        public int instDiplomacyTempo, instDiplomacyCarry;
        public int instTradeXp;
        public long instTradeTree;
        public int instTradeTempo, instTradeCarry;
        public int instScienceXp;
        public long instScienceTree;
        public int instScienceTempo, instScienceCarry;
        /**
         * The target values are ints, while the matching actual values further down are floats.
         * Copying a target into an actual widens implicitly, but going the other way needs an
         * explicit cast that drops the fraction.
         */
        public int targetWarEconomy;
        public int targetTaxation;
        public int targetSocialSecurity;
        public int targetConscription;
        public int targetMilitarySpending;
        public int targetNuclearSpending;
        public int targetScienceFunding;

        // === Эпидемия ===
        public boolean hasEpidemic;
        public int epidemicTicksLeft;
        public float epidemicSeverity;

        // ══ Мятеж ══
        public int rebellionStage;
        public long currentManpowerDrained;
        public long maxManpowerDrained;

        // ══ Экономический союз ══
        public int econUnionDiscount;
        public long econUnionFund;
        public String econUnionLeader;
        public String econUnionName;
        public int econUnionFundMode;
        public int econUnionTariff;
        public boolean econUnionCommonMarket = true;
        public int econUnionPayoutDay = -100000;

        public float actualMilitarySpending;
        public float actualNuclearSpending;
        public float actualWarEconomy;
        public float actualTaxation;
        public float actualSocialSecurity;
        public float actualConscription;
        public float actualScienceFunding;
        public int goldTributePercent;
        public int resourceTributePercent;
        public boolean holdCourse;
        public String targetCourseName;
        public float supportDemocracy, supportAuthoritarianism, supportCommunism, supportTotalitarianism;
        /**
         * Like the research lists below, this array has no initializer and is null until set,
         * unlike lendLeases and the later lists, which start empty.
         */
        public int[] socialShares;
        public String researchFocusBranch;
        public int researchFocusDebuffUntilDay;
        public ArrayList<String> researchedTechs;
        public ArrayList<String> researchQueue;

        // ══ Ленд-лиз ══
        public long lendLeaseSentUnits;
        public long lendLeaseReceivedUnits;
        public ArrayList<String> lendLeases = new ArrayList<>();

        public long instMarketGoldCarry;

        public int warStartTerritorySize;
        public float revolutionRisk;
        public int financeLevel;
        public long diplomacyPoints;
        public int warGoalClaimCells;
        public float warGoalClaimShare;
        public int lastInfamyGainDay = -100000;
        public int lastCoalitionDay = -100000;
        public int coalitionJoinedDay = -100000;

        /**
         * The three plan arrays have no initializer, so each is null rather than zero-length when
         * the producer does not fill it.
         */
        public int[] landingOps;
        public int[] defenceLine;
        public int[] armyPlans;

        // ══ Производственные постройки ══
        public int mechBarracksLevel;
        public int oilRefineryLevel, steelMillLevel;
        public float libertyDesire;
        public int warGoalTargetColorKey = -1;
        public int universityLevel;

        public int nuclearReactorLevel;

        public float priceIncomeRef;
        public long lastGoodsConsumed;
        public long lastGoodsDemand;
        public float lastGoodsPerLevelPerDay;
        public float lastGoodsProducedPerDay;

        public float publicPressure;
        public int publicPressureCause;

        // ══ Забастовки ══
        public float strikeRisk;
        public float strikeDaysLeft;
        public int strikeGraceUntilDay;

        // ══ Репарации ══
        public String reparationsCreditorName;
        public long reparationsDebtRemaining;

        public long peakMilitaryStrength;
        public long totalCasualties;

        // ══ Индекс жизненного уровня + экономические циклы ══
        public float livingStandard = 50f;
        /**
         * These three habits and goodsCoverage start at -1f rather than 0f, so an unset value
         * differs from a real zero. livingStandard, effectiveSocialSecurity and economicCycleValue
         * instead start at ordinary values of 50f, 25f and 50f.
         */
        public float goodsCoverage  = -1f;
        public float taxHabit       = -1f;
        public float draftHabit     = -1f;
        public float socialHabit    = -1f;
        public float effectiveSocialSecurity = 25f;
        public float economicCycleValue = 50f;

        // ══ Строящиеся постройки + торговые контракты + автоТорговец ══
        public ArrayList<String> underConstruction = new ArrayList<>();
        public ArrayList<String> tradeContracts    = new ArrayList<>();
        /**
         * Both auto-trade flags default to true and the budget defaults to 50. A snapshot whose
         * producer skips these fields therefore reports automatic trading on, not off.
         */
        public boolean tradeAutoBuy  = true;
        public boolean tradeAutoSell = true;
        public int tradeAutoBudget   = 50;

        // ══ История дипсоглашений ══
        public ArrayList<String> agreementHistory = new ArrayList<>();

        // ══ Смены режима ══
        public int regimeChangeCooldownUntilDay;
        public int regimeChangeSeq;
        public ArrayList<String> regimeChangeHistory = new ArrayList<>();

        /**
         * The defaults 60 and 25 add up to 85. No third share is stored here, and nothing checks
         * that the two values stay within 100.
         */
        public int targetInfantryPct = 60;
        public int targetArtilleryPct = 25;

        public ArrayList<String> territoryLeases = new ArrayList<>();

        public ArrayList<String> landIntegrations = new ArrayList<>();

        /**
         * Starts at -1f, which marks the value as not yet set, unlike a real 0f.
         */
        public float landDevelopmentBaseline = -1f;

        // ══ Свободные производства ══
        /** customKey → уровень фабрики */
        public HashMap<String, Integer> customUpgradeLevels = new HashMap<>();
        /** customKey → остаток склада */
        public HashMap<String, Long> customResourceStocks = new HashMap<>();
        public ArrayList<String> pausedProductions = new ArrayList<>();

        /** Ручное распределение на предприятия: {@literal factoryKey → процент}. */
        public HashMap<String, Integer> productionAllocation = new HashMap<>();
        public ArrayList<String> pinnedAllocations = new ArrayList<>();

        // ══ Застройка городов ══
        public HashMap<String, Integer> cityBuildings = new HashMap<>();
        public HashMap<String, Integer> unassignedBuildings = new HashMap<>();
        public HashMap<String, Float> supportForms = new HashMap<>();

        // ══ Автокликеры ══
        public int autoclickerMultiplier = 1;
        public long autoclickerActiveEnd;
        public long autoclickerCooldownEnd;
        public long autoclickerPausedRemainingMs;
        public boolean isAutoclickerPaused;
        public long diploClickerActiveEnd;
        public long diploClickerCooldownEnd;
        public long diploClickerPausedRemainingMs;
        public boolean isDiploClickerPaused;
        public long milClickerActiveEnd;
        public long milClickerCooldownEnd;
        public long milClickerPausedRemainingMs;
        public boolean isMilClickerPaused;
        public int autoclickerEcoCooldownLevel, autoclickerEcoDurationLevel, autoclickerEcoTempoLevel;
        public int autoclickerDiploCooldownLevel, autoclickerDiploDurationLevel, autoclickerDiploTempoLevel;
        public int autoclickerMilCooldownLevel, autoclickerMilDurationLevel;
    }

    /**
     * Both sides are named by color key and the war by uniqueId. The rebellion fields sit in the
     * same record rather than in a separate type, so a consumer reads them together with
     * isRebellion.
     */
    public static class WarSnapshot {
        public int uniqueId;
        public int attackerColorKey;
        public int defenderColorKey;
        public float progress;
        public boolean peaceOffered;
        public String ceasefireStatus;
        public float ceasefireTimer;
        public boolean ceasefireActive;
        public float ceasefireFadeTimer;
        public boolean finished;
        public boolean attackerWon;
        public boolean isRebellion;
        public long attackerCasualties, defenderCasualties;
        public long attackerEquipLoss, defenderEquipLoss;
        public long attackerBattlesWon, defenderBattlesWon;
        public long attackerProxyPixels;
        public long defenderProxyPixels;
        public long attackerSponsoredPixels;
        public long defenderSponsoredPixels;
        public String rebelFormId;
        public String originalParentName;
        public int parentColorKey;
        public int rebelColorKey;
    }

    /**
     * The centre is given in whole int cells, while radius, age and strength are floats, so a
     * consumer placing the wave precisely has to mix the two.
     */
    public static class WaveSnapshot {
        public int centerX, centerY;
        public float radius, maxRadius;
        public float maxAge, age, strength;
        public int ownerColor;
        public int enemyColor;
        public boolean isNaval;
    }

    public static class ShipSnapshot {
        public int id;
        public float x, y;
        public int ownerColorKey;
        public int targetColorKey;
        public float graceTimer;
    }

    /**
     * Every field is present in each record whatever hasStaticData says, so the flag only marks
     * the content and does not make the object smaller.
     */
    public static class UnitSnapshot {
        public int id;
        public float x, y;
        public String templateId;
        public String name;
        public int ownerColorKey;
        public float strength, maxStrength;
        public int orderX, orderY;
        public boolean hasOrder;
        public boolean attacking;
        public boolean orderFromPlan;
        public boolean holdLine;
        public int lineX1, lineY1, lineX2, lineY2;
        public int state;
        public String iconKey;
        public boolean parked;
        public float supply;
        public float organization;
        public int compInfantry, compCavalry, compArtillery, compSiege, compSupport;
        public float prepProgress;
        public float prepTimeTotal;
        public boolean hasStaticData;
        /**
         * Defaults to -1 so an untargeted unit does not read as targeting color key 0, while
         * targetX and targetY stay at 0.
         */
        public int targetEnemyColor = -1;
        public int targetX, targetY;
    }

    public static class FortificationSnapshot {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public boolean building, planned;
        public int plannedClicks;
        public float buildTimer;
        public float demolishTimer;
    }

    public static class SiloSnapshot {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float reloadTimer;
        public int launchesUsed;
        public float demolishTimer;
    }

    public static class AirDefenseSnapshot {
        public int x, y;
        public int ownerColorKey;
        public int clicks;
        public float reloadTimer;
        public float demolishTimer;
    }

    public static class CitySnapshot {
        public int id;
        public String name;
        public float x, y;
        public int level;
        public boolean founded;
        public float damage;
        public int growthClicks;
        public int boostClicks;
    }

    public static class TerritoryDelta {
        public int x, y;
        public int newOwnerColorKey;
        /**
         * As with NewCountryInfo, the explicit three-argument constructor removes the implicit
         * no-argument one, so this empty constructor keeps new TerritoryDelta() available, with x,
         * y and the new owner all at 0.
         */
        public TerritoryDelta() {}
        public TerritoryDelta(int x, int y, int newOwnerColorKey) {
            this.x = x; this.y = y; this.newOwnerColorKey = newOwnerColorKey;
        }
    }

    /**
     * Передача клеток от одной страны к другой: вместо самих клеток —
     * старый и новый colorKey, флаг setOriginal и список исключённых клеток.
     */
    public static class BulkTransfer {
        public int fromColorKey;
        public int toColorKey;
        public boolean setOriginal;
        /**
         * It has no initializer, so it is null until the producer assigns an array, and a consumer
         * has to handle null separately from an empty array.
         */
        public long[] excludedPixels;
    }
}

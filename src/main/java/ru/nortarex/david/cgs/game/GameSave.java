/*
 * Holds a flat snapshot of the game for saving and loading as public mutable fields, with nested
 * containers for epochs, cities, wars and custom governments. It has no behaviour; field
 * initialisers supply the value any field keeps when nothing assigns it. Entities appear either as
 * live game types, such as CountryState and ArmyUnit, or as plain holders defined here.
 */
package ru.nortarex.david.cgs.game;

import app.editor.WarManager;
import campaign.units.ArmyUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Transfer Object for saving and loading game state.
 * This class holds all necessary information to restore the game.
 */
public class GameSave {

    // Metadata
    public String saveName;
    public String displayName;
    public long creationTimeMs;
    public String sessionId;
    public String scenarioPath;
    public long randomSeed;
    public long gameSeed = 0;
    // Per-subsystem RNG continuations.
    public long warRngState = 0L;
    public long unitRngState = 0L;
    public long economyRngState = 0L;
    public long missionRngState = 0L;
    public long eventRngState = 0L;
    public long aiRngState = 0L;
    public float gameTimeTotal;
    public int gameDays = 1;
    public String dateStr;
    public int playSpeed = 1;
    public int difficulty = 2;
    public String playerCountryName;
    public String playerCountryTag;
    public String playerFlagTag;
    public boolean observerMode = false;
    public boolean sandboxMode = false;
    public boolean sandboxCountryLocked = false;
    public int scenarioStartYear = 1;
    public boolean cleanRunEnabled = true;
    public boolean cleanRunBroken = false;
    public String cleanRunBreachKey = "";
    public float aiAggressivenessModifier = 1.0f;
    public float aiBattleBuffModifier = 1.0f;
    public float aiDevelopmentBuffModifier = 1.0f;
    public boolean epidemicsEnabled = true;
    public boolean aiDisabled = false;
    public boolean capitulationDisabled = false;
    /**
     * Defaults to an empty array rather than null, while integrationRuns defaults to null, so
     * readers must handle both forms.
     */
    public int[] noCapitulationCountries = new int[0];
    public int unitFlagsMode = 0;
    public int[] unitFlagCountries = new int[0];
    public int[] integrationRuns = null;
    public float epidemicStrengthModifier = 1.0f;
    public float rebelStrengthModifier = 1.0f;
    public int daysPerTick = 5;
    public int aiBrainGameTick = 0;
    public int rebellionGlobalCooldown = 0;
    public boolean isAutosave = false;
    /**
     * Starts at -1, paired with isAutosave false.
     */
    public int autosaveSlotIndex = -1;

    // The "Eras" (Epochs) system persistence
    public EpochData epochData;

    // Core entity data
    public List<CountryState> countries = new ArrayList<>();
    public List<CustomGovernment> customGovernments = new ArrayList<>();
    public List<War> activeWars = new ArrayList<>();
    public int nextWarId = 1;

    // Map and Diplomacy states
    public Map<String, Integer> originalPixels = new HashMap<>();
    public Map<String, String> countryNameByColorKey = new HashMap<>();

    // Persisted War Entities
    public List<WarManager.Building> activeFortifications = new ArrayList<>();
    public List<WarManager.Launcher> activeMissileSilos = new ArrayList<>();
    public List<WarManager.Artillery> activeAirDefenses = new ArrayList<>();
    public List<ArmyUnit> activeUnits = new ArrayList<>();
    public Map<String, Float> peaceCooldowns = new HashMap<>();

    public String eventsState = "";
    public List<CityState> cityStates = new ArrayList<>();

    /**
     * Container for epoch data.
     */
    public static class EpochData {
        public float[] activity;
        public boolean epochActive;
        public float epochTimer;
        public float epochDuration;
        public int activeSphere;
        public float epochMultiplier;
        public int[] completedEpochs;
    }

    public static class CityState {
        public int id;
        public String name;
        public float x, y;
        public int level;
        public int boostClicks;
        public int growthClicks;
        public float damage;
        public boolean founded;
    }

    /**
     * Container for war data.
     */
    public static class War {
        public int uniqueId;
        public String attackerName;
        public String defenderName;
        public float warDuration;
        public float progress;

        /**
         * Marked transient, so serializers that honour the modifier skip these arrays. The
         * List<Long> fields below carry the same pixel sets in a persistable form.
         */
        public transient long[] attackerCapturedPixelsArr;
        public transient long[] defenderCapturedPixelsArr;
        public transient long[] parentRetakenPixelsArr;
        
        // War statistics
        public long attackerCasualties;
        public long defenderCasualties; 
        public long attackerBattlesWon; 
        public long defenderBattlesWon;
        public long attackerEquipLoss;
        public long defenderEquipLoss; 
        public long attackerSponsoredPixels;
        public long defenderSponsoredPixels;
        public List<Long> attackerCapturedPixels = new ArrayList<>();
        public List<Long> defenderCapturedPixels = new ArrayList<>();
        public long attackerProxyPixels;
        public long defenderProxyPixels;

        // Rebellion tracking fields
        public boolean isRebellion = false;
        /**
         * The colour keys default to -1 when unset.
         */
        public int rebelColorKey = -1;
        public int parentColorKey = -1;
        public List<Long> parentRetakenPixels = new ArrayList<>();
        public String originalParentName = null;

        public String rebelFormId = null;

        public int sponsorColorKey = -1;

        public String reason = null;
        public boolean isCapitulation = false;

        /**
         * Defaults to false, like the other flags, when not set.
         */
        public boolean attackerWonPinned = false;

        public int concessionRejects = 0;

        public boolean ceasefireActive;
        public String ceasefireStatus;
        public float ceasefireTimer;
        public boolean peaceOffered;
    }

    /**
     * Container for player-created governments.
     */
    public static class CustomGovernment {
        public String id;
        public String name;
        public String regime;
        /**
         * Defaults to an empty array so readers need not handle null.
         */
        public int[] aspects = new int[0];
        public String flagPng;
        public String emblemPng;
        public String colorHex;
        public String ownerName;
        public String countryName;
    }

}

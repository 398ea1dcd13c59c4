/*
 * The running match: every country by name, the local player's country and counters, the world
 * (WarManager), the AI brain, the match options picked on the country screen, the calendar and
 * the random streams a save stores. One GameState is current at a time; getInstance builds one on
 * first use and reset, initialize and sessionReset replace it. update advances the calendar by
 * whole days at the chosen speed and runs the daily, monthly and yearly rules of every country;
 * actions from the player, the AI and the network are run through executeAction. createSnapshot
 * and applySnapshot copy the state a multiplayer guest needs; restore reads back what the save
 * (GameFlags.saveGame) wrote.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;
import app.core.IdSet;
import app.core.LongList;
import app.game.Achievements;
import app.game.GameStatistics;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import app.editor.ActivityBridge;
import app.editor.NationInfo;
import app.editor.TerritoryTable;
import app.editor.UpdateTask;
import app.editor.WarManager;
import app.editor.ScenarioData;
import deposits.Curves;
import deposits.DepositField;
import editor.WorldStats;
import engine.IdleTimer;
import events.EventsManager;
import stats.Ranking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

public class GameState {

    // ==================== the current match ====================

    /** The current match; null until getInstance or initialize builds one. */
    public static GameState current;
    public static GameState instance;
    public static GameState active;
    public static GameState activeState;
    public static GameState currentSession;
    public static GameState session;

    /** Deposit resource names, in the index order of the deposit layer. */
    public static final String[] resourceKeys = Curves.resourceNames;
    public static final String[] resourceNames = resourceKeys;

    /** The screen showing this match, which effects ask to refresh a changed country; null when none. */
    public ui.MainScreen mainScreen;

    /** Seed picked on the country screen for the next match (0 lets the match pick one). */
    public static long seed;
    /** Seeds received from a host before the match exists. */
    public static long pendingSeed;
    public static long pendingHostSeed;
    public static boolean darkTheme;
    /** Starts the next match without a player country (observer start). */
    public static boolean noCountryStart;

    private static void makeCurrent(GameState gs) {
        current = instance = active = activeState = currentSession = session = gs;
    }

    /** The current match, built empty on first use. */
    public static GameState getInstance() {
        if (current == null) makeCurrent(new GameState());
        return current;
    }

    public static GameState current() { return getInstance(); }

    public static GameState get() { return getInstance(); }

    public static GameState instance() { return getInstance(); }

    public static GameState getCurrent() { return getInstance(); }

    public static GameState session() { return getInstance(); }

    /** Drops the current match; the next getInstance starts an empty one. */
    public static void reset() {
        GameState old = current;
        if (old != null) old.gameOver = true;
        makeCurrent(null);
    }

    /** Starts a fresh match state before a scenario is loaded. */
    public static void initialize() {
        reset();
        getInstance();
    }

    /** The same fresh start, used when a scenario is picked from the carousel. */
    public static void sessionReset() {
        initialize();
    }

    /** Asks the map screen to refresh what it shows of the current match. */
    public static void markDirty() {
        GameState gs = current;
        if (gs != null) gs.dirty = true;
    }

    // ==================== world and countries ====================

    public WarManager warManager;
    public WarManager world;
    public WarManager cityState;
    public WarManager activeCity;
    public TerritoryTable territoryTable;
    public CityManager cityManager;
    public ColonyRules colonyRules = new ColonyRules();
    public DepositField depositField;
    public DepositField deposits;
    public WorldStats stats;
    public ScenarioData scenario;
    public AiBrain aiBrain;
    public MultiplayerManager multiplayerManager;
    /** The match's upgrade and technology catalogue (the scenario's, or the defaults). */
    public UpgradeRegistry upgrades;

    /** Every country of the match, by name. The other three names are the same map. */
    public final ConcurrentHashMap<String, CountryState> countries = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CountryState> countriesByName = countries;
    public final ConcurrentHashMap<String, CountryState> countryMap = countries;
    public final ConcurrentHashMap<String, CountryState> countryStates = countries;
    /** Building levels and click counters of each human player, by country name. */
    public final ConcurrentHashMap<String, PlayerState> playerStates = new ConcurrentHashMap<>();
    /** Countries a human plays (the local player and, in multiplayer, the others). */
    public final Set<String> humanCountries = ConcurrentHashMap.newKeySet();

    public CountryState playerCountry;
    /** The nation the diplomacy panel (and its statistics) is opened on. */
    public CountryState selectedCountry;
    public PlayerState playerState = new PlayerState();
    public String selectedCountryName;
    public boolean countrySelectConfirmed;

    // ==================== calendar and speed ====================

    public int day;
    public int startYear = 1936;
    public int speed = 1;
    /** The speed before the last pause, restored on resume. */
    public int lastSpeed = 1;
    public float speedMultiplier = 1f;
    public int daysPerTick = 1;
    public int tickStep = 1;
    public int turnLength = 1;
    public boolean paused;
    public boolean gameOver;
    public boolean dirty;
    public int clockState;
    public long tickStamp;
    /** Real seconds gathered towards the next day. */
    public float dayClock;
    /** Real seconds per day at speed 1. */
    public static final float SECONDS_PER_DAY = 1.0f;

    // ==================== match options ====================

    public Difficulty difficulty = Difficulty.NORMAL;
    public float aiAggressivenessModifier = 1f;
    public float aiBattleBuffModifier = 1f;
    public float aiDevelopmentBuffModifier = 1f;
    public float economyScale = 1f;
    public int populationLevel;
    public float epidemicStrengthModifier = 1f;
    public boolean epidemicsEnabled = true;
    public float rebelStrengthModifier = 1f;
    public int rebellionGlobalCooldown;
    public boolean aiDisabled;
    public boolean capitulationDisabled;
    public final HashSet<Integer> noCapitulationSet = new HashSet<>();
    public int unitFlagsMode;
    public final IntSet unitFlagSet = new IntSet();
    public final IdSet flaggedIds = new IdSet();
    public boolean observerMode;
    public boolean autoPlay;
    public boolean sandboxEnabled;
    public boolean sandboxCountryLocked;
    public boolean tutorialActive;
    /** The tutorial's chapters may start in this match: the player's "Tutorial hints" setting, once loaded. */
    public boolean tutorialsAllowed = GameSettings.instance == null || GameSettings.instance.tutorialEnabled;
    public boolean peaceMode;
    public boolean coalitionsDisabled;
    public boolean spawnBlocked;
    public boolean spawnPaused;
    public float spawnRate = 1f;
    public boolean instantFortify;
    public boolean attackRequiresWar = true;
    public boolean playerRestricted;
    public boolean silent;
    public boolean suppressLocalNotices;
    public boolean inputEnabled = true;
    public boolean featureEnabled;
    public boolean featureLocked;
    public int cellSize;
    public float mapOffset;
    public int selectedMode;
    public int selectedTab;
    public boolean displayToggle;
    public boolean extraDisplayToggle;
    public boolean primaryToggle;
    public boolean secondaryToggle;
    public boolean shipsHidden;
    public boolean selectionFlag;
    public byte[] customFlagBytes;
    public String sessionName;

    // ==================== multiplayer ====================

    public boolean multiplayer;
    public boolean isHostSession;
    public int localPlayerId;
    /** Actions the AI and the panels queue; the host's server or update drains them. */
    public final ActivityBridge actionQueue = new ActivityBridge(new ArrayList<InputAction>());
    /** Actions a host executed locally that guests must also run. */
    public final ArrayList<InputAction> pendingActions = new ArrayList<>();
    /** Countries created on this side that the next snapshot announces. */
    public final ArrayList<WorldStateSnapshot.NewCountryInfo> pendingSnapshots = new ArrayList<>();
    private final ArrayList<InputAction> worldActions = new ArrayList<>();

    // ==================== random streams ====================

    public XorShiftRandom randomSource = new XorShiftRandom(1L);
    public final XorShiftRandom warRng = new XorShiftRandom(2L);
    public final XorShiftRandom unitRng = new XorShiftRandom(3L);
    public final XorShiftRandom economyRng = new XorShiftRandom(4L);
    public final XorShiftRandom missionRng = new XorShiftRandom(5L);
    public final XorShiftRandom eventRng = new XorShiftRandom(6L);
    public final XorShiftRandom rng = randomSource;

    // ==================== misc ====================

    public PendingAlliance pendingAlliance;
    public boolean annexPlanPending;
    public long annexPlanHash;
    public CountryRanking previousRanking;
    private CountryRanking ranking;
    private int rankingDay = Integer.MIN_VALUE;
    public volatile Thread saveThread;
    public final HashSet<Integer> airDefenses = new HashSet<>();
    private boolean playerHadLand;


    // ==================== calendar ====================

    /** Sets the game speed; 0 pauses, and the speed before a pause is kept in lastSpeed. */
    public void setSpeed(int newSpeed) {
        if (speed > 0) lastSpeed = speed;
        speed = Math.max(0, newSpeed);
    }

    /** Days since the scenario's first day; the same counter the save stores. */
    public int getTurn() { return day; }

    public int getTurnNumber() { return day; }

    public int getCurrentTurn() { return day; }

    /** Calendar year: the scenario's start year plus whole 365-day years played. */
    public int currentYear() { return startYear + Math.floorDiv(day, 365); }

    public int year() { return currentYear(); }

    public int getYear() { return currentYear(); }

    /** Technology epoch of the current year (Technology's epoch table). */
    public int currentEpoch() { return Technology.getEpochByYear(currentYear()); }

    /** "day month year" for a day count from the current scenario's start. */
    public static String formatDate(int days) {
        GameState gs = current;
        int start = gs != null ? gs.startYear : 1936;
        int year = start + Math.floorDiv(days, 365);
        int dayOfYear = Math.floorMod(days, 365);
        int month = 0;
        while (month < 11 && dayOfYear >= MONTH_DAYS[month]) {
            dayOfYear -= MONTH_DAYS[month];
            month++;
        }
        return (dayOfYear + 1) + " " + LanguageManager.translate("month_" + (month + 1)) + " " + year;
    }

    private static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** The word that follows a number of years: "year" for 1, 21, 31 ..., otherwise "years". */
    public static String formatYears(int years) {
        int n = Math.abs(years);
        return LanguageManager.translate(n % 10 == 1 && n % 100 != 11 ? "year_one" : "year_many");
    }

    /** Map status line for the country under the given colour key: its name and ruler form. */
    public static String statusText(int colorKey) {
        GameState gs = current;
        if (gs == null || gs.warManager == null) return "";
        NationInfo nation = gs.warManager.getPlayerByColor(colorKey);
        if (nation == null) return "";
        CountryState country = gs.countries.get(nation.name);
        if (country == null) return nation.name;
        GovernmentForm form = country.currentForm;
        return country.getLocalizedName() + (form != null ? " \u2014 " + form.getLocalizedName() : "");
    }

    /** A deposit total turned into a resource multiplier: 1.0 at the world's average richness. */
    public static float scaleValue(float amount) {
        return amount / (DEPOSIT_UNIT * WarBalance.scaleSquared());
    }

    /** Deposit amount that counts as one unit of richness on a standard-size map. */
    private static final float DEPOSIT_UNIT = 1000f;

    // ==================== countries ====================

    public CountryState findCountry(String nameOrTag) {
        if (nameOrTag == null) return null;
        CountryState byName = countries.get(nameOrTag);
        if (byName != null) return byName;
        for (CountryState c : countries.values()) {
            String tag = c.getTag();
            if (tag != null && tag.equalsIgnoreCase(nameOrTag)) return c;
        }
        return null;
    }

    /** Adds a country (or replaces the one of the same name). */
    public void addCountry(CountryState country) {
        if (country == null || country.getName() == null) return;
        countries.put(country.getName(), country);
    }

    /**
     * Registers a country made during the match (released or rebel): it is added, and the next
     * snapshot tells the guests about it.
     */
    public void registerCountry(CountryState country) {
        addCountry(country);
        if (country != null) {
            country.lastTrackedGameDay = day;
            dirty = true;
        }
    }

    /** Moves a country to a new name in every map that is keyed by name. */
    public void renameCountry(String oldName, String newName) {
        if (oldName == null || newName == null || oldName.equals(newName)) return;
        CountryState country = countries.remove(oldName);
        if (country == null) return;
        country.name = newName;
        countries.put(newName, country);
        PlayerState ps = playerStates.remove(oldName);
        if (ps != null) playerStates.put(newName, ps);
        if (humanCountries.remove(oldName)) humanCountries.add(newName);
        if (oldName.equals(selectedCountryName)) selectedCountryName = newName;
        for (CountryState other : countries.values()) other.renameReferences(oldName, newName);
    }

    /** True when a nation other than the one at colorKey, or another country, already uses name. */
    public boolean isNameTaken(int colorKey, String name, CountryState self) {
        if (name == null) return false;
        CountryState other = countries.get(name);
        if (other != null && other != self) return true;
        if (warManager != null) {
            for (Map.Entry<Integer, NationInfo> e : warManager.playersByColor.entrySet()) {
                if (e.getKey() != colorKey && name.equals(e.getValue().name)) return true;
            }
        }
        return false;
    }

    /** Makes the named country the local player's; used by single-player country selection. */
    public void setPlayerCountry(String name) {
        CountryState country = name == null ? null : countries.get(name);
        if (country == null && name != null && warManager != null) {
            NationInfo nation = warManager.findPlayerByName(name);
            if (nation != null) {
                country = new CountryState(name);
                country.tag = nation.tag;
                addCountry(country);
            }
        }
        setPlayerCountry(country);
    }

    /** Makes country the local player's country, with its own PlayerState. */
    public void setPlayerCountry(CountryState country) {
        if (playerCountry != null) humanCountries.remove(playerCountry.getName());
        playerCountry = country;
        if (country == null) return;
        String name = country.getName();
        humanCountries.add(name);
        selectedCountryName = name;
        PlayerState ps = playerStates.get(name);
        if (ps == null) {
            ps = PlayerState.fromCountry(country);
            playerStates.put(name, ps);
        }
        playerState = ps;
    }

    /** Re-reads the player's country after a cheat or load replaced its object. */
    public void syncPlayerCountry(CountryState country) {
        if (country == null) return;
        addCountry(country);
        setPlayerCountry(country);
    }

    /** Selects the named country as the one played from now on (release-and-play). */
    public void setSelectedCountry(String name) {
        setPlayerCountry(name);
    }

    /** A multiplayer client has claimed the named country. */
    public void registerMultiplayerPlayer(String name) {
        addHumanCountry(name);
        if (name != null && !playerStates.containsKey(name)) {
            CountryState c = countries.get(name);
            playerStates.put(name, c != null ? PlayerState.fromCountry(c) : new PlayerState());
        }
    }

    public void addHumanCountry(String name) {
        if (name != null) humanCountries.add(name);
    }

    public void addPlayerCountry(String name) {
        registerMultiplayerPlayer(name);
    }

    /** True when a human (here or over the network) plays the named country. */
    public boolean isHumanCountry(String name) {
        return name != null && humanCountries.contains(name);
    }

    public boolean isPlayerCountry(String name) { return isHumanCountry(name); }

    public boolean isHumanControlled(String name) { return isHumanCountry(name); }

    public boolean isHumanPlayer(String name) { return isHumanCountry(name); }

    public boolean isPlayerName(String name) { return isHumanCountry(name); }

    /** A human's country: the AI neither trades automatically with it nor speaks for it. */
    public boolean isControlled(String name) { return isHumanCountry(name); }

    public boolean isLocked(String name) { return isHumanCountry(name); }

    public boolean isExcluded(String name) { return isHumanCountry(name); }

    public boolean isProtected(String name) { return isHumanCountry(name); }

    /** A human partner answers for itself, so no AI decides on its behalf. */
    public boolean hasContact(String name) { return isHumanCountry(name); }

    public boolean isNpc(String name) { return !isHumanCountry(name); }

    /**
     * Requests that need the other side's answer cannot be sent to a country another human plays
     * in multiplayer; those go through that player's own panels.
     */
    public boolean isDiplomacyBlocked(String name) {
        return multiplayer && isHumanCountry(name)
                && (playerCountry == null || !name.equals(playerCountry.getName()));
    }

    /** Gold-rich, populous and well-connected countries score higher: the share of the best. */
    public float getDiplomacyScore(CountryState country) {
        if (country == null) return 0f;
        int allies = 0;
        for (CountryState other : countries.values()) {
            if (other != country && (country.isInSameAlliance(other.getName(), countries)
                    || country.hasNonAggressionPactWith(other.getName(), day))) allies++;
        }
        int influence = 0;
        for (Integer v : country.influenceMap.values()) influence += v != null ? v : 0;
        return allies * 10f + country.diplomacyPoints / 10f + influence / 10f;
    }

    /** Mercenary units a country can hire: one per full 5% of its army it can pay a month for. */
    public int getMercenaryCount(CountryState country) {
        if (country == null) return 0;
        long army = country.getInfantry() + country.getArtillery() * 10L + country.getTanks() * 5L;
        long monthly = Math.max(1L, country.getArmyMaintenanceCost());
        long affordable = Math.max(0L, country.getGold()) / monthly;
        return (int) Math.min(5L, Math.min(affordable, army / 20000L));
    }

    /**
     * The owner name and defence value of the nearest city within radius of (x, y) that has an
     * owner name, as {String, Float}; null when none is in range. A city being founded (not yet
     * counted in cityCount) is not seen.
     */
    public Object[] findNearest(float x, float y, float radius) {
        CityManager cm = cityManager;
        if (cm == null || cm.ownerNames == null) return null;
        int best = -1;
        float bestD2 = radius * radius;
        for (int i = 0; i < cm.cityCount; i++) {
            if (cm.ownerNames[i] == null) continue;
            app.editor.MapNode n = cm.cities.get(i);
            float dx = x - n.x, dy = y - n.y;
            float d2 = dx * dx + dy * dy;
            if (d2 <= bestD2) { bestD2 = d2; best = i; }
        }
        return best < 0 ? null : new Object[]{cm.ownerNames[best], Float.valueOf(cm.defenseValues[best])};
    }

    public CountryRanking getRanking() {
        if (ranking == null || rankingDay != day) {
            previousRanking = ranking;
            ranking = CountryRanking.fromCountries(countries.values());
            rankingDay = day;
        }
        return ranking;
    }

    /** Countries ordered by their overall rank, best first. */
    public Ranking rankings() {
        return new Ranking(getRanking());
    }

    public UpgradeRegistry getUpgradeRegistry() {
        if (upgrades == null) upgrades = UpgradeRegistry.createDefaults();
        return upgrades;
    }

    public UpgradeRegistry upgradeRegistry() { return getUpgradeRegistry(); }

    public void selectTab(int tab) { selectedTab = tab; }

    public void setSelectionFlag(boolean flag) { selectionFlag = flag; }

    /** The multiplayer session stamp; it also seeds the AI's per-session picks. */
    public void setTimestamp(long timestamp) {
        tickStamp = timestamp;
        seed = timestamp;
        reseed(timestamp);
    }

    /** Seeds every random stream of the match from one value. */
    public void reseed(long base) {
        randomSource.setSeed(base);
        warRng.setSeed(base * 31L + 1L);
        unitRng.setSeed(base * 31L + 2L);
        economyRng.setSeed(base * 31L + 3L);
        missionRng.setSeed(base * 31L + 4L);
        eventRng.setSeed(base * 31L + 5L);
        if (aiBrain != null && aiBrain.random != null) aiBrain.random.setSeed(base * 31L + 6L);
    }

    /** Turns sandbox tools on or off; entering sandbox unlocks the country choice. */
    public void refreshSandbox(boolean enabled) {
        sandboxEnabled = enabled;
        if (enabled) {
            sandboxCountryLocked = false;
            WarBalance.breakCleanRun("cleanrun_r_sandbox");
        }
        dirty = true;
    }

    // ==================== actions ====================

    /** Queues an action made by the AI or a panel; the next tick (or the host's server) runs it. */
    public void queueAction(InputAction action) {
        if (action != null) actionQueue.queueAction(action);
    }

    /** Runs one action against this match; a failing action is logged and skipped. */
    public void executeAction(InputAction action) {
        if (action == null) return;
        try {
            action.execute(this);
        } catch (RuntimeException e) {
            if (Budget.platformConfig != null) {
                Budget.platformConfig.error("GameManager", "Action failed: " + action.describe(), e);
            }
        }
        dirty = true;
    }

    public void executeActions(List<InputAction> actions) {
        if (actions == null) return;
        for (int i = 0; i < actions.size(); i++) executeAction(actions.get(i));
    }

    /** A guest runs the actions of one host tick in the host's order. */
    public void applyTickActions(List<InputAction> actions) {
        executeActions(actions);
    }

    /**
     * What the host already did this tick that guests must repeat: its simulation's world actions,
     * then the host player's own actions (run at once by the host, kept in pendingActions).
     */
    public List<InputAction> collectWorldActions() {
        ArrayList<InputAction> out;
        synchronized (worldActions) {
            out = new ArrayList<>(worldActions);
            worldActions.clear();
        }
        synchronized (pendingActions) {
            out.addAll(pendingActions);
            pendingActions.clear();
        }
        return out;
    }

    // ==================== the day tick ====================

    /**
     * Advances the match by the real time delta: whole days at the chosen speed. Paused, finished
     * or guest matches do not advance here (a guest follows the host's snapshots).
     */
    public void update(float delta) {
        if (!multiplayer) {
            // the player's own actions (clicks, orders) take effect on the frame they are made
            @SuppressWarnings("unchecked")
            List<InputAction> queued = actionQueue.drainActions();
            executeActions(queued);
        }
        if (playerCountry != null) {
            // the match's play time, stored once a minute of it has gathered
            GameStatistics statistics = GameStatistics.getInstance();
            statistics.playTimeSeconds += delta;
            if ((statistics.pendingPlayTime += delta) >= 60f) statistics.save();
        }
        if (paused || gameOver || speed <= 0) return;
        if (multiplayer && !isHostSession) return;
        dayClock += delta * speed * speedMultiplier;
        int steps = 0;
        while (dayClock >= SECONDS_PER_DAY && steps < 30) {
            dayClock -= SECONDS_PER_DAY;
            advanceDays(Math.max(1, daysPerTick));
            steps++;
        }
        if (steps == 30) dayClock = 0f;
    }

    /** One tick of the simulation: runs the queued actions, then every rule of the elapsed days. */
    public void advanceDays(int days) {
        if (days <= 0) return;
        if (!multiplayer) {
            @SuppressWarnings("unchecked")
            List<InputAction> queued = actionQueue.drainActions();
            executeActions(queued);
        }
        int before = day;
        day += days;
        int monthsPassed = Math.floorDiv(day, 30) - Math.floorDiv(before, 30);
        boolean newYear = Math.floorDiv(day, 365) != Math.floorDiv(before, 365);
        WarManager wm = warManager;
        // each country's land (and with it its population) as the map holds it now
        refreshOwnership(null);

        for (CountryState c : countries.values()) {
            if (c == null) continue;
            if (epidemicsEnabled && !c.hasEpidemic && c.getTerritorySize() > 0
                    && economyRng.chance(EPIDEMIC_CHANCE_PER_DAY * days * epidemicStrengthModifier)) {
                c.startEpidemic(0.05f + economyRng.nextFloat() * 0.15f, 60 + economyRng.nextInt(61));
            }
            c.dailyTick(this, days);
            InstitutionRules.advanceRamps(days, c);
            WarBalance.updateEconomicCycle(c, days * SECONDS_PER_DAY, days, c.publicPressure);
            if (c == playerCountry || isHumanCountry(c.getName())) {
                TradeHelper.runAutoTrade(this, c, true);
            }
        }
        if (aiBrain != null && !aiDisabled && !autoPlay) {
            if (wm != null && aiBrain.world != wm) aiBrain.bindWorld(wm);
            HashSet<String> peaceWith = new HashSet<>();
            if (peaceMode && playerCountry != null) peaceWith.add(playerCountry.getName());
            aiBrain.runAiTurn(new HashMap<>(countries), playerCountry, difficulty,
                    peaceWith, days, Math.floorMod(day, 30));
        }
        // the world's day: wars' fronts move, units march
        if (wm != null) new UpdateTask(wm, days, SECONDS_PER_DAY).run();
        if (wm != null) AllianceEconomy.updateEconomy(this, wm, days);
        if (colonyRules != null) colonyRules.advanceDays(this, days);
        if (monthsPassed > 0) {
            if (wm != null) CoalitionManager.updateCoalitions(this, wm, monthsPassed);
            ResourceMarket.getInstance().updateMarket(monthsPassed);
            HashMap<String, CountryState> all = new HashMap<>(countries);
            HashSet<String> atWar = new HashSet<>();
            for (CountryState c : all.values()) {
                if (c.activeEnemies != null && c.activeEnemies.count > 0) atWar.add(c.getName());
            }
            for (CountryState c : all.values()) {
                if (c.isPuppet()) continue;
                TributeAdjuster.updatePuppetTributes(c, all, atWar, c == playerCountry ? null : playerCountry);
            }
            for (CountryState c : all.values()) c.monthlyTick(this, monthsPassed);
        }
        if (newYear) {
            for (CountryState c : countries.values()) c.yearlyTick(this);
        }
        missionTick(days);
        EpochManager.getInstance().applyPendingEpoch();
        EventsManager.getInstance().checkTriggers();
        if (playerCountry != null && !observerMode) {
            // The player loses when the last of the land it has held is gone.
            if (playerCountry.getTerritorySize() > 0) playerHadLand = true;
            else if (playerHadLand) gameOver = true;
            recordPlayerDays(days);
        }
        dirty = true;
    }

    /**
     * The player's days for the lifetime statistics (the days at peace, the largest empire) and the
     * achievements that follow days (veteran, idle empire).
     */
    private void recordPlayerDays(int days) {
        GameStatistics statistics = GameStatistics.getInstance();
        statistics.ticksWithoutWar = playerCountry.activeEnemies.count > 0 ? 0 : statistics.ticksWithoutWar + days;
        statistics.longestPeaceDays = Math.max(statistics.longestPeaceDays, statistics.ticksWithoutWar);
        statistics.maxProvincesHeld = Math.max(statistics.maxProvincesHeld, playerCountry.getTerritorySize());
        statistics.maxPopulation = Math.max(statistics.maxPopulation, playerCountry.getTotalPopulation());
        statistics.maxNukesBuilt = (int) Math.max(statistics.maxNukesBuilt, playerCountry.nuclearWeapons);
        int puppets = 0;
        for (CountryState c : countries.values()) {
            if (c.isPuppet() && playerCountry.getName().equals(c.getPuppetMasterName())) puppets++;
        }
        statistics.maxPuppetsHeld = Math.max(statistics.maxPuppetsHeld, puppets);
        Achievements.getInstance().recordTurn(day);
        Achievements.getInstance().recordIdleDays((long) (IdleTimer.getInstance().idleTime += days));
    }

    // ==================== conquered land ====================

    /**
     * Starts integrating painted cells (runs of row, startX, length) of the land taken from the
     * homeland with this colour key; with no runs, all of that land still unpaid. The cost is paid
     * now, less prepaidGold, and the job then progresses daily. Null when there is no such land,
     * nothing to integrate or not enough gold. With no such homeland but runs, every homeland's
     * painted cells start a job of their own (the last one is returned).
     */
    public CountryState.IntegrationJob beginIntegration(CountryState country, int homelandKey, int[] runs, long prepaidGold) {
        if (country == null) return null;
        CountryState.ConqueredRegion region = country.getLandIntegration(homelandKey);
        if (region == null && runs != null && warManager != null) {
            // no homeland named (the map tool sends 0): the painted cells of each homeland become a
            // job of their own, all paid at once at the price of the whole painting
            HashMap<Integer, IntArray> homes = new HashMap<>();
            for (int r = 0; r + 2 < runs.length; r += 3) {
                for (int x = runs[r + 1], end = x + runs[r + 2]; x < end; x++) {
                    int home = warManager.coreGrid.get(x, runs[r]);
                    if (country.getLandIntegration(home) != null) homes.computeIfAbsent(home, k -> new IntArray()).addAll(runs[r], x, 1);
                }
            }
            float total = 0f;
            for (Map.Entry<Integer, IntArray> e : homes.entrySet()) {
                total += Math.min(e.getValue().size / 3, CountryState.unpaidCells(country.getLandIntegration(e.getKey())));
            }
            if (total <= 0f) return null;
            long cost = Math.max(0L, country.integrationCostFor(total, homelandKey) - prepaidGold);
            if (!country.spendGold(cost)) return null;
            CountryState.IntegrationJob job = null;
            for (Map.Entry<Integer, IntArray> e : homes.entrySet()) {
                CountryState.IntegrationJob part = beginIntegration(country, e.getKey(), e.getValue().toArray(), Long.MAX_VALUE);
                if (part == null) continue;
                part.paidGold = (long) (cost * (double) part.cells / total);
                job = part;
            }
            return job;
        }
        if (region == null) return null;
        float cells;
        if (runs != null) {
            int n = 0;
            for (int i = 2; i < runs.length; i += 3) n += Math.max(0, runs[i]);
            cells = Math.min(n, CountryState.unpaidCells(region));
        } else {
            cells = CountryState.unpaidCells(region);
        }
        if (cells <= 0f) return null;
        long cost = Math.max(0L, country.integrationCostFor(cells, homelandKey) - prepaidGold);
        if (!country.spendGold(cost)) return null;
        CountryState.IntegrationJob job = new CountryState.IntegrationJob();
        job.homelandKey = homelandKey;
        job.homelandName = region.homelandName;
        job.runs = runs;
        job.cells = cells;
        job.paidGold = cost;
        job.startDay = day;
        region.paidCells += cells;
        country.integrationJobs.add(job);
        return job;
    }

    /** Days between mission offers while no mission runs. */
    public static final int MISSION_INTERVAL_DAYS = 120;
    /** Day of the last mission offer. */
    public int lastMissionOfferDay;

    /**
     * The player's mission (MissionState): a running one tracks its progress (valueQ of target
     * valueP, the popup's path: income or upgrades bought or clicks, land, mercenaries) and ends
     * completed (its epoch starts: path 0, 1, 2 give epochs 1, 2, 3) or failed when its days run
     * out; the result panel shows the outcome. Without a running mission a new one is offered
     * every MISSION_INTERVAL_DAYS: the three paths' goals are rolled and the mission popup opens.
     */
    private void missionTick(int days) {
        CountryState player = playerCountry;
        if (player == null || observerMode || tutorialActive) return;
        MissionState mission = MissionState.getInstance();
        app.editor.MapScreen screen = app.editor.MapScreen.instance;
        if (mission.mode != -1 && !mission.completed && !mission.failed) {
            mission.valueO = mission.decay;
            mission.valueP = mission.strength;
            mission.valueQ = mission.getAmount(player);
            if (mission.valueQ >= mission.strength) {
                mission.completed = true;
                EpochManager epochs = EpochManager.getInstance();
                epochs.pending = true;
                epochs.pendingIndex = mission.mode + 1;
                if (screen != null) screen.missionResult.show(true);
            } else if ((mission.remainingDays -= days) <= 0) {
                mission.failed = true;
                if (screen != null) screen.missionResult.show(false);
            }
            lastMissionOfferDay = day;
            return;
        }
        if (day - lastMissionOfferDay < MISSION_INTERVAL_DAYS || screen == null || screen.missionPopup.visible || screen.isConcession()
                || warManager != null && warManager.activeDemand != null || screen.demandDialog.visible) return;
        lastMissionOfferDay = day;
        for (int i = 0; i < mission.levels.length; i++) mission.levels[i] = mission.rollAmount(i, player);
        screen.missionPopup.show();
    }

    /** Chance a day that an epidemic breaks out in a country (times the match's epidemic strength). */
    public static final float EPIDEMIC_CHANCE_PER_DAY = 1f / 1500f;

    /** The player's epidemic is over: the map screen's report of it (as its menu's report entry opens it). */
    public void onPlayerEpidemicEnded(CountryState player) {
        GameStatistics.getInstance().epidemicsSurvived++;
        app.editor.MapScreen screen = app.editor.MapScreen.instance;
        if (screen == null) return;
        screen.isDragging = true;
        screen.dragDistance2 = player.epidemicSeverity;
        screen.elapsedTime = player.currentManpowerDrained;
        screen.lastClickTime = player.epidemicGoldLost;
        ru.nortarex.david.cgs.menus.SlideMenu menu = new ru.nortarex.david.cgs.menus.SlideMenu();
        menu.selectedId = "epidemic_report";
        menu.listener = screen;
        new app.ui.MenuButton(0, menu).act();
    }

    /** A finished job: its cells count as integrated and are marked on the world's land mask. */
    public void completeIntegrationJob(CountryState country, CountryState.IntegrationJob job) {
        if (country == null || job == null) return;
        CountryState.ConqueredRegion region = country.getLandIntegration(job.homelandKey);
        if (region != null) {
            region.integratedCells = Math.min(region.cells, region.integratedCells + job.cells);
        }
        WarManager wm = warManager;
        if (wm != null && wm.transferMask != null && job.runs != null) {
            synchronized (wm.transferMask) {
                for (int r = 0; r + 2 < job.runs.length; r += 3) {
                    for (int x = job.runs[r + 1], end = x + job.runs[r + 2]; x < end; x++) {
                        wm.transferMask.set(x, job.runs[r]);
                    }
                }
            }
        }
        job.doneCells = job.cells;
        dirty = true;
    }

    /** Recounts every country's land after pixels changed hands (null = all countries). */
    public void refreshOwnership(CountryState only) {
        WarManager wm = warManager;
        if (wm == null) return;
        for (NationInfo nation : wm.playersByColor.values()) {
            CountryState c = countries.get(nation.name);
            if (c == null || (only != null && c != only)) continue;
            c.setTerritorySize(nation.pixels);
            nation.techLevel = c.researchedTechs.size();
        }
        dirty = true;
    }

    // ==================== annexation, coups and rebels ====================

    /** What a debug annexation leaves to settle: every lease whose land changed owner. */
    public static final class AnnexPlan {
        public final ArrayList<CountryState.TerritoryLease> voidedLeases = new ArrayList<>();
        public final ArrayList<CountryState> lessors = new ArrayList<>();
        public long hash;
    }

    /**
     * Leases whose land the lessor no longer owns (after an annexation) are void; null when no
     * lease is affected.
     */
    public static AnnexPlan createAnnexPlan(WarManager wm, LeaseIndex leases) {
        GameState gs = current;
        if (gs == null || wm == null) return null;
        AnnexPlan plan = new AnnexPlan();
        plan.hash = leases != null ? leases.hash : 0L;
        for (CountryState lessor : gs.countries.values()) {
            if (lessor.territoryLeases == null) continue;
            int key = wm.findNameId(lessor.getName());
            for (CountryState.TerritoryLease lease : lessor.territoryLeases) {
                if (lease == null || lease.pixels == null) continue;
                for (Long px : lease.pixels) {
                    int x = (int) (px >>> 32), y = (int) (long) px;
                    if (key == -1 || wm.colorGrid.get(x, y) != key) {
                        plan.voidedLeases.add(lease);
                        plan.lessors.add(lessor);
                        break;
                    }
                }
            }
        }
        return plan.voidedLeases.isEmpty() ? null : plan;
    }

    public void applyAnnexPlan(AnnexPlan plan) {
        if (plan == null) return;
        for (int i = 0; i < plan.voidedLeases.size(); i++) {
            plan.lessors.get(i).territoryLeases.remove(plan.voidedLeases.get(i));
        }
        CountryState.bumpLeaseListVersion();
        annexPlanPending = false;
        annexPlanHash = LeaseIndex.leaseHash(countries, countries.values());
        dirty = true;
    }

    /** Builds the lease lookup of the current map: (x, y) -> colour key of each lessee. */
    public Ranking ranking() { return rankings(); }

    /** Countries ordered by living standard, best first. */
    public Ranking livingStandardRanking() { return Ranking.byLivingStandard(countries.values()); }

    public LeaseIndex getLeaseIndex() {
        WarManager wm = warManager;
        long hash = LeaseIndex.leaseHash(countries, countries.values());
        if (wm == null || wm.colorGrid == null) return LeaseIndex.EMPTY;
        int rows = wm.colorGrid.height;
        ArrayList<long[]> found = new ArrayList<>();
        for (CountryState lessor : countries.values()) {
            if (lessor.territoryLeases == null) continue;
            for (CountryState.TerritoryLease lease : lessor.territoryLeases) {
                if (lease == null || lease.pixels == null) continue;
                int lessee = wm.findNameId(lease.lesseeCountryName);
                for (Long px : lease.pixels) {
                    int y = (int) (long) px;
                    if (y >= 0 && y < rows) found.add(new long[]{y, px >>> 32, lessee});
                }
            }
        }
        found.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        int[] rowStarts = new int[rows + 1];
        long[] entries = new long[found.size()];
        int[] values = new int[found.size()];
        for (int i = 0; i < found.size(); i++) {
            long[] f = found.get(i);
            rowStarts[(int) f[0] + 1]++;
            entries[i] = f[1] << 32 | i;
            values[i] = (int) f[2];
        }
        for (int r = 0; r < rows; r++) rowStarts[r + 1] += rowStarts[r];
        return new LeaseIndex(hash, rowStarts, entries, values);
    }

    /** A sponsored coup: the rebels take the cells of the plan and the form it names. */
    public static final class CoupPlan {
        public GovernmentForm form;
        public float size;
        public LongList cells;
        public long gold;
        public int sourceId;
        public boolean sponsored;
    }

    /** How a regime change splits off rebels: their form, share of the army, and origin. */
    public static final class RebelSpawn {
        public GovernmentForm form;
        public float armyShare = 0.3f;
        public boolean fromCoup;
    }

    /** An AI bloc's invitation waiting for the player's answer. */
    public static final class PendingAlliance {
        public String countryName;
        public int type;
    }

    /** Rebels seize the plan's cells of target; null when the cells are no longer the target's. */
    public CountryState launchCoup(String targetName, CountryState target, CoupPlan plan) {
        if (plan == null || plan.cells == null || plan.cells.size == 0 || warManager == null) return null;
        int targetKey = warManager.findNameId(targetName);
        HashSet<Long> cells = new HashSet<>();
        for (int i = 0; i < plan.cells.size; i++) {
            long px = plan.cells.get(i);
            if (warManager.colorGrid.get((int) (px >>> 32), (int) px) == targetKey) cells.add(px);
        }
        if (cells.isEmpty()) return null;
        RebelSpawn spawn = new RebelSpawn();
        spawn.form = plan.form;
        spawn.fromCoup = true;
        spawn.armyShare = Math.max(0.1f, Math.min(0.5f, plan.size));
        return createRebels(targetName, target, targetKey, cells, spawn);
    }

    /**
     * Rebels rise in a connected part of target's land, sized by the rebel strength option and the
     * share of the army that joins them. Null when the target has no land on the map.
     */
    public CountryState spawnRebelCountry(String targetName, CountryState target, RebelSpawn spawn) {
        WarManager wm = warManager;
        if (wm == null || target == null || spawn == null || spawnBlocked) return null;
        int targetKey = wm.findNameId(targetName);
        if (targetKey == -1) return null;
        int want = (int) Math.max(1f, target.getTerritorySize() * spawn.armyShare * rebelStrengthModifier);
        HashSet<Long> cells = connectedCells(wm, targetKey, want);
        if (cells.isEmpty()) return null;
        return createRebels(targetName, target, targetKey, cells, spawn);
    }

    /** Grows a connected patch of the owner's pixels from a random pixel of it. */
    private HashSet<Long> connectedCells(WarManager wm, int ownerKey, int want) {
        HashSet<Long> out = new HashSet<>();
        int w = wm.colorGrid.width, h = wm.colorGrid.height;
        ArrayList<Long> owned = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (wm.colorGrid.get(x, y) == ownerKey) owned.add((long) x << 32 | y);
            }
        }
        if (owned.isEmpty()) return out;
        java.util.ArrayDeque<Long> queue = new java.util.ArrayDeque<>();
        long start = owned.get(warRng.nextInt(owned.size()));
        queue.add(start);
        out.add(start);
        while (!queue.isEmpty() && out.size() < want) {
            long px = queue.poll();
            int x = (int) (px >>> 32), y = (int) px;
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] d : steps) {
                int nx = x + d[0], ny = y + d[1];
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || wm.colorGrid.get(nx, ny) != ownerKey) continue;
                long key = (long) nx << 32 | ny;
                if (out.add(key)) queue.add(key);
                if (out.size() >= want) break;
            }
        }
        return out;
    }

    private CountryState createRebels(String targetName, CountryState target, int targetKey,
                                      HashSet<Long> cells, RebelSpawn spawn) {
        WarManager wm = warManager;
        int colorKey;
        do {
            colorKey = (warRng.nextInt(0xFFFFFF) + 1) & 0xFFFFFF;
        } while (wm.playersByColor.containsKey(colorKey));
        GovernmentForm form = spawn.form != null ? spawn.form : target.currentForm;
        String baseName = (form != null ? form.getLocalizedName() + " " : "") + target.getLocalizedName();
        String name = baseName;
        for (int i = 2; countries.containsKey(name); i++) name = baseName + " " + i;
        com.badlogic.gdx.graphics.Color color = new com.badlogic.gdx.graphics.Color((colorKey << 8) | 0xFF);
        NationInfo nation = new NationInfo(colorKey, color, target.getTag());
        nation.name = name;
        nation.customName = name;
        wm.playersByColor.put(colorKey, nation);
        CountryState rebels = new CountryState(name);
        rebels.tag = target.getTag();
        rebels.customName = name;
        rebels.colorHex = String.format("#%06X", colorKey);
        rebels.setStartingGovernmentForm(form);
        if (target.researchedTechs != null) rebels.researchedTechs = new ArrayList<>(target.researchedTechs);
        float share = Math.max(0f, Math.min(1f, spawn.armyShare));
        rebels.infantry = (long) (target.infantry * share);
        rebels.artillery = (long) (target.artillery * share);
        rebels.tanks = (long) (target.tanks * share);
        target.infantry -= rebels.infantry;
        target.artillery -= rebels.artillery;
        target.tanks -= rebels.tanks;
        rebels.gold = 1000L;
        rebels.manpower = 20000L;
        rebels.lastGoldUltimatumDay = day;
        registerCountry(rebels);
        wm.transferTiles(colorKey, targetKey, (Set<Long>) cells);
        rebels.setTerritorySize(nation.pixels);
        rebels.coreTerritorySize = WarBalance.asCount(nation.pixels);
        rebels.setPowerTier(NationInfo.populationTier(nation.pixels));
        rebels.activeEnemies.add(target.getName());
        target.activeEnemies.add(rebels.getName());
        // the rebels rise in arms against the government they split from (a rebellion: no peace is offered)
        WarManager.War uprising = wm.declareWar(colorKey, targetKey, "reason_national_uprising", true);
        if (uprising != null) {
            uprising.rebelColorKey = colorKey;
            uprising.parentColorKey = targetKey;
            uprising.originalParentName = target.getName();
            uprising.rebelFormId = form != null ? form.name() : null;
        }
        rebellionGlobalCooldown = day + 30;
        synchronized (pendingSnapshots) {
            pendingSnapshots.add(new WorldStateSnapshot.NewCountryInfo(colorKey, color.r, color.g, color.b,
                    name, name, nation.strength, rebels.tag));
        }
        return rebels;
    }

    // ==================== multiplayer snapshots ====================

    /**
     * What a guest needs after one host tick: the calendar, every country (detail 2 also sends the
     * slow-changing fields), the cities, the wars by colour key, the human players' colours and
     * the countries created since the last snapshot. contestedKeys, when given, limits the
     * countries sent to those colour keys plus the human players.
     */
    public WorldStateSnapshot createSnapshot(int tick, int detail, boolean full, Set<Integer> contestedKeys) {
        WorldStateSnapshot snap = new WorldStateSnapshot();
        snap.tickNumber = tick;
        snap.gameDays = day;
        snap.playSpeed = speed;
        snap.aiBrainGameTick = aiBrain != null ? aiBrain.tick : 0;
        WarManager wm = warManager;
        for (CountryState c : countries.values()) {
            if (!full && contestedKeys != null && wm != null && !isHumanCountry(c.getName())
                    && !contestedKeys.contains(wm.findNameId(c.getName()))) continue;
            WorldStateSnapshot.CountrySnapshot cs = new WorldStateSnapshot.CountrySnapshot();
            copyFields(c, cs);
            cs.name = c.getName();
            cs.currentFormName = c.currentForm != null ? c.currentForm.name() : null;
            cs.targetCourseName = c.targetCourse != null ? c.targetCourse.name() : null;
            snap.countries.add(cs);
        }
        if (wm != null) {
            for (Map.Entry<Integer, NationInfo> e : wm.playersByColor.entrySet()) {
                if (isHumanCountry(e.getValue().name)) snap.humanPlayerColors.add(e.getKey());
            }
            for (WarManager.War war : wm.wars) {
                WorldStateSnapshot.WarSnapshot ws = new WorldStateSnapshot.WarSnapshot();
                copyFields(war, ws);
                ws.uniqueId = war.id;
                ws.attackerColorKey = war.from.id;
                ws.defenderColorKey = war.to.id;
                snap.wars.add(ws);
            }
        }
        CityManager cm = cityManager;
        if (cm != null && (full || detail >= 2)) {
            for (int i = 0; i < cm.cityCount; i++) {
                WorldStateSnapshot.CitySnapshot cs = new WorldStateSnapshot.CitySnapshot();
                app.editor.MapNode n = cm.cities.get(i);
                cs.id = n.id;
                cs.name = n.name;
                cs.x = n.x;
                cs.y = n.y;
                cs.founded = n.founded;
                cs.level = cm.levels[i];
                cs.damage = cm.damage[i];
                cs.growthClicks = cm.growthClicks[i];
                cs.boostClicks = cm.boostClicks[i];
                snap.cities.add(cs);
            }
        }
        synchronized (pendingSnapshots) {
            snap.newCountries.addAll(pendingSnapshots);
            pendingSnapshots.clear();
        }
        return snap;
    }

    /**
     * A guest takes over the host's state: new countries first, then the calendar and every
     * country sent. The last snapshot of a frame also refreshes the map's view of the countries.
     */
    public void applySnapshot(WorldStateSnapshot snap, boolean last) {
        if (snap == null) return;
        WarManager wm = warManager;
        for (WorldStateSnapshot.NewCountryInfo info : snap.newCountries) {
            if (!countries.containsKey(info.name)) {
                CountryState c = new CountryState(info.name);
                c.customName = info.customName;
                c.tag = info.tag;
                addCountry(c);
            }
            if (wm != null && !wm.playersByColor.containsKey(info.colorKey)) {
                NationInfo nation = new NationInfo(info.colorKey,
                        new com.badlogic.gdx.graphics.Color(info.r, info.g, info.b, 1f), info.tag);
                nation.name = info.name;
                nation.customName = info.customName;
                nation.strength = info.strength;
                wm.playersByColor.put(info.colorKey, nation);
            }
        }
        day = Math.max(day, snap.gameDays);
        speed = snap.playSpeed;
        if (aiBrain != null) aiBrain.tick = snap.aiBrainGameTick;
        for (Map.Entry<String, String> e : snap.renamedCountries.entrySet()) renameCountry(e.getKey(), e.getValue());
        for (WorldStateSnapshot.CountrySnapshot cs : snap.countries) {
            CountryState c = countries.get(cs.name);
            if (c == null) {
                c = new CountryState(cs.name);
                addCountry(c);
            }
            copyFields(cs, c);
            if (cs.currentFormName != null) c.currentForm = GovernmentForm.valueOf(cs.currentFormName);
            if (cs.targetCourseName != null) c.targetCourse = GovernmentForm.valueOf(cs.targetCourseName);
        }
        CityManager cm = cityManager;
        if (cm != null && !snap.cities.isEmpty()) cm.applySnapshots(snap.cities);
        // the countries humans play, registered as the host registers them; the host listing this
        // side's pick confirms it
        if (wm != null) {
            for (int key : snap.humanPlayerColors) {
                NationInfo nation = wm.getPlayerByColor(key);
                if (nation == null) continue;
                addHumanCountry(nation.name);
                wm.addHumanPlayer(key);
                if (nation.name.equals(selectedCountryName)) countrySelectConfirmed = true;
            }
        }
        if (last) dirty = true;
    }

    // ==================== save and load ====================

    /**
     * Restores the match-level part of a loaded save: options, calendar, random streams, the
     * countries and the player's country. The world (map, wars, units, cities) is restored by its
     * own owner from the same save.
     */
    public void restore(GameSave data) {
        if (data == null) return;
        day = data.gameDays;
        speed = data.playSpeed;
        observerMode = data.observerMode;
        sandboxEnabled = data.sandboxMode;
        sandboxCountryLocked = data.sandboxCountryLocked;
        startYear = data.scenarioStartYear;
        Difficulty[] all = Difficulty.values();
        difficulty = all[Math.max(0, Math.min(all.length - 1, data.difficulty))];
        seed = data.gameSeed;
        randomSource.state = data.randomSeed;
        warRng.state = data.warRngState;
        unitRng.state = data.unitRngState;
        economyRng.state = data.economyRngState;
        missionRng.state = data.missionRngState;
        eventRng.state = data.eventRngState;
        if (aiBrain != null) {
            if (aiBrain.random != null) aiBrain.random.state = data.aiRngState;
            aiBrain.tick = data.aiBrainGameTick;
        }
        aiAggressivenessModifier = data.aiAggressivenessModifier;
        aiBattleBuffModifier = data.aiBattleBuffModifier;
        aiDevelopmentBuffModifier = data.aiDevelopmentBuffModifier;
        epidemicsEnabled = data.epidemicsEnabled;
        autoPlay = aiDisabled = data.aiDisabled;
        capitulationDisabled = data.capitulationDisabled;
        noCapitulationSet.clear();
        if (data.noCapitulationCountries != null) for (int k : data.noCapitulationCountries) noCapitulationSet.add(k);
        unitFlagsMode = data.unitFlagsMode;
        unitFlagSet.clear();
        if (data.unitFlagCountries != null) for (int k : data.unitFlagCountries) unitFlagSet.add(k);
        epidemicStrengthModifier = data.epidemicStrengthModifier;
        rebelStrengthModifier = data.rebelStrengthModifier;
        daysPerTick = data.daysPerTick;
        rebellionGlobalCooldown = data.rebellionGlobalCooldown;
        sessionName = data.sessionId;
        WarBalance.cleanRunEnabled = data.cleanRunEnabled;
        WarBalance.cleanRunBroken = data.cleanRunBroken;
        WarBalance.cleanRunBreakReason = data.cleanRunBreachKey == null || data.cleanRunBreachKey.isEmpty()
                ? null : data.cleanRunBreachKey;
        if (data.customGovernments != null) {
            // the countries read from the save already point at these forms (placeholders by id)
            for (GameSave.CustomGovernment g : data.customGovernments) {
                if (g == null || g.id == null) continue;
                GovernmentForm form = GovernmentForm.valueOf(g.id);
                form.displayName = g.name;
                form.regime = GovernmentForm.Regime.fromString(g.regime);
                form.colorHex = g.colorHex;
                form.ownerName = g.ownerName;
                form.countryName = g.countryName;
                form.aspects = g.aspects != null ? g.aspects.clone() : new int[0];
                form.emblemPng = g.emblemPng != null ? java.util.Base64.getDecoder().decode(g.emblemPng) : null;
                form.flagPng = g.flagPng != null ? java.util.Base64.getDecoder().decode(g.flagPng) : null;
                GovernmentForm.registerPlayerForm(form);
            }
        }
        countries.clear();
        if (data.countries != null) {
            for (CountryState c : data.countries) {
                if (c != null) addCountry(c);
            }
        }
        humanCountries.clear();
        playerStates.clear();
        setPlayerCountry(data.playerCountryName);
        dirty = true;
    }

    /**
     * Copies every public field of from into the public field of to with the same name and type;
     * the snapshot records mirror the state classes field by field.
     */
    private static void copyFields(Object from, Object to) {
        for (java.lang.reflect.Field src : from.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(src.getModifiers())) continue;
            try {
                java.lang.reflect.Field dst = to.getClass().getField(src.getName());
                if (java.lang.reflect.Modifier.isStatic(dst.getModifiers())
                        || java.lang.reflect.Modifier.isFinal(dst.getModifiers())) continue;
                Object value = src.get(from);
                if (!dst.getGenericType().equals(src.getGenericType())) {
                    // A set on one side and a list on the other (pinned allocations) hold the
                    // same elements; any other type difference is not part of the snapshot.
                    if (value instanceof java.util.Collection && dst.getType() == ArrayList.class) {
                        value = new ArrayList<>((java.util.Collection<?>) value);
                    } else if (value instanceof java.util.Collection && dst.getType() == HashSet.class) {
                        value = new HashSet<>((java.util.Collection<?>) value);
                    } else {
                        continue;
                    }
                    dst.set(to, value);
                    continue;
                }
                if (value instanceof java.util.ArrayList) value = new ArrayList<>((java.util.ArrayList<?>) value);
                else if (value instanceof java.util.HashMap) value = new HashMap<>((java.util.HashMap<?, ?>) value);
                else if (value instanceof java.util.HashSet) value = new HashSet<>((java.util.HashSet<?>) value);
                else if (value instanceof int[]) value = ((int[]) value).clone();
                else if (value instanceof long[]) value = ((long[]) value).clone();
                else if (value instanceof float[]) value = ((float[]) value).clone();
                dst.set(to, value);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // fields the other side does not have are not part of the snapshot
            }
        }
    }
}

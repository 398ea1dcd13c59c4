/*
 * Holds the game's technology tree as one shared static list of Technology records, plus the rules
 * that read it. A static initializer fills ALL_TECHNOLOGIES with hard-coded entries across six
 * epochs and three branches. getById answers lookups through an index that is rebuilt lazily
 * whenever TechList has bumped the shared version counter. Research checks combine each entry's
 * year gate and country lists with epoch completion, direct prerequisites and a derived "virtual
 * parent". Cost helpers turn the current year, the game's start year and institution rules into a
 * multiplier on baseScienceCost. Upgrade gating is resolved from UpgradeIndex first, with a
 * scan of each entry's unlockedUpgrades as the fallback.
 */
package ru.nortarex.david.cgs.game;

import com.badlogic.gdx.graphics.Color;

import app.draw.ImageAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;

/**
 * Instances are plain mutable records with public fields. Definitions set epoch and minYear after
 * construction, so readers should not assume a freshly built Technology is complete. All tree-wide
 * logic is static and always reads the shared ALL_TECHNOLOGIES list, never a per-instance copy.
 */
public class Technology {

	/**
	 * This is the single registry every static helper scans. Its order matters:
	 * findGatingTechInTree, getVirtualParent and the branch checks all return the first match in
	 * list order, and that order is the order in which loadDefaultTechnologies(int) adds entries.
	 * It is declared as a TechList so that any mutation, including clear-and-reload, forces
	 * getById to rebuild its index.
	 */
	public static final List<Technology> ALL_TECHNOLOGIES = new TechList();
    /**
     * Matches the six values getEpochByYear can return, 0 through 5. Definitions assign epochs in
     * that same range.
     */
    public static final int EPOCH_COUNT = 6;
    /**
     * This is the first year for which getEpochByYear returns 5. Epoch-5 definitions set minYear
     * as offsets from it; for example, FUTURE_START_YEAR + 45 gives 2095.
     */
    public static final int FUTURE_START_YEAR = 2050;

    /**
     * Bumped by every TechList mutator and compared against TechIndex.version in getById. Its
     * initializer sits textually above the static block, so it runs first and the bumps made by
     * the initial load are not overwritten. getById compares for equality rather than counting, so
     * a full reload that bumps the counter hundreds of times still costs just one rebuild.
     */
    private static volatile int techListVersion = 0;
    /**
     * Null until the first getById call. After that it is only ever replaced by a whole new
     * TechIndex, never cleared. It is volatile, so an index published by one thread is visible to
     * readers on other threads.
     */
    private static volatile TechIndex techIndex;

    // Bumps the list version on every modification so the lookup index gets rebuilt.
    public static final class TechList extends ArrayList<Technology> {

        /**
         * Every override follows the same pattern: call super first, then bump the version. If
         * super throws, the counter is left unchanged. The bump also happens when the call changed
         * nothing, for example addAll of an empty collection or remove of an absent object. That
         * only costs one extra index rebuild.
         */
        @Override
        public boolean add(Technology e) {
            boolean r = super.add(e);
            techListVersion++;
            return r;
        }

        /**
         * Inserting at an index shifts later entries. That changes which entry first-match scans
         * find, so the index is invalidated just as it is for add at the end.
         */
        @Override
        public void add(int index, Technology element) {
            super.add(index, element);
            techListVersion++;
        }

        /**
         * The counter is bumped once per call, not once per element. getById only checks for
         * inequality, so one bump is enough to force a rebuild.
         */
        @Override
        public boolean addAll(java.util.Collection<? extends Technology> c) {
            boolean r = super.addAll(c);
            techListVersion++;
            return r;
        }

        @Override
        public boolean addAll(int index, java.util.Collection<? extends Technology> c) {
            boolean r = super.addAll(index, c);
            techListVersion++;
            return r;
        }

        /**
         * loadDefaultTechnologies(int) calls this before re-adding every definition. A stale index
         * cached before the reload is therefore discarded on the next getById call.
         */
        @Override
        public void clear() {
            super.clear();
            techListVersion++;
        }

        /**
         * Removing an entry by position means its id must stop resolving, so the index built from
         * the old contents has to be dropped.
         */
        @Override
        public Technology remove(int index) {
            Technology r = super.remove(index);
            techListVersion++;
            return r;
        }

        @Override
        public boolean remove(Object o) {
            boolean r = super.remove(o);
            techListVersion++;
            return r;
        }

        /**
         * Bulk removal bumps the counter once per call, whether or not any element matched.
         */
        @Override
        public boolean removeAll(java.util.Collection<?> c) {
            boolean r = super.removeAll(c);
            techListVersion++;
            return r;
        }

        /**
         * removeIf is overridden separately because ArrayList implements it directly, and that
         * path would otherwise change the list without a bump.
         */
        @Override
        public boolean removeIf(java.util.function.Predicate<? super Technology> filter) {
            boolean r = super.removeIf(filter);
            techListVersion++;
            return r;
        }

        /**
         * ArrayList declares removeRange as protected; this override widens it to public and bumps
         * the counter like every other mutator.
         */
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
            techListVersion++;
        }

        /**
         * Replacing elements in place can change which Technology an id points to, so the index
         * must be rebuilt even though the list size is unchanged.
         */
        @Override
        public void replaceAll(java.util.function.UnaryOperator<Technology> operator) {
            super.replaceAll(operator);
            techListVersion++;
        }

        @Override
        public boolean retainAll(java.util.Collection<?> c) {
            boolean r = super.retainAll(c);
            techListVersion++;
            return r;
        }

        /**
         * A set can swap one Technology for another that has a different id. The returned previous
         * element is passed back unchanged.
         */
        @Override
        public Technology set(int index, Technology element) {
            Technology prev = super.set(index, element);
            techListVersion++;
            return prev;
        }

        /**
         * Sorting changes the order of first-match scans and the order in which TechIndex inserts
         * keys, so the rebuild also picks up the new insertion order.
         */
        @Override
        public void sort(java.util.Comparator<? super Technology> c) {
            super.sort(c);
            techListVersion++;
        }
    }

    // Lookup index by normalized id; cached misses are stored as SENTINEL.
    public static final class TechIndex {
        /**
         * This is the techListVersion value read before the index was built. getById discards the
         * index as soon as the live counter differs. That includes a list change made while this
         * constructor was still running, because this value was captured first.
         */
        public final int version;
        /**
         * Keys are ids with underscores removed and lowercased, so "tech_basic_tools" is stored
         * under "techbasictools". The map is filled only in the constructor and only read
         * afterwards.
         */
        public final HashMap<String, Technology> byId = new HashMap<>();
        /**
         * Keyed by the raw id exactly as callers pass it. The value is either a Technology or
         * SENTINEL. A ConcurrentHashMap rejects null values, which is why a miss needs a non-null
         * marker. It also allows several threads to fill the cache at once.
         */
        public final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
        /**
         * Compared by identity in getById. It is a private new Object, so it can never equal a
         * real Technology.
         */
        public static final Object SENTINEL = new Object();

        /**
         * The index snapshots whatever ALL_TECHNOLOGIES holds at this moment. Entries added later
         * appear only after the version changes and getById builds a fresh index.
         */
        public TechIndex(int version) {
            this.version = version;
            for (Technology t : ALL_TECHNOLOGIES) {
                // An entry with a null id, such as one made with the no-arg constructor and never
                // filled in, is skipped, so getById can never return it.
                if (t.id == null) continue;
                // Locale.ROOT keeps the lowercasing independent of the device locale. Without it,
                // a Turkish locale, for example, could map "I" to a dotless i and produce keys
                // that never match.
                String k = t.id.replace("_", "").toLowerCase(Locale.ROOT);
                MapHelpers.putIfAbsentCell(byId, k, t);
            }
        }
    }

    /**
     * Applied by getCostMultiplier when the current year is before a tech's minYear but the tech's
     * epoch is not ahead of the current epoch. For example, tech_assembly_line (700 base, minYear
     * 1900) researched in 1850 gets a multiplier of 2.0, giving 1400 before institution
     * adjustment.
     */
    public static final float EARLY_ACCESS_COST_MUL  = 2.0f;

    /**
     * This id is what prerequisites, CountryState.hasTech, researchedTechs and getTechnologyIcon
     * match on. getById normalizes it, but the icon switch and getEffectiveUnlockedUpgrades
     * compare it exactly.
     */
    public String id;
    /**
     * Display keys do not always equal the id. tech_defensive_works uses "tech_def_works" and
     * tech_academic_research uses "tech_academic", for example. Code that needs a key must read
     * this field rather than derive it from id.
     */
    public String nameKey;
    public String descriptionKey;
    /**
     * Holds ids of other entries. isChainReady requires every one to be researched.
     * getVirtualParent walks them in declaration order and takes the first match for each rule, so
     * their order can change the result.
     */
    public List<String> prerequisites;
    /**
     * This is the raw cost before getEffectiveScienceCost multiplies it. Default values climb from
     * 95 in epoch 0 to 3200 for the costliest epoch-5 entry.
     */
    public float baseScienceCost;
    /**
     * Compared case-insensitively everywhere. The default data uses "Economy", "Military" and
     * "Politics". getBranchColor treats any other value, null included, like Politics.
     */
    public String branch; 
    /**
     * Upgrade identifiers, mostly CGSUpgradesMenu.UpgradeType names, matched after stripping
     * underscores and lowercasing. The full constructor keeps the caller's list without copying,
     * so a list from Arrays.asList stays fixed-size.
     */
    public List<String> unlockedUpgrades;
    public int r;
    /**
     * In the default data, Economy entries use values 10–130, Military 145–235 and Politics
     * 255–330. The same pattern repeats in each epoch.
     */
    public int theta;
    /**
     * Both constructors leave this at 0, so every definition sets it afterwards. Cost and research
     * rules compare it with getEpochByYear, so it must stay within 0–5 to line up with those year
     * bands.
     */
    public int epoch = 0;
    /**
     * A value of 0 or below means no year gate. Every check tests minYear > 0 (or <= 0) before
     * comparing it with the year.
     */
    public int minYear = 0;
    /**
     * Tags here are matched case-insensitively against a trimmed tag. Any match blocks the tech,
     * and this list is checked before allowedCountries.
     */
    public List<String> forbiddenCountries = new ArrayList<>();
    /**
     * An empty list means no restriction. A non-empty list admits only the tags it names.
     */
    public List<String> allowedCountries = new ArrayList<>();

    static {
        loadDefaultTechnologies();
    }

    /**
     * Matching is case-insensitive, and every other input, including null and "Politics", falls
     * through to the blue value. A new Color is allocated on each call, so callers may modify the
     * result without affecting anyone else.
     */
    public static Color getBranchColor(String branch) {
        if ("Military".equalsIgnoreCase(branch)) return new Color(1.0f, 0.3f, 0.3f, 1f);
        if ("Economy".equalsIgnoreCase(branch))  return new Color(1.0f, 0.8f, 0.2f, 1f);
        return new Color(0.3f, 0.6f, 1.0f, 1f);
    }

    /**
     * Leaves id, nameKey, branch and the rest null, but gives all four lists fresh empty
     * ArrayLists so the scanning loops can iterate them without a null check. An entry left with a
     * null id is invisible to getById.
     */
    public Technology() {
        this.prerequisites = new ArrayList<>();
        this.unlockedUpgrades = new ArrayList<>();
        this.forbiddenCountries = new ArrayList<>();
        this.allowedCountries = new ArrayList<>();
        this.epoch = 0;
    }

    /**
     * Builds a complete entry except for epoch and minYear, which are reset to 0 here and must be
     * set by the caller afterwards, as every definition in loadDefaultTechnologies(int) does.
     */
    public Technology(String id, String nameKey, String descriptionKey, String branch,
                      int r, int theta, float baseScienceCost, List<String> unlockedUpgrades, String... prerequisites) {
        this.id = id;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.branch = branch;
        this.r = r;
        this.theta = theta;
        this.baseScienceCost = baseScienceCost;
        // A null argument becomes a new empty list, so later loops need no null guard. A non-null
        // list is kept as the same instance.
        this.unlockedUpgrades = (unlockedUpgrades != null) ? unlockedUpgrades : new ArrayList<>();
        // The varargs array is copied into a resizable ArrayList, so prerequisites can be edited
        // later. Passing no prerequisites gives an empty list rather than null.
        this.prerequisites = new ArrayList<>(Arrays.asList(prerequisites));

        // These lines repeat the field initializers so that both constructors leave the same
        // defaults.
        this.minYear = 0;
        this.forbiddenCountries = new ArrayList<>();
        this.allowedCountries = new ArrayList<>();
        this.epoch = 0;
    }

    /**
     * Uses the running game's startYear when GameState.instance exists, otherwise 2024. The catch
     * of Throwable keeps a failure in reading GameState, for example during early class loading,
     * from escaping the static initializer.
     */
    public static void loadDefaultTechnologies() {
        int currentStartYear = 2024;
        try {
            if (GameState.instance != null) currentStartYear = GameState.instance.startYear;
        } catch (Throwable ignored) {}
        loadDefaultTechnologies(currentStartYear);
    }

    /**
     * Applies the year gate and then the country rules. With minYear 1900, year 1899 returns false
     * and 1900 passes. A null countryTag skips both country lists, so only the year matters. A tag
     * present in both lists is rejected, because the deny list is checked first.
     */
    public boolean isAvailable(String countryTag, int currentYear) {

        if (minYear > 0 && currentYear < minYear) return false;

        if (countryTag != null) {
            // Trimming and lowercasing here, together with equalsIgnoreCase below, means " USA"
            // and "usa" match an entry written "USA".
            String tag = countryTag.toLowerCase(Locale.ROOT).trim();

            if (forbiddenCountries != null && !forbiddenCountries.isEmpty()) {
                for (String blocked : forbiddenCountries) {
                    if (blocked.equalsIgnoreCase(tag)) return false;
                }
            }

            // Only a non-empty allow list restricts access. An empty list admits every tag that
            // was not already denied.
            if (allowedCountries != null && !allowedCountries.isEmpty()) {
                boolean found = false;
                for (String allowed : allowedCountries) {
                    if (allowed.equalsIgnoreCase(tag)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false; 
            }
        }

        return true;
    }

    /**
     * Picks exactly one factor by priority: epoch ahead of the current year's epoch, then early
     * access, then advance penalty, then lagging discount, otherwise 1. A null tech or country
     * gives 1. The first test uses the current year, while the last two use the game's start year
     * inside their helpers.
     */
    public static float getCostMultiplier(Technology tech, CountryState country) {
        if (tech == null || country == null) return 1.0f;
        final GameState st = GameState.current();
        final int year = st.currentYear();

        int targetEpoch = tech.epoch;
        // The epoch comes from the current in-game year, not from startYear. It therefore advances
        // as the game clock crosses 1000, 1500, 1800, 1950 and 2050.
        int currentEpoch = getEpochByYear(year);

		// Each epoch ahead multiplies the cost by 4. In year 1600 (epoch 2), an epoch-3 entry
		// costs 4× and an epoch-5 entry 4^3 = 64×. This branch returns before the minYear check,
		// so an entry that is both ahead and early gets only the epoch factor.
		if (targetEpoch > currentEpoch) {
            int diff = targetEpoch - currentEpoch;
            return (float) Math.pow(4.0, diff);
        }

        // Only reached when the entry's epoch is not ahead of the current year's epoch. For
        // example, tech_assembly_line (epoch 3, minYear 1900) in year 1850 (epoch 3) lands here
        // and costs 2.0×.
        if (tech.minYear > 0 && year < tech.minYear) {
            return EARLY_ACCESS_COST_MUL;
        }
		
        // Because the epoch test above already returned, the penalty applies only to an entry
        // whose epoch is at or below the current year's epoch but above the start year's epoch,
        // while some epoch in between is not fully researched.
        if (isAdvancePenaltyActive(tech, country)) {
            return 3.0f;
        }

        // 0.6666667 is two thirds. With start year 1900 (epoch 3), an epoch-1 entry at 220 base
        // costs about 146.7 before institution adjustment.
        if (isLaggingDiscountActive(tech, country)) {
            return 0.6666667f;
        }

        return 1.0f;
    }

    /**
     * Returns the localization key that explains the factor getCostMultiplier chose, testing
     * conditions in the same order. The extra institution key is reported only when no other
     * modifier applies. A null tech or country gives null.
     */
    public static String getCostModifierKey(Technology tech, CountryState country) {
        if (tech == null || country == null) return null;

        final GameState st = GameState.current();
        final int year = st.currentYear();

        int currentEpoch = getEpochByYear(year);
        int techEpoch = tech.epoch;

        // Written as a difference, but this is the same test as targetEpoch > currentEpoch in
        // getCostMultiplier, so the key and the multiplier always agree on this case.
        if (techEpoch - currentEpoch > 0) {
            return "tech_cost_mod_epoch_ahead";
        }

        if (tech.minYear > 0 && year < tech.minYear) {
            return "tech_cost_mod_early_access";
        }

        if (isAdvancePenaltyActive(tech, country)) {
            return "tech_cost_mod_advance";
        }

        if (isLaggingDiscountActive(tech, country)) {
            return "tech_cost_mod_lagging";
        }

        // This is the same call getEffectiveScienceCost makes, so the key appears exactly when
        // that factor changes the final cost. The tolerance of 0.005 hides tiny deviations: 0.996
        // reports nothing, while 0.99 reports the institution key.
        float inst = InstitutionRules.inverseMultiplier(2, country);
        if (Math.abs(inst - 1.0f) >= 0.005f) return "tech_cost_mod_institution";

        return null;
    }

	/**
	 * Scans ALL_TECHNOLOGIES in list order and returns the id of the first entry whose
	 * unlockedUpgrades contains the upgrade. Both sides are compared with underscores stripped and
	 * lowercased, so "Coal_Mine" and "COAL_MINE" both find tech_advanced_mining. If nothing lists
	 * the upgrade, it returns null.
	 */
	public static String findGatingTechInTree(String upgradeId) {
    if (upgradeId == null) return null;
    String cleanId = upgradeId.replace("_", "").toLowerCase(Locale.ROOT);

    for (Technology t : ALL_TECHNOLOGIES) {
        if (t.unlockedUpgrades != null) {
            for (String u : t.unlockedUpgrades) {
                if (u.replace("_", "").toLowerCase(Locale.ROOT).equals(cleanId)) {
                    return t.id;
                }
            }
        }
    }
    return null; 
	}

    /**
     * Matching is exact and case-sensitive on id, unlike getById, so "Tech_Radar" falls to the
     * default. Several ids share one icon; for instance, all the melee and cavalry entries use
     * decoSwordsIcon. A null tech or null id gets the same fallback as an unknown id.
     */
    public static int getTechnologyIcon(Technology tech) {
        if (tech == null || tech.id == null) return ImageAssets.pixelImage;

        switch (tech.id) {
            case "tech_dreadnoughts": return ImageAssets.shipsIcon;
            case "tech_armor": return ImageAssets.tankBadgeIcon;
            case "tech_radar": return ImageAssets.electronicsIcon;
            case "tech_windmills": return ImageAssets.workshopIcon;
            case "tech_hypersonic_weapons": return ImageAssets.rocketIcon;
            case "tech_general_ai": return ImageAssets.psychologyIcon;
            case "tech_automation": return ImageAssets.factoryIcon;
            case "tech_road_building": return ImageAssets.trainIcon;
            case "tech_post_scarcity": return ImageAssets.autoAwesomeIcon;
            case "tech_mechanized_warfare": return ImageAssets.tankBadgeIcon;
            case "tech_cyber_warfare": return ImageAssets.electronicsIcon;
            case "tech_orbital_industry": return ImageAssets.rocketIcon;
            case "tech_smart_fabrics": return ImageAssets.goodsIcon;
            case "tech_crop_rotation": return ImageAssets.sawmillResourceIcon;
            case "tech_universities_medieval": return ImageAssets.castleTexture;
            case "tech_space_beam": return ImageAssets.rocketLaunchIcon;
            case "tech_longbow": return ImageAssets.decoSwordsIcon;
            case "tech_musketeer_corps": return ImageAssets.decoSwordsIcon;
            case "tech_public_education": return ImageAssets.castleTexture;
            case "tech_assembly_line": return ImageAssets.trainIcon;
            case "tech_mercantilism": return ImageAssets.menuAttachMoneyIcon;
            case "tech_promissory_notes": return ImageAssets.paymentsIcon;
            case "tech_weaving_guilds": return ImageAssets.goodsIcon;
            case "tech_canning": return ImageAssets.goodsIcon;
            case "tech_cannons": return ImageAssets.artilleryFactoryIcon;
            case "tech_aircraft_carriers": return ImageAssets.shipsIcon;
            case "tech_digital_classrooms": return ImageAssets.castleTexture;
            case "tech_frigates": return ImageAssets.sailingIcon;
            case "tech_advanced_mining": return ImageAssets.hardwareIcon;
            case "tech_leather_armor": return ImageAssets.decoShieldIcon;
            case "tech_vertical_farming": return ImageAssets.sawmillResourceIcon;
            case "tech_food_preservation": return ImageAssets.goodsIcon;
            case "tech_basic_tools": return ImageAssets.sawmillIcon;
            case "tech_biomaterials": return ImageAssets.timberIcon;
            case "tech_fusion_power": return ImageAssets.flareIcon;
            case "tech_industrial_forestry": return ImageAssets.timberIcon;
            case "tech_masonry": return ImageAssets.decoCastleIcon;
            case "tech_shield_wall": return ImageAssets.decoShieldIcon;
            case "tech_self_healing_materials": return ImageAssets.healingIcon;
            case "tech_artillery": return ImageAssets.artilleryFactoryIcon;
            case "tech_mass_production": return ImageAssets.factoryIcon;
            case "tech_census": return ImageAssets.manpowerIcon;
            case "tech_cold_chains": return ImageAssets.trucksIcon;
            case "tech_magna_carta": return ImageAssets.settingsMenuIcon;
            case "tech_envoys": return ImageAssets.globeIcon;
            case "tech_textiles": return ImageAssets.goodsIcon;
            case "tech_newspapers": return ImageAssets.globeIcon;
            case "tech_guilds": return ImageAssets.goodsIcon;
            case "tech_bronze_working": return ImageAssets.decoShieldIcon;
            case "tech_military_depots": return ImageAssets.goodsIcon;
            case "tech_canon_law": return ImageAssets.settingsMenuIcon;
            case "tech_dragoons": return ImageAssets.decoSwordsIcon;
            case "tech_fortification_engineering": return ImageAssets.fortificationIcon;
            case "tech_blast_furnace": return ImageAssets.steelIcon;
            case "tech_breastplates": return ImageAssets.decoShieldIcon;
            case "tech_robotic_workforce": return ImageAssets.factoryIcon;
            case "tech_naval_tactics": return ImageAssets.sailingIcon;
            case "tech_combat_robotics": return ImageAssets.hardwareIcon;
            case "tech_habeas_corpus": return ImageAssets.accountBalanceIcon;
            case "tech_colonial_administration": return ImageAssets.globeIcon;
            case "tech_digital_government": return ImageAssets.settingsMenuIcon;
            case "tech_neural_interfaces": return ImageAssets.psychologyIcon;
            case "tech_slings": return ImageAssets.decoSwordsIcon;
            case "tech_heraldry": return ImageAssets.decoShieldIcon;
            case "tech_metallurgy": return ImageAssets.coalBadgeIcon;
            case "tech_defensive_works": return ImageAssets.fortificationIcon;
            case "tech_space_program": return ImageAssets.rocketIcon;
            case "tech_mechanized_sawmills": return ImageAssets.sawmillIcon;
            case "tech_nanotechnology": return ImageAssets.electronicsIcon;
            case "tech_quantum_internet": return ImageAssets.linkIcon;
            case "tech_uranium_mining": return ImageAssets.uraniumIcon;
            case "tech_lumber_mills": return ImageAssets.sawmillIcon;
            case "tech_heavy_industry": return ImageAssets.trainIcon;
            case "tech_mars_colonization": return ImageAssets.rocketLaunchIcon;
            case "tech_writing": return ImageAssets.booksIcon;
            case "tech_chainmail": return ImageAssets.decoShieldIcon;
            case "tech_drone_warfare": return ImageAssets.badgeTexture;
            case "tech_navigation": return ImageAssets.sailingIcon;
            case "tech_arcologies": return ImageAssets.decoCastleIcon;
            case "tech_taxation": return ImageAssets.paymentsIcon;
            case "tech_kinetic_bombardment": return ImageAssets.rocketLaunchIcon;
            case "tech_climate_engineering": return ImageAssets.acUnitIcon;
            case "tech_fiat_currency": return ImageAssets.paymentsIcon;
            case "tech_airmobile_infantry": return ImageAssets.badgeTexture;
            case "tech_drone_swarms": return ImageAssets.badgeTexture;
            case "tech_nuclear_energy": return ImageAssets.radiationIcon;
            case "tech_blitzkrieg": return ImageAssets.tankBadgeIcon;
            case "tech_academic_research": return ImageAssets.castleTexture;
            case "tech_merchant_companies": return ImageAssets.menuAttachMoneyIcon;
            case "tech_augmented_reality": return ImageAssets.visibilityIcon;
            case "tech_caravels": return ImageAssets.sailingIcon;
            case "tech_siegecraft": return ImageAssets.decoCastleIcon;
            case "tech_stock_exchange": return ImageAssets.trendingUpIcon;
            case "tech_synthetic_materials": return ImageAssets.rubberIcon;
            case "tech_pamphleteering": return ImageAssets.booksIcon;
            case "tech_precision_guided": return ImageAssets.rocketIcon;
            case "tech_global_federation": return ImageAssets.unionIcon;
            case "tech_human_rights_charter": return ImageAssets.manpowerIcon;
            case "tech_railguns": return ImageAssets.artilleryIcon;
            case "tech_international_treaties": return ImageAssets.globeIcon;
            case "tech_industrial_planning": return ImageAssets.trainIcon;
            case "tech_active_camouflage": return ImageAssets.visibilityIcon;
            case "tech_naval_engineering": return ImageAssets.shipsIcon;
            case "tech_molecular_assembly": return ImageAssets.scienceIcon;
            case "tech_quantum_cryptography": return ImageAssets.lockIcon;
            case "tech_trench_warfare": return ImageAssets.fortificationIcon;
            case "tech_scientific_management": return ImageAssets.factoryIcon;
            case "tech_orbital_weapons": return ImageAssets.rocketLaunchIcon;
            case "tech_town_criers": return ImageAssets.globeIcon;
            case "tech_military_drill": return ImageAssets.decoShieldIcon;
            case "tech_castle_defense": return ImageAssets.decoCastleIcon;
            case "tech_submarine_warfare": return ImageAssets.shipsIcon;
            case "tech_iron_forging": return ImageAssets.coalBadgeIcon;
            case "tech_satellites": return ImageAssets.rocketIcon;
            case "tech_foraging": return ImageAssets.decoShieldIcon;
            case "tech_forestry": return ImageAssets.sawmillIcon;
            case "tech_war_galleys": return ImageAssets.sailingIcon;
            case "tech_world_order": return ImageAssets.globeIcon;
            case "tech_internet_economy": return ImageAssets.electronicsIcon;
            case "tech_refrigeration": return ImageAssets.acUnitIcon;
            case "tech_synthetic_wood": return ImageAssets.timberIcon;
            case "tech_currency": return ImageAssets.menuAttachMoneyIcon;
            case "tech_plantation_economy": return ImageAssets.rubberIcon;
            case "tech_predictive_governance": return ImageAssets.insightsIcon;
            case "tech_banking_systems": return ImageAssets.accountBalanceIcon;
            case "tech_falconry": return ImageAssets.badgeTexture;
            case "tech_motorized_infantry": return ImageAssets.trucksIcon;
            case "tech_digital_economy": return ImageAssets.electronicsIcon;
            case "tech_howitzers": return ImageAssets.artilleryFactoryIcon;
            case "tech_rocket_artillery": return ImageAssets.rocketIcon;
            case "tech_heavy_cavalry": return ImageAssets.decoSwordsIcon;
            case "tech_suborbital_logistics": return ImageAssets.trucksIcon;
            case "tech_nuclear_power": return ImageAssets.radiationIcon;
            case "tech_supranational_unions": return ImageAssets.globeIcon;
            case "tech_printing_press": return ImageAssets.booksIcon;
            case "tech_scientific_method": return ImageAssets.scienceIcon;
            case "tech_naval_warfare_basic": return ImageAssets.sailingIcon;
            case "tech_basic_arms": return ImageAssets.weaponsFactoryIcon;
            case "tech_global_airlift": return ImageAssets.badgeTexture;
            case "tech_plasma_weapons": return ImageAssets.flaskIcon;
            case "tech_nanocomposite_armor": return ImageAssets.decoShieldIcon;
            case "tech_planetary_council": return ImageAssets.groupsIcon;
            case "tech_radio_communication": return ImageAssets.electronicsIcon;
            case "tech_gunpowder": return ImageAssets.artilleryFactoryIcon;
            case "tech_social_media": return ImageAssets.globeIcon;
            case "tech_propaganda": return ImageAssets.globeIcon;
            case "tech_space_solar_power": return ImageAssets.lightModeIcon;
            case "tech_code_of_laws": return ImageAssets.accountBalanceIcon;
            case "tech_algorithmic_markets": return ImageAssets.trendingUpIcon;
            case "tech_digital_currency": return ImageAssets.accountBalanceWalletIcon;
            case "tech_embassies": return ImageAssets.globeIcon;
            case "tech_asteroid_mining": return ImageAssets.rocketIcon;
            case "tech_administration": return ImageAssets.accountBalanceIcon;
            case "tech_spinning_jenny": return ImageAssets.goodsIcon;
            case "tech_animal_husbandry": return ImageAssets.sawmillResourceIcon;
            case "tech_metamaterials": return ImageAssets.aluminumIcon;
            case "tech_synthetic_fibers": return ImageAssets.goodsIcon;
            case "tech_city_planning": return ImageAssets.decoCastleIcon;
            case "tech_trade_routes": return ImageAssets.menuAttachMoneyIcon;
            case "tech_stealth_technology": return ImageAssets.badgeTexture;
            case "tech_constitution": return ImageAssets.accountBalanceIcon;
            case "tech_electrification": return ImageAssets.flareIcon;
            case "tech_universal_suffrage": return ImageAssets.manpowerIcon;
            case "tech_philosophy": return ImageAssets.castleTexture;
            case "tech_kevlar_armor": return ImageAssets.decoShieldIcon;
            case "tech_singularity": return ImageAssets.autoAwesomeIcon;
            case "tech_alchemy": return ImageAssets.flaskIcon;
            case "tech_globalization": return ImageAssets.globeIcon;
            case "tech_granaries": return ImageAssets.sawmillResourceIcon;
            case "tech_steel_processing": return ImageAssets.steelIcon;
            case "tech_diplomacy_schools": return ImageAssets.globeIcon;
            case "tech_chariots": return ImageAssets.decoSwordsIcon;
            case "tech_advanced_materials": return ImageAssets.hardwareIcon;
            case "tech_advanced_chemistry": return ImageAssets.flaskIcon;
            case "tech_colonialism": return ImageAssets.globeIcon;
            case "tech_archery": return ImageAssets.decoSwordsIcon;
            case "tech_combat_exoskeletons": return ImageAssets.strengthIcon;
            case "tech_stirrups": return ImageAssets.decoSwordsIcon;
            case "tech_central_banking": return ImageAssets.accountBalanceIcon;
            case "tech_gold_standard": return ImageAssets.menuAttachMoneyIcon;
            case "tech_merchant_guilds": return ImageAssets.menuAttachMoneyIcon;
            case "tech_planetary_defense": return ImageAssets.decoShieldIcon;
            case "tech_irrigation": return ImageAssets.sawmillResourceIcon;
            case "tech_fur_trade": return ImageAssets.goodsIcon;
            case "tech_chivalry": return ImageAssets.decoShieldIcon;
            case "tech_ai_governance": return ImageAssets.settingsMenuIcon;
            case "tech_agriculture": return ImageAssets.sawmillResourceIcon;
            case "tech_oil_extraction": return ImageAssets.oilIcon;
            case "tech_pike_and_shot": return ImageAssets.decoSwordsIcon;
            case "tech_superalloys": return ImageAssets.steelIcon;
            case "tech_steam_power": return ImageAssets.trainIcon;
            case "tech_tribunals": return ImageAssets.accountBalanceIcon;
            case "tech_smart_cities": return ImageAssets.decoCastleIcon;
            case "tech_military_tactics": return ImageAssets.decoSwordsIcon;
            case "tech_enlightenment": return ImageAssets.booksIcon;
            case "tech_baggage_trains": return ImageAssets.trainIcon;
            case "tech_pottery": return ImageAssets.goodsIcon;
            case "tech_space_fleet": return ImageAssets.rocketIcon;
            case "tech_banking": return ImageAssets.accountBalanceIcon;
            case "tech_sewage_systems": return ImageAssets.decoCastleIcon;
            case "tech_flintlock_muskets": return ImageAssets.decoSwordsIcon;
            case "tech_aviation": return ImageAssets.badgeTexture;
            case "tech_total_war": return ImageAssets.flareIcon;
            case "tech_crossbow": return ImageAssets.decoSwordsIcon;
            case "tech_scholasticism": return ImageAssets.booksIcon;
            case "tech_water_wheels": return ImageAssets.workshopIcon;
            case "tech_siege_engines": return ImageAssets.artilleryFactoryIcon;
            case "tech_urban_transit": return ImageAssets.trainIcon;
            case "tech_spearmen": return ImageAssets.decoSwordsIcon;
            case "tech_digital_democracy": return ImageAssets.recordVoiceOverIcon;
            case "tech_aqueducts": return ImageAssets.decoCastleIcon;
            case "tech_body_armor": return ImageAssets.decoShieldIcon;
            case "tech_feudalism": return ImageAssets.decoCastleIcon;
            case "tech_steel_alloys": return ImageAssets.steelIcon;
            case "tech_motorized_logistics": return ImageAssets.trucksIcon;
            case "tech_royal_marriages": return ImageAssets.globeIcon;
			
            // Any id without a case, including entries added at runtime, gets pixelImage. A new
            // entry needs its own case to get a real icon.
            default: return ImageAssets.pixelImage;
        }
    }
 
    
    /**
     * Rebuilds the whole tree from scratch. Each definition is constructed with its prerequisites
     * and unlocks, then has its epoch (and, from epoch 3 onward, its minYear) set, and is only
     * then appended. Appending after those fields are set means a rebuilt index never sees a
     * half-configured entry. Insertion order here is the order every first-match scan follows.
     */
    public static void loadDefaultTechnologies(int startYear) {
        // Clearing first means repeated calls do not duplicate entries. Technology objects from an
        // earlier load that are still referenced elsewhere stay alive, but getById stops returning
        // them after the next index rebuild.
        ALL_TECHNOLOGIES.clear();

        // ========== ЭРА 0: РАННЯЯ ЦИВИЛИЗАЦИЯ (0-1000 AD) ==========
        Technology basicTools = new Technology(
            "tech_basic_tools",
            "tech_basic_tools",
            "tech_basic_tools_desc",
            "Economy",
            200, 10,
            95f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.CLICK_POWER.name(),
                CGSUpgradesMenu.UpgradeType.AUTO_INCOME.name(),
                CGSUpgradesMenu.UpgradeType.SAWMILL.name(),      
                CGSUpgradesMenu.UpgradeType.IRON_MINE.name()      
            )
        );
        // tech_basic_tools lists no prerequisites. It is one of exactly three epoch-0 roots,
        // alongside tech_defensive_works and tech_administration, one per branch. Many later
        // entries reach back to these roots through getVirtualParent.
        basicTools.epoch = 0;
        // Every add bumps techListVersion. Only the first getById after the load pays for a
        // rebuild, and it sees the complete list.
        ALL_TECHNOLOGIES.add(basicTools);

        Technology animalHusbandry = new Technology(
            "tech_animal_husbandry",
            "tech_animal_husbandry",
            "tech_animal_husbandry_desc",
            "Economy",
            200, 30,
            100f,
            new ArrayList<>(),
            "tech_basic_tools"
        );
        // Passing new ArrayList<>() here and null in the next entries ends the same way: the
        // constructor gives null a fresh empty list.
        animalHusbandry.epoch = 0;
        ALL_TECHNOLOGIES.add(animalHusbandry);

        Technology agriculture = new Technology(
            "tech_agriculture",
            "tech_agriculture",
            "tech_agriculture_desc",
            "Economy",
            200, 50,
            110f,
            null,
            "tech_basic_tools"
        );
        // Epoch-0 entries never set minYear, so isAvailable and isResearchable never year-gate
        // them.
        agriculture.epoch = 0;
        ALL_TECHNOLOGIES.add(agriculture);

        Technology irrigation = new Technology(
            "tech_irrigation",
            "tech_irrigation",
            "tech_irrigation_desc",
            "Economy",
            200, 70,
            110f,
            null,
            "tech_agriculture"
        );
        irrigation.epoch = 0;
        ALL_TECHNOLOGIES.add(irrigation);

        Technology pottery = new Technology(
            "tech_pottery",
            "tech_pottery",
            "tech_pottery_desc",
            "Economy",
            200, 90,
            110f,
            null,
            "tech_basic_tools"
        );
        pottery.epoch = 0;
        ALL_TECHNOLOGIES.add(pottery);

        Technology tradeRoutes = new Technology(
            "tech_trade_routes",
            "tech_trade_routes",
            "tech_trade_routes_desc",
            "Economy",
            200, 110,
            110f,
            null,
            "tech_pottery"
        );
        tradeRoutes.epoch = 0;
        ALL_TECHNOLOGIES.add(tradeRoutes);

        Technology masonry = new Technology(
            "tech_masonry",
            "tech_masonry",
            "tech_masonry_desc",
            "Economy",
            200, 130,
            110f,
            null,
            "tech_basic_tools"
        );
        masonry.epoch = 0;
        ALL_TECHNOLOGIES.add(masonry);

        Technology forestry = new Technology(
            "tech_forestry",
            "tech_forestry",
            "tech_forestry_desc",
            "Economy",
            200, 20,
            110f,
            null,
            "tech_basic_tools"
        );
        forestry.epoch = 0;
        ALL_TECHNOLOGIES.add(forestry);

        Technology metallurgy = new Technology(
            "tech_metallurgy",
            "tech_metallurgy",
            "tech_metallurgy_desc",
            "Economy",
            200, 40,
            120f,
            null,
            "tech_basic_tools"
        );
        metallurgy.epoch = 0;
        ALL_TECHNOLOGIES.add(metallurgy);

        Technology textiles = new Technology(
            "tech_textiles",
            "tech_textiles",
            "tech_textiles_desc",
            "Economy",
            200, 80,
            110f,
            null,
            "tech_pottery"
        );
        textiles.epoch = 0;
        ALL_TECHNOLOGIES.add(textiles);

        Technology currency = new Technology(
            "tech_currency",
            "tech_currency",
            "tech_currency_desc",
            "Economy",
            200, 100,
            120f,
            null,
            "tech_trade_routes"
        );
        currency.epoch = 0;
        ALL_TECHNOLOGIES.add(currency);

        Technology granaries = new Technology(
            "tech_granaries",
            "tech_granaries",
            "tech_granaries_desc",
            "Economy",
            200, 60,
            110f,
            null,
            "tech_agriculture"
        );
        granaries.epoch = 0;
        ALL_TECHNOLOGIES.add(granaries);

        Technology falconry = new Technology(
            "tech_falconry",
            "tech_falconry",
            "tech_falconry_desc",
            "Economy",
            200, 120,
            110f,
            null,
            "tech_animal_husbandry"
        );
        falconry.epoch = 0;
        ALL_TECHNOLOGIES.add(falconry);

        // The local names in this method are only handles. Here milDefense builds
        // tech_defensive_works, and only id, branch and epoch matter to the rules.
        Technology milDefense = new Technology(
            "tech_defensive_works",
            "tech_def_works",
            "tech_def_works_desc",
            "Military",
            200, 145,
            110f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.FORTIFICATION.name(),
                CGSUpgradesMenu.UpgradeType.BARRACKS.name()
            )
        );
        // tech_defensive_works is the Military root. It lists FORTIFICATION and BARRACKS, so
        // findGatingTechInTree maps those upgrades here unless UpgradeIndex names another
        // gate.
        milDefense.epoch = 0;
        ALL_TECHNOLOGIES.add(milDefense);

        Technology bronzeWorking = new Technology(
            "tech_bronze_working",
            "tech_bronze_working",
            "tech_bronze_working_desc",
            "Military",
            200, 160,
            130f,
            null,
            "tech_defensive_works"
        );
        bronzeWorking.epoch = 0;
        ALL_TECHNOLOGIES.add(bronzeWorking);

        Technology archery = new Technology(
            "tech_archery",
            "tech_archery",
            "tech_archery_desc",
            "Military",
            200, 175,
            120f,
            null,
            "tech_defensive_works"
        );
        archery.epoch = 0;
        ALL_TECHNOLOGIES.add(archery);

        Technology spearmen = new Technology(
            "tech_spearmen",
            "tech_spearmen",
            "tech_spearmen_desc",
            "Military",
            200, 190,
            120f,
            null,
            "tech_defensive_works"
        );
        spearmen.epoch = 0;
        ALL_TECHNOLOGIES.add(spearmen);

        Technology shieldWall = new Technology(
            "tech_shield_wall",
            "tech_shield_wall",
            "tech_shield_wall_desc",
            "Military",
            200, 205,
            130f,
            null,
            "tech_spearmen"
        );
        shieldWall.epoch = 0;
        ALL_TECHNOLOGIES.add(shieldWall);

        Technology navalWarfareBasic = new Technology(
            "tech_naval_warfare_basic", "tech_naval_warfare_basic", "tech_naval_warfare_basic_desc", "Military",
            200, 220, 130f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.NAVAL_SHIPYARD.name()     
            ),
            "tech_defensive_works"
        );
        // The unlock list holds only NAVAL_SHIPYARD, and the single prerequisite is the Military
        // root.
        navalWarfareBasic.epoch = 0;
        ALL_TECHNOLOGIES.add(navalWarfareBasic);

        Technology milTactics = new Technology(
            "tech_military_tactics",
            "tech_military_tactics",
            "tech_military_tactics_desc",
            "Military",
            200, 235,
            130f,
            null,
            "tech_bronze_working"
        );
        milTactics.epoch = 0;
        ALL_TECHNOLOGIES.add(milTactics);

        Technology chariots = new Technology(
            "tech_chariots",
            "tech_chariots",
            "tech_chariots_desc",
            "Military",
            200, 150,
            110f,
            null,
            "tech_defensive_works"
        );
        chariots.epoch = 0;
        ALL_TECHNOLOGIES.add(chariots);

        Technology slings = new Technology(
            "tech_slings",
            "tech_slings",
            "tech_slings_desc",
            "Military",
            200, 180,
            120f,
            null,
            "tech_archery"
        );
        slings.epoch = 0;
        ALL_TECHNOLOGIES.add(slings);

        Technology leatherArmor = new Technology(
            "tech_leather_armor",
            "tech_leather_armor",
            "tech_leather_armor_desc",
            "Military",
            200, 200,
            110f,
            null,
            "tech_defensive_works"
        );
        leatherArmor.epoch = 0;
        ALL_TECHNOLOGIES.add(leatherArmor);

        Technology warGalleys = new Technology(
            "tech_war_galleys",
            "tech_war_galleys",
            "tech_war_galleys_desc",
            "Military",
            200, 215,
            130f,
            null,
            "tech_naval_warfare_basic"
        );
        warGalleys.epoch = 0;
        ALL_TECHNOLOGIES.add(warGalleys);

        Technology foraging = new Technology(
            "tech_foraging",
            "tech_foraging",
            "tech_foraging_desc",
            "Military",
            200, 230,
            110f,
            null,
            "tech_military_tactics"
        );
        foraging.epoch = 0;
        ALL_TECHNOLOGIES.add(foraging);

        Technology siegeEngines = new Technology(
            "tech_siege_engines",
            "tech_siege_engines",
            "tech_siege_engines_desc",
            "Military",
            200, 165,
            130f,
            null,
            "tech_bronze_working"
        );
        siegeEngines.epoch = 0;
        ALL_TECHNOLOGIES.add(siegeEngines);

        Technology milAdmin = new Technology(
            "tech_administration",
            "tech_admin",
            "tech_admin_desc",
            "Politics",
            200, 255,
            130f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.FINANCE.name(),
                CGSUpgradesMenu.UpgradeType.TAX_OFFICE.name(),
                CGSUpgradesMenu.UpgradeType.TRADE_POST.name(),
                CGSUpgradesMenu.UpgradeType.DIPLOMAT.name()
            )
        );
        // The local name is milAdmin, but the entry is tech_administration in the Politics branch.
        // It is the Politics root and gates FINANCE, TAX_OFFICE, TRADE_POST and DIPLOMAT.
        milAdmin.epoch = 0;
        ALL_TECHNOLOGIES.add(milAdmin);

        Technology codeOfLaws = new Technology(
            "tech_code_of_laws",
            "tech_code_of_laws",
            "tech_code_of_laws_desc",
            "Politics",
            200, 270,
            140f,
            null,
            "tech_administration"
        );
        codeOfLaws.epoch = 0;
        ALL_TECHNOLOGIES.add(codeOfLaws);

        Technology writing = new Technology(
            "tech_writing",
            "tech_writing",
            "tech_writing_desc",
            "Politics",
            200, 285,
            130f,
            null,
            "tech_administration"
        );
        writing.epoch = 0;
        ALL_TECHNOLOGIES.add(writing);

        Technology taxation = new Technology(
            "tech_taxation",
            "tech_taxation",
            "tech_taxation_desc",
            "Politics",
            200, 300,
            140f,
            null,
            "tech_writing"
        );
        taxation.epoch = 0;
        ALL_TECHNOLOGIES.add(taxation);

        Technology census = new Technology(
            "tech_census",
            "tech_census",
            "tech_census_desc",
            "Politics",
            200, 315,
            140f,
            null,
            "tech_administration"
        );
        census.epoch = 0;
        ALL_TECHNOLOGIES.add(census);

        Technology roadBuilding = new Technology(
            "tech_road_building",
            "tech_road_building",
            "tech_road_building_desc",
            "Politics",
            200, 330,
            130f,
            null,
            "tech_census"
        );
        roadBuilding.epoch = 0;
        ALL_TECHNOLOGIES.add(roadBuilding);

        Technology envoys = new Technology(
            "tech_envoys",
            "tech_envoys",
            "tech_envoys_desc",
            "Politics",
            200, 260,
            130f,
            null,
            "tech_administration"
        );
        envoys.epoch = 0;
        ALL_TECHNOLOGIES.add(envoys);

        Technology philosophy = new Technology(
            "tech_philosophy",
            "tech_philosophy",
            "tech_philosophy_desc",
            "Politics",
            200, 290,
            120f,
            null,
            "tech_writing"
        );
        philosophy.epoch = 0;
        ALL_TECHNOLOGIES.add(philosophy);

        Technology aqueducts = new Technology(
            "tech_aqueducts",
            "tech_aqueducts",
            "tech_aqueducts_desc",
            "Politics",
            200, 325,
            130f,
            null,
            "tech_road_building"
        );
        aqueducts.epoch = 0;
        ALL_TECHNOLOGIES.add(aqueducts);

        Technology heraldry = new Technology(
            "tech_heraldry",
            "tech_heraldry",
            "tech_heraldry_desc",
            "Politics",
            200, 275,
            120f,
            null,
            "tech_administration"
        );
        heraldry.epoch = 0;
        ALL_TECHNOLOGIES.add(heraldry);

        Technology tribunals = new Technology(
            "tech_tribunals",
            "tech_tribunals",
            "tech_tribunals_desc",
            "Politics",
            200, 280,
            140f,
            null,
            "tech_code_of_laws"
        );
        tribunals.epoch = 0;
        ALL_TECHNOLOGIES.add(tribunals);

        Technology alchemy = new Technology(
            "tech_alchemy",
            "tech_alchemy",
            "tech_alchemy_desc",
            "Politics",
            200, 305,
            130f,
            null,
            "tech_philosophy"
        );
        // tech_alchemy is the last epoch-0 entry. Its same-epoch prerequisite tech_philosophy
        // makes philosophy its virtual parent.
        alchemy.epoch = 0;
        ALL_TECHNOLOGIES.add(alchemy);

        // ========== ЭРА 1: КЛАССИЧЕСКАЯ ЭПОХА (1000-1500) ==========
        Technology advancedMining = new Technology(
            "tech_advanced_mining",
            "tech_adv_mining",
            "tech_adv_mining_desc",
            "Economy",
            280, 10,
            180f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.COAL_MINE.name(),
                CGSUpgradesMenu.UpgradeType.COPPER_MINE.name()
            ),
            "tech_basic_tools"
        );
        // tech_advanced_mining lists an epoch-0 root as its only prerequisite. getVirtualParent of
        // that root is null, so this entry has no virtual parent, and isChainReady only needs
        // tech_basic_tools.
        advancedMining.epoch = 1;
        ALL_TECHNOLOGIES.add(advancedMining);

        Technology windmills = new Technology(
            "tech_windmills",
            "tech_windmills",
            "tech_windmills_desc",
            "Economy",
            280, 30,
            180f,
            null,
            "tech_animal_husbandry"
        );
        // Trace of getVirtualParent(tech_windmills). The prerequisite animal husbandry is in epoch
        // 0, not epoch 1. Its own virtual parent is tech_basic_tools, a same-epoch prerequisite.
        // The first epoch-1 Economy entry listing tech_basic_tools is tech_advanced_mining, so
        // windmills also requires advanced mining.
        windmills.epoch = 1;
        ALL_TECHNOLOGIES.add(windmills);

        Technology cropRotation = new Technology(
            "tech_crop_rotation",
            "tech_crop_rotation",
            "tech_crop_rotation_desc",
            "Economy",
            280, 50,
            200f,
            null,
            "tech_agriculture"
        );
        // By the same trace, agriculture's virtual parent is tech_basic_tools, so
        // tech_crop_rotation also needs tech_advanced_mining. Reordering entries could change
        // which entry this first-match search picks.
        cropRotation.epoch = 1;
        ALL_TECHNOLOGIES.add(cropRotation);

        Technology waterWheels = new Technology(
            "tech_water_wheels",
            "tech_water_wheels",
            "tech_water_wheels_desc",
            "Economy",
            280, 70,
            200f,
            null,
            "tech_irrigation"
        );
        waterWheels.epoch = 1;
        ALL_TECHNOLOGIES.add(waterWheels);

        Technology guilds = new Technology(
            "tech_guilds",
            "tech_guilds",
            "tech_guilds_desc",
            "Economy",
            280, 90,
            200f,
            null,
            "tech_pottery"
        );
        // pottery depends directly on tech_basic_tools, so tech_guilds also inherits
        // tech_advanced_mining as its virtual parent.
        guilds.epoch = 1;
        ALL_TECHNOLOGIES.add(guilds);

        Technology furTrade = new Technology(
            "tech_fur_trade",
            "tech_fur_trade",
            "tech_fur_trade_desc",
            "Economy",
            280, 110,
            210f,
            null,
            "tech_trade_routes"
        );
        furTrade.epoch = 1;
        ALL_TECHNOLOGIES.add(furTrade);

        Technology banking = new Technology(
            "tech_banking",
            "tech_banking",
            "tech_banking_desc",
            "Economy",
            280, 130,
            200f,
            null,
            "tech_masonry"
        );
        banking.epoch = 1;
        ALL_TECHNOLOGIES.add(banking);

        Technology lumberMills = new Technology(
            "tech_lumber_mills",
            "tech_lumber_mills",
            "tech_lumber_mills_desc",
            "Economy",
            280, 20,
            200f,
            null,
            "tech_forestry"
        );
        lumberMills.epoch = 1;
        ALL_TECHNOLOGIES.add(lumberMills);

        Technology ironForging = new Technology(
            "tech_iron_forging",
            "tech_iron_forging",
            "tech_iron_forging_desc",
            "Economy",
            280, 40,
            220f,
            null,
            "tech_metallurgy"
        );
        ironForging.epoch = 1;
        ALL_TECHNOLOGIES.add(ironForging);

        Technology weavingGuilds = new Technology(
            "tech_weaving_guilds",
            "tech_weaving_guilds",
            "tech_weaving_guilds_desc",
            "Economy",
            280, 80,
            210f,
            null,
            "tech_textiles"
        );
        weavingGuilds.epoch = 1;
        ALL_TECHNOLOGIES.add(weavingGuilds);

        Technology promissoryNotes = new Technology(
            "tech_promissory_notes",
            "tech_promissory_notes",
            "tech_promissory_notes_desc",
            "Economy",
            280, 100,
            210f,
            null,
            "tech_currency"
        );
        promissoryNotes.epoch = 1;
        ALL_TECHNOLOGIES.add(promissoryNotes);

        Technology foodPreservation = new Technology(
            "tech_food_preservation",
            "tech_food_preservation",
            "tech_food_preservation_desc",
            "Economy",
            280, 60,
            200f,
            null,
            "tech_granaries"
        );
        foodPreservation.epoch = 1;
        ALL_TECHNOLOGIES.add(foodPreservation);

        Technology basicArms = new Technology(
            "tech_basic_arms",
            "tech_basic_arms",
            "tech_basic_arms_desc",
            "Military",
            280, 145,
            200f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.WEAPONS_FACTORY.name()        
            ),
            "tech_defensive_works"
        );
        // tech_basic_arms hangs directly off the Military root, so, like tech_advanced_mining, it
        // has no virtual parent. It is the entry that WEAPONS_FACTORY is found under.
        basicArms.epoch = 1;
        ALL_TECHNOLOGIES.add(basicArms);

        Technology siegecraft = new Technology(
            "tech_siegecraft",
            "tech_siegecraft",
            "tech_siegecraft_desc",
            "Military",
            280, 160,
            230f,
            new ArrayList<>(),
            "tech_bronze_working"
        );
        // Trace for tech_siegecraft. bronze_working's virtual parent is tech_defensive_works. The
        // first epoch-1 Military entry listing that root is tech_basic_arms, so siegecraft cannot
        // be researched until basic arms is.
        siegecraft.epoch = 1;
        ALL_TECHNOLOGIES.add(siegecraft);

        Technology chivalry = new Technology(
            "tech_chivalry",
            "tech_chivalry",
            "tech_chivalry_desc",
            "Military",
            280, 175,
            220f,
            null,
            "tech_archery"
        );
        chivalry.epoch = 1;
        ALL_TECHNOLOGIES.add(chivalry);

        Technology crossbow = new Technology(
            "tech_crossbow",
            "tech_crossbow",
            "tech_crossbow_desc",
            "Military",
            280, 190,
            230f,
            null,
            "tech_spearmen"
        );
        crossbow.epoch = 1;
        ALL_TECHNOLOGIES.add(crossbow);

        Technology heavyCavalry = new Technology(
            "tech_heavy_cavalry", "tech_heavy_cavalry", "tech_heavy_cavalry_desc", "Military",
            280, 205, 230f,
            new ArrayList<>(),
            "tech_shield_wall"
        );
        heavyCavalry.epoch = 1;
        ALL_TECHNOLOGIES.add(heavyCavalry);

        Technology gunpowder = new Technology(
            "tech_gunpowder",
            "tech_gunpowder",
            "tech_gunpowder_desc",
            "Military",
            280, 220,
            240f,
            null,
            "tech_naval_warfare_basic"
        );
        gunpowder.epoch = 1;
        ALL_TECHNOLOGIES.add(gunpowder);

        Technology castleDefense = new Technology(
            "tech_castle_defense",
            "tech_castle_defense",
            "tech_castle_defense_desc",
            "Military",
            280, 235,
            230f,
            null,
            "tech_military_tactics"
        );
        castleDefense.epoch = 1;
        ALL_TECHNOLOGIES.add(castleDefense);

        Technology stirrups = new Technology(
            "tech_stirrups",
            "tech_stirrups",
            "tech_stirrups_desc",
            "Military",
            280, 150,
            210f,
            null,
            "tech_chariots"
        );
        stirrups.epoch = 1;
        ALL_TECHNOLOGIES.add(stirrups);

        Technology longbow = new Technology(
            "tech_longbow",
            "tech_longbow",
            "tech_longbow_desc",
            "Military",
            280, 180,
            220f,
            null,
            "tech_slings"
        );
        longbow.epoch = 1;
        ALL_TECHNOLOGIES.add(longbow);

        Technology chainmail = new Technology(
            "tech_chainmail",
            "tech_chainmail",
            "tech_chainmail_desc",
            "Military",
            280, 200,
            210f,
            null,
            "tech_leather_armor"
        );
        chainmail.epoch = 1;
        ALL_TECHNOLOGIES.add(chainmail);

        Technology caravels = new Technology(
            "tech_caravels",
            "tech_caravels",
            "tech_caravels_desc",
            "Military",
            280, 215,
            250f,
            null,
            "tech_war_galleys"
        );
        caravels.epoch = 1;
        ALL_TECHNOLOGIES.add(caravels);

        Technology baggageTrains = new Technology(
            "tech_baggage_trains",
            "tech_baggage_trains",
            "tech_baggage_trains_desc",
            "Military",
            280, 230,
            210f,
            null,
            "tech_foraging"
        );
        baggageTrains.epoch = 1;
        ALL_TECHNOLOGIES.add(baggageTrains);

        Technology steelProcessing = new Technology(
            "tech_steel_processing",
            "tech_steel_proc",
            "tech_steel_proc_desc",
            "Politics",
            280, 255,
            230f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.STEEL_MILL.name()             
            ),
            "tech_administration"
        );
        // tech_steel_processing plays the same role for Politics: it lists tech_administration, so
        // it becomes the virtual parent of epoch-1 Politics entries whose epoch-0 prerequisite
        // depends directly on tech_administration.
        steelProcessing.epoch = 1;
        ALL_TECHNOLOGIES.add(steelProcessing);

        Technology feudalism = new Technology(
            "tech_feudalism",
            "tech_feudalism",
            "tech_feudalism_desc",
            "Politics",
            280, 270,
            260f,
            null,
            "tech_code_of_laws"
        );
        feudalism.epoch = 1;
        // Trace for tech_feudalism. code_of_laws' virtual parent is tech_administration, and the
        // first epoch-1 Politics entry listing it is tech_steel_processing, so feudalism also
        // needs steel processing.
        ALL_TECHNOLOGIES.add(feudalism);

        Technology scholasticism = new Technology(
            "tech_scholasticism",
            "tech_scholasticism",
            "tech_scholasticism_desc",
            "Politics",
            280, 285,
            250f,
            null,
            "tech_writing"
        );
        scholasticism.epoch = 1;
        ALL_TECHNOLOGIES.add(scholasticism);

        Technology canonLaw = new Technology(
            "tech_canon_law",
            "tech_canon_law",
            "tech_canon_law_desc",
            "Politics",
            280, 300,
            250f,
            null,
            "tech_taxation"
        );
        canonLaw.epoch = 1;
        ALL_TECHNOLOGIES.add(canonLaw);

        Technology merchantGuilds = new Technology(
            "tech_merchant_guilds",
            "tech_merchant_guilds",
            "tech_merchant_guilds_desc",
            "Politics",
            280, 315,
            260f,
            null,
            "tech_census"
        );
        merchantGuilds.epoch = 1;
        ALL_TECHNOLOGIES.add(merchantGuilds);

        Technology navigation = new Technology(
            "tech_navigation",
            "tech_navigation",
            "tech_navigation_desc",
            "Politics",
            280, 330,
            250f,
            null,
            "tech_road_building"
        );
        navigation.epoch = 1;
        ALL_TECHNOLOGIES.add(navigation);

        Technology royalMarriages = new Technology(
            "tech_royal_marriages",
            "tech_royal_marriages",
            "tech_royal_marriages_desc",
            "Politics",
            280, 260,
            230f,
            null,
            "tech_envoys"
        );
        royalMarriages.epoch = 1;
        ALL_TECHNOLOGIES.add(royalMarriages);

        Technology universitiesMed = new Technology(
            "tech_universities_medieval",
            "tech_universities_medieval",
            "tech_universities_medieval_desc",
            "Politics",
            280, 290,
            230f,
            null,
            "tech_philosophy"
        );
        universitiesMed.epoch = 1;
        ALL_TECHNOLOGIES.add(universitiesMed);

        Technology sewageSystems = new Technology(
            "tech_sewage_systems",
            "tech_sewage_systems",
            "tech_sewage_systems_desc",
            "Politics",
            280, 325,
            240f,
            null,
            "tech_aqueducts"
        );
        sewageSystems.epoch = 1;
        ALL_TECHNOLOGIES.add(sewageSystems);

        Technology townCriers = new Technology(
            "tech_town_criers",
            "tech_town_criers",
            "tech_town_criers_desc",
            "Politics",
            280, 275,
            220f,
            null,
            "tech_heraldry"
        );
        townCriers.epoch = 1;
        ALL_TECHNOLOGIES.add(townCriers);

        Technology magnaCarta = new Technology(
            "tech_magna_carta",
            "tech_magna_carta",
            "tech_magna_carta_desc",
            "Politics",
            280, 280,
            260f,
            null,
            "tech_tribunals"
        );
        magnaCarta.epoch = 1;
        ALL_TECHNOLOGIES.add(magnaCarta);

        // ========== ЭРА 2: РАННЕЕ НОВОЕ ВРЕМЯ (1500-1800) ==========
        Technology oilExtraction = new Technology(
            "tech_oil_extraction",
            "tech_oil_ext",
            "tech_oil_ext_desc",
            "Economy",
            360, 10,
            320f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.OIL_WELL.name(),
                CGSUpgradesMenu.UpgradeType.RUBBER_PLANTATION.name()
            ),
            "tech_advanced_mining"
        );
        // The prerequisite tech_advanced_mining has no virtual parent, so getVirtualParent returns
        // null for tech_oil_extraction too. It opens epoch 2 for Economy.
        oilExtraction.epoch = 2;
        ALL_TECHNOLOGIES.add(oilExtraction);

        Technology colonialism = new Technology(
            "tech_colonialism",
            "tech_colonialism",
            "tech_colonialism_desc",
            "Economy",
            360, 30,
            340f,
            null,
            "tech_windmills"
        );
        // Trace for tech_colonialism. windmills' virtual parent is tech_advanced_mining. The first
        // epoch-2 Economy entry listing advanced mining is tech_oil_extraction, which colonialism
        // therefore also requires.
        colonialism.epoch = 2;
        ALL_TECHNOLOGIES.add(colonialism);

        Technology merchantCompanies = new Technology(
            "tech_merchant_companies",
            "tech_merchant_companies",
            "tech_merchant_companies_desc",
            "Economy",
            360, 50,
            380f,
            null,
            "tech_crop_rotation"
        );
        merchantCompanies.epoch = 2;
        ALL_TECHNOLOGIES.add(merchantCompanies);

        Technology plantationEcon = new Technology(
            "tech_plantation_economy",
            "tech_plantation_economy",
            "tech_plantation_economy_desc",
            "Economy",
            360, 70,
            370f,
            null,
            "tech_water_wheels"
        );
        plantationEcon.epoch = 2;
        ALL_TECHNOLOGIES.add(plantationEcon);

        Technology capitalism = new Technology(
            "tech_banking_systems",
            "tech_banking_systems",
            "tech_banking_systems_desc",
            "Economy",
            360, 90,
            380f,
            null,
            "tech_guilds"
        );
        // The local name capitalism builds tech_banking_systems, which is a separate entry from
        // tech_banking in epoch 1.
        capitalism.epoch = 2;
        ALL_TECHNOLOGIES.add(capitalism);

        Technology stockExchange = new Technology(
            "tech_stock_exchange",
            "tech_stock_exchange",
            "tech_stock_exchange_desc",
            "Economy",
            360, 110,
            390f,
            null,
            "tech_fur_trade"
        );
        stockExchange.epoch = 2;
        ALL_TECHNOLOGIES.add(stockExchange);

        Technology printingEca = new Technology(
            "tech_printing_press",
            "tech_printing_press",
            "tech_printing_press_desc",
            "Economy",
            360, 130,
            380f,
            null,
            "tech_banking"
        );
        // tech_printing_press sits in the Economy branch in this data, so Economy-only branch
        // checks count it.
        printingEca.epoch = 2;
        ALL_TECHNOLOGIES.add(printingEca);

        Technology mechanizedSawmills = new Technology(
            "tech_mechanized_sawmills",
            "tech_mechanized_sawmills",
            "tech_mechanized_sawmills_desc",
            "Economy",
            360, 20,
            370f,
            null,
            "tech_lumber_mills"
        );
        mechanizedSawmills.epoch = 2;
        ALL_TECHNOLOGIES.add(mechanizedSawmills);

        Technology blastFurnace = new Technology(
            "tech_blast_furnace",
            "tech_blast_furnace",
            "tech_blast_furnace_desc",
            "Economy",
            360, 40,
            410f,
            null,
            "tech_iron_forging"
        );
        blastFurnace.epoch = 2;
        ALL_TECHNOLOGIES.add(blastFurnace);

        Technology spinningJenny = new Technology(
            "tech_spinning_jenny",
            "tech_spinning_jenny",
            "tech_spinning_jenny_desc",
            "Economy",
            360, 80,
            380f,
            null,
            "tech_weaving_guilds"
        );
        spinningJenny.epoch = 2;
        ALL_TECHNOLOGIES.add(spinningJenny);

        Technology centralBanking = new Technology(
            "tech_central_banking",
            "tech_central_banking",
            "tech_central_banking_desc",
            "Economy",
            360, 100,
            390f,
            null,
            "tech_promissory_notes"
        );
        centralBanking.epoch = 2;
        ALL_TECHNOLOGIES.add(centralBanking);

        Technology canning = new Technology(
            "tech_canning",
            "tech_canning",
            "tech_canning_desc",
            "Economy",
            360, 60,
            370f,
            null,
            "tech_food_preservation"
        );
        canning.epoch = 2;
        ALL_TECHNOLOGIES.add(canning);

        Technology artillery = new Technology(
            "tech_artillery",
            "tech_artillery",
            "tech_artillery_desc",
            "Military",
            360, 145,
            380f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.ARTILLERY_FACTORY.name()  
            ),
            "tech_basic_arms"
        );
        // ARTILLERY_FACTORY is gated here. tech_artillery is also the prerequisite that tech_armor
        // in epoch 3 lists.
        artillery.epoch = 2;
        ALL_TECHNOLOGIES.add(artillery);

        Technology flintlockMuskets = new Technology(
            "tech_flintlock_muskets",
            "tech_flintlock_muskets",
            "tech_flintlock_muskets_desc",
            "Military",
            360, 160,
            430f,
            null,
            "tech_siegecraft"
        );
        flintlockMuskets.epoch = 2;
        ALL_TECHNOLOGIES.add(flintlockMuskets);

        Technology militaryDrill = new Technology(
            "tech_military_drill",
            "tech_military_drill",
            "tech_military_drill_desc",
            "Military",
            360, 175,
            410f,
            null,
            "tech_chivalry"
        );
        militaryDrill.epoch = 2;
        ALL_TECHNOLOGIES.add(militaryDrill);

        Technology pikeAndShot = new Technology(
            "tech_pike_and_shot",
            "tech_pike_and_shot",
            "tech_pike_and_shot_desc",
            "Military",
            360, 190,
            420f,
            null,
            "tech_crossbow"
        );
        pikeAndShot.epoch = 2;
        ALL_TECHNOLOGIES.add(pikeAndShot);

        Technology navalTactics = new Technology(
            "tech_naval_tactics",
            "tech_naval_tactics",
            "tech_naval_tactics_desc",
            "Military",
            360, 205,
            430f,
            null,
            "tech_heavy_cavalry"
        );
        navalTactics.epoch = 2;
        ALL_TECHNOLOGIES.add(navalTactics);

        Technology fortEngineering = new Technology(
            "tech_fortification_engineering",
            "tech_fort_eng",
            "tech_fort_eng_desc",
            "Military",
            360, 220,
            440f,
            null,
            "tech_gunpowder"
        );
        fortEngineering.epoch = 2;
        ALL_TECHNOLOGIES.add(fortEngineering);

        Technology musketeerCorps = new Technology(
            "tech_musketeer_corps",
            "tech_musketeer_corps",
            "tech_musketeer_corps_desc",
            "Military",
            360, 235,
            430f,
            null,
            "tech_castle_defense"
        );
        musketeerCorps.epoch = 2;
        ALL_TECHNOLOGIES.add(musketeerCorps);

        Technology dragoons = new Technology(
            "tech_dragoons",
            "tech_dragoons",
            "tech_dragoons_desc",
            "Military",
            360, 150,
            380f,
            null,
            "tech_stirrups"
        );
        dragoons.epoch = 2;
        ALL_TECHNOLOGIES.add(dragoons);

        Technology cannons = new Technology(
            "tech_cannons",
            "tech_cannons",
            "tech_cannons_desc",
            "Military",
            360, 180,
            410f,
            null,
            "tech_longbow"
        );
        cannons.epoch = 2;
        ALL_TECHNOLOGIES.add(cannons);

        Technology breastplates = new Technology(
            "tech_breastplates",
            "tech_breastplates",
            "tech_breastplates_desc",
            "Military",
            360, 200,
            390f,
            null,
            "tech_chainmail"
        );
        breastplates.epoch = 2;
        ALL_TECHNOLOGIES.add(breastplates);

        Technology frigates = new Technology(
            "tech_frigates",
            "tech_frigates",
            "tech_frigates_desc",
            "Military",
            360, 215,
            460f,
            null,
            "tech_caravels"
        );
        frigates.epoch = 2;
        ALL_TECHNOLOGIES.add(frigates);

        Technology militaryDepots = new Technology(
            "tech_military_depots",
            "tech_military_depots",
            "tech_military_depots_desc",
            "Military",
            360, 230,
            390f,
            null,
            "tech_baggage_trains"
        );
        militaryDepots.epoch = 2;
        ALL_TECHNOLOGIES.add(militaryDepots);

        Technology heavyIndustry = new Technology(
            "tech_heavy_industry",
            "tech_heavy_ind",
            "tech_heavy_ind_desc",
            "Politics",
            360, 255,
            430f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.MUNITIONS_FACTORY.name(),
                CGSUpgradesMenu.UpgradeType.RAILROAD.name()
            ),
            "tech_steel_processing"
        );
        // tech_heavy_industry gates two upgrades and becomes the prerequisite of
        // tech_advanced_chemistry, so the Politics root chain carries on through it.
        heavyIndustry.epoch = 2;
        ALL_TECHNOLOGIES.add(heavyIndustry);

        Technology mercantilism = new Technology(
            "tech_mercantilism",
            "tech_mercantilism",
            "tech_mercantilism_desc",
            "Politics",
            360, 270,
            490f,
            null,
            "tech_feudalism"
        );
        mercantilism.epoch = 2;
        ALL_TECHNOLOGIES.add(mercantilism);

        Technology enlightenment = new Technology(
            "tech_enlightenment",
            "tech_enlightenment",
            "tech_enlightenment_desc",
            "Politics",
            360, 285,
            460f,
            null,
            "tech_scholasticism"
        );
        enlightenment.epoch = 2;
        ALL_TECHNOLOGIES.add(enlightenment);

        Technology constitution = new Technology(
            "tech_constitution",
            "tech_constitution",
            "tech_constitution_desc",
            "Politics",
            360, 300,
            460f,
            null,
            "tech_canon_law"
        );
        constitution.epoch = 2;
        ALL_TECHNOLOGIES.add(constitution);

        Technology diplSchools = new Technology(
            "tech_diplomacy_schools",
            "tech_diplomacy_schools",
            "tech_diplomacy_schools_desc",
            "Politics",
            360, 315,
            490f,
            null,
            "tech_merchant_guilds"
        );
        diplSchools.epoch = 2;
        ALL_TECHNOLOGIES.add(diplSchools);

        Technology colonialAdmin = new Technology(
            "tech_colonial_administration",
            "tech_colonial_admin",
            "tech_colonial_admin_desc",
            "Politics",
            360, 330,
            460f,
            null,
            "tech_navigation"
        );
        colonialAdmin.epoch = 2;
        ALL_TECHNOLOGIES.add(colonialAdmin);

        Technology embassies = new Technology(
            "tech_embassies",
            "tech_embassies",
            "tech_embassies_desc",
            "Politics",
            360, 260,
            430f,
            null,
            "tech_royal_marriages"
        );
        embassies.epoch = 2;
        ALL_TECHNOLOGIES.add(embassies);

        Technology scientificMethod = new Technology(
            "tech_scientific_method",
            "tech_scientific_method",
            "tech_scientific_method_desc",
            "Politics",
            360, 290,
            420f,
            null,
            "tech_universities_medieval"
        );
        scientificMethod.epoch = 2;
        ALL_TECHNOLOGIES.add(scientificMethod);

        Technology cityPlanning = new Technology(
            "tech_city_planning",
            "tech_city_planning",
            "tech_city_planning_desc",
            "Politics",
            360, 325,
            440f,
            null,
            "tech_sewage_systems"
        );
        cityPlanning.epoch = 2;
        ALL_TECHNOLOGIES.add(cityPlanning);

        Technology pamphleteering = new Technology(
            "tech_pamphleteering",
            "tech_pamphleteering",
            "tech_pamphleteering_desc",
            "Politics",
            360, 275,
            410f,
            null,
            "tech_town_criers"
        );
        pamphleteering.epoch = 2;
        ALL_TECHNOLOGIES.add(pamphleteering);

        Technology habeasCorpus = new Technology(
            "tech_habeas_corpus",
            "tech_habeas_corpus",
            "tech_habeas_corpus_desc",
            "Politics",
            360, 280,
            480f,
            null,
            "tech_magna_carta"
        );
        habeasCorpus.epoch = 2;
        ALL_TECHNOLOGIES.add(habeasCorpus);

        // ========== ЭРА 3: ИНДУСТРИАЛЬНАЯ ЭПОХА (1800-1950) ==========
        Technology advMaterials = new Technology(
            "tech_advanced_materials",
            "tech_adv_mat",
            "tech_adv_mat_desc",
            "Economy",
            /* r */ 440, /* theta */ 10,
            /* baseScienceCost */ 600f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.ALUMINUM_MINE.name(),
                CGSUpgradesMenu.UpgradeType.LIGHT_INDUSTRY.name(),
                CGSUpgradesMenu.UpgradeType.PARTS_WORKSHOP.name()  
            ),
            "tech_oil_extraction"
        );
        // From epoch 3 on, every entry has a minYear. Before that year, isResearchable falls back
        // to the epoch rules and getCostMultiplier may charge the early-access factor.
        advMaterials.epoch = 3;
        // 1800 is also where getEpochByYear switches from 2 to 3. In 1799 (epoch 2) this epoch-3
        // entry is current epoch + 1, so isResearchable needs every allowed epoch-2 Economy entry
        // to be researched.
        advMaterials.minYear = 1800;
        ALL_TECHNOLOGIES.add(advMaterials);

        Technology steamPower = new Technology(
            "tech_steam_power",
            "tech_steam_power",
            "tech_steam_power_desc",
            "Economy",
            440, 30,
            620f,
            null,
            "tech_colonialism"
        );
        steamPower.epoch = 3;
        steamPower.minYear = 1800;
        ALL_TECHNOLOGIES.add(steamPower);

        Technology assemblyLine = new Technology(
            "tech_assembly_line",
            "tech_assembly_line",
            "tech_assembly_line_desc",
            "Economy",
            440, 50,
            700f,
            null,
            "tech_merchant_companies"
        );
        assemblyLine.epoch = 3;
        // 1900 falls inside epoch 3 (1800–1949). From 1800 to 1899 the epoch matches, so
        // isResearchable asks isBranchEpochExhausted whether any other Economy epoch-3 entry is
        // still open.
        assemblyLine.minYear = 1900;
        ALL_TECHNOLOGIES.add(assemblyLine);

        Technology electrification = new Technology(
            "tech_electrification",
            "tech_electrification",
            "tech_electrification_desc",
            "Economy",
            440, 70,
            680f,
            null,
            "tech_plantation_economy"
        );
        electrification.epoch = 3;
        electrification.minYear = 1900;
        ALL_TECHNOLOGIES.add(electrification);

        Technology massProdEco = new Technology(
            "tech_mass_production",
            "tech_mass_production",
            "tech_mass_production_desc",
            "Economy",
            440, 90,
            700f,
            null,
            "tech_banking_systems"
        );
        massProdEco.epoch = 3;
        massProdEco.minYear = 1900;
        ALL_TECHNOLOGIES.add(massProdEco);

        Technology scientificMgmt = new Technology(
            "tech_scientific_management",
            "tech_sci_mgmt",
            "tech_sci_mgmt_desc",
            "Economy",
            440, 110,
            720f,
            null,
            "tech_stock_exchange"
        );
        scientificMgmt.epoch = 3;
        scientificMgmt.minYear = 1900;
        ALL_TECHNOLOGIES.add(scientificMgmt);

        Technology synthMat = new Technology(
            "tech_synthetic_materials",
            "tech_synth_mat",
            "tech_synth_mat_desc",
            "Economy",
            440, 130,
            700f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.AUTO_PLANT.name()             
            ),
            "tech_printing_press"
        );
        synthMat.epoch = 3;
        synthMat.minYear = 1900;
        // tech_synthetic_materials lists AUTO_PLANT, so findGatingTechInTree maps that upgrade
        // here.
        ALL_TECHNOLOGIES.add(synthMat);

        Technology industrialForestry = new Technology(
            "tech_industrial_forestry",
            "tech_industrial_forestry",
            "tech_industrial_forestry_desc",
            "Economy",
            440, 20,
            680f,
            null,
            "tech_mechanized_sawmills"
        );
        industrialForestry.epoch = 3;
        industrialForestry.minYear = 1900;
        ALL_TECHNOLOGIES.add(industrialForestry);

        Technology steelAlloys = new Technology(
            "tech_steel_alloys",
            "tech_steel_alloys",
            "tech_steel_alloys_desc",
            "Economy",
            440, 40,
            750f,
            null,
            "tech_blast_furnace"
        );
        steelAlloys.epoch = 3;
        steelAlloys.minYear = 1900;
        ALL_TECHNOLOGIES.add(steelAlloys);

        Technology synthFibers = new Technology(
            "tech_synthetic_fibers",
            "tech_synthetic_fibers",
            "tech_synthetic_fibers_desc",
            "Economy",
            440, 80,
            710f,
            null,
            "tech_spinning_jenny"
        );
        synthFibers.epoch = 3;
        // Gates in this epoch vary by entry: 1930 here, 1910 for refrigeration, 1914 for body
        // armor. Each is compared with the year on its own.
        synthFibers.minYear = 1930;
        ALL_TECHNOLOGIES.add(synthFibers);

        Technology goldStandard = new Technology(
            "tech_gold_standard",
            "tech_gold_standard",
            "tech_gold_standard_desc",
            "Economy",
            440, 100,
            730f,
            null,
            "tech_central_banking"
        );
        goldStandard.epoch = 3;
        goldStandard.minYear = 1900;
        ALL_TECHNOLOGIES.add(goldStandard);

        Technology refrigeration = new Technology(
            "tech_refrigeration",
            "tech_refrigeration",
            "tech_refrigeration_desc",
            "Economy",
            440, 60,
            690f,
            null,
            "tech_canning"
        );
        refrigeration.epoch = 3;
        refrigeration.minYear = 1910;
        ALL_TECHNOLOGIES.add(refrigeration);

        Technology armor = new Technology(
            "tech_armor",
            "tech_armor",
            "tech_armor_desc",
            "Military",
            440, 145,
            700f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.TANK_FACTORY.name(),  
                CGSUpgradesMenu.UpgradeType.MECH_BARRACKS.name()      
            ),
            "tech_artillery"
        );
        // tech_armor gates TANK_FACTORY and MECH_BARRACKS. Its minYear of 1800 equals the epoch
        // boundary, so the gate ends at the same moment the epoch begins.
        armor.epoch = 3;
        armor.minYear = 1800;
        ALL_TECHNOLOGIES.add(armor);

        Technology aviation = new Technology(
            "tech_aviation",
            "tech_aviation",
            "tech_aviation_desc",
            "Military",
            440, 160,
            800f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.AIRCRAFT_FACTORY.name()   
            ),
            "tech_flintlock_muskets"
        );
        aviation.epoch = 3;
        aviation.minYear = 1900;
        ALL_TECHNOLOGIES.add(aviation);

        Technology trenchWarfare = new Technology(
            "tech_trench_warfare",
            "tech_trench_warfare",
            "tech_trench_warfare_desc",
            "Military",
            440, 175,
            750f,
            null,
            "tech_military_drill"
        );
        trenchWarfare.epoch = 3;
        trenchWarfare.minYear = 1900;
        ALL_TECHNOLOGIES.add(trenchWarfare);

        Technology mechWarfare = new Technology(
            "tech_mechanized_warfare",
            "tech_mech_war",
            "tech_mech_war_desc",
            "Military",
            440, 190,
            780f,
            null,
            "tech_pike_and_shot"
        );
        mechWarfare.epoch = 3;
        mechWarfare.minYear = 1900;
        ALL_TECHNOLOGIES.add(mechWarfare);

        Technology radar = new Technology(
            "tech_radar",
            "tech_radar",
            "tech_radar_desc",
            "Military",
            440, 205,
            800f,
            null,
            "tech_naval_tactics"
        );
        radar.epoch = 3;
        radar.minYear = 1900;
        ALL_TECHNOLOGIES.add(radar);

        Technology blitzkrieg = new Technology(
            "tech_blitzkrieg",
            "tech_blitzkrieg",
            "tech_blitzkrieg_desc",
            "Military",
            440, 220,
            820f,
            null,
            "tech_fortification_engineering"
        );
        blitzkrieg.epoch = 3;
        blitzkrieg.minYear = 1900;
        ALL_TECHNOLOGIES.add(blitzkrieg);

        Technology subWarfare = new Technology(
            "tech_submarine_warfare",
            "tech_sub_war",
            "tech_sub_war_desc",
            "Military",
            440, 235,
            800f,
            null,
            "tech_musketeer_corps"
        );
        subWarfare.epoch = 3;
        subWarfare.minYear = 1900;
        ALL_TECHNOLOGIES.add(subWarfare);

        Technology motorizedInfantry = new Technology(
            "tech_motorized_infantry", "tech_motorized_infantry", "tech_motorized_infantry_desc", "Military",
            440, 150, 710f,
            null,
            "tech_dragoons"
        );
        motorizedInfantry.epoch = 3;
        motorizedInfantry.minYear = 1910;
        ALL_TECHNOLOGIES.add(motorizedInfantry);

        Technology howitzers = new Technology(
            "tech_howitzers",
            "tech_howitzers",
            "tech_howitzers_desc",
            "Military",
            440, 180,
            750f,
            null,
            "tech_cannons"
        );
        howitzers.epoch = 3;
        howitzers.minYear = 1900;
        ALL_TECHNOLOGIES.add(howitzers);

        Technology bodyArmor = new Technology(
            "tech_body_armor",
            "tech_body_armor",
            "tech_body_armor_desc",
            "Military",
            440, 200,
            720f,
            null,
            "tech_breastplates"
        );
        bodyArmor.epoch = 3;
        bodyArmor.minYear = 1914;
        ALL_TECHNOLOGIES.add(bodyArmor);

        Technology dreadnoughts = new Technology(
            "tech_dreadnoughts",
            "tech_dreadnoughts",
            "tech_dreadnoughts_desc",
            "Military",
            440, 215,
            850f,
            null,
            "tech_frigates"
        );
        dreadnoughts.epoch = 3;
        dreadnoughts.minYear = 1905;
        ALL_TECHNOLOGIES.add(dreadnoughts);

        Technology motorizedLogistics = new Technology(
            "tech_motorized_logistics", "tech_motorized_logistics", "tech_motorized_logistics_desc", "Military",
            440, 230, 720f,
            null,
            "tech_military_depots"
        );
        motorizedLogistics.epoch = 3;
        motorizedLogistics.minYear = 1915;
        ALL_TECHNOLOGIES.add(motorizedLogistics);

        Technology refineryChem = new Technology(
            "tech_advanced_chemistry", "tech_adv_chem", "tech_adv_chem_desc", "Politics",
            440, 255, 800f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.OIL_REFINERY.name(),
                CGSUpgradesMenu.UpgradeType.ELECTRONICS_PLANT.name()                    
            ),
            "tech_heavy_industry"
        );
        // tech_advanced_chemistry is filed under Politics, not Economy, and it gates OIL_REFINERY
        // and ELECTRONICS_PLANT.
        refineryChem.epoch = 3;
        refineryChem.minYear = 1800;
        ALL_TECHNOLOGIES.add(refineryChem);

        Technology publicEdu = new Technology(
            "tech_academic_research",
            "tech_academic",
            "tech_academic_desc",
            "Politics",
            440, 270,
            900f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.UNIVERSITY.name()
            ),
            "tech_mercantilism"
        );
        // The local publicEdu builds tech_academic_research, which gates UNIVERSITY.
        // tech_public_education further down is a different entry with its own prerequisite chain.
        publicEdu.epoch = 3;
        publicEdu.minYear = 1800;
        ALL_TECHNOLOGIES.add(publicEdu);

        Technology electronics = new Technology(
            "tech_radio_communication",
            "tech_radio_communication",
            "tech_radio_communication_desc",
            "Politics",
            440, 285,
            850f,
            null,
            "tech_enlightenment"
        );
        electronics.epoch = 3;
        electronics.minYear = 1900;
        ALL_TECHNOLOGIES.add(electronics);

        Technology industrialPlanning = new Technology(
            "tech_industrial_planning", "tech_ind_planning", "tech_ind_planning_desc", "Politics",
            440, 300, 860f,
            null,
            "tech_constitution"
        );
        industrialPlanning.epoch = 3;
        industrialPlanning.minYear = 1900;
        ALL_TECHNOLOGIES.add(industrialPlanning);

        Technology totalWar = new Technology(
            "tech_total_war",
            "tech_total_war",
            "tech_total_war_desc",
            "Politics",
            440, 315,
            900f,
            null,
            "tech_diplomacy_schools"
        );
        totalWar.epoch = 3;
        totalWar.minYear = 1900;
        ALL_TECHNOLOGIES.add(totalWar);

        Technology propaganda = new Technology(
            "tech_propaganda",
            "tech_propaganda",
            "tech_propaganda_desc",
            "Politics",
            440, 330,
            850f,
            null,
            "tech_colonial_administration"
        );
        propaganda.epoch = 3;
        propaganda.minYear = 1900;
        ALL_TECHNOLOGIES.add(propaganda);

        Technology internationalTreaties = new Technology(
            "tech_international_treaties", "tech_international_treaties", "tech_international_treaties_desc", "Politics",
            440, 260, 800f,
            null,
            "tech_embassies"
        );
        internationalTreaties.epoch = 3;
        // 1899 is one year earlier than most epoch-3 gates, so this entry opens a year before its
        // siblings.
        internationalTreaties.minYear = 1899;
        ALL_TECHNOLOGIES.add(internationalTreaties);

        Technology publicEducation = new Technology(
            "tech_public_education", "tech_public_education", "tech_public_education_desc", "Politics",
            440, 290, 780f,
            null,
            "tech_scientific_method"
        );
        publicEducation.epoch = 3;
        publicEducation.minYear = 1900;
        ALL_TECHNOLOGIES.add(publicEducation);

        Technology urbanTransit = new Technology(
            "tech_urban_transit", "tech_urban_transit", "tech_urban_transit_desc", "Politics",
            440, 325, 820f,
            null,
            "tech_city_planning"
        );
        urbanTransit.epoch = 3;
        urbanTransit.minYear = 1900;
        ALL_TECHNOLOGIES.add(urbanTransit);

        Technology newspapers = new Technology(
            "tech_newspapers", "tech_newspapers", "tech_newspapers_desc", "Politics",
            440, 275, 750f,
            null,
            "tech_pamphleteering"
        );
        newspapers.epoch = 3;
        newspapers.minYear = 1800;
        ALL_TECHNOLOGIES.add(newspapers);

        Technology universalSuffrage = new Technology(
            "tech_universal_suffrage",
            "tech_universal_suffrage",
            "tech_universal_suffrage_desc",
            "Politics",
            440, 280,
            880f,
            null,
            "tech_habeas_corpus"
        );
        universalSuffrage.epoch = 3;
        universalSuffrage.minYear = 1890;
        ALL_TECHNOLOGIES.add(universalSuffrage);

        // ========== ЭРА 4: СОВРЕМЕННЫЙ ПЕРИОД (1950-2050) ==========
        Technology uraniumMining = new Technology(
            "tech_uranium_mining",
            "tech_uranium_mining",
            "tech_uranium_mining_desc",
            "Economy",
            520, 10,
            1100f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.URANIUM_MINE.name()      
            ),
            "tech_advanced_materials"
        );
        // 1950 is where getEpochByYear switches to 4, so entries gated at 1950 open exactly when
        // their epoch starts.
        uraniumMining.epoch = 4;
        uraniumMining.minYear = 1950;
        ALL_TECHNOLOGIES.add(uraniumMining);

        Technology nuclearEnergy = new Technology(
            "tech_nuclear_energy",
            "tech_nuclear_energy",
            "tech_nuclear_energy_desc",
            "Economy",
            520, 30,
            1150f,
            null,
            "tech_steam_power"
        );
        nuclearEnergy.epoch = 4;
        nuclearEnergy.minYear = 1950;
        ALL_TECHNOLOGIES.add(nuclearEnergy);

        Technology automation = new Technology(
            "tech_automation",
            "tech_automation",
            "tech_automation_desc",
            "Economy",
            520, 50,
            1300f,
            null,
            "tech_assembly_line"
        );
        automation.epoch = 4;
        automation.minYear = 1950;
        ALL_TECHNOLOGIES.add(automation);

        Technology internetEconomy = new Technology(
            "tech_internet_economy", "tech_internet_economy", "tech_internet_economy_desc", "Economy",
            520, 70, 1250f,
            null,
            "tech_electrification"
        );
        internetEconomy.epoch = 4;
        internetEconomy.minYear = 1950;
        ALL_TECHNOLOGIES.add(internetEconomy);

        Technology satellites = new Technology(
            "tech_satellites",
            "tech_satellites",
            "tech_satellites_desc",
            "Economy",
            520, 90,
            1300f,
            Arrays.asList("SATELLITES"),
            "tech_mass_production"
        );
        // The unlock here is the literal "SATELLITES" rather than an enum name.
        // findGatingTechInTree still matches it after normalization. tech_space_beam and
        // tech_space_program use literals the same way.
        satellites.epoch = 4;
        satellites.minYear = 1950;
        ALL_TECHNOLOGIES.add(satellites);

        Technology digitalEconomy = new Technology(
            "tech_digital_economy", "tech_digital_economy", "tech_digital_economy_desc", "Economy",
            520, 110, 1350f,
            null,
            "tech_scientific_management"
        );
        digitalEconomy.epoch = 4;
        digitalEconomy.minYear = 1950;
        ALL_TECHNOLOGIES.add(digitalEconomy);

        Technology nanotechnology = new Technology(
            "tech_nanotechnology", "tech_nanotechnology", "tech_nanotechnology_desc", "Economy",
            520, 130, 1300f,
            null,
            "tech_synthetic_materials"
        );
        nanotechnology.epoch = 4;
        // At 2040 this gate sits near the end of epoch 4. From 1950 to 2039 the entry can only be
        // reached through the early-access path, at 2.0× cost.
        nanotechnology.minYear = 2040;
        ALL_TECHNOLOGIES.add(nanotechnology);

        Technology syntheticWood = new Technology(
            "tech_synthetic_wood", "tech_synthetic_wood", "tech_synthetic_wood_desc", "Economy",
            520, 20, 1250f,
            null,
            "tech_industrial_forestry"
        );
        syntheticWood.epoch = 4;
        syntheticWood.minYear = 2020;
        ALL_TECHNOLOGIES.add(syntheticWood);

        Technology superalloys = new Technology(
            "tech_superalloys", "tech_superalloys", "tech_superalloys_desc", "Economy",
            520, 40, 1400f,
            null,
            "tech_steel_alloys"
        );
        superalloys.epoch = 4;
        superalloys.minYear = 2000;
        ALL_TECHNOLOGIES.add(superalloys);

        Technology smartFabrics = new Technology(
            "tech_smart_fabrics", "tech_smart_fabrics", "tech_smart_fabrics_desc", "Economy",
            520, 80, 1300f,
            null,
            "tech_synthetic_fibers"
        );
        smartFabrics.epoch = 4;
        smartFabrics.minYear = 2010;
        ALL_TECHNOLOGIES.add(smartFabrics);

        Technology fiatCurrencyEco = new Technology(
            "tech_fiat_currency", "tech_fiat_currency", "tech_fiat_currency_desc", "Economy",
            520, 100, 1350f,
            null,
            "tech_gold_standard"
        );
        fiatCurrencyEco.epoch = 4;
        fiatCurrencyEco.minYear = 1970;
        ALL_TECHNOLOGIES.add(fiatCurrencyEco);

        Technology coldChains = new Technology(
            "tech_cold_chains", "tech_cold_chains", "tech_cold_chains_desc", "Economy",
            520, 60, 1300f,
            null,
            "tech_refrigeration"
        );
        coldChains.epoch = 4;
        coldChains.minYear = 1990;
        ALL_TECHNOLOGIES.add(coldChains);

        Technology navalEng = new Technology(
            "tech_naval_engineering",
            "tech_naval_eng",
            "tech_naval_eng_desc",
            "Military",
            520, 145,
            1300f,
            null,
            "tech_armor"
        );
        navalEng.epoch = 4;
        navalEng.minYear = 1950;
        ALL_TECHNOLOGIES.add(navalEng);

        Technology precisionGuided = new Technology(
            "tech_precision_guided",
            "tech_precision_guided",
            "tech_precision_guided_desc",
            "Military",
            520, 160,
            1500f,
            null,
            "tech_aviation"
        );
        precisionGuided.epoch = 4;
        precisionGuided.minYear = 1950;
        ALL_TECHNOLOGIES.add(precisionGuided);

        Technology spaceBeam = new Technology(
            "tech_space_beam",
            "tech_space_beam",
            "tech_space_beam_desc",
            "Military",
            520, 175,
            1400f,
            Arrays.asList("SPACE_BEAM"),
            "tech_trench_warfare"
        );
        // Besides "SPACE_BEAM", this entry is the prerequisite of tech_plasma_weapons in epoch 5.
        spaceBeam.epoch = 4;
        spaceBeam.minYear = 2030;
        ALL_TECHNOLOGIES.add(spaceBeam);

        Technology stealthTech = new Technology(
            "tech_stealth_technology", "tech_stealth_tech", "tech_stealth_tech_desc", "Military",
            520, 190, 1450f,
            null,
            "tech_mechanized_warfare"       
        );
        stealthTech.epoch = 4;
        stealthTech.minYear = 1950;
        ALL_TECHNOLOGIES.add(stealthTech);

        Technology cyberWarfare = new Technology(
            "tech_cyber_warfare",
            "tech_cyber_warfare",
            "tech_cyber_warfare_desc",
            "Military",
            520, 205,
            1500f,
            null,
            "tech_radar"
        );
        cyberWarfare.epoch = 4;
        cyberWarfare.minYear = 1950;
        ALL_TECHNOLOGIES.add(cyberWarfare);

        Technology droneWarfare = new Technology(
            "tech_drone_warfare",
            "tech_drone_warfare",
            "tech_drone_warfare_desc",
            "Military",
            520, 220,
            1500f,
            null,
            "tech_blitzkrieg"
        );
        droneWarfare.epoch = 4;
        droneWarfare.minYear = 2020;
        ALL_TECHNOLOGIES.add(droneWarfare);

        Technology orbitalWeapons = new Technology(
            "tech_orbital_weapons", "tech_orbital_weapons", "tech_orbital_weapons_desc", "Military",
            520, 235, 1500f,
            null,
            "tech_submarine_warfare"
        );
        orbitalWeapons.epoch = 4;
        orbitalWeapons.minYear = 2040;
        ALL_TECHNOLOGIES.add(orbitalWeapons);

        Technology airmobInfantry = new Technology(
            "tech_airmobile_infantry", "tech_airmobile_infantry", "tech_airmobile_infantry_desc", "Military",
            520, 150, 1300f,
            null,
            "tech_motorized_infantry"
        );
        airmobInfantry.epoch = 4;
        airmobInfantry.minYear = 1960;
        ALL_TECHNOLOGIES.add(airmobInfantry);

        Technology rocketArtillery = new Technology(
            "tech_rocket_artillery",
            "tech_rocket_artillery",
            "tech_rocket_artillery_desc",
            "Military",
            520, 180,
            1400f,
            null,
            "tech_howitzers"
        );
        rocketArtillery.epoch = 4;
        rocketArtillery.minYear = 1950;
        ALL_TECHNOLOGIES.add(rocketArtillery);

        Technology kevlarArmor = new Technology(
            "tech_kevlar_armor",
            "tech_kevlar_armor",
            "tech_kevlar_armor_desc",
            "Military",
            520, 200,
            1350f,
            null,
            "tech_body_armor"
        );
        kevlarArmor.epoch = 4;
        kevlarArmor.minYear = 1980;
        ALL_TECHNOLOGIES.add(kevlarArmor);

        Technology aircraftCarriers = new Technology(
            "tech_aircraft_carriers",
            "tech_aircraft_carriers",
            "tech_aircraft_carriers_desc",
            "Military",
            520, 215,
            1550f,
            null,
            "tech_dreadnoughts"
        );
        aircraftCarriers.epoch = 4;
        aircraftCarriers.minYear = 1960;
        ALL_TECHNOLOGIES.add(aircraftCarriers);

        Technology globalAirlift = new Technology(
            "tech_global_airlift",
            "tech_global_airlift",
            "tech_global_airlift_desc",
            "Military",
            520, 230,
            1300f,
            null,
            "tech_motorized_logistics"
        );
        globalAirlift.epoch = 4;
        globalAirlift.minYear = 1965;
        ALL_TECHNOLOGIES.add(globalAirlift);

        Technology nuclearPower = new Technology(
            "tech_nuclear_power",
            "tech_nuclear_power",
            "tech_nuclear_power_desc",
            "Politics",
            520, 255,
            1500f,
            Arrays.asList(
                CGSUpgradesMenu.UpgradeType.NUCLEAR_REACTOR.name()   
            ),
            "tech_advanced_chemistry"
        );
        nuclearPower.epoch = 4;
        nuclearPower.minYear = 1950;
        ALL_TECHNOLOGIES.add(nuclearPower);

        Technology globalization = new Technology(
            "tech_globalization",
            "tech_globalization",
            "tech_globalization_desc",
            "Politics",
            520, 270,
            1650f,
            null,
            "tech_academic_research"
        );
        globalization.epoch = 4;
        globalization.minYear = 1950;
        ALL_TECHNOLOGIES.add(globalization);

        Technology spaceProgram = new Technology(
            "tech_space_program",
            "tech_space_program",
            "tech_space_program_desc",
            "Politics",
            520, 285,
            1550f,
            Arrays.asList(
                "SPACE_PROGRAM",
                CGSUpgradesMenu.UpgradeType.SPACE_CENTER.name()
            ),
            "tech_radio_communication"
        );
        spaceProgram.epoch = 4;
        spaceProgram.minYear = 1950;
        ALL_TECHNOLOGIES.add(spaceProgram);

        Technology digitalGov = new Technology(
            "tech_digital_government",
            "tech_digital_gov",
            "tech_digital_gov_desc",
            "Politics",
            520, 300,
            1600f,
            null,
            "tech_industrial_planning"
        );
        digitalGov.epoch = 4;
        digitalGov.minYear = 1950;
        ALL_TECHNOLOGIES.add(digitalGov);

        Technology aiGovernance = new Technology(
            "tech_ai_governance", "tech_ai_governance", "tech_ai_governance_desc", "Politics",
            520, 315, 1650f,
            null,
            "tech_total_war"
        );
        aiGovernance.epoch = 4;
        aiGovernance.minYear = 2035;
        ALL_TECHNOLOGIES.add(aiGovernance);

        Technology worldOrder = new Technology(
            "tech_world_order",
            "tech_world_order",
            "tech_world_order_desc",
            "Politics",
            520, 330,
            1550f,
            null,
            "tech_propaganda"
        );
        worldOrder.epoch = 4;
        worldOrder.minYear = 2030;
        ALL_TECHNOLOGIES.add(worldOrder);

        Technology supranationalUnions = new Technology(
            "tech_supranational_unions", "tech_supranational_unions", "tech_supranational_unions_desc", "Politics",
            520, 260, 1500f,
            null,
            "tech_international_treaties"
        );
        supranationalUnions.epoch = 4;
        supranationalUnions.minYear = 1950;
        ALL_TECHNOLOGIES.add(supranationalUnions);

        Technology digitalClassrooms = new Technology(
            "tech_digital_classrooms", "tech_digital_classrooms", "tech_digital_classrooms_desc", "Politics",
            520, 290, 1450f,
            null,
            "tech_public_education"
        );
        digitalClassrooms.epoch = 4;
        digitalClassrooms.minYear = 2000;
        ALL_TECHNOLOGIES.add(digitalClassrooms);

        Technology smartCities = new Technology(
            "tech_smart_cities", "tech_smart_cities", "tech_smart_cities_desc", "Politics",
            520, 325, 1500f,
            null,
            "tech_urban_transit"
        );
        smartCities.epoch = 4;
        smartCities.minYear = 2010;
        ALL_TECHNOLOGIES.add(smartCities);

        Technology socialMedia = new Technology(
            "tech_social_media", "tech_social_media", "tech_social_media_desc", "Politics",
            520, 275, 1400f,
            null,
            "tech_newspapers"
        );
        socialMedia.epoch = 4;
        socialMedia.minYear = 2004;
        ALL_TECHNOLOGIES.add(socialMedia);

        Technology humanRightsCharter = new Technology(
            "tech_human_rights_charter", "tech_human_rights_charter", "tech_human_rights_charter_desc", "Politics",
            520, 280, 1650f,
            null,
            "tech_universal_suffrage"
        );
        humanRightsCharter.epoch = 4;
        humanRightsCharter.minYear = 1950;
        ALL_TECHNOLOGIES.add(humanRightsCharter);

        // ========== Epoch 5 — Future (2050+) ==========

        Technology asteroidMining = new Technology(
            "tech_asteroid_mining", "tech_asteroid_mining", "tech_asteroid_mining_desc", "Economy",
            600, 10, 2000f, null, "tech_uranium_mining");
        // Epoch-5 entries all pass null unlocks and set minYear to FUTURE_START_YEAR plus an
        // offset. With offset 0 the gate opens at 2050, together with epoch 5 itself.
        asteroidMining.epoch = 5; asteroidMining.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(asteroidMining);

        Technology spaceSolarPower = new Technology(
            "tech_space_solar_power", "tech_space_solar_power", "tech_space_solar_power_desc", "Economy",
            600, 30, 2100f, null, "tech_nuclear_energy");
        spaceSolarPower.epoch = 5; spaceSolarPower.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(spaceSolarPower);

        Technology roboticWorkforce = new Technology(
            "tech_robotic_workforce", "tech_robotic_workforce", "tech_robotic_workforce_desc", "Economy",
            600, 50, 2350f, null, "tech_automation");
        roboticWorkforce.epoch = 5; roboticWorkforce.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(roboticWorkforce);

        Technology quantumInternet = new Technology(
            "tech_quantum_internet", "tech_quantum_internet", "tech_quantum_internet_desc", "Economy",
            600, 70, 2250f, null, "tech_internet_economy");
        quantumInternet.epoch = 5; quantumInternet.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(quantumInternet);

        Technology orbitalIndustry = new Technology(
            "tech_orbital_industry", "tech_orbital_industry", "tech_orbital_industry_desc", "Economy",
            600, 90, 2350f, null, "tech_satellites");
        orbitalIndustry.epoch = 5; orbitalIndustry.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(orbitalIndustry);

        Technology algorithmicMarkets = new Technology(
            "tech_algorithmic_markets", "tech_algorithmic_markets", "tech_algorithmic_markets_desc", "Economy",
            600, 110, 2450f, null, "tech_digital_economy");
        algorithmicMarkets.epoch = 5; algorithmicMarkets.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(algorithmicMarkets);

        Technology molecularAssembly = new Technology(
            "tech_molecular_assembly", "tech_molecular_assembly", "tech_molecular_assembly_desc", "Economy",
            600, 130, 2350f, null, "tech_nanotechnology");
        molecularAssembly.epoch = 5; molecularAssembly.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(molecularAssembly);

        Technology biomaterials = new Technology(
            "tech_biomaterials", "tech_biomaterials", "tech_biomaterials_desc", "Economy",
            600, 20, 2250f, null, "tech_synthetic_wood");
        biomaterials.epoch = 5; biomaterials.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(biomaterials);

        Technology metamaterials = new Technology(
            "tech_metamaterials", "tech_metamaterials", "tech_metamaterials_desc", "Economy",
            600, 40, 2500f, null, "tech_superalloys");
        metamaterials.epoch = 5; metamaterials.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(metamaterials);

        Technology selfHealingMaterials = new Technology(
            "tech_self_healing_materials", "tech_self_healing_materials", "tech_self_healing_materials_desc", "Economy",
            600, 80, 2350f, null, "tech_smart_fabrics");
        selfHealingMaterials.epoch = 5; selfHealingMaterials.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(selfHealingMaterials);

        Technology digitalCurrency = new Technology(
            "tech_digital_currency", "tech_digital_currency", "tech_digital_currency_desc", "Economy",
            600, 100, 2450f, null, "tech_fiat_currency");
        digitalCurrency.epoch = 5; digitalCurrency.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(digitalCurrency);

        Technology verticalFarming = new Technology(
            "tech_vertical_farming", "tech_vertical_farming", "tech_vertical_farming_desc", "Economy",
            600, 60, 2350f, null, "tech_cold_chains");
        verticalFarming.epoch = 5; verticalFarming.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(verticalFarming);

        Technology postScarcity = new Technology(
            "tech_post_scarcity", "tech_post_scarcity", "tech_post_scarcity_desc", "Economy",
            600, 120, 2900f, null, "tech_space_solar_power");
        // The offset of 35 puts this gate at 2085. Its prerequisite tech_space_solar_power is in
        // the same epoch, so that entry is also its virtual parent.
        postScarcity.epoch = 5; postScarcity.minYear = FUTURE_START_YEAR + 35; ALL_TECHNOLOGIES.add(postScarcity);

        // Military
        Technology combatRobotics = new Technology(
            "tech_combat_robotics", "tech_combat_robotics", "tech_combat_robotics_desc", "Military",
            600, 145, 2350f, null, "tech_naval_engineering");
        combatRobotics.epoch = 5; combatRobotics.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(combatRobotics);

        Technology hypersonicWeapons = new Technology(
            "tech_hypersonic_weapons", "tech_hypersonic_weapons", "tech_hypersonic_weapons_desc", "Military",
            600, 160, 2700f, null, "tech_precision_guided");
        hypersonicWeapons.epoch = 5; hypersonicWeapons.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(hypersonicWeapons);

        Technology plasmaWeapons = new Technology(
            "tech_plasma_weapons", "tech_plasma_weapons", "tech_plasma_weapons_desc", "Military",
            600, 175, 2550f, null, "tech_space_beam");
        plasmaWeapons.epoch = 5; plasmaWeapons.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(plasmaWeapons);

        Technology activeCamouflage = new Technology(
            "tech_active_camouflage", "tech_active_camouflage", "tech_active_camouflage_desc", "Military",
            600, 190, 2600f, null, "tech_stealth_technology");
        activeCamouflage.epoch = 5; activeCamouflage.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(activeCamouflage);

        Technology quantumCryptography = new Technology(
            "tech_quantum_cryptography", "tech_quantum_cryptography", "tech_quantum_cryptography_desc", "Military",
            600, 205, 2700f, null, "tech_cyber_warfare");
        quantumCryptography.epoch = 5; quantumCryptography.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(quantumCryptography);

        Technology droneSwarms = new Technology(
            "tech_drone_swarms", "tech_drone_swarms", "tech_drone_swarms_desc", "Military",
            600, 220, 2700f, null, "tech_drone_warfare");
        droneSwarms.epoch = 5; droneSwarms.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(droneSwarms);

        Technology kineticBombardment = new Technology(
            "tech_kinetic_bombardment", "tech_kinetic_bombardment", "tech_kinetic_bombardment_desc", "Military",
            600, 235, 2700f, null, "tech_orbital_weapons");
        kineticBombardment.epoch = 5; kineticBombardment.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(kineticBombardment);

        Technology combatExoskeletons = new Technology(
            "tech_combat_exoskeletons", "tech_combat_exoskeletons", "tech_combat_exoskeletons_desc", "Military",
            600, 150, 2350f, null, "tech_airmobile_infantry");
        combatExoskeletons.epoch = 5; combatExoskeletons.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(combatExoskeletons);

        Technology railguns = new Technology(
            "tech_railguns", "tech_railguns", "tech_railguns_desc", "Military",
            600, 180, 2550f, null, "tech_rocket_artillery");
        railguns.epoch = 5; railguns.minYear = FUTURE_START_YEAR + 20; ALL_TECHNOLOGIES.add(railguns);

        Technology nanocompositeArmor = new Technology(
            "tech_nanocomposite_armor", "tech_nanocomposite_armor", "tech_nanocomposite_armor_desc", "Military",
            600, 200, 2450f, null, "tech_kevlar_armor");
        nanocompositeArmor.epoch = 5; nanocompositeArmor.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(nanocompositeArmor);

        Technology spaceFleet = new Technology(
            "tech_space_fleet", "tech_space_fleet", "tech_space_fleet_desc", "Military",
            600, 215, 2800f, null, "tech_aircraft_carriers");
        spaceFleet.epoch = 5; spaceFleet.minYear = FUTURE_START_YEAR + 20; ALL_TECHNOLOGIES.add(spaceFleet);

        Technology suborbitalLogistics = new Technology(
            "tech_suborbital_logistics", "tech_suborbital_logistics", "tech_suborbital_logistics_desc", "Military",
            600, 230, 2350f, null, "tech_global_airlift");
        suborbitalLogistics.epoch = 5; suborbitalLogistics.minYear = FUTURE_START_YEAR + 25; ALL_TECHNOLOGIES.add(suborbitalLogistics);

        Technology planetaryDefense = new Technology(
            "tech_planetary_defense", "tech_planetary_defense", "tech_planetary_defense_desc", "Military",
            600, 165, 3000f, null, "tech_hypersonic_weapons");
        // The offset of 40 gives 2090. Until then this entry is reachable only through the
        // early-access rules, because its epoch already equals the current one.
        planetaryDefense.epoch = 5; planetaryDefense.minYear = FUTURE_START_YEAR + 40; ALL_TECHNOLOGIES.add(planetaryDefense);

        // Politics
        Technology fusionPower = new Technology(
            "tech_fusion_power", "tech_fusion_power", "tech_fusion_power_desc", "Politics",
            600, 255, 2700f, null, "tech_nuclear_power");
        fusionPower.epoch = 5; fusionPower.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(fusionPower);

        Technology globalFederation = new Technology(
            "tech_global_federation", "tech_global_federation", "tech_global_federation_desc", "Politics",
            600, 270, 3000f, null, "tech_globalization");
        globalFederation.epoch = 5; globalFederation.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(globalFederation);

        Technology marsColonization = new Technology(
            "tech_mars_colonization", "tech_mars_colonization", "tech_mars_colonization_desc", "Politics",
            600, 285, 2800f, null, "tech_space_program");
        marsColonization.epoch = 5; marsColonization.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(marsColonization);

        Technology predictiveGov = new Technology(
            "tech_predictive_governance", "tech_predictive_governance", "tech_predictive_governance_desc", "Politics",
            600, 300, 2900f, null, "tech_digital_government");
        predictiveGov.epoch = 5; predictiveGov.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(predictiveGov);

        Technology generalAI = new Technology(
            "tech_general_ai", "tech_general_ai", "tech_general_ai_desc", "Politics",
            600, 315, 3000f, null, "tech_ai_governance");
        generalAI.epoch = 5; generalAI.minYear = FUTURE_START_YEAR + 5; ALL_TECHNOLOGIES.add(generalAI);

        Technology climateEngineering = new Technology(
            "tech_climate_engineering", "tech_climate_engineering", "tech_climate_engineering_desc", "Politics",
            600, 330, 2800f, null, "tech_world_order");
        climateEngineering.epoch = 5; climateEngineering.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(climateEngineering);

        Technology planetaryCouncil = new Technology(
            "tech_planetary_council", "tech_planetary_council", "tech_planetary_council_desc", "Politics",
            600, 260, 2700f, null, "tech_supranational_unions");
        planetaryCouncil.epoch = 5; planetaryCouncil.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(planetaryCouncil);

        Technology neuralInterfaces = new Technology(
            "tech_neural_interfaces", "tech_neural_interfaces", "tech_neural_interfaces_desc", "Politics",
            600, 290, 2600f, null, "tech_digital_classrooms");
        neuralInterfaces.epoch = 5; neuralInterfaces.minYear = FUTURE_START_YEAR + 10; ALL_TECHNOLOGIES.add(neuralInterfaces);

        Technology arcologies = new Technology(
            "tech_arcologies", "tech_arcologies", "tech_arcologies_desc", "Politics",
            600, 325, 2700f, null, "tech_smart_cities");
        arcologies.epoch = 5; arcologies.minYear = FUTURE_START_YEAR + 25; ALL_TECHNOLOGIES.add(arcologies);

        Technology augmentedReality = new Technology(
            "tech_augmented_reality", "tech_augmented_reality", "tech_augmented_reality_desc", "Politics",
            600, 275, 2550f, null, "tech_social_media");
        augmentedReality.epoch = 5; augmentedReality.minYear = FUTURE_START_YEAR; ALL_TECHNOLOGIES.add(augmentedReality);

        Technology digitalDemocracy = new Technology(
            "tech_digital_democracy", "tech_digital_democracy", "tech_digital_democracy_desc", "Politics",
            600, 280, 3000f, null, "tech_human_rights_charter");
        digitalDemocracy.epoch = 5; digitalDemocracy.minYear = FUTURE_START_YEAR + 15; ALL_TECHNOLOGIES.add(digitalDemocracy);

        Technology singularity = new Technology(
            "tech_singularity", "tech_singularity", "tech_singularity_desc", "Politics",
            600, 305, 3200f, null, "tech_neural_interfaces");
        // The offset of 45 gives 2095, the latest gate in the default data. The same-epoch
        // prerequisite tech_neural_interfaces makes that entry the virtual parent.
        singularity.epoch = 5; singularity.minYear = FUTURE_START_YEAR + 45; ALL_TECHNOLOGIES.add(singularity);

    }

    /**
     * Resolves an id through the versioned index. A raw-id cache hit returns immediately; a miss
     * normalizes the id, looks it up in byId and caches the answer. "Tech_Radar", "techradar" and
     * "tech_radar" all return the same entry, while null returns null.
     */
    public static Technology getById(String id) {
        if (id == null) return null;

        TechIndex idx = techIndex;
        int v = techListVersion;
        // The index is read before the version. If a mutation lands between the two reads, the
        // mismatch forces another rebuild. Two threads that both see a stale index may each build
        // one, and whichever assignment runs last stays published.
        if (idx == null || idx.version != v) {
            idx = new TechIndex(v);
            techIndex = idx;
        }

        // Cache keys are the raw strings, so differently spelled ids that resolve to the same
        // entry each get their own cache slot.
        Object got = idx.cache.get(id);
        if (got == null) {
            String k = id.replace("_", "").toLowerCase(Locale.ROOT);
            Technology t = idx.byId.get(k);
            // A miss is cached as SENTINEL, so repeated lookups of unknown ids skip normalization
            // until the next rebuild.
            got = (t != null) ? t : TechIndex.SENTINEL;
            idx.cache.put(id, got);
        }
        return (got == TechIndex.SENTINEL) ? null : (Technology) got;
    }

    /**
     * The final cost is base × epoch/early/advance/lagging factor × institution factor. For
     * example, 700 × 2.0 × an institution factor of 0.9 gives 1260. A null tech costs 0.
     */
    public static float getEffectiveScienceCost(Technology tech, CountryState country) {
        if (tech == null) return 0f;
        float base = tech.baseScienceCost;
        float mul = getCostMultiplier(tech, country);
        float adj = InstitutionRules.inverseMultiplier(2, country);
        return base * mul * adj;
    }

    /**
     * Collects the upgrades this entry gates in three passes. First, each registry upgrade is kept
     * if its gate normalizes to this id. Second, those are mapped to aliases. Third, entries from
     * the tech's own list that the registry does not know are added when getGatingTech names
     * exactly this id.
     */
    public static List<String> getEffectiveUnlockedUpgrades(Technology tech) {
        if (tech == null || tech.id == null) return new ArrayList<>();
        List<String> gated = new ArrayList<>();
        String techKey = UpgradeIndex.normalizeKey(tech.id);
        int ver = UpgradeIndex.registryVersion();
        // Registry keys are cast to String. The gate for each key is decided the same way
        // getGatingTech decides it, except that it is compared here after normalizeKey on both
        // sides.
        for (Map.Entry<?, ?> entry : UpgradeIndex.upgrades.entrySet()) {
            String buildingId = (String) entry.getKey();
            UpgradeIndex.CountryInfo info = UpgradeIndex.findInfo(ver, buildingId);
            String gate;
            // With no registry info, the tree scan supplies the gate, so an upgrade known only to
            // unlockedUpgrades still counts.
            if (info == null) {
                gate = findGatingTechInTree(buildingId);
            } else {
                gate = info.gatingTech;
                // A declared gate whose resolveGate yields null is replaced by the tree scan
                // instead of being trusted.
                if (gate != null && UpgradeIndex.resolveGate(info) == null) {
                    gate = findGatingTechInTree(buildingId);
                }
            }
            if (gate != null && UpgradeIndex.normalizeKey(gate).equals(techKey)) gated.add(buildingId);
        }
        List<String> out = new ArrayList<>(gated.size());
        for (String upgradeId : gated) {
            UpgradeIndex.CountryInfo[] byAlias = UpgradeIndex.findInfos(upgradeId);
            // The first CountryInfo's alias is used when one exists, otherwise the raw registry
            // key, so output ids may differ from registry keys.
            String alias = (byAlias == null) ? null : byAlias[0].alias;
            out.add(alias != null ? alias : upgradeId);
        }
        if (tech.unlockedUpgrades != null) {
            for (String id : tech.unlockedUpgrades) {
                if (UpgradeIndex.findInfos(id) != null) continue;
                // This pass uses exact string equality against tech.id, not normalizeKey. The
                // contains check keeps an id already added by the registry pass from appearing
                // twice.
                if (tech.id.equals(getGatingTech(id)) && !out.contains(id)) out.add(id);
            }
        }
        return out;
    }

    /**
     * There are four outcomes. No registry info means a tree scan. Info with no gate returns null,
     * with no fallback. Info whose gate resolves returns the declared gatingTech string, not the
     * resolved value. Info whose gate does not resolve falls back to the tree scan.
     */
    public static String getGatingTech(String upgradeId) {
        if (upgradeId == null) return null;
        UpgradeIndex.CountryInfo info = UpgradeIndex.findInfo(UpgradeIndex.registryVersion(), upgradeId);
        if (info == null) return findGatingTechInTree(upgradeId);
        if (info.gatingTech == null) return null;
        String resolved = UpgradeIndex.resolveGate(info);
        if (resolved != null) return info.gatingTech;
        return findGatingTechInTree(upgradeId);
    }

    /**
     * Maps an upgrade enum to the entry that gates it by its name() string. It returns null when
     * no gate is found or the gate id matches no entry.
     */
    public static Technology getByType(CGSUpgradesMenu.UpgradeType type) {
        if (type == null) return null;
        return getById(getGatingTech(type.name()));
    }

    /**
     * Finds an extra implied parent. Rule 1: the first prerequisite in the same epoch. Rule 2:
     * otherwise, for epochs above 0, take the first prerequisite from the previous epoch, find
     * that entry's own virtual parent, and return the first entry in this epoch and branch that
     * lists it. The recursion always steps down one epoch, so it ends by epoch 0.
     */
    public static Technology getVirtualParent(Technology tech) {
        if (tech == null)
            return null;

        for (String pid : tech.prerequisites) {
            Technology pt = getById(pid);
            if (pt != null && pt.epoch == tech.epoch) {
                return pt;
            }
        }

        // Epoch-0 entries with no same-epoch prerequisite, such as the three roots, have no
        // virtual parent. This also ends the recursion.
        if (tech.epoch == 0)
            return null;
        Technology parentEpochTech = null;
        // Only the first previous-epoch prerequisite is used. A second prerequisite from the same
        // epoch would be ignored.
        for (String pid : tech.prerequisites) {
            Technology pt = getById(pid);
            if (pt != null && pt.epoch == tech.epoch - 1) {
                parentEpochTech = pt;
                break;
            }
        }

        if (parentEpochTech == null)
            return null;

        // If the previous-epoch prerequisite has no virtual parent, as with tech_advanced_mining's
        // prerequisite tech_basic_tools, the chain stops and null is returned.
        Technology parentVirtual = getVirtualParent(parentEpochTech);
        if (parentVirtual == null)
            return null;

        // The branch is compared case-insensitively. The first entry in list order wins, which is
        // why tech_advanced_mining is chosen over other epoch-1 Economy entries that might list
        // tech_basic_tools.
        List<Technology> all = ALL_TECHNOLOGIES;
        for (int i = 0, n = all.size(); i < n; i++) {
            Technology t = all.get(i);
            if (t.epoch == tech.epoch
                    && t.branch != null && t.branch.equalsIgnoreCase(tech.branch)
                    && t.prerequisites.contains(parentVirtual.id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The epoch comes from the game's startYear, not the current year. With start year 1600 (epoch
     * 2), an epoch-4 entry is penalized unless epochs 2 and 3 are both fully researched. Any
     * exception from GameState lookups is swallowed and treated as no penalty.
     */
    public static boolean isAdvancePenaltyActive(Technology tech, CountryState country) {
        if (tech == null || country == null) return false;
        try {
            int currentEpoch = getEpochByYear(GameState.current().startYear);

            if (tech.epoch <= currentEpoch) return false;

            // The loop stops at the first incomplete epoch. An empty range cannot occur here,
            // because tech.epoch > currentEpoch was checked just above.
            for (int e = currentEpoch; e < tech.epoch; e++) {
                if (!isEpochFullyResearched(e, country)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * True for any entry whose epoch is below the start year's epoch. For start year 1900 (epoch
     * 3), every epoch 0–2 entry qualifies. An exception again means false.
     */
    public static boolean isLaggingDiscountActive(Technology tech, CountryState country) {
        if (tech == null || country == null) return false;
        try {
            int currentEpoch = getEpochByYear(GameState.current().startYear);
            if (tech.epoch < currentEpoch) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

	/**
	 * The bands are 0 below 1000, 1 for 1000–1499, 2 for 1500–1799, 3 for 1800–1949, 4 for
	 * 1950–2049 and 5 from 2050. Each boundary year belongs to the later epoch, and negative years
	 * map to 0.
	 */
	public static int getEpochByYear(int year) {
        if (year < 1000) return 0; 
        if (year < 1500) return 1; 
        if (year < 1800) return 2; 
        if (year < 1950) return 3; 
        if (year < 2050) return 4; 
        return 5; 
    }


    /**
     * Decides whether a country may research an entry at a given year. Prerequisites are not
     * checked here; isChainReady covers them. A null country falls back to isAvailable with no
     * tag, which reduces to the year gate.
     */
    public static boolean isResearchable(Technology tech, CountryState country, int year) {
        if (tech == null) return false;
        if (country == null) return tech.isAvailable(null, year); 
        
        if (!tech.isCountryAllowed(country.getTag())) return false;

        // With no gate, or with the gate reached, the entry is researchable once the country lists
        // allow it. Everything below only handles the years before minYear.
        if (tech.minYear <= 0 || year >= tech.minYear) {
            return true;
        }

        int currentEpoch = getEpochByYear(year);

        // Before minYear in the entry's own epoch, every other open, chain-ready entry in that
        // epoch and branch must already be taken. The entry itself never blocks this check,
        // because isAvailable rejects it for being before its minYear.
        if (tech.epoch == currentEpoch) {
            return isBranchEpochExhausted(currentEpoch, tech.branch, country, year);
        }
        // One epoch ahead, every allowed entry of the current epoch in that branch must be
        // researched. For example, tech_armor in 1790 needs all allowed epoch-2 Military entries.
        if (tech.epoch == currentEpoch + 1) {
            return isEpochBranchResearched(currentEpoch, tech.branch, country);
        }

        return false;
    }

	/**
	 * True only when minYear has not been reached yet but isResearchable still allows research
	 * through the epoch rules. That is the case where getCostMultiplier charges
	 * EARLY_ACCESS_COST_MUL, unless the entry's epoch is ahead.
	 */
	public static boolean isEarlyAccess(Technology tech, CountryState country, int year) {
        if (tech == null || country == null) return false;
        if (tech.minYear <= 0 || year >= tech.minYear) return false;
        return isResearchable(tech, country, year);
    }

    /**
     * Returns false as soon as an entry in the epoch and branch is unresearched, open at this year
     * for the country's tag, and chain-ready. Otherwise it returns true, including for a branch
     * with no entries. A null country or branch gives false.
     */
    public static boolean isBranchEpochExhausted(int epoch, String branch, CountryState country, int year) {
        if (country == null || branch == null) return false;
        List<Technology> all = ALL_TECHNOLOGIES;
        for (int i = 0, n = all.size(); i < n; i++) {
            Technology t = all.get(i);
            if (t.epoch != epoch) continue;
            if (t.branch == null || !t.branch.equalsIgnoreCase(branch)) continue;
            if (!country.hasTech(t.id)
                    && t.isAvailable(country.getTag(), year)
                    && isChainReady(t, country)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads researchedTechs directly and ignores branch and country lists. An entry forbidden to
     * the country still has to appear in researchedTechs for its epoch to count as complete. An
     * epoch with no entries counts as complete.
     */
    public static boolean isEpochFullyResearched(int epoch, CountryState country) {
        if (country == null || country.researchedTechs == null) return false;
        List<Technology> all = ALL_TECHNOLOGIES;
        for (int i = 0, n = all.size(); i < n; i++) {
            Technology t = all.get(i);
            if (t.epoch == epoch && !country.researchedTechs.contains(t.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike isEpochFullyResearched, this skips entries the country's tag may not research and
     * checks through hasTech. An empty branch counts as researched, and a null country or branch
     * gives false.
     */
    public static boolean isEpochBranchResearched(int epoch, String branch, CountryState country) {
        if (country == null || branch == null) return false;
        List<Technology> all = ALL_TECHNOLOGIES;
        for (int i = 0, n = all.size(); i < n; i++) {
            Technology t = all.get(i);
            if (t.epoch != epoch) continue;
            if (t.branch == null || !t.branch.equalsIgnoreCase(branch)) continue;
            if (!t.isCountryAllowed(country.getTag())) continue;
            if (!country.hasTech(t.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every listed prerequisite must be researched, and so must the virtual parent if there is
     * one. For example, tech_windmills needs both tech_animal_husbandry and tech_advanced_mining.
     */
    public static boolean isChainReady(Technology tech, CountryState country) {
        if (tech == null || country == null) return false;
        for (String pid : tech.prerequisites) {
            if (!country.hasTech(pid))
                return false;
        }
        Technology vp = getVirtualParent(tech);
        if (vp != null && !country.hasTech(vp.id))
            return false;
        return true;
    }

    /**
     * Applies the same country rules as isAvailable without the year gate. A null tag is allowed,
     * the deny list is checked first, and an empty allow list admits everyone.
     */
    public boolean isCountryAllowed(String countryTag) {
        if (countryTag == null) return true;
        String tag = countryTag.toLowerCase(Locale.ROOT).trim();
        if (forbiddenCountries != null && !forbiddenCountries.isEmpty()) {
            for (String blocked : forbiddenCountries)
                if (blocked.equalsIgnoreCase(tag)) return false;
        }
        if (allowedCountries != null && !allowedCountries.isEmpty()) {
            boolean found = false;
            for (String allowed : allowedCountries)
                if (allowed.equalsIgnoreCase(tag)) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

}

/*
 * Holds a static table of fractional bonuses granted by technologies, keyed by a normalized tech
 * name, and folds them into per-effect totals. The static block fills techBonuses through
 * addTechBonus, then wraps each list unmodifiable and fills capTechs. After that,
 * accumulateEffects looks techs up by their raw names through bonusCache and adds each bonus value
 * into an array slot chosen by the effect's ordinal. effectTypes fixes the display order, and
 * formatPercent turns a fraction into a percent string. All state is static and shared, so callers
 * must treat the tables as read-only once the class is loaded.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Эффекты технологий и их отображение. */
public final class TechEffects {
    /**
     * Kinds of effect a tech can carry. The ordinal of each constant is the slot used in
     * accumulateEffects arrays, so reordering, inserting or removing constants shifts every slot.
     * Any code that holds such arrays must change to match; effectTypeCount gives the needed array
     * length, nine here.
     */
    public enum EffectType {
        ATTACK        ("tech_eff_attack",      true),
        DEFENSE       ("tech_eff_defense",     true),
        GOLD_INCOME   ("tech_eff_income",      true),
        PRODUCTION    ("tech_eff_production",  true),
        WORKER_EFF    ("tech_eff_worker",      true),
        RESEARCH_SPEED("tech_eff_research",    true),
        MGMT_COST     ("tech_eff_mgmt",        false),
        ARMY_UPKEEP   ("tech_eff_upkeep",      false),
        LAND_QUALITY  ("tech_eff_land",        true);

        /**
         * True for every constant except MGMT_COST and ARMY_UPKEEP; accumulateEffects still sums
         * both kinds the same way.
         */
        public final boolean additive;
        public final String key;
        EffectType(String key, boolean additive) { this.additive = additive; this.key = key; }
    }

    /**
     * One effect with its fraction, e.g. 0.035f for 3.5 percent as formatPercent shows it; both
     * fields are final, so one instance can sit in a list and in the cache at once.
     */
    public static final class TechBonus {
        public final EffectType effect; public final float value;
        public TechBonus(EffectType e, float v) { this.effect = e; this.value = v; }
    }

    /**
     * Maps a normalized tech name to its bonuses, in insertion order, and is filled only by
     * addTechBonus. It must be declared above the static block: field initializers and the static
     * block run in textual order, and otherwise the block would meet a null map. The HashMap is
     * not synchronized, so concurrent readers rely on it not changing after class initialization.
     */
    public static final HashMap<String, List<TechBonus>> techBonuses = new HashMap<>();
    /**
     * Maps a normalized tech name to a tech_cap_ string. Keys go through normalizeTechName, so
     * lookups must normalize too, while values are stored exactly as written. Unlike the bonus
     * lists, this map is never wrapped and stays mutable.
     */
    public static final HashMap<String,String> capTechs = new HashMap<>();
    /**
     * Nine here; an accumulator passed to accumulateEffects needs at least this many slots or it
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int effectTypeCount = EffectType.values().length;
    /** Общий неизменяемый пустой список бонусов. */
    public static final List<TechBonus> emptyBonuses = Collections.unmodifiableList(new ArrayList<TechBonus>());

    /** Кэш: исходное имя технологии → список бонусов.
     *  Списки бонусов неизменяемы после static-инициализации,
     *  поэтому закэшированные значения не устаревают. */
    public static final ConcurrentHashMap<String, List<TechBonus>> bonusCache
            = new ConcurrentHashMap<String, List<TechBonus>>();

    /** Порядок эффектов для отображения. */
    public static final List<EffectType> effectTypes =
            Collections.unmodifiableList(Arrays.asList(
                    EffectType.ATTACK, EffectType.DEFENSE, EffectType.ARMY_UPKEEP,
                    EffectType.GOLD_INCOME, EffectType.PRODUCTION, EffectType.WORKER_EFF,
                    EffectType.LAND_QUALITY, EffectType.MGMT_COST, EffectType.RESEARCH_SPEED));

    static {
        // Each call appends one bonus, and values are fractions, so 0.020f here is two percent. A
        // tech with several effects gets several calls, possibly far apart, and they all land in
        // the same list. Calling twice for the same tech and effect adds two entries, and
        // accumulateEffects sums both.
        addTechBonus("tech_archery", EffectType.ATTACK, 0.020f);
        addTechBonus("tech_bronze_working", EffectType.ATTACK, 0.020f);
        addTechBonus("tech_military_tactics", EffectType.ATTACK, 0.020f);
        addTechBonus("tech_basic_arms", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_gunpowder", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_heavy_cavalry", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_artillery", EffectType.ATTACK, 0.045f);
        addTechBonus("tech_flintlock_muskets", EffectType.ATTACK, 0.045f);
        addTechBonus("tech_musketeer_corps", EffectType.ATTACK, 0.045f);
        addTechBonus("tech_armor", EffectType.ATTACK, 0.055f);
        addTechBonus("tech_aviation", EffectType.ATTACK, 0.055f);
        addTechBonus("tech_blitzkrieg", EffectType.ATTACK, 0.055f);
        addTechBonus("tech_precision_guided", EffectType.ATTACK, 0.070f);
        addTechBonus("tech_stealth_technology", EffectType.ATTACK, 0.070f);
        addTechBonus("tech_drone_warfare", EffectType.ATTACK, 0.070f);
        addTechBonus("tech_orbital_weapons", EffectType.ATTACK, 0.070f);

        addTechBonus("tech_spearmen", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_shield_wall", EffectType.DEFENSE, 0.020f);
        // tech_bronze_working already has an ATTACK entry above, so its list now holds ATTACK 0.02
        // and then DEFENSE 0.02, kept in that insertion order.
        addTechBonus("tech_bronze_working", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_military_tactics", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_castle_defense", EffectType.DEFENSE, 0.035f);
        addTechBonus("tech_crossbow", EffectType.DEFENSE, 0.035f);
        addTechBonus("tech_basic_arms", EffectType.DEFENSE, 0.035f);
        addTechBonus("tech_fortification_engineering", EffectType.DEFENSE, 0.045f);
        addTechBonus("tech_flintlock_muskets", EffectType.DEFENSE, 0.045f);
        addTechBonus("tech_pike_and_shot", EffectType.DEFENSE, 0.045f);
        addTechBonus("tech_radar", EffectType.DEFENSE, 0.055f);
        addTechBonus("tech_trench_warfare", EffectType.DEFENSE, 0.055f);
        addTechBonus("tech_armor", EffectType.DEFENSE, 0.055f);
        addTechBonus("tech_cyber_warfare", EffectType.DEFENSE, 0.070f);
        addTechBonus("tech_precision_guided", EffectType.DEFENSE, 0.070f);
        addTechBonus("tech_stealth_technology", EffectType.DEFENSE, 0.070f);

        addTechBonus("tech_pottery", EffectType.GOLD_INCOME, 0.030f);
        addTechBonus("tech_agriculture", EffectType.GOLD_INCOME, 0.030f);
        addTechBonus("tech_trade_routes", EffectType.GOLD_INCOME, 0.030f);
        addTechBonus("tech_taxation", EffectType.GOLD_INCOME, 0.030f);
        addTechBonus("tech_banking", EffectType.GOLD_INCOME, 0.050f);
        addTechBonus("tech_fur_trade", EffectType.GOLD_INCOME, 0.040f);
        addTechBonus("tech_guilds", EffectType.GOLD_INCOME, 0.040f);
        addTechBonus("tech_banking_systems", EffectType.GOLD_INCOME, 0.065f);
        addTechBonus("tech_colonialism", EffectType.GOLD_INCOME, 0.065f);
        addTechBonus("tech_stock_exchange", EffectType.GOLD_INCOME, 0.065f);
        addTechBonus("tech_printing_press", EffectType.GOLD_INCOME, 0.050f);
        addTechBonus("tech_electrification", EffectType.GOLD_INCOME, 0.100f);
        addTechBonus("tech_mass_production", EffectType.GOLD_INCOME, 0.080f);
        addTechBonus("tech_nuclear_energy", EffectType.GOLD_INCOME, 0.150f);
        addTechBonus("tech_internet_economy", EffectType.GOLD_INCOME, 0.200f);
        addTechBonus("tech_digital_economy", EffectType.GOLD_INCOME, 0.150f);
        addTechBonus("tech_satellites", EffectType.GOLD_INCOME, 0.100f);

        addTechBonus("tech_masonry", EffectType.PRODUCTION, 0.024f);
        addTechBonus("tech_irrigation", EffectType.PRODUCTION, 0.024f);
        addTechBonus("tech_crop_rotation", EffectType.PRODUCTION, 0.040f);
        addTechBonus("tech_windmills", EffectType.PRODUCTION, 0.032f);
        addTechBonus("tech_water_wheels", EffectType.PRODUCTION, 0.032f);
        addTechBonus("tech_merchant_companies", EffectType.PRODUCTION, 0.052f);
        addTechBonus("tech_printing_press", EffectType.PRODUCTION, 0.040f);
        addTechBonus("tech_assembly_line", EffectType.PRODUCTION, 0.064f);
        addTechBonus("tech_steam_power", EffectType.PRODUCTION, 0.040f);
        addTechBonus("tech_industrial_planning", EffectType.PRODUCTION, 0.040f);
        addTechBonus("tech_synthetic_materials", EffectType.PRODUCTION, 0.032f);
        addTechBonus("tech_automation", EffectType.PRODUCTION, 0.080f);
        addTechBonus("tech_nanotechnology", EffectType.PRODUCTION, 0.100f);

        addTechBonus("tech_guilds", EffectType.WORKER_EFF, 0.050f);
        addTechBonus("tech_merchant_companies", EffectType.WORKER_EFF, 0.065f);
        addTechBonus("tech_banking_systems", EffectType.WORKER_EFF, 0.052f);
        addTechBonus("tech_assembly_line", EffectType.WORKER_EFF, 0.120f);
        addTechBonus("tech_scientific_management", EffectType.WORKER_EFF, 0.080f);
        addTechBonus("tech_automation", EffectType.WORKER_EFF, 0.200f);
        addTechBonus("tech_internet_economy", EffectType.WORKER_EFF, 0.150f);

        addTechBonus("tech_code_of_laws", EffectType.MGMT_COST, 0.050f);
        addTechBonus("tech_road_building", EffectType.MGMT_COST, 0.050f);
        addTechBonus("tech_feudalism", EffectType.MGMT_COST, 0.080f);
        addTechBonus("tech_canon_law", EffectType.MGMT_COST, 0.050f);
        addTechBonus("tech_mercantilism", EffectType.MGMT_COST, 0.100f);
        addTechBonus("tech_constitution", EffectType.MGMT_COST, 0.080f);
        addTechBonus("tech_colonial_administration", EffectType.MGMT_COST, 0.080f);
        addTechBonus("tech_industrial_planning", EffectType.MGMT_COST, 0.080f);
        addTechBonus("tech_globalization", EffectType.MGMT_COST, 0.150f);
        addTechBonus("tech_digital_government", EffectType.MGMT_COST, 0.150f);
        addTechBonus("tech_ai_governance", EffectType.MGMT_COST, 0.200f);

        addTechBonus("tech_flintlock_muskets", EffectType.ARMY_UPKEEP, 0.080f);
        addTechBonus("tech_military_drill", EffectType.ARMY_UPKEEP, 0.060f);
        addTechBonus("tech_pike_and_shot", EffectType.ARMY_UPKEEP, 0.050f);
        addTechBonus("tech_radio_communication", EffectType.ARMY_UPKEEP, 0.120f);
        addTechBonus("tech_radar", EffectType.ARMY_UPKEEP, 0.100f);
        addTechBonus("tech_blitzkrieg", EffectType.ARMY_UPKEEP, 0.080f);
        addTechBonus("tech_precision_guided", EffectType.ARMY_UPKEEP, 0.200f);
        addTechBonus("tech_cyber_warfare", EffectType.ARMY_UPKEEP, 0.150f);

        addTechBonus("tech_animal_husbandry", EffectType.PRODUCTION, 0.010f);
        addTechBonus("tech_forestry", EffectType.PRODUCTION, 0.010f);
        addTechBonus("tech_metallurgy", EffectType.PRODUCTION, 0.010f);
        addTechBonus("tech_textiles", EffectType.GOLD_INCOME, 0.010f);
        addTechBonus("tech_currency", EffectType.GOLD_INCOME, 0.010f);
        addTechBonus("tech_granaries", EffectType.WORKER_EFF, 0.010f);
        addTechBonus("tech_aqueducts", EffectType.WORKER_EFF, 0.010f);
        addTechBonus("tech_chariots", EffectType.ATTACK, 0.010f);
        addTechBonus("tech_slings", EffectType.ATTACK, 0.010f);
        addTechBonus("tech_war_galleys", EffectType.ATTACK, 0.010f);
        addTechBonus("tech_leather_armor", EffectType.DEFENSE, 0.010f);
        addTechBonus("tech_foraging", EffectType.ARMY_UPKEEP, 0.010f);

        addTechBonus("tech_writing", EffectType.RESEARCH_SPEED, 0.010f);
        addTechBonus("tech_philosophy", EffectType.RESEARCH_SPEED, 0.010f);
        addTechBonus("tech_alchemy", EffectType.RESEARCH_SPEED, 0.010f);

        addTechBonus("tech_siege_engines", EffectType.ATTACK, 0.010f);
        addTechBonus("tech_falconry", EffectType.DEFENSE, 0.010f);
        addTechBonus("tech_census", EffectType.MGMT_COST, 0.010f);
        addTechBonus("tech_envoys", EffectType.MGMT_COST, 0.010f);
        addTechBonus("tech_heraldry", EffectType.MGMT_COST, 0.010f);
        addTechBonus("tech_tribunals", EffectType.MGMT_COST, 0.010f);

        addTechBonus("tech_lumber_mills", EffectType.PRODUCTION, 0.015f);
        addTechBonus("tech_iron_forging", EffectType.PRODUCTION, 0.015f);
        addTechBonus("tech_weaving_guilds", EffectType.GOLD_INCOME, 0.015f);
        addTechBonus("tech_promissory_notes", EffectType.GOLD_INCOME, 0.015f);
        addTechBonus("tech_merchant_guilds", EffectType.GOLD_INCOME, 0.015f);
        addTechBonus("tech_navigation", EffectType.GOLD_INCOME, 0.015f);
        addTechBonus("tech_caravels", EffectType.GOLD_INCOME, 0.015f);
        addTechBonus("tech_food_preservation", EffectType.WORKER_EFF, 0.015f);
        addTechBonus("tech_sewage_systems", EffectType.WORKER_EFF, 0.015f);
        addTechBonus("tech_siegecraft", EffectType.ATTACK, 0.015f);
        addTechBonus("tech_stirrups", EffectType.ATTACK, 0.015f);
        addTechBonus("tech_longbow", EffectType.ATTACK, 0.015f);
        addTechBonus("tech_chivalry", EffectType.DEFENSE, 0.015f);
        addTechBonus("tech_chainmail", EffectType.DEFENSE, 0.015f);
        addTechBonus("tech_baggage_trains", EffectType.ARMY_UPKEEP, 0.015f);
        addTechBonus("tech_scholasticism", EffectType.RESEARCH_SPEED, 0.015f);
        addTechBonus("tech_universities_medieval", EffectType.RESEARCH_SPEED, 0.015f);
        addTechBonus("tech_steel_processing", EffectType.PRODUCTION, 0.015f);
        addTechBonus("tech_royal_marriages", EffectType.MGMT_COST, 0.015f);
        addTechBonus("tech_town_criers", EffectType.MGMT_COST, 0.015f);
        addTechBonus("tech_magna_carta", EffectType.MGMT_COST, 0.015f);

        addTechBonus("tech_mechanized_sawmills", EffectType.PRODUCTION, 0.020f);
        addTechBonus("tech_blast_furnace", EffectType.PRODUCTION, 0.020f);
        addTechBonus("tech_spinning_jenny", EffectType.PRODUCTION, 0.020f);
        addTechBonus("tech_plantation_economy", EffectType.GOLD_INCOME, 0.020f);
        addTechBonus("tech_central_banking", EffectType.GOLD_INCOME, 0.020f);
        addTechBonus("tech_canning", EffectType.WORKER_EFF, 0.020f);
        addTechBonus("tech_city_planning", EffectType.WORKER_EFF, 0.020f);
        addTechBonus("tech_dragoons", EffectType.ATTACK, 0.020f);
        addTechBonus("tech_cannons", EffectType.ATTACK, 0.020f);
        addTechBonus("tech_naval_tactics", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_frigates", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_breastplates", EffectType.DEFENSE, 0.020f);
        addTechBonus("tech_military_depots", EffectType.ARMY_UPKEEP, 0.020f);
        addTechBonus("tech_enlightenment", EffectType.RESEARCH_SPEED, 0.020f);
        addTechBonus("tech_scientific_method", EffectType.RESEARCH_SPEED, 0.020f);
        addTechBonus("tech_diplomacy_schools", EffectType.MGMT_COST, 0.020f);
        addTechBonus("tech_embassies", EffectType.MGMT_COST, 0.020f);
        addTechBonus("tech_pamphleteering", EffectType.MGMT_COST, 0.020f);
        addTechBonus("tech_habeas_corpus", EffectType.MGMT_COST, 0.020f);

        addTechBonus("tech_industrial_forestry", EffectType.PRODUCTION, 0.025f);
        addTechBonus("tech_steel_alloys", EffectType.PRODUCTION, 0.025f);
        addTechBonus("tech_synthetic_fibers", EffectType.PRODUCTION, 0.025f);
        addTechBonus("tech_gold_standard", EffectType.GOLD_INCOME, 0.025f);
        addTechBonus("tech_refrigeration", EffectType.WORKER_EFF, 0.025f);
        addTechBonus("tech_urban_transit", EffectType.WORKER_EFF, 0.025f);
        addTechBonus("tech_universal_suffrage", EffectType.WORKER_EFF, 0.025f);
        addTechBonus("tech_mechanized_warfare", EffectType.ATTACK, 0.025f);
        addTechBonus("tech_submarine_warfare", EffectType.ATTACK, 0.025f);
        addTechBonus("tech_motorized_infantry", EffectType.ATTACK, 0.025f);
        addTechBonus("tech_howitzers", EffectType.ATTACK, 0.025f);
        addTechBonus("tech_dreadnoughts", EffectType.DEFENSE, 0.025f);
        addTechBonus("tech_total_war", EffectType.DEFENSE, 0.025f);
        addTechBonus("tech_body_armor", EffectType.DEFENSE, 0.025f);
        addTechBonus("tech_motorized_logistics", EffectType.ARMY_UPKEEP, 0.025f);
        addTechBonus("tech_public_education", EffectType.RESEARCH_SPEED, 0.025f);
        addTechBonus("tech_propaganda", EffectType.MGMT_COST, 0.025f);
        addTechBonus("tech_international_treaties", EffectType.MGMT_COST, 0.025f);
        addTechBonus("tech_newspapers", EffectType.MGMT_COST, 0.025f);

        addTechBonus("tech_synthetic_wood", EffectType.PRODUCTION, 0.030f);
        addTechBonus("tech_superalloys", EffectType.PRODUCTION, 0.030f);
        addTechBonus("tech_smart_fabrics", EffectType.PRODUCTION, 0.030f);
        addTechBonus("tech_fiat_currency", EffectType.GOLD_INCOME, 0.030f);
        addTechBonus("tech_cold_chains", EffectType.WORKER_EFF, 0.030f);
        addTechBonus("tech_smart_cities", EffectType.WORKER_EFF, 0.030f);
        addTechBonus("tech_human_rights_charter", EffectType.WORKER_EFF, 0.030f);
        addTechBonus("tech_airmobile_infantry", EffectType.ATTACK, 0.030f);
        addTechBonus("tech_rocket_artillery", EffectType.ATTACK, 0.030f);
        addTechBonus("tech_aircraft_carriers", EffectType.ATTACK, 0.030f);
        addTechBonus("tech_naval_engineering", EffectType.DEFENSE, 0.030f);
        addTechBonus("tech_kevlar_armor", EffectType.DEFENSE, 0.030f);
        addTechBonus("tech_global_airlift", EffectType.ARMY_UPKEEP, 0.030f);
        addTechBonus("tech_digital_classrooms", EffectType.RESEARCH_SPEED, 0.030f);
        addTechBonus("tech_world_order", EffectType.MGMT_COST, 0.030f);
        addTechBonus("tech_supranational_unions", EffectType.MGMT_COST, 0.030f);
        addTechBonus("tech_social_media", EffectType.MGMT_COST, 0.030f);

        addTechBonus("tech_asteroid_mining", EffectType.PRODUCTION, 0.050f);
        addTechBonus("tech_space_solar_power", EffectType.GOLD_INCOME, 0.080f);
        addTechBonus("tech_robotic_workforce", EffectType.WORKER_EFF, 0.100f);
        addTechBonus("tech_quantum_internet", EffectType.GOLD_INCOME, 0.060f);
        addTechBonus("tech_orbital_industry", EffectType.PRODUCTION, 0.060f);
        addTechBonus("tech_algorithmic_markets", EffectType.GOLD_INCOME, 0.060f);
        addTechBonus("tech_molecular_assembly", EffectType.PRODUCTION, 0.080f);
        addTechBonus("tech_biomaterials", EffectType.PRODUCTION, 0.035f);
        addTechBonus("tech_metamaterials", EffectType.PRODUCTION, 0.035f);
        addTechBonus("tech_self_healing_materials", EffectType.PRODUCTION, 0.035f);
        addTechBonus("tech_digital_currency", EffectType.GOLD_INCOME, 0.035f);
        addTechBonus("tech_vertical_farming", EffectType.WORKER_EFF, 0.035f);
        addTechBonus("tech_post_scarcity", EffectType.GOLD_INCOME, 0.080f);
        // The second call for tech_post_scarcity, leaving its list as GOLD_INCOME 0.08 then
        // WORKER_EFF 0.05.
        addTechBonus("tech_post_scarcity", EffectType.WORKER_EFF, 0.050f);

        addTechBonus("tech_combat_robotics", EffectType.ATTACK, 0.040f);
        addTechBonus("tech_combat_robotics", EffectType.DEFENSE, 0.040f);
        addTechBonus("tech_hypersonic_weapons", EffectType.ATTACK, 0.085f);
        addTechBonus("tech_plasma_weapons", EffectType.ATTACK, 0.085f);
        addTechBonus("tech_drone_swarms", EffectType.ATTACK, 0.085f);
        addTechBonus("tech_kinetic_bombardment", EffectType.ATTACK, 0.085f);
        addTechBonus("tech_active_camouflage", EffectType.DEFENSE, 0.085f);
        addTechBonus("tech_quantum_cryptography", EffectType.DEFENSE, 0.085f);
        addTechBonus("tech_combat_exoskeletons", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_railguns", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_suborbital_logistics", EffectType.ATTACK, 0.035f);
        addTechBonus("tech_nanocomposite_armor", EffectType.DEFENSE, 0.035f);
        addTechBonus("tech_space_fleet", EffectType.DEFENSE, 0.035f);
        addTechBonus("tech_planetary_defense", EffectType.DEFENSE, 0.100f);

        addTechBonus("tech_fusion_power", EffectType.PRODUCTION, 0.060f);
        addTechBonus("tech_mars_colonization", EffectType.PRODUCTION, 0.050f);
        addTechBonus("tech_global_federation", EffectType.GOLD_INCOME, 0.050f);
        addTechBonus("tech_predictive_governance", EffectType.GOLD_INCOME, 0.040f);
        addTechBonus("tech_planetary_council", EffectType.GOLD_INCOME, 0.035f);
        addTechBonus("tech_climate_engineering", EffectType.WORKER_EFF, 0.040f);
        addTechBonus("tech_arcologies", EffectType.WORKER_EFF, 0.050f);
        addTechBonus("tech_digital_democracy", EffectType.WORKER_EFF, 0.035f);
        addTechBonus("tech_neural_interfaces", EffectType.RESEARCH_SPEED, 0.060f);
        addTechBonus("tech_general_ai", EffectType.RESEARCH_SPEED, 0.080f);
        addTechBonus("tech_augmented_reality", EffectType.RESEARCH_SPEED, 0.035f);
        addTechBonus("tech_singularity", EffectType.RESEARCH_SPEED, 0.100f);

        // Most LAND_QUALITY entries attach another effect to techs already listed. For example,
        // tech_automation ends with PRODUCTION 0.08, WORKER_EFF 0.2 and LAND_QUALITY 0.05, so it
        // adds to three slots at once.
        addTechBonus("tech_agriculture", EffectType.LAND_QUALITY, 0.030f);
        addTechBonus("tech_irrigation", EffectType.LAND_QUALITY, 0.050f);
        addTechBonus("tech_crop_rotation", EffectType.LAND_QUALITY, 0.050f);
        addTechBonus("tech_water_wheels", EffectType.LAND_QUALITY, 0.030f);
        addTechBonus("tech_plantation_economy", EffectType.LAND_QUALITY, 0.050f);
        addTechBonus("tech_city_planning", EffectType.LAND_QUALITY, 0.040f);
        addTechBonus("tech_advanced_chemistry", EffectType.LAND_QUALITY, 0.050f);
        addTechBonus("tech_industrial_planning", EffectType.LAND_QUALITY, 0.050f);
        addTechBonus("tech_urban_transit", EffectType.LAND_QUALITY, 0.030f);
        addTechBonus("tech_automation", EffectType.LAND_QUALITY, 0.050f);
        // This is the last bonus added. The loop below then wraps every list with
        // Collections.unmodifiableList through Entry.setValue, which replaces values without
        // changing the key set and is therefore allowed during iteration.
        addTechBonus("tech_smart_cities", EffectType.LAND_QUALITY, 0.060f);

        // Финализируем: бонус-списки НЕИЗМЕНЯЕМЫ после static-инициализации,
        // поэтому их можно отдавать напрямую без защитной копии.
        for (java.util.Map.Entry<String, List<TechBonus>> e : techBonuses.entrySet())
            e.setValue(Collections.unmodifiableList(e.getValue()));

        // The wrapping loop walks only techBonuses, so capTechs is not affected by it. Each key is
        // normalized, e.g. tech_uranium_mining becomes techuraniummining, while the stored value
        // keeps its underscores. A repeated key would overwrite the earlier value, as HashMap.put
        // does.
        capTechs.put(normalizeTechName("tech_uranium_mining"), "tech_cap_uranium_mining");
        capTechs.put(normalizeTechName("tech_nuclear_power"), "tech_cap_nuclear_power");
        capTechs.put(normalizeTechName("tech_space_program"), "tech_cap_space_program");
        capTechs.put(normalizeTechName("tech_satellites"), "tech_cap_satellites");
        capTechs.put(normalizeTechName("tech_space_beam"), "tech_cap_space_beam");
        capTechs.put(normalizeTechName("tech_precision_guided"), "tech_cap_precision_guided");
        capTechs.put(normalizeTechName("tech_naval_warfare_basic"), "tech_cap_naval");
        capTechs.put(normalizeTechName("tech_armor"), "tech_cap_armor");
        capTechs.put(normalizeTechName("tech_aviation"), "tech_cap_aviation");
        capTechs.put(normalizeTechName("tech_artillery"), "tech_cap_artillery");

        capTechs.put(normalizeTechName("tech_alchemy"), "tech_cap_alchemy");
        capTechs.put(normalizeTechName("tech_siege_engines"), "tech_cap_siege_engines");
        capTechs.put(normalizeTechName("tech_falconry"), "tech_cap_falconry");
    }

    /**
     * Normalizes the name, then appends to the existing list, creating one first if needed. Once
     * the static block has wrapped the lists, a call for a tech that already has bonuses throws
     * UnsupportedOperationException, while a new tech gets a plain mutable list. A null name
     * throws NullPointerException inside normalizeTechName.
     */
    public static void addTechBonus(String tech, EffectType type, float value) {
        String key = normalizeTechName(tech);
        List<TechBonus> list = techBonuses.get(key);
        // A capacity of two covers the one to three effects a tech gets here; a third add just
        // grows the list.
        if (list == null) { list = new ArrayList<TechBonus>(2); techBonuses.put(key, list); }
        list.add(new TechBonus(type, value));
    }

    /** Быстрое накопление дробных эффектов по списку технологий начиная с start → acc[effect.ordinal] += … */
    public static void accumulateEffects(float[] acc,
            java.util.List<String> techs, int start) {
        // Adds into acc without clearing it, so earlier contents are kept and summed with the new
        // values. Techs before start are skipped; a start at or past the end adds nothing, and a
        // negative start fails on techs.get. Example: techs [tech_armor, null,
        // tech_bronze_working] from 0 adds 0.055 + 0.02 = 0.075 to the ATTACK slot and the same to
        // DEFENSE.
        for (int i = start; i < techs.size(); i++) {
            String tid = techs.get(i);
            // Needed because ConcurrentHashMap rejects null keys and normalizeTechName would throw
            // on null.
            if (tid == null) continue;
            
            // Кэшируем список по исходному имени, чтобы не нормализовать строку повторно
            List<TechBonus> bs = bonusCache.get(tid);
            // On a miss, the name is normalized once and the result is cached under the raw
            // string, so later lookups of the same string skip normalization. Spellings that
            // differ only by case or underscores get separate cache entries pointing at the same
            // list. Two threads racing here both compute the same list and store it, so the
            // outcome does not depend on which one wins.
            if (bs == null) {
                bs = techBonuses.get(normalizeTechName(tid));
                // An unknown tech maps to an immutable empty list, which is cached too, so the
                // inner loop simply runs zero times for it on every later call.
                if (bs == null) bs = Collections.emptyList();
                bonusCache.put(tid, bs);
            }
            
            // The effect's ordinal picks the slot, so each bonus adds its fraction to exactly one
            // element of acc.
            for (int j = 0; j < bs.size(); j++) {
                TechBonus b = bs.get(j);
                acc[b.effect.ordinal()] += b.value;
            }
        }
    }

    /** Нормализация имени: убрать «_», в нижний регистр. */
    public static String normalizeTechName(String t) {
        // Drops every underscore before lowercasing, so tech_Bronze_Working and techbronzeworking
        // share one key. Locale.ROOT keeps the lowercasing independent of the default locale, for
        // example of the Turkish dotted and dotless i.
        return t.replace("_", "").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Процент для показа пользователю: модуль значения × 100;
     * почти целое значение выводится без дробной части,
     * иначе — с одним знаком после запятой.
     */
    public static String formatPercent(float bonusValue) {
        // The sign is dropped, so -0.1f and 0.1f both show as 10.
        float pct = Math.abs(bonusValue) * 100.0F;
        // A value within 0.05 of a whole number is shown as an integer, which also hides float
        // noise. For example, 0.02f gives about 2.0000002 and prints 2, and 0.0296f gives 2.96,
        // which is 0.04 from 3, and prints 3.
        if (Math.abs(pct - Math.round(pct)) < 0.05F) {
            return String.valueOf(Math.round(pct));
        }
        // Otherwise the value gets one decimal with a dot, because Locale.ROOT is used. For
        // example, 0.035f gives about 3.5, which is 0.5 away from a whole number, and prints 3.5.
        return String.format(Locale.ROOT, "%.1f", pct);
    }
}

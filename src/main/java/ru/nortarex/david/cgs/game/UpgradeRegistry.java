/*
 * Builds and holds the default catalogue of upgrades, technologies and per-building tier paths,
 * all kept in public maps and lists that other code reads and fills. createDefaults registers each
 * upgrade with its extra resource costs and copies every entry of Technology.ALL_TECHNOLOGIES. It
 * then calls ensureDefaultTiers. That method is public and can also run on a registry built
 * another way. It gives ten production buildings their tier breaks, multipliers, build time and a
 * two-step menu of TierOption choices, but only where a building has none yet. The arch* helpers
 * fix one set of four multipliers per archetype string, so every building's menu uses the same
 * numbers.
 */
package ru.nortarex.david.cgs.game;

import static com.esotericsoftware.kryonet.a_2.h;
import static com.esotericsoftware.kryonet.a_2.j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state sits in public mutable fields. The static methods below hold all the logic, and a bare
 * instance starts with every collection empty but non-null.
 */
public class UpgradeRegistry {

    /**
     * Leaves the field initializers in place, so nothing is null. createDefaults is the path that
     * fills the collections.
     */
    public UpgradeRegistry() {
    }

    /**
     * Closed archetype: costMul 1.15, capMul 1.0, timeMul 1.25, productionMul 1.0. Only
     * createUraniumChoices uses it, in the slot the other menus give to rapid.
     */
    private static TierOption archClosed(String id, String nameKey) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.15F, 1.0F, 1.25F, 1.0F, ARCH_CLOSED);
    }

    /**
     * Flow archetype: costMul 1.15, capMul 1.0, timeMul 1.2 and productionMul 0.6. It fills the
     * second slot of every tier-2 menu.
     */
    private static TierOption archFlow(String id, String nameKey) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.15F, 1.0F, 1.2F, 0.6F, ARCH_FLOW);
    }

    /**
     * Intensive archetype: costMul 1.3 and timeMul 1.0, with capMul set by building kind.
     * Processing buildings get 1.33 and the rest 1.25, the same values as SLOTS_UP_PLANT and
     * SLOTS_UP_MINE. Example: archIntensive("expansion", key, true) yields capMul 1.33.
     */
    private static TierOption archIntensive(String id, String nameKey, boolean processingBuilding) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.3F, processingBuilding ? 1.33F : 1.25F, 1.0F, 1.0F,
                ARCH_INTENSIVE);
    }

    /**
     * Lean is the capacity mirror of intensive: capMul 0.67 for processing buildings and 0.75
     * otherwise, which are the SLOTS_DOWN_* values. It uses costMul 1.0 and timeMul 1.2.
     */
    private static TierOption archLean(String id, String nameKey, boolean processingBuilding) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.0F, processingBuilding ? 0.67F : 0.75F, 1.2F, 1.0F,
                ARCH_LEAN);
    }

    /**
     * Mega has the largest costMul, 1.4. It takes the same capMul choice as intensive (1.33 or
     * 1.25) with timeMul 1.15, and fills the first slot of every tier-2 menu.
     */
    private static TierOption archMega(String id, String nameKey, boolean processingBuilding) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.4F, processingBuilding ? 1.33F : 1.25F, 1.15F, 1.0F,
                ARCH_MEGA);
    }

    /**
     * Rapid is the only archetype with timeMul below 1 (0.85). It keeps costMul and capMul at 1.0
     * but has productionMul 0.5.
     */
    private static TierOption archRapid(String id, String nameKey) {
        return createTierOption(id, nameKey, h(nameKey, "_desc"), 1.0F, 1.0F, 0.85F, 0.5F, ARCH_RAPID);
    }

    /**
     * Unlike the other helpers, the option id is fixed to "trust" and the single argument serves
     * as the name key; the description key is derived from that same argument. Its productionMul
     * of 1.5 is the highest of all archetypes, with timeMul 0.8.
     */
    private static TierOption archTrust(String id) {
        return createTierOption("trust", id, h(id, "_desc"), 1.0F, 1.0F, 0.8F, 1.5F, ARCH_TRUST);
    }

    /**
     * Each entry's first value comes from j and is extended through UpgradeDef.cost. cost stores
     * into a map keyed by resource, so a second cost call for the same resource would replace the
     * first rather than add to it. The keys must match the ids ensureDefaultTiers looks up, or the
     * tiers would land on blank new entries.
     */
    public static UpgradeRegistry createDefaults() {
        UpgradeRegistry upgradeRegistry = new UpgradeRegistry();
        // Entries with no cost call, such as clickpower, autoincome and diplomat, carry no extra
        // resource costs.
        upgradeRegistry.upgrades.put("clickpower", j(240, 1.28,   "economy"));
        upgradeRegistry.upgrades.put("autoincome", j(1800, 1.15,  "economy"));
        // finance is the only entry that passes false for useLevelPlusOne. Every later cost call
        // passes true for both flags.
        upgradeRegistry.upgrades.put("finance", j(1908, 1.28, "economy").cost("wood",   242L, true, false));
        upgradeRegistry.upgrades.put("taxoffice", j(3174, 1.32, "economy").cost("steel",  121L, true, true).cost("wood", 242L, true, true));
        upgradeRegistry.upgrades.put("tradepost", j(2856, 1.32, "economy").cost("steel",  242L, true, true).cost("wood", 484L, true, true));
        upgradeRegistry.upgrades.put("ironmine", j(1110, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("coalmine", j(1272, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("oilwell", j(1908, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("sawmill", j(1032, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("rubberplantation", j(1908, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("aluminummine", j(2220, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("uraniummine", j(7140, 1.40, "economy").cost("iron", 242L, true, true).cost("wood", 242L, true, true));
        upgradeRegistry.upgrades.put("coppermine", j(2220, 1.32, "economy").cost("iron", 121L, true, true).cost("wood", 121L, true, true));
        upgradeRegistry.upgrades.put("steelmill", j(4764, 1.36, "infrastructure").cost("iron",  48L, true, true).cost("coal", 48L, true, true));
        upgradeRegistry.upgrades.put("oilrefinery", j(5556, 1.36, "infrastructure").cost("oil",  97L, true, true));
        upgradeRegistry.upgrades.put("munitionsfactory", j(4764, 1.36, "infrastructure").cost("steel",  48L, true, true));
        upgradeRegistry.upgrades.put("partsworkshop", j(7140, 1.36, "infrastructure").cost("steel",  48L, true, true).cost("aluminum", 48L, true, true));
        upgradeRegistry.upgrades.put("railroad", j(9522, 1.40, "infrastructure").cost("steel",  97L, true, true).cost("wood", 97L, true, true));
        upgradeRegistry.upgrades.put("university", j(14280, 1.44, "infrastructure").cost("consumergoods",  97L, true, true).cost("electronics", 48L, true, true));
        upgradeRegistry.upgrades.put("diplomat", j(3330, 1.60, "infrastructure"));
        upgradeRegistry.upgrades.put("lightindustry", j(7140, 1.40, "projects").cost("wood",  97L, true, true).cost("oil", 48L, true, true));
        upgradeRegistry.upgrades.put("electronicsplant", j(11904, 1.40, "projects").cost("copper", 97L, true, true).cost("rubber", 48L, true, true));
        upgradeRegistry.upgrades.put("autoplant", j(14280, 1.40, "projects").cost("steel", 145L, true, true).cost("mechParts", 97L, true, true));
        upgradeRegistry.upgrades.put("mechbarracks", j(15870, 1.40, "projects").cost("trucks",  48L, true, true).cost("ammo", 97L, true, true));
        upgradeRegistry.upgrades.put("barracks", j(2382, 1.36, "military").cost("ammo",  48L, true, true));
        upgradeRegistry.upgrades.put("weaponsfactory", j(4764, 1.36, "military").cost("steel",  48L, true, true).cost("ammo", 48L, true, true));
        upgradeRegistry.upgrades.put("artilleryfactory", j(7140, 1.40, "military").cost("steel",  97L, true, true));
        upgradeRegistry.upgrades.put("tankfactory", j(14280, 1.40, "military").cost("steel",  97L, true, true).cost("mechParts", 48L, true, true));
        upgradeRegistry.upgrades.put("aircraftfactory", j(19044, 1.40, "military").cost("aluminum",  97L, true, true).cost("mechParts", 48L, true, true));
        upgradeRegistry.upgrades.put("navalshipyard", j(23808, 1.40, "military").cost("steel", 145L, true, true).cost("wood", 97L, true, true));
        upgradeRegistry.upgrades.put("nuclearreactor", j(55548, 1.52, "military").cost("uranium", 242L, true, true).cost("steel", 145L, true, true));
        // spacecenter is the only entry with three resource costs. They chain in one expression
        // because each cost call returns the same UpgradeDef.
        upgradeRegistry.upgrades.put("spacecenter", j(55548, 1.52, "projects").cost("steel", 250L, true, true).cost("electronics", 150L, true, true).cost("aluminum", 200L, true, true));
        upgradeRegistry.upgrades.put("fortification", j(4764, 1.36, "military").cost("coal", 242L, true, true).cost("steel",  48L, true, true));
        // Replaces the field's initial list before the copies are added.
        upgradeRegistry.technologies = new ArrayList();

        // Each template is rebuilt as a new Technology, and its list fields are handed over as
        // fresh copies. Edits to this registry's technologies or their lists therefore leave the
        // static templates' lists untouched.
        for (Technology defaultTechnology : Technology.ALL_TECHNOLOGIES) {
            // Prerequisites go in as an array built by toArray, and unlockedUpgrades as a new
            // list. Both keep the template's order.
            Technology clone = new Technology(
                    defaultTechnology.id,
                    defaultTechnology.nameKey,
                    defaultTechnology.descriptionKey,
                    defaultTechnology.branch,
                    defaultTechnology.r,
                    defaultTechnology.theta,
                    defaultTechnology.baseScienceCost,
                    new ArrayList(defaultTechnology.unlockedUpgrades),
                    defaultTechnology.prerequisites.toArray(new String[0])
            );
            // minYear, epoch and the two country lists are not constructor arguments, so they are
            // copied by hand. Dropping one of these lines would leave the clone with the
            // constructor's value instead of the template's.
            clone.minYear = defaultTechnology.minYear;
            clone.epoch = defaultTechnology.epoch;
            clone.forbiddenCountries = new ArrayList(defaultTechnology.forbiddenCountries);
            clone.allowedCountries = new ArrayList(defaultTechnology.allowedCountries);
            upgradeRegistry.technologies.add(clone);
        }

        // Both start empty, and none of the default data fills them.
        upgradeRegistry.startingTechnologies = new HashMap();
        upgradeRegistry.startingUpgrades = new HashMap();
        // Must run after the upgrades map is filled, because ensureBuildingTiers attaches to
        // existing entries. All ten buildings it names are registered above, so no blank entries
        // are created on this path.
        ensureDefaultTiers(upgradeRegistry);
        return upgradeRegistry;
    }

    /**
     * Mining menus differ only in the two tier-1 name keys. The ids deepshaft, mechanized and
     * opencast and the tier-2 keys are shared by iron, coal, aluminum and copper. Tier 1 offers
     * intensive, lean or rapid; tier 2 offers mega, flow or trust. Each call builds new arrays and
     * options, so no two buildings share an instance.
     */
    private static UpgradeRegistry.TierChoice[] createMiningChoices(String intensiveNameKey, String leanNameKey) {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("deepshaft", intensiveNameKey, false),
                        archLean("mechanized", leanNameKey, false),
                        archRapid("opencast", "upg_choice_opencast")),
                createTierChoice(2,
                        archMega("concentrator", "upg_choice_concentrator", false),
                        archFlow("conveyor", "upg_choice_conveyor"),
                        archTrust("upg_choice_trust"))
        };
    }

    /**
     * Same archetype layout as mining, with oil-specific ids and name keys in every slot except
     * trust.
     */
    private static UpgradeRegistry.TierChoice[] createOilwellChoices() {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("deepdrill", "upg_choice_deepdrill", false),
                        archLean("rigauto", "upg_choice_rigauto", false),
                        archRapid("padrig", "upg_choice_padrig")),
                createTierChoice(2,
                        archMega("waterflood", "upg_choice_waterflood", false),
                        archFlow("pipeline", "upg_choice_pipeline"),
                        archTrust("upg_choice_trust"))
        };
    }

    /**
     * Processing buildings pass true to the capacity-sensitive helpers. This gives intensive and
     * mega capMul 1.33 and lean 0.67. The tier-1 ids expansion and automation are fixed, while the
     * tier-2 mega and flow ids come from the caller.
     */
    private static UpgradeRegistry.TierChoice[] createProcessingChoices(String intensiveNameKey, String leanNameKey,
                                                                        String megaId, String megaNameKey,
                                                                        String flowId, String flowNameKey) {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("expansion", intensiveNameKey, true),
                        archLean("automation", leanNameKey, true),
                        archRapid("standardplant", "upg_choice_standardplant")),
                createTierChoice(2,
                        archMega(megaId, megaNameKey, true),
                        archFlow(flowId, flowNameKey),
                        archTrust("upg_choice_trust"))
        };
    }

    /**
     * Rubber and, below, sawmill menus follow the mining layout with their own ids and name keys.
     */
    private static UpgradeRegistry.TierChoice[] createRubberChoices() {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("expplantation", "upg_choice_expplantation", false),
                        archLean("mechplantation", "upg_choice_mechplantation", false),
                        archRapid("smallholders", "upg_choice_smallholders")),
                createTierChoice(2,
                        archMega("latexplant", "upg_choice_latexplant", false),
                        archFlow("plantrail", "upg_choice_plantrail"),
                        archTrust("upg_choice_trust"))
        };
    }

    private static UpgradeRegistry.TierChoice[] createSawmillChoices() {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("explogging", "upg_choice_explogging", false),
                        archLean("mechlogging", "upg_choice_mechlogging", false),
                        archRapid("logdrive", "upg_choice_logdrive")),
                createTierChoice(2,
                        archMega("fullcycle", "upg_choice_fullcycle", false),
                        archFlow("logroads", "upg_choice_logroads"),
                        archTrust("upg_choice_trust"))
        };
    }

    /**
     * Stores the varargs array itself as options, so a caller that passes an explicit array shares
     * it with the result. The default menus use tiers 1 and 2 with three options each.
     */
    public static UpgradeRegistry.TierChoice createTierChoice(int tier, UpgradeRegistry.TierOption... options) {
        UpgradeRegistry.TierChoice tierChoice = new UpgradeRegistry.TierChoice();
        tierChoice.tier = tier;
        tierChoice.options = options;
        return tierChoice;
    }

    /**
     * Overload for callers without an archetype: productionMul defaults to 1.0 and archetype to
     * the empty string.
     */
    public static UpgradeRegistry.TierOption createTierOption(String id, String nameKey, String descriptionKey,
                                                              float costMul, float capMul, float timeMul) {
        return createTierOption(id, nameKey, descriptionKey, costMul, capMul, timeMul, 1.0F, "");
    }

    public static UpgradeRegistry.TierOption createTierOption(String id, String nameKey, String descriptionKey,
                                                              float costMul, float capMul, float timeMul,
                                                              float productionMul, String category) {
        UpgradeRegistry.TierOption tierOption = new UpgradeRegistry.TierOption();
        tierOption.archetype = "";
        tierOption.id = id;
        tierOption.nameKey = nameKey;
        tierOption.descriptionKey = descriptionKey;
        tierOption.costMul = costMul;
        tierOption.capMul = capMul;
        tierOption.timeMul = timeMul;
        tierOption.productionMul = productionMul;
        // A null category becomes "", so options built here never carry a null archetype.
        tierOption.archetype = category == null ? "" : category;
        return tierOption;
    }

    /**
     * Uranium puts the closed archetype in place of rapid in tier 1, and uses its own trust key
     * instead of the shared upg_choice_trust.
     */
    private static UpgradeRegistry.TierChoice[] createUraniumChoices() {
        return new UpgradeRegistry.TierChoice[]{
                createTierChoice(1,
                        archIntensive("deepshaft", "upg_choice_uranium_deepshaft", false),
                        archLean("mechanized", "upg_choice_uranium_mechanized", false),
                        archClosed("closedcity", "upg_choice_closedcity")),
                createTierChoice(2,
                        archMega("enrichment", "upg_choice_enrichment", false),
                        archFlow("centrifuge", "upg_choice_centrifuge"),
                        archTrust("upg_choice_uranium_trust"))
        };
    }

    /**
     * Fills tier data on one building without overwriting what it already has. levelBreaks,
     * costMults and outputMults must be non-null, since they are cloned when used.
     */
    private static void ensureBuildingTiers(Map<String, UpgradeRegistry.UpgradeDef> upgrades, String id,
                                            int[] levelBreaks, double[] costMults, double[] outputMults,
                                            float buildSeconds, UpgradeRegistry.TierChoice[] tierChoices) {
        // An exact key match is tried first.
        UpgradeRegistry.UpgradeDef upgrade = upgrades.get(id);
        if (upgrade == null) {
            // Fall back to a key that matches once underscores and case are ignored
            String normalizedId = id.replace("_", "").toLowerCase(Locale.ROOT);
            // Example: id "iron_mine" normalizes to "ironmine" and matches the key "ironmine". If
            // several keys normalize alike, the first one in HashMap iteration order wins.
            for (Map.Entry<String, UpgradeRegistry.UpgradeDef> entry : upgrades.entrySet()) {
                if (normalizedId.equals(entry.getKey().replace("_", "").toLowerCase(Locale.ROOT))) {
                    upgrade = entry.getValue();
                    break;
                }
            }
        }

        // With no match at all, a fresh UpgradeDef keeps its defaults (zero base values, category
        // "projects"). It is stored under the id exactly as given.
        if (upgrade == null) {
            upgrade = new UpgradeRegistry.UpgradeDef();
            upgrades.put(id, upgrade);
        }

        // The breaks and both multiplier arrays are written together, gated only on the breaks. An
        // entry that already has breaks keeps its own multiplier arrays as they are. Cloning keeps
        // the caller's arrays separate from the stored ones.
        if (upgrade.buildingTierBreaks == null || upgrade.buildingTierBreaks.length == 0) {
            upgrade.buildingTierBreaks = levelBreaks.clone();
            upgrade.buildingTierCostMul = costMults.clone();
            upgrade.buildingTierOutputMul = outputMults.clone();
            // The build time is only filled together with the breaks, and only when the entry's
            // value is 0 or below and the supplied one is positive. An entry with its own breaks
            // never gets a default build time.
            if (upgrade.buildSeconds <= 0.0F && buildSeconds > 0.0F) {
                upgrade.buildSeconds = buildSeconds;
            }
        }

        // Choices are checked on their own, so an entry with custom breaks but no menu still gets
        // the default menu. The array is stored without copying.
        if (upgrade.buildingTierChoices == null || upgrade.buildingTierChoices.length == 0) {
            upgrade.buildingTierChoices = tierChoices;
        }

    }

    /**
     * Can run repeatedly: a second call finds every field filled and changes nothing. A null
     * registry is ignored.
     */
    public static void ensureDefaultTiers(UpgradeRegistry upgradeService) {
        if (upgradeService != null) {
            // A null map is replaced with an empty one. The calls below then create all ten
            // building entries with default tier data.
            if (upgradeService.upgrades == null) {
                upgradeService.upgrades = new HashMap();
            }

            // Every building pairs two break levels with multiplier arrays of three values, one
            // more than the breaks. Mines and raw producers use cost {1, 2.75, 7} and output {1,
            // 2.5, 6}. Break levels are 12/30 here, 15/35 for most others and 10/25 for uranium.
            ensureBuildingTiers(upgradeService.upgrades, "ironmine", new int[]{12, 30},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 12.0F,
                    createMiningChoices("upg_choice_deepshaft", "upg_choice_mechanized"));
            ensureBuildingTiers(upgradeService.upgrades, "coalmine", new int[]{12, 30},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 12.0F,
                    createMiningChoices("upg_choice_coal_deepshaft", "upg_choice_coal_mechanized"));
            ensureBuildingTiers(upgradeService.upgrades, "sawmill", new int[]{12, 30},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 12.0F, createSawmillChoices());
            ensureBuildingTiers(upgradeService.upgrades, "oilwell", new int[]{15, 35},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 12.0F, createOilwellChoices());
            ensureBuildingTiers(upgradeService.upgrades, "rubberplantation", new int[]{15, 35},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 12.0F, createRubberChoices());
            // Default build times: 12 for iron, coal, sawmill, oil and rubber; 20 for aluminum,
            // copper and steelmill; 32 for uranium and the refinery.
            ensureBuildingTiers(upgradeService.upgrades, "aluminummine", new int[]{15, 35},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 20.0F,
                    createMiningChoices("upg_choice_aluminum_deepshaft", "upg_choice_aluminum_mechanized"));
            ensureBuildingTiers(upgradeService.upgrades, "uraniummine", new int[]{10, 25},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 32.0F, createUraniumChoices());
            ensureBuildingTiers(upgradeService.upgrades, "coppermine", new int[]{15, 35},
                    new double[]{1.0D, 2.75D, 7.0D}, new double[]{1.0D, 2.5D, 6.0D}, 20.0F,
                    createMiningChoices("upg_choice_copper_deepshaft", "upg_choice_copper_mechanized"));
            // The two processing buildings use steeper arrays: cost {1, 3.3, 10.5} and output {1,
            // 3, 9}. The steel mill's tier-2 mega and flow options are blastfurnace and
            // contcasting.
            ensureBuildingTiers(upgradeService.upgrades, "steelmill", new int[]{15, 35},
                    new double[]{1.0D, 3.3D, 10.5D}, new double[]{1.0D, 3.0D, 9.0D}, 20.0F,
                    createProcessingChoices("upg_choice_expansion", "upg_choice_automation", "blastfurnace",
                            "upg_choice_blastfurnace", "contcasting", "upg_choice_contcasting"));
            // The refinery reuses the fixed tier-1 ids expansion and automation but with its own
            // name keys.
            ensureBuildingTiers(upgradeService.upgrades, "oilrefinery", new int[]{15, 35},
                    new double[]{1.0D, 3.3D, 10.5D}, new double[]{1.0D, 3.0D, 9.0D}, 32.0F,
                    createProcessingChoices("upg_choice_refinery_expansion", "upg_choice_refinery_automation",
                            "catcracking", "upg_choice_catcracking", "productpipe", "upg_choice_productpipe"));
        }
    }

    /**
     * These are the values TierOption.archetype holds for options built by the arch* helpers; ""
     * marks options built without one.
     */
    public static final String ARCH_CLOSED = "closed";
    public static final String ARCH_FLOW = "flow";
    public static final String ARCH_INTENSIVE = "intensive";
    public static final String ARCH_LEAN = "lean";
    public static final String ARCH_MEGA = "mega";
    public static final String ARCH_RAPID = "rapid";
    public static final String ARCH_TRUST = "trust";
    /**
     * Same numbers the arch* helpers pass as literals: 0.75 and 1.25 for non-processing buildings,
     * 0.67 and 1.33 for processing ones.
     */
    private static final float SLOTS_DOWN_MINE = 0.75F;
    private static final float SLOTS_DOWN_PLANT = 0.67F;
    private static final float SLOTS_UP_MINE = 1.25F;
    private static final float SLOTS_UP_PLANT = 1.33F;
    /**
     * ensureBuildingTiers may match keys loosely, but createDefaults uses lowercase keys without
     * underscores.
     */
    public Map<String, UpgradeRegistry.UpgradeDef> upgrades = new HashMap<>();
    public Map<String, Map<String, UpgradeRegistry.UpgradeDef>> countryUpgrades = new HashMap<>();
    public List<String> customResourcesList = new ArrayList<>();
    public List<Technology> technologies = new ArrayList<>();
    public Map<String, List<String>> startingTechnologies = new HashMap<>();
    public Map<String, Map<String, Integer>> startingUpgrades = new HashMap<>();

    /** A building of the current catalogue as the resource report shows it: name key and icon. */
    public static final class CountryInfo {
        public final String title;
        public final UpgradeIndex.CountryInfo entry;

        public CountryInfo(UpgradeIndex.CountryInfo entry) {
            this.entry = entry;
            this.title = entry.nameKey;
        }

        public int iconId() {
            return entry.iconId();
        }
    }

    /** The catalogue entry of a building id, or null when the catalogue has none. */
    public static CountryInfo findInfo(String id, CountryState country) {
        UpgradeIndex.CountryInfo entry = UpgradeIndex.findInfo(UpgradeIndex.registryVersion(), id);
        return entry == null ? null : new CountryInfo(entry);
    }

    /** The building that produces a resource, or null. */
    public static String upgradeForResource(String resource) {
        return UpgradeIndex.producerOf(resource);
    }

    /**
     * One extra resource cost of an upgrade. The two flags are stored as given, and
     * levelMultiplier starts at 1.0 under either constructor.
     */
    public static class ResourceCost {
        public long baseAmount;
        public boolean scaleWithLevel = true;
        public boolean useLevelPlusOne = true;
        public float levelMultiplier = 1.0F;

        public ResourceCost() {
        }

        public ResourceCost(long baseAmount, boolean scaleWithLevel, boolean useLevelPlusOne) {
            this.baseAmount = baseAmount;
            this.scaleWithLevel = scaleWithLevel;
            this.useLevelPlusOne = useLevelPlusOne;
            this.levelMultiplier = 1.0F;
        }
    }

    /**
     * Field defaults make every map and array non-null and empty. ensureBuildingTiers treats null
     * and empty alike when it decides whether to fill tier data.
     */
    public static class UpgradeDef {
        public int baseCost;
        public double growthRate;
        public float resourceMultiplier = 1.0F;
        /**
         * One ResourceCost per resource name; cost replaces an earlier entry for the same
         * resource.
         */
        public Map<String, UpgradeRegistry.ResourceCost> customResources = new HashMap<>();
        public String category = "projects";
        public Map<String, Long> production = new HashMap<>();
        public Map<String, Long> consumption = new HashMap<>();
        public int slots = 0;
        /**
         * Parallel tier data: the default buildings get two breaks, each matched by three cost and
         * three output multipliers.
         */
        public int[] buildingTierBreaks = new int[0];
        public double[] buildingTierCostMul = new double[0];
        public double[] buildingTierOutputMul = new double[0];
        public int[] buildingTierIcon = new int[0];
        public UpgradeRegistry.TierChoice[] buildingTierChoices = new UpgradeRegistry.TierChoice[0];
        /**
         * A value of zero or below counts as unset, which lets ensureBuildingTiers fill in a
         * default.
         */
        public float buildSeconds = 0.0F;

        /**
         * Sets the given base values and assigns the same defaults the field initializers already
         * give.
         */
        public UpgradeDef(int baseCost, double growthRate) {
            this.baseCost = baseCost;
            this.growthRate = growthRate;
            this.resourceMultiplier = 1.0F;
            this.customResources = new HashMap<>();
            this.category = "projects";
            this.production = new HashMap<>();
            this.consumption = new HashMap<>();
        }

        /**
         * Leaves baseCost and growthRate at 0. ensureBuildingTiers uses this constructor for ids
         * it cannot find.
         */
        public UpgradeDef() {
        }

        public UpgradeDef(int baseCost, double growthRate, float resourceMultiplier) {
            this.baseCost = baseCost;
            this.growthRate = growthRate;
            this.resourceMultiplier = resourceMultiplier;
            this.customResources = new HashMap<>();
            this.category = "projects";
            this.production = new HashMap<>();
            this.consumption = new HashMap<>();
        }

        /**
         * Each builder method returns this so calls chain in one expression. prod and cons put
         * into maps, so a repeated resource keeps only the last per-cycle amount.
         */
        public UpgradeRegistry.UpgradeDef category(String category) {
            this.category = category;
            return this;
        }

        public UpgradeRegistry.UpgradeDef cons(String resource, long perCycle) {
            this.consumption.put(resource, perCycle);
            return this;
        }

        public UpgradeRegistry.UpgradeDef cost(String resource, long baseAmount, boolean scaleWithLevel, boolean useLevelPlusOne) {
            this.customResources.put(resource, new UpgradeRegistry.ResourceCost(baseAmount, scaleWithLevel, useLevelPlusOne));
            return this;
        }

        public UpgradeRegistry.UpgradeDef prod(String resource, long perCycle) {
            this.production.put(resource, perCycle);
            return this;
        }

        public UpgradeRegistry.UpgradeDef slots(int slots) {
            this.slots = slots;
            return this;
        }
    }

    /**
     * One step of a building's tier menu: its tier number and the options offered there.
     */
    public static final class TierChoice {
        public int tier;
        public UpgradeRegistry.TierOption[] options;
    }

    /**
     * The four multipliers are stored exactly as passed to createTierOption, with no range check.
     * Zero or negative values would be kept as they are.
     */
    public static final class TierOption {
        public String archetype;
        public String id;
        public String nameKey;
        public String descriptionKey;
        public float costMul;
        public float capMul;
        public float timeMul;
        public float productionMul;
    }
}

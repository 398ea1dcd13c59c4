/*
 * Holds the rule tables and calculations for six institution tracks per country. Experience
 * becomes points, and points are spent on nodes of a per-track tree; up to two focus slots then
 * shape the multipliers that result. The static block fills its tables in a fixed order: node
 * effects through initPaths, then pair bonuses, per-modifier node masks, the tree layouts from
 * branchTable, and finally per-track capacities. Each step reads what the earlier ones wrote.
 * Per-country state lives in CountryState fields reached through the getTrack and setTrack
 * accessors. advanceRamps moves experience and tempo forward in time, while calcMultiplier,
 * totalMultiplier and focusBonus turn that state into multipliers.
 */
package ru.nortarex.david.cgs.game;

import app.editor.LayoutMath;
import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Every member is static; the class is never instantiated by the code shown.
 */
public final class InstitutionRules {
    /**
     * Position in this array is the track id used by every switch below, for example 3 is trade;
     * trackIndexOf matches names against it.
     */
    public static final String[] trackNames = new String[] { "industry", "army", "science", "trade", "diplomacy", "bureaucracy" };
    /**
     * Maps a track to the track it opposes. The map is not symmetric for the first four ids (0
     * maps to 2 but 2 maps to 1), so areRivals and calcMultiplier test each direction separately.
     */
    public static final int[] oppositeTracks = new int[] { 2, 3, 1, 0, 5, 4 };
    /**
     * Position is the modifier id stored as an effect target. Ids 0 to 5 line up with the track
     * ids, which lets calcMultiplier pass a track id as a bonus target; courseFxKey reads names
     * from here.
     */
    public static final String[] modifierKeys = new String[] {
        "main_industry", "main_army", "main_science", "main_trade", "main_diplomacy", "main_bureaucracy", "build_cost", "manpower", "upkeep", "attack", "war_exhaustion", "science_income",
        "unrest", "tax_income", "relations_cost", "dp_income", "infamy", "defence", "losses", "justify_time", "coalition", "pop_growth", "mgmt_cost", "integration_debuff",
        "liberty", "rebels", "loan_rate", "click_gold", "division_time", "epoch", "xp", "goal_cost", "memory"
    };
    /**
     * For modifiers flagged here, adjustValue flips the sign and totalMultiplier scales by 1 minus
     * the focus bonus instead of 1 plus it.
     */
    public static final boolean[] bonusFlags = new boolean[33];
    /**
     * Holds four effect slots per node, indexed (track * 42 + node) * 4 + slot. A target of -1
     * marks an unused slot and ends the scan in effectCount and sumModifiers, so slots must be
     * filled from slot 0 upward.
     */
    public static final int[] effectTargets = new int[1008];
    /**
     * Effect size in hundredths, read as value * 0.01 by sumModifiers, so 10 adds 0.10.
     */
    public static final int[] effectValues = new int[1008];
    /**
     * 0 applies always, 1 only at war and 2 only at peace, taken from bits 32 to 39 of a packed
     * entry.
     */
    public static final int[] effectFlags = new int[1008];
    /**
     * Indexed target * 6 + track, it holds the nodes of that track with at least one effect on
     * that modifier. This lets computeBonus skip owned nodes that have nothing to add.
     */
    public static final long[] goalMasks = new long[198];
    /**
     * Indexed first * 6 + second and written both ways by registerPair; -1 means the pair gives no
     * bonus.
     */
    public static final int[] pairTargets = new int[36];
    /**
     * Pair bonus in hundredths at the same index as pairTargets.
     */
    public static final int[] pairWeights = new int[36];
    /**
     * Holds one layout per track and branch; several tracks share the same Branch objects.
     */
    public static final InstitutionRules.Branch[][] branchTable;
    /**
     * Row of each node from its layout entry, indexed track * 42 + node. A value of -1 means the
     * node does not exist, which is what isValidNode tests.
     */
    public static final int[] nodeTargets = new int[252];
    /**
     * Column of each node from its layout entry, at the same index as nodeTargets.
     */
    public static final int[] nodeValues = new int[252];
    /**
     * Nodes any single one of which unlocks this node, as isNodeAvailable reads them.
     */
    public static final long[] prereqMasks = new long[252];
    /**
     * Inverse of prereqMasks: the nodes that list this node as a prerequisite, used by canRemove.
     */
    public static final long[] dependentMasks = new long[252];
    /**
     * For a node in a nonzero group, this holds every node of that group in the same branch, the
     * node itself included; otherwise it is 0.
     */
    public static final long[] conflictMasks = new long[252];
    /**
     * Bit of the root entry of each of the track's branches, read by isGoalNode.
     */
    public static final long[] rootMasks = new long[6];
    /**
     * Excluded entries of all three branches. maxIndependentSet and the capacity count allow at
     * most one of them in a set.
     */
    public static final long[] excludeMasks = new long[6];
    /**
     * Every node that exists in the track's three branches.
     */
    public static final long[] allNodeMasks = new long[6];
    /**
     * Entry count of each layout, indexed track * 3 + branch.
     */
    public static final int[] branchSizes = new int[18];
    /**
     * Largest number of nodes one branch can hold together, found by maxDisjointMask.
     */
    public static final int[] branchCapacities = new int[18];
    /**
     * Largest set of nodes the whole track can hold together; its bit count goes into
     * maxCapacities.
     */
    public static final long[] maxCapacityMasks = new long[6];
    /**
     * This value serves as maxLevel, so the level cap, and with it the points a track can earn,
     * equals the number of nodes it can hold at once.
     */
    public static final int[] maxCapacities = new int[6];
    public static final HashSet industryBuildings;
    public static final HashSet militaryBuildings;

    /**
     * Returns 0 for a null country or a track outside 0 to 5. The setters below have no null check
     * and silently ignore an unknown track.
     */
    public static int getTrackXp(int track, CountryState country) {
        if (country == null) {
            return 0;
        } else {
            switch(track) {
            case 0:
                return country.instIndustryXp;
            case 1:
                return country.instArmyXp;
            case 2:
                return country.instScienceXp;
            case 3:
                return country.instTradeXp;
            case 4:
                return country.instDiplomacyXp;
            case 5:
                return country.instBureaucracyXp;
            default:
                return 0;
            }
        }
    }

    /**
     * Needs a non-null country; a track outside 0 to 5 changes nothing.
     */
    public static void setTrackXp(CountryState country, int track, int xp) {
        switch(track) {
        case 0:
            country.instIndustryXp = xp;
            break;
        case 1:
            country.instArmyXp = xp;
            break;
        case 2:
            country.instScienceXp = xp;
            break;
        case 3:
            country.instTradeXp = xp;
            break;
        case 4:
            country.instDiplomacyXp = xp;
            break;
        case 5:
            country.instBureaucracyXp = xp;
        }

    }

    /**
     * Tempo is the momentum that rampIncome turns into faster experience gain. It loses a
     * thirtieth, rounded up, on each simulated day in advanceRamps.
     */
    public static int getTrackTempo(int track, CountryState country) {
        if (country == null) {
            return 0;
        } else {
            switch(track) {
            case 0:
                return country.instIndustryTempo;
            case 1:
                return country.instArmyTempo;
            case 2:
                return country.instScienceTempo;
            case 3:
                return country.instTradeTempo;
            case 4:
                return country.instDiplomacyTempo;
            case 5:
                return country.instBureaucracyTempo;
            default:
                return 0;
            }
        }
    }

    public static void setTrackTempo(CountryState country, int track, int tempo) {
        switch(track) {
        case 0:
            country.instIndustryTempo = tempo;
            break;
        case 1:
            country.instArmyTempo = tempo;
            break;
        case 2:
            country.instScienceTempo = tempo;
            break;
        case 3:
            country.instTradeTempo = tempo;
            break;
        case 4:
            country.instDiplomacyTempo = tempo;
            break;
        case 5:
            country.instBureaucracyTempo = tempo;
        }

    }

    /**
     * Carry holds experience in hundredths. advanceRamps moves whole hundreds into xp and keeps
     * the remainder below 100, and describeInstitutions prints it as the two digits after the xp
     * value.
     */
    public static int getTrackCarry(int track, CountryState country) {
        if (country == null) {
            return 0;
        } else {
            switch(track) {
            case 0:
                return country.instIndustryCarry;
            case 1:
                return country.instArmyCarry;
            case 2:
                return country.instScienceCarry;
            case 3:
                return country.instTradeCarry;
            case 4:
                return country.instDiplomacyCarry;
            case 5:
                return country.instBureaucracyCarry;
            default:
                return 0;
            }
        }
    }

    public static void setTrackCarry(CountryState country, int track, int carry) {
        switch(track) {
        case 0:
            country.instIndustryCarry = carry;
            break;
        case 1:
            country.instArmyCarry = carry;
            break;
        case 2:
            country.instScienceCarry = carry;
            break;
        case 3:
            country.instTradeCarry = carry;
            break;
        case 4:
            country.instDiplomacyCarry = carry;
            break;
        case 5:
            country.instBureaucracyCarry = carry;
        }

    }

    /**
     * The tree is a bitmask of owned nodes, where the bit is branch * 14 plus the entry index;
     * countSpentNodes and sumModifiers read only the low 42 bits.
     */
    public static long getTrackTree(int track, CountryState country) {
        if (country == null) {
            return 0L;
        } else {
            switch(track) {
            case 0:
                return country.instIndustryTree;
            case 1:
                return country.instArmyTree;
            case 2:
                return country.instScienceTree;
            case 3:
                return country.instTradeTree;
            case 4:
                return country.instDiplomacyTree;
            case 5:
                return country.instBureaucracyTree;
            default:
                return 0L;
            }
        }
    }

    public static void setTrackTree(int track, long tree, CountryState country) {
        switch(track) {
        case 0:
            country.instIndustryTree = tree;
            break;
        case 1:
            country.instArmyTree = tree;
            break;
        case 2:
            country.instScienceTree = tree;
            break;
        case 3:
            country.instTradeTree = tree;
            break;
        case 4:
            country.instDiplomacyTree = tree;
            break;
        case 5:
            country.instBureaucracyTree = tree;
        }

    }

    /**
     * -1 means an empty slot; it is also returned for a null country or a slot other than 0 or 1.
     */
    public static int getFocusSlot(int slot, CountryState country) {
        if (country == null) {
            return -1;
        } else {
            switch(slot) {
            case 0:
                return country.focusSlot0;
            case 1:
                return country.focusSlot1;
            default:
                return -1;
            }
        }
    }

    public static void setFocusSlot(CountryState country, int slot, int track) {
        switch(slot) {
        case 0:
            country.focusSlot0 = track;
            break;
        case 1:
            country.focusSlot1 = track;
        }

    }

    /**
     * Ramp days count down to zero in advanceRamps; a negative stored value reads as 0.
     */
    public static int getFocusRamp(int slot, CountryState country) {
        if (country == null) {
            return 0;
        } else {
            switch(slot) {
            case 0:
                return Math.max(0, country.focusRampDays0);
            case 1:
                return Math.max(0, country.focusRampDays1);
            default:
                return 0;
            }
        }
    }

    public static void setFocusRampDays(CountryState country, int slot, int days) {
        switch(slot) {
        case 0:
            country.focusRampDays0 = days;
            break;
        case 1:
            country.focusRampDays1 = days;
        }

    }

    public static int countFocusSlots(CountryState country) {
        int count = 0;

        for(int slot = 0; slot < 2; ++slot) {
            if (isValidTrack(getFocusSlot(slot, country))) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the first slot whose value is not a valid track, or -1 when both slots hold tracks.
     */
    public static int findFreeFocusSlot(CountryState country) {
        for(int slot = 0; slot < 2; ++slot) {
            if (!isValidTrack(getFocusSlot(slot, country))) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Returns the lowest slot holding the track, or -1. Invalid tracks are rejected first, so the
     * -1 of an empty slot is never matched as a track.
     */
    public static int focusSlotOf(int track, CountryState country) {
        if (!isValidTrack(track)) {
            return -1;
        } else {
            for(int slot = 0; slot < 2; ++slot) {
                if (getFocusSlot(slot, country) == track) {
                    return slot;
                }
            }

            return -1;
        }
    }

    // Prefers a focused track with unspent points, then any track with unspent points.
    public static int trackWithFreePoints(CountryState country) {
        // A focused track can have no unspent points; the first loop then falls through to a scan
        // of all six tracks in id order.
        for(int slot = 0; slot < 2; ++slot) {
            int track = getFocusSlot(slot, country);
            if (isValidTrack(track) && pointsAvailable(track, country) > 0) {
                return track;
            }
        }

        for(int track = 0; track < 6; ++track) {
            if (pointsAvailable(track, country) > 0) {
                return track;
            }
        }

        return -1;
    }

    public static int totalPointsAvailable(CountryState country) {
        // Untracked countries always report 0, matching pointsAvailable.
        if (!isTrackedCountry(country)) {
            return 0;
        } else {
            int total = 0;

            for(int track = 0; track < 6; ++track) {
                total += pointsAvailable(track, country);
            }

            return total;
        }
    }

    public static int trackIndexOf(String name) {
        if (name == null) {
            return -1;
        } else {
            // Trimming and lower-casing with Locale.ROOT lets " Trade " find track 3 whatever the
            // system locale is.
            String normalized = name.trim().toLowerCase(Locale.ROOT);

            for(int track = 0; track < 6; ++track) {
                if (trackNames[track].equals(normalized)) {
                    return track;
                }
            }

            return -1;
        }
    }

    public static String trackName(int track) {
        // An invalid track gives an empty name, so trackKey and the other key builders then
        // produce only their fixed text.
        return isValidTrack(track) ? trackNames[track] : "";
    }

    public static String trackKey(int track) {
        return "inst_" + trackName(track);
    }

    public static String instTooltipKey(int track) {
        return "inst_" + trackName(track) + "_tt";
    }

    public static int maxLevel(int track) {
        return isValidTrack(track) ? maxCapacities[track] : 0;
    }

    /**
     * Computes 40 * level * (level - 1) + 150 * level: level 1 needs 150 xp, level 2 needs 380 and
     * level 3 needs 690. Negative levels count as 0.
     */
    public static int pointsThreshold(int level) {
        int clamped = Math.max(0, level);
        return clamped * (clamped - 1) * 80 / 2 + clamped * 150;
    }

    public static int oppositeTrack(int track) {
        return isValidTrack(track) ? oppositeTracks[track] : -1;
    }

    // Each regime pays the base price for its favoured tracks and more for the rest.
    public static float regimeMultiplier(GovernmentForm form, int track) {
        // Totalitarianism on diplomacy costs 2.0 and is caught before the switch, where it would
        // otherwise fall to 1.6. A null form, a null regime or an unlisted regime also costs 1.6.
        if (form != null && form.regime == GovernmentForm.Regime.TOTALITARIANISM && track == 4) {
            return 2.0F;
        } else {
            if (form != null) {
                GovernmentForm.Regime regime = form.regime;
                if (regime != null) {
                    switch(regime) {
                    case DEMOCRACY:
                        if (track == 3 || track == 4 || track == 2) {
                            return 1.0F;
                        }

                        return 1.6F;
                    case AUTHORITARIANISM:
                        if (track == 1 || track == 5 || track == 4) {
                            return 1.0F;
                        }

                        return 1.6F;
                    case TOTALITARIANISM:
                        if (track == 1 || track == 0) {
                            return 1.0F;
                        }

                        return 1.6F;
                    case COMMUNISM:
                        if (track == 0 || track == 5 || track == 1) {
                            return 1.0F;
                        }

                        return 1.6F;
                    default:
                        return 1.6F;
                    }
                }
            }

            return 1.6F;
        }
    }

    public static int pointsEarned(int track, CountryState country) {
        // Points come straight from the level that the track's experience has reached.
        return isValidTrack(track) ? levelForXp(track, getTrackXp(track, country)) : 0;
    }

    public static int countSpentNodes(int track, CountryState country) {
        // Each owned node within the low 42 bits counts as one spent point.
        return isValidTrack(track) ? Long.bitCount(getTrackTree(track, country) & 0x3FFFFFFFFFFL) : 0;
    }

    public static int pointsAvailable(int track, CountryState country) {
        if (isTrackedCountry(country) && isValidTrack(track)) {
            // Clamped at 0 for the case where more nodes are owned than points have been earned.
            return Math.max(0, pointsEarned(track, country) - countSpentNodes(track, country));
        } else {
            return 0;
        }
    }

    public static int nodeTarget(int track, int node) {
        return isValidNode(track, node) ? nodeTargets[track * 42 + node] : -1;
    }

    public static int nodeValue(int track, int node) {
        // An invalid node reads as column 6.
        return isValidNode(track, node) ? nodeValues[track * 42 + node] : 6;
    }

    public static long prereqMask(int track, int node) {
        return isValidNode(track, node) ? prereqMasks[track * 42 + node] : 0L;
    }

    public static long dependentMask(int track, int node) {
        return isValidNode(track, node) ? dependentMasks[track * 42 + node] : 0L;
    }

    public static long conflictMask(int track, int node) {
        return isValidNode(track, node) ? conflictMasks[track * 42 + node] : 0L;
    }

    public static boolean hasConflictMask(int track, int node) {
        return conflictMask(track, node) != 0L;
    }

    public static long excludeMask(int track) {
        return isValidTrack(track) ? excludeMasks[track] : 0L;
    }

    public static boolean isExcluded(int track, int node) {
        // Here, excluded means listed in a branch's excludedNodes rather than blocked; blockReason
        // shows how that status matters.
        return isValidNode(track, node) && (1L << node & excludeMasks[track]) != 0L;
    }

    public static long availableMask(int track, int branch) {
        // 16383 is 14 set bits shifted onto the branch's slice of the tree, so branch 1 covers
        // bits 14 to 27. Slots beyond the layout's size drop out through allNodeMasks.
        return isValidTrack(track) && branch >= 0 && branch < 3 ? 16383L << branch * 14 & allNodeMasks[track] : 0L;
    }

    public static int flatNodeIndex(int branch, int node) {
        // For example, branch 2 entry 5 gives node 33.
        return branch * 14 + node;
    }

    public static boolean isGoalNode(int track, int node) {
        // True for the root entry of any of the track's three branches.
        return isValidNode(track, node) && (1L << node & rootMasks[track]) != 0L;
    }

    public static boolean isOwned(CountryState country, int track, int node) {
        return isValidNode(track, node) && (getTrackTree(track, country) & 1L << node) != 0L;
    }

    public static long computeBlocked(int track, long tree) {
        if (!isValidTrack(track)) {
            return 0L;
        } else {
            // Only nodes that exist and are not owned can end up blocked.
            long remaining = allNodeMasks[track] & ~tree;
            long blocked = 0L;

            // Nodes are visited in ascending order. Every layout lists prerequisites with lower
            // indices than the entry itself, so a prerequisite's blocked state is settled before
            // any dependent reads it.
            while(remaining != 0L) {
                int node = Long.numberOfTrailingZeros(remaining);
                long bit = 1L << node;
                int index = track * 42 + node;
                long conflicts = conflictMasks[index];
                long prereqs = prereqMasks[index];
                // A node is blocked when another member of its conflict group is owned, or when it
                // has prerequisites and all of them are blocked. In the earlyFork layout, owning
                // entry 1 blocks entry 2, then entry 4 (which needs only 2), then entry 6, while
                // entry 7 stays open through entry 5.
                if ((tree & conflicts & ~bit) != 0L || prereqs != 0L && (prereqs & ~blocked) == 0L) {
                    blocked |= bit;
                }

                // Clears the lowest set bit.
                remaining &= remaining - 1L;
            }

            return blocked;
        }
    }

    // Walks up the prerequisites of a blocked node until an owned conflicting node is found.
    public static int findBlockingNode(int track, long tree, int node) {
        // Returns the lowest owned conflicting node, or -1 when the start node is not blocked or
        // the walk reaches a node without prerequisites. Only the lowest-indexed prerequisite is
        // followed at each step.
        long blocked = computeBlocked(track, tree);

        while(isValidNode(track, node)) {
            long bit = 1L << node;
            if ((blocked & bit) == 0L) {
                break;
            }

            long owned = ~bit & (conflictMask(track, node) & tree);
            if (owned != 0L) {
                return Long.numberOfTrailingZeros(owned);
            }

            long prereqs = prereqMask(track, node);
            if (prereqs == 0L) {
                break;
            }

            node = Long.numberOfTrailingZeros(prereqs);
        }

        return -1;
    }

    public static int blockReason(CountryState country, int track, int node) {
        // Codes: 0 owned; 5 blocked per computeBlocked; 4 another excluded node of the track
        // already owned; 3 no prerequisite owned; 1 can be taken now; 2 open but with no unspent
        // points. Checks run in this order, so a node that is both blocked and excluded reports 5.
        if (isOwned(country, track, node)) {
            return 0;
        } else {
            long tree = getTrackTree(track, country);
            if ((computeBlocked(track, tree) & 1L << node) != 0L) {
                return 5;
            } else if (isExcluded(track, node) && (excludeMask(track) & tree) != 0L) {
                return 4;
            } else if (!isNodeAvailable(track, tree, node)) {
                return 3;
            } else {
                return pointsAvailable(track, country) > 0 ? 1 : 2;
            }
        }
    }

    public static boolean canAfford(CountryState country, int track, int node) {
        // Passes only for an owned node. The node must be removable without stranding a dependent,
        // and the country must hold half the upkeep cost in diplomacy points (at least 20) and
        // half the gold cost in gold (at least 500).
        if (isTrackedCountry(country) && isOwned(country, track, node)) {
            long tree = getTrackTree(track, country);
            if (!canRemove(track, tree, node)) {
                return false;
            } else {
                return country.getDiplomacyPoints() < Math.max(20L, upkeepCost(track, country) / 2L) ? false : country.gold >= Math.max(500L, goldCost(track, country) / 2L);
            }
        } else {
            return false;
        }
    }

    public static float inverseMultiplier(int track, CountryState country) {
        // A track multiplier of 1.25 gives 0.8.
        return 1.0F / trackMultiplier(track, country);
    }

    public static float xpProgress(int track, int xp) {
        // At xp 500 the level is 2, so the progress of 120 over the span from 380 to 690 goes to
        // LayoutMath.clampQuotient. A track at its level cap reports 1.
        int level = levelForXp(track, xp);
        if (level >= maxLevel(track)) {
            return 1.0F;
        } else {
            int current = pointsThreshold(level);
            int next = pointsThreshold(level + 1);
            return LayoutMath.clampQuotient(xp - current, next - current, 1.0F, 0.0F);
        }
    }

    public static int effectCount(int track, int node) {
        if (!isValidNode(track, node)) {
            return 0;
        } else {
            // Counts leading slots that have a target. storeEntries fills from slot 0, so the
            // first -1 ends the list.
            int base = (track * 42 + node) * 4;

            int count;
            for(count = 0; count < 4 && effectTargets[base + count] >= 0; ++count) {
            }

            return count;
        }
    }

    public static int effectTarget(int track, int node, int slot) {
        // Unlike effectCount, this does not validate its arguments, and an index outside the array
        // throws.
        return effectTargets[(track * 42 + node) * 4 + slot];
    }

    public static int effectValue(int track, int node, int slot) {
        return effectValues[(track * 42 + node) * 4 + slot];
    }

    public static boolean isBonusIndex(int modifier) {
        return modifier >= 0 && modifier < 33 && bonusFlags[modifier];
    }

    public static int adjustValue(int modifier, int value) {
        // Modifiers 2 and 4 convert a percentage into its inverse, so 25 becomes round((1 / 1.25 -
        // 1) * 100) = -20. Modifier 3 is halved with Math.round, so 5 gives 3 and -5 gives -2.
        // Flagged modifiers flip sign, and all others pass through unchanged.
        if (modifier == 4 || modifier == 2) {
            return Math.round((1.0F / ((float)value / 100.0F + 1.0F) - 1.0F) * 100.0F);
        } else {
            return modifier == 3 ? Math.round((float)value / 2.0F) : (isBonusIndex(modifier) ? -value : value);
        }
    }

    public static int rampIncome(int tempo, int limit) {
        // Tempo counts up to 6000. A tempo of 3000 with a limit of 1000 gives scaled 500, factor
        // 1500, daily 81 and a result of 81, while no tempo gives 54. The limit scales the daily
        // amount in thousandths, so 1250 turns 54 into 67.
        int clamped = tempo <= 0 ? 0 : Math.min(6000, tempo);
        int scaled = (int)((long)clamped * 1000L / 6000L);
        int factor = scaled + 1000;
        int daily = (int)((long)factor * 54L / 1000L);
        return (int)((long)daily * (long)limit / 1000L);
    }

    public static float rampFactor(int rampDays) {
        // The factor grows linearly as the 120 ramp days run out: 60 remaining days give 0.5, 120
        // or more give 0, and none give the full 1.
        return rampDays > 0 ? 1.0F - Math.min(1.0F, (float)rampDays / 120.0F) : 1.0F;
    }

    public static boolean areRivals(int first, int second) {
        // Rivals are two different valid tracks where neither is listed as the other's opposite.
        // Both directions are tested because oppositeTracks is not symmetric, so tracks 0 and 1
        // are rivals but 0 and 2 are not.
        return isValidTrack(first) && isValidTrack(second) && first != second && oppositeTracks[first] != second && oppositeTracks[second] != first;
    }

    public static float penaltyFor(int spentNodes) {
        // Ranges from 0.06 with no spent nodes to 0.27 at 42 nodes; 10 spent nodes cost 0.11.
        int clamped = Math.max(0, Math.min(42, spentNodes));
        return 0.06F + (float)clamped * 0.005F;
    }

    public static float synergyValue(CountryState country, int slot0Track, int slot1Track, boolean atWar) {
        // Sums the modifier 32 effects of both focused tracks at full scale, excluded nodes
        // included. It adds the pair bonus for modifier 32 with ramps ignored, adds a base of 0.5,
        // and clamps the total to 0 to 0.9. With no such effects the result is 0.5, and an owned
        // node with a modifier 32 effect of 20 raises it to 0.7.
        float total = 0.0F;
        if (isValidTrack(slot0Track)) {
            total += sumModifiers(32, slot0Track, getTrackTree(slot0Track, country), 1.0F, false, atWar);
        }

        if (isValidTrack(slot1Track)) {
            total += sumModifiers(32, slot1Track, getTrackTree(slot1Track, country), 1.0F, false, atWar);
        }

        return Math.max(0.0F, Math.min(0.9F, pairBonus(32, slot0Track, slot1Track, 0, 0) + total + 0.5F));
    }

    public static float pairBonus(int target, int first, int second, int ramp0, int ramp1) {
        // Applies only when the two tracks are rivals and the pair was registered for this target.
        // The bonus is weight / 100 scaled by the slower of the two ramps, so focusing tracks 0
        // and 1 with no ramp left adds 0.08 to target 1.
        if (areRivals(first, second) && pairTargets[first * 6 + second] == target) {
            float weight = (float)pairWeights[first * 6 + second] * 0.01F;
            return Math.min(rampFactor(ramp0), rampFactor(ramp1)) * weight;
        } else {
            return 0.0F;
        }
    }

    // Effect flag 0 always applies, 1 only at war, 2 only at peace.
    public static float sumModifiers(int target, int track, long tree, float scale, boolean skipExcluded, boolean atWar) {
        if (scale <= 0.0F) {
            return 0.0F;
        } else {
            float total = 0.0F;
            // Masks the tree to the 42 node bits and, when asked, removes the track's excluded
            // nodes.
            long remaining = tree & 0x3FFFFFFFFFFL & (skipExcluded ? ~excludeMasks[track] : -1L);

            while(remaining != 0L) {
                int node = Long.numberOfTrailingZeros(remaining);
                remaining &= remaining - 1L;

                // Walks this node's four slots until the first unused one.
                for(int slot = (track * 42 + node) * 4; slot < (track * 42 + node + 1) * 4 && effectTargets[slot] >= 0; ++slot) {
                    if (effectTargets[slot] == target) {
                        // warOnly is false for flag 2, so such effects pass only when atWar is
                        // false.
                        if (effectFlags[slot] != 0) {
                            boolean warOnly = effectFlags[slot] == 1;
                            if (warOnly != atWar) {
                                continue;
                            }
                        }

                        total += (float)effectValues[slot] * 0.01F;
                    }
                }
            }

            // The scale multiplies the whole sum; a scale of 0 or less already returned 0.
            return total * scale;
        }
    }

    public static float computeBonus(CountryState country, int target, int slot0Track, int slot1Track, int ramp0, int ramp1, boolean atWar) {
        // For target 32 the synergy is 0, so unfocused tracks add nothing; for other targets it
        // sets how strongly unfocused tracks count.
        float synergy = target == 32 ? 0.0F : synergyValue(country, slot0Track, slot1Track, atWar);
        float total = 0.0F;

        for(int track = 0; track < 6; ++track) {
            // goalMasks limits the scan to owned nodes that carry an effect on this target.
            long owned = getTrackTree(track, country) & goalMasks[target * 6 + track];
            if (owned != 0L) {
                boolean focused = track == slot0Track || track == slot1Track;
                // Focused tracks count at their slot's ramp factor with excluded nodes included,
                // while unfocused tracks count at the synergy value with excluded nodes left out.
                // An unfocused node worth 10 under a synergy of 0.5 adds 0.05. If both slots hold
                // the same track, slot 0's ramp is used.
                float scale = focused ? rampFactor(track == slot0Track ? ramp0 : ramp1) : synergy;
                total += sumModifiers(target, track, owned, scale, !focused, atWar);
            }
        }

        return pairBonus(target, slot0Track, slot1Track, ramp0, ramp1) + total;
    }

    public static int rampLimit(CountryState country) {
        // Starts at 1000 and moves by the modifier 30 bonus in thousandths, clamped to 250 to
        // 3000, so a bonus of 0.25 gives 1250. Untracked countries get 1000 without any bonus
        // being evaluated.
        return !isTrackedCountry(country) ? 1000 : Math.max(250, Math.min(3000, 1000 + Math.round(focusBonus(30, country) * 1000.0F)));
    }

    public static boolean isNodeAvailable(int track, long tree, int node) {
        long prereqs = prereqMask(track, node);
        // A single owned prerequisite is enough, so a node that needs entries 3 or 4 opens when
        // either is owned. Nodes without prerequisites are always available.
        return prereqs == 0L || (tree & prereqs) != 0L;
    }

    public static boolean canRemove(int track, long tree, int node) {
        // Removal is allowed when every owned direct dependent still has another owned
        // prerequisite. With both 3 and 4 owned, a dependent needing either of them lets one go.
        long remainingTree = tree & ~(1L << node);
        long dependents = dependentMask(track, node) & remainingTree;

        while(dependents != 0L) {
            int dependent = Long.numberOfTrailingZeros(dependents);
            dependents &= dependents - 1L;
            if (!isNodeAvailable(track, remainingTree, dependent)) {
                return false;
            }
        }

        return true;
    }

    public static long goldCost(int track, CountryState country) {
        // The base is thirty times the last net gold income, with negative income counted as 0 and
        // a floor of 1000; an income of 50 gives 1500. The regime multiplier and the modifier 31
        // multiplier then apply.
        long base = Math.max(1000L, (long)((float)Math.max(0L, country.lastNetGoldIncome) * 30.0F));
        return Math.round((double)base * (double)regimeMultiplier(country.currentForm, track) * (double)totalMultiplier(31, country));
    }

    public static long upkeepCost(int track, CountryState country) {
        // The base is 90 for a favoured track, 144 otherwise and 180 for diplomacy under
        // totalitarianism. It is then scaled by the modifier 31 multiplier and floored at 1.
        int base = Math.round(regimeMultiplier(country.currentForm, track) * 90.0F);
        return Math.max(1L, Math.round((double)base * (double)totalMultiplier(31, country)));
    }

    public static void addGoldCarry(long amount, CountryState country) {
        // Zero and negative amounts are ignored, as are untracked countries.
        if (amount > 0L) {
            if (isTrackedCountry(country)) {
                long carry = country.instMarketGoldCarry + amount;
                // Every 2000 gold turns into one step of trade tempo, at most 120 steps per call;
                // with 1500 carried and 3000 added, 2 steps are taken and 500 is kept. When 120
                // steps are reached, the remainder is set to 0 instead of kept.
                int steps = (int)Math.min(120L, carry / 2000L);
                country.instMarketGoldCarry = steps >= 120 ? 0L : carry % 2000L;
                if (steps > 0) {
                    addTempo(country, 3, steps);
                }

            }
        }
    }

    /**
     * Flag 0, so the effect always applies.
     */
    public static long packNode(int target, int value) {
        return packEntry(target, value, 0);
    }

    /**
     * Flag 1, so the effect applies only at war.
     */
    public static long packNodeFlagged(int target, int value) {
        return packEntry(target, value, 1);
    }

    /**
     * Flag 2, so the effect applies only at peace.
     */
    public static long packNodeAlt(int target, int value) {
        return packEntry(target, value, 2);
    }

    // Bits 40+ hold the target, bits 32-39 the flag, the low 32 bits the value.
    public static long packEntry(int target, int value, int flag) {
        // Masking the value to 32 bits keeps a negative value out of the flag and target bits.
        // storeEntries restores the sign by casting the low half back to int, so -5 round-trips.
        return value & 0xffffffffL | ((long)target << 40 | (long)flag << 32);
    }

    // Layout: row, column, exclusive group, then the prerequisite node indices.
    public static int[] makeEntry(int row, int column, int[] prereqs, int group) {
        int[] entry = new int[3 + prereqs.length];
        entry[0] = row;
        entry[1] = column;
        entry[2] = group;
        // Prerequisites are entry indices within the same branch; the static block converts them
        // to node bits with flatNodeIndex.
        System.arraycopy(prereqs, 0, entry, 3, prereqs.length);
        return entry;
    }

    public static void storeEntries(long[] entries, int track, int branch, int node) {
        // The slot base uses the flat node index, branch * 14 + entry, within the track.
        int base = (branch * 14 + track * 42 + node) * 4;

        // Entries beyond four are dropped, and unused slots keep the -1 that the static block
        // filled in beforehand.
        for(int slot = 0; slot < entries.length && slot < 4; ++slot) {
            long entry = entries[slot];
            effectTargets[base + slot] = (int)(entry >>> 40);
            effectFlags[base + slot] = (int)(entry >>> 32 & 255L);
            // Casting to int keeps the low 32 bits, which restores a negative value.
            effectValues[base + slot] = (int)entry;
        }

    }

    public static void registerPair(int first, long entry, int second) {
        // Only the target and value are read, and the entry's flag bits are ignored. Both orders
        // are stored so a lookup works whichever track comes first.
        int target = (int)(entry >>> 40);
        int weight = (int)entry;
        pairTargets[first * 6 + second] = target;
        pairTargets[second * 6 + first] = target;
        pairWeights[first * 6 + second] = weight;
        pairWeights[second * 6 + first] = weight;
    }

    public static void initPaths() {
        // Each call fills the effects of one node, given as track, branch and entry index. Entry
        // 13 appears only where the matching branchTable layout has 14 entries. This must run
        // after effectTargets is filled with -1, because storeEntries writes only the slots it
        // receives.
        long industry5 = packEntry(0, 5, 0);
        storeEntries(new long[]{industry5}, 0, 0, 0);
        // Locals hold packed entries that several nodes below reuse.
        long buildCost6 = packEntry(6, 6, 0);
        long buildCost5 = packEntry(6, 5, 0);
        long army6 = packEntry(1, 6, 0);
        storeEntries(new long[]{army6}, 0, 0, 1);
        long unrestMinus5 = packEntry(12, -5, 0);
        storeEntries(new long[]{packEntry(27, 12, 0), unrestMinus5}, 0, 0, 2);
        long warExhaustion10 = packEntry(10, 10, 0);
        // Flag 1 on both effects, so this node gives them only at war.
        storeEntries(new long[]{packEntry(1, 12, 1), packEntry(28, 10, 1)}, 0, 0, 3);
        storeEntries(new long[]{packEntry(27, 12, 0), packEntry(12, -8, 0)}, 0, 0, 4);
        long unrest8 = packEntry(12, 8, 0);
        long taxIncome5 = packEntry(13, 5, 0);
        storeEntries(new long[]{packEntry(8, 8, 1), packEntry(13, -3, 0)}, 0, 0, 5);
        storeEntries(new long[]{packEntry(29, 8, 0), packEntry(6, -5, 0)}, 0, 0, 6);
        long unrestMinus6 = packEntry(12, -6, 0);
        long manpowerMinus6 = packEntry(7, -6, 0);
        long manpowerMinus5 = packEntry(7, -5, 0);
        storeEntries(new long[]{packEntry(29, 10, 0), packEntry(21, -6, 0)}, 0, 0, 7);
        storeEntries(new long[]{packEntry(0, 7, 0), unrestMinus5}, 0, 0, 8);
        long attack5 = packEntry(9, 5, 0);
        // Flag 2, so this industry effect applies only at peace.
        storeEntries(new long[]{packEntry(0, 6, 2), packEntry(21, -8, 0)}, 0, 0, 9);
        storeEntries(new long[]{packEntry(27, 12, 0), unrestMinus6}, 0, 0, 10);
        storeEntries(new long[]{packEntry(8, 10, 0), packEntry(14, -8, 0)}, 0, 0, 11);
        storeEntries(new long[]{packEntry(0, 10, 0), packEntry(1, 8, 0), buildCost5, packEntry(12, -10, 0)}, 0, 0, 12);
        storeEntries(new long[]{packEntry(6, 8, 0)}, 0, 1, 0);
        storeEntries(new long[]{packEntry(5, 8, 0)}, 0, 1, 1);
        storeEntries(new long[]{packEntry(6, 12, 2)}, 0, 1, 2);
        storeEntries(new long[]{packEntry(8, 10, 1), packEntry(17, 5, 1)}, 0, 1, 3);
        storeEntries(new long[]{buildCost6, packEntry(23, 10, 0)}, 0, 1, 4);
        storeEntries(new long[]{industry5, packEntry(21, 6, 0)}, 0, 1, 5);
        storeEntries(new long[]{packEntry(29, 6, 0), packEntry(13, 5, 2)}, 0, 1, 6);
        long mgmtCostMinus5 = packEntry(22, -5, 0);
        storeEntries(new long[]{packEntry(21, 10, 2), packEntry(22, -6, 0)}, 0, 1, 7);
        storeEntries(new long[]{packEntry(13, 4, 0), packEntry(6, -3, 0)}, 0, 1, 8);
        storeEntries(new long[]{packEntry(11, 6, 0), manpowerMinus5}, 0, 1, 9);
        storeEntries(new long[]{packEntry(3, 6, 0), packEntry(28, 10, 1)}, 0, 1, 10);
        storeEntries(new long[]{packEntry(11, 6, 0)}, 0, 1, 11);
        storeEntries(new long[]{packEntry(6, 18, 0), industry5, packEntry(23, 15, 0), packEntry(13, -5, 0)}, 0, 1, 12);
        storeEntries(new long[]{packEntry(0, 8, 0), packEntry(11, 10, 0), packEntry(29, 8, 0), packEntry(7, -10, 0)}, 0, 1, 13);
        storeEntries(new long[]{unrest8}, 0, 2, 0);
        storeEntries(new long[]{packEntry(27, 15, 0)}, 0, 2, 1);
        storeEntries(new long[]{packEntry(0, 4, 0)}, 0, 2, 2);
        storeEntries(new long[]{unrest8, packEntry(22, -6, 0)}, 0, 2, 3);
        storeEntries(new long[]{packEntry(13, 4, 0), packEntry(21, 6, 0)}, 0, 2, 4);
        long upkeepMinus4 = packEntry(8, -4, 0);
        long scienceIncomeMinus4 = packEntry(11, -4, 0);
        storeEntries(new long[]{industry5, packEntry(12, -4, 0)}, 0, 2, 5);
        storeEntries(new long[]{packEntry(13, 8, 0), packEntry(7, -8, 0)}, 0, 2, 6);
        storeEntries(new long[]{taxIncome5, packEntry(14, 8, 0)}, 0, 2, 7);
        storeEntries(new long[]{packEntry(21, 8, 0), packEntry(22, -4, 0)}, 0, 2, 8);
        storeEntries(new long[]{taxIncome5, manpowerMinus6}, 0, 2, 9);
        storeEntries(new long[]{packEntry(13, 6, 2), packEntry(3, 5, 0)}, 0, 2, 10);
        storeEntries(new long[]{packEntry(13, 6, 0), scienceIncomeMinus4}, 0, 2, 11);
        storeEntries(new long[]{packEntry(13, 10, 0), packEntry(12, 15, 0), packEntry(21, 10, 0), packEntry(7, -12, 0)}, 0, 2, 12);
        // Track 1 nodes start here, branch by branch as for track 0.
        storeEntries(new long[]{packEntry(9, 6, 0)}, 1, 0, 0);
        storeEntries(new long[]{packEntry(9, 10, 1), packEntry(18, -10, 0)}, 1, 0, 1);
        storeEntries(new long[]{attack5, packEntry(18, 5, 0)}, 1, 0, 2);
        storeEntries(new long[]{packEntry(9, 12, 1), packEntry(16, -15, 0)}, 1, 0, 3);
        storeEntries(new long[]{packEntry(19, 6, 0), packEntry(22, -4, 0)}, 1, 0, 4);
        storeEntries(new long[]{attack5, packEntry(17, -5, 0)}, 1, 0, 5);
        storeEntries(new long[]{packEntry(19, 20, 0)}, 1, 0, 6);
        storeEntries(new long[]{packEntry(9, 6, 0), warExhaustion10}, 1, 0, 7);
        storeEntries(new long[]{packEntry(10, 8, 1), packEntry(16, -5, 0)}, 1, 0, 8);
        storeEntries(new long[]{packEntry(13, 6, 1), packEntry(16, -8, 0)}, 1, 0, 9);
        storeEntries(new long[]{packEntry(9, 8, 1), packEntry(18, -8, 1)}, 1, 0, 10);
        storeEntries(new long[]{packEntry(9, 8, 1), manpowerMinus6}, 1, 0, 11);
        storeEntries(new long[]{packEntry(9, 15, 0), packEntry(19, 15, 0), packEntry(7, 10, 1), packEntry(17, -10, 0)}, 1, 0, 12);
        storeEntries(new long[]{packEntry(17, 8, 0)}, 1, 1, 0);
        storeEntries(new long[]{packEntry(10, 15, 0)}, 1, 1, 1);
        storeEntries(new long[]{packEntry(17, 12, 1), packEntry(9, -4, 0)}, 1, 1, 2);
        storeEntries(new long[]{packEntry(18, 15, 0)}, 1, 1, 3);
        storeEntries(new long[]{packEntry(17, 6, 0), packEntry(8, -6, 0)}, 1, 1, 4);
        storeEntries(new long[]{packEntry(18, 10, 0)}, 1, 1, 5);
        storeEntries(new long[]{packEntry(20, 15, 0), packEntry(9, -5, 0)}, 1, 1, 6);
        storeEntries(new long[]{packEntry(25, 8, 0), packEntry(12, 5, 2), upkeepMinus4}, 1, 1, 7);
        storeEntries(new long[]{warExhaustion10, packEntry(15, 4, 0), packEntry(8, -5, 0)}, 1, 1, 8);
        storeEntries(new long[]{packEntry(17, 8, 1), packEntry(9, -5, 0)}, 1, 1, 9);
        storeEntries(new long[]{packEntry(18, 10, 0), scienceIncomeMinus4}, 1, 1, 10);
        storeEntries(new long[]{packEntry(18, 10, 0), manpowerMinus5}, 1, 1, 11);
        storeEntries(new long[]{packEntry(17, 20, 0), packEntry(18, 15, 0), packEntry(20, 10, 0), packEntry(9, -10, 0)}, 1, 1, 12);
        storeEntries(new long[]{packEntry(7, 10, 0)}, 1, 2, 0);
        storeEntries(new long[]{packEntry(7, 15, 0), packEntry(12, -8, 0)}, 1, 2, 1);
        storeEntries(new long[]{packEntry(8, 8, 0), manpowerMinus6}, 1, 2, 2);
        storeEntries(new long[]{packEntry(7, 15, 1), packEntry(28, 20, 1), packEntry(10, -10, 0)}, 1, 2, 3);
        storeEntries(new long[]{packEntry(8, 10, 0), packEntry(18, 8, 0)}, 1, 2, 4);
        storeEntries(new long[]{packEntry(28, 10, 0), mgmtCostMinus5}, 1, 2, 5);
        storeEntries(new long[]{packEntry(28, 8, 0)}, 1, 2, 6);
        storeEntries(new long[]{buildCost5, unrestMinus5}, 1, 2, 7);
        storeEntries(new long[]{packEntry(18, 6, 0), scienceIncomeMinus4}, 1, 2, 8);
        storeEntries(new long[]{army6, packEntry(28, -6, 0)}, 1, 2, 9);
        storeEntries(new long[]{packEntry(8, 12, 2), packEntry(10, -6, 1)}, 1, 2, 10);
        storeEntries(new long[]{packEntry(28, 8, 1), packEntry(18, -8, 0)}, 1, 2, 11);
        storeEntries(new long[]{packEntry(7, 20, 0), packEntry(1, 10, 0), packEntry(28, 20, 0), packEntry(14, -20, 0)}, 1, 2, 12);
        storeEntries(new long[]{packEntry(9, 12, 0), packEntry(18, 15, 0), packEntry(8, 10, 0), packEntry(7, -15, 0)}, 1, 2, 13);
        // Track 2 nodes start here.
        storeEntries(new long[]{packEntry(11, 8, 0)}, 2, 0, 0);
        storeEntries(new long[]{packEntry(2, 6, 0)}, 2, 0, 1);
        storeEntries(new long[]{packEntry(2, 5, 0)}, 2, 0, 2);
        storeEntries(new long[]{packEntry(2, 5, 0), packEntry(30, 5, 0)}, 2, 0, 3);
        storeEntries(new long[]{packEntry(11, 10, 0), packEntry(13, -3, 0)}, 2, 0, 4);
        storeEntries(new long[]{packEntry(29, 10, 0), packEntry(16, -6, 0)}, 2, 0, 5);
        storeEntries(new long[]{packEntry(29, 15, 0)}, 2, 0, 6);
        storeEntries(new long[]{packEntry(11, 10, 2)}, 2, 0, 7);
        storeEntries(new long[]{packEntry(2, 4, 0), packEntry(22, -3, 0)}, 2, 0, 8);
        storeEntries(new long[]{packEntry(11, 7, 0), mgmtCostMinus5}, 2, 0, 9);
        storeEntries(new long[]{packEntry(29, 10, 2), packEntry(13, -3, 0)}, 2, 0, 10);
        storeEntries(new long[]{packEntry(29, 8, 0), packEntry(13, -4, 0)}, 2, 0, 11);
        storeEntries(new long[]{packEntry(2, 10, 0), packEntry(11, 12, 0), packEntry(29, 10, 0), packEntry(7, -10, 0)}, 2, 0, 12);
        storeEntries(new long[]{packEntry(0, 4, 0)}, 2, 1, 0);
        storeEntries(new long[]{army6}, 2, 1, 1);
        storeEntries(new long[]{buildCost6}, 2, 1, 2);
        storeEntries(new long[]{industry5, unrestMinus6}, 2, 1, 3);
        storeEntries(new long[]{packEntry(1, 5, 0)}, 2, 1, 4);
        storeEntries(new long[]{packEntry(27, 10, 0), scienceIncomeMinus4}, 2, 1, 5);
        storeEntries(new long[]{packEntry(9, 6, 1), packEntry(17, 6, 1)}, 2, 1, 6);
        storeEntries(new long[]{buildCost5, packEntry(28, 6, 0)}, 2, 1, 7);
        storeEntries(new long[]{army6, packEntry(8, -5, 0)}, 2, 1, 8);
        storeEntries(new long[]{packEntry(0, 3, 0), packEntry(1, 4, 0)}, 2, 1, 9);
        storeEntries(new long[]{packEntry(17, 8, 1), scienceIncomeMinus4}, 2, 1, 10);
        storeEntries(new long[]{packEntry(17, 10, 1), upkeepMinus4}, 2, 1, 11);
        storeEntries(new long[]{packEntry(0, 6, 0), packEntry(1, 8, 0), packEntry(18, 10, 0), packEntry(11, -8, 0)}, 2, 1, 12);
        storeEntries(new long[]{packEntry(12, 6, 0)}, 2, 2, 0);
        storeEntries(new long[]{packEntry(11, 6, 0)}, 2, 2, 1);
        storeEntries(new long[]{packEntry(16, 10, 0), unrestMinus5}, 2, 2, 2);
        storeEntries(new long[]{packEntry(21, 6, 0), packEntry(11, 5, 0)}, 2, 2, 3);
        storeEntries(new long[]{packEntry(4, 8, 0), packEntry(20, 10, 0)}, 2, 2, 4);
        storeEntries(new long[]{packEntry(12, 10, 0), packEntry(14, 8, 0), manpowerMinus5}, 2, 2, 5);
        storeEntries(new long[]{packEntry(2, 6, 0), packEntry(14, -6, 0)}, 2, 2, 6);
        storeEntries(new long[]{packEntry(11, 8, 0), mgmtCostMinus5}, 2, 2, 7);
        storeEntries(new long[]{packEntry(25, 8, 0), packEntry(22, -4, 0)}, 2, 2, 8);
        // From here on, the same kind of entries are built with packNode, packNodeFlagged and
        // packNodeAlt, which equal packEntry with flags 0, 1 and 2.
        storeEntries(new long[]{packNodeAlt(15, 8), manpowerMinus5}, 2, 2, 9);
        storeEntries(new long[]{packNodeFlagged(9, 5), packNode(21, -3)}, 2, 2, 10);
        storeEntries(new long[]{packNode(14, 6), packNode(13, -3)}, 2, 2, 11);
        storeEntries(new long[]{packNode(12, 15), packNode(14, 15), packNode(11, 8), packNode(7, -12)}, 2, 2, 12);
        storeEntries(new long[]{packNode(2, 10), packNode(29, 10), army6, packNode(14, -15)}, 2, 2, 13);
        // Track 3 nodes start here.
        storeEntries(new long[]{packNode(3, 5)}, 3, 0, 0);
        storeEntries(new long[]{packNode(14, 12)}, 3, 0, 1);
        storeEntries(new long[]{packNode(12, 6)}, 3, 0, 2);
        storeEntries(new long[]{packNode(3, 6), packNode(16, -5)}, 3, 0, 3);
        storeEntries(new long[]{packNode(3, 8)}, 3, 0, 4);
        storeEntries(new long[]{packNode(3, 12), packNode(13, -4)}, 3, 0, 5);
        storeEntries(new long[]{packNode(13, 6), packNode(12, 4), packNode(26, -10)}, 3, 0, 6);
        storeEntries(new long[]{packNode(15, 6), packNode(21, 5), packNodeFlagged(3, -6)}, 3, 0, 7);
        storeEntries(new long[]{packNode(14, 6), packNode(13, -2)}, 3, 0, 8);
        storeEntries(new long[]{packNodeAlt(13, 6), packNode(17, -5)}, 3, 0, 9);
        storeEntries(new long[]{packNodeAlt(13, 6), packNode(6, -4)}, 3, 0, 10);
        storeEntries(new long[]{packNodeFlagged(3, 10), packNode(13, -3)}, 3, 0, 11);
        storeEntries(new long[]{packNode(3, 16), packNode(13, 6), packNode(15, 8), packNodeFlagged(3, -15)}, 3, 0, 12);
        storeEntries(new long[]{packNode(13, 4)}, 3, 1, 0);
        storeEntries(new long[]{industry5}, 3, 1, 1);
        storeEntries(new long[]{unrest8}, 3, 1, 2);
        storeEntries(new long[]{packNode(0, 6), packNode(3, -5)}, 3, 1, 3);
        storeEntries(new long[]{packNodeFlagged(8, 10), packNode(27, -5)}, 3, 1, 4);
        storeEntries(new long[]{packNodeFlagged(0, 7), buildCost5}, 3, 1, 5);
        storeEntries(new long[]{packNodeFlagged(10, 10), packNode(13, -3)}, 3, 1, 6);
        storeEntries(new long[]{taxIncome5, packNode(3, -4)}, 3, 1, 7);
        storeEntries(new long[]{packNodeFlagged(9, 5), packNode(14, -10)}, 3, 1, 8);
        storeEntries(new long[]{packNodeFlagged(8, 10), packNode(6, -4)}, 3, 1, 9);
        storeEntries(new long[]{packNodeFlagged(13, 6), packNode(14, -6)}, 3, 1, 10);
        storeEntries(new long[]{packNode(27, 12), packNode(13, -3)}, 3, 1, 11);
        storeEntries(new long[]{packNode(13, 10), packNode(0, 6), buildCost6, packNode(14, -15)}, 3, 1, 12);
        storeEntries(new long[]{packNode(26, 20)}, 3, 2, 0);
        storeEntries(new long[]{packNode(6, 7)}, 3, 2, 1);
        storeEntries(new long[]{packNode(22, 8)}, 3, 2, 2);
        storeEntries(new long[]{packNode(26, 15), packNode(22, 5)}, 3, 2, 3);
        storeEntries(new long[]{packNodeFlagged(8, 12)}, 3, 2, 4);
        storeEntries(new long[]{packNode(10, 8), packNode(12, 5)}, 3, 2, 5);
        storeEntries(new long[]{packNodeFlagged(10, 8), packNode(13, -3)}, 3, 2, 6);
        storeEntries(new long[]{packNode(22, 6), packNode(25, 6)}, 3, 2, 7);
        storeEntries(new long[]{packNodeAlt(13, 8)}, 3, 2, 8);
        storeEntries(new long[]{packNodeAlt(6, 8), unrestMinus5}, 3, 2, 9);
        storeEntries(new long[]{buildCost6, unrestMinus6}, 3, 2, 10);
        storeEntries(new long[]{taxIncome5, unrestMinus5}, 3, 2, 11);
        storeEntries(new long[]{packNode(13, 9), packNode(26, 30), packNode(27, 15), packNode(12, -8)}, 3, 2, 12);
        storeEntries(new long[]{packNode(12, 12), packNode(22, 12), warExhaustion10, packNode(26, -20)}, 3, 2, 13);
        // Track 4 nodes start here.
        storeEntries(new long[]{packNode(15, 8)}, 4, 0, 0);
        storeEntries(new long[]{packNode(14, 10)}, 4, 0, 1);
        storeEntries(new long[]{packNode(15, 6), mgmtCostMinus5}, 4, 0, 2);
        storeEntries(new long[]{packNode(20, 10)}, 4, 0, 3);
        storeEntries(new long[]{packNode(20, 8), upkeepMinus4}, 4, 0, 4);
        storeEntries(new long[]{packNodeFlagged(17, 8), packNode(20, 6)}, 4, 0, 5);
        storeEntries(new long[]{packNodeFlagged(17, 10), packNode(7, 4), upkeepMinus4}, 4, 0, 6);
        storeEntries(new long[]{packNodeFlagged(17, 6), packNode(19, -10)}, 4, 0, 7);
        storeEntries(new long[]{packNodeFlagged(8, 8), packNode(13, -3)}, 4, 0, 8);
        storeEntries(new long[]{packNode(8, 6), packNode(15, -5)}, 4, 0, 9);
        storeEntries(new long[]{packNodeFlagged(9, 5), packNode(8, 5)}, 4, 0, 10);
        storeEntries(new long[]{packNodeFlagged(7, 8), packNode(14, -5)}, 4, 0, 11);
        storeEntries(new long[]{packNode(14, 16), packNode(20, 20), packNode(15, 10), packNode(7, -8)}, 4, 0, 12);
        storeEntries(new long[]{packNode(17, 12), warExhaustion10, packNode(8, 8), packNode(14, -20)}, 4, 0, 13);
        storeEntries(new long[]{packNode(4, 6)}, 4, 1, 0);
        storeEntries(new long[]{packNode(24, 25)}, 4, 1, 1);
        storeEntries(new long[]{attack5, packNode(19, 5), packNode(16, -5)}, 4, 1, 2);
        storeEntries(new long[]{packNode(24, 20), packNode(4, 6), packNode(20, -6)}, 4, 1, 3);
        storeEntries(new long[]{packNode(19, 12), packNode(16, -8)}, 4, 1, 4);
        storeEntries(new long[]{packNode(17, 5), packNode(16, -6)}, 4, 1, 5);
        storeEntries(new long[]{attack5, packNode(14, -10)}, 4, 1, 6);
        storeEntries(new long[]{taxIncome5, packNode(20, -8)}, 4, 1, 7);
        storeEntries(new long[]{packNode(19, 10), packNode(20, -6)}, 4, 1, 8);
        storeEntries(new long[]{packNode(20, 10), packNode(14, -6)}, 4, 1, 9);
        storeEntries(new long[]{packNode(4, 6), packNode(14, -8)}, 4, 1, 10);
        storeEntries(new long[]{packNode(7, 6), packNode(20, -6)}, 4, 1, 11);
        storeEntries(new long[]{packNode(4, 12), packNode(19, 10), packNode(24, 20), packNode(20, -20)}, 4, 1, 12);
        storeEntries(new long[]{packNode(10, 8)}, 4, 2, 0);
        storeEntries(new long[]{packNode(16, 15)}, 4, 2, 1);
        storeEntries(new long[]{packNode(10, 8)}, 4, 2, 2);
        storeEntries(new long[]{packNode(16, 8), packNode(13, -3)}, 4, 2, 3);
        storeEntries(new long[]{packNodeAlt(15, 10)}, 4, 2, 4);
        storeEntries(new long[]{packNode(13, 7), packNode(14, 5), packNode(15, -4)}, 4, 2, 5);
        storeEntries(new long[]{packNode(20, 20), packNode(9, -8)}, 4, 2, 6);
        storeEntries(new long[]{packNodeAlt(14, 15)}, 4, 2, 7);
        storeEntries(new long[]{packNode(17, 6)}, 4, 2, 8);
        storeEntries(new long[]{packNodeAlt(8, 12), packNode(17, -6)}, 4, 2, 9);
        storeEntries(new long[]{packNode(10, 8), packNode(4, 5), packNode(9, -4)}, 4, 2, 10);
        storeEntries(new long[]{packNodeAlt(6, 8), manpowerMinus6}, 4, 2, 11);
        storeEntries(new long[]{packNode(16, 25), packNode(15, 15), packNodeAlt(13, 5), packNode(9, -12)}, 4, 2, 12);
        // Track 5 nodes start here.
        storeEntries(new long[]{packNode(5, 6)}, 5, 0, 0);
        storeEntries(new long[]{packNode(22, 10)}, 5, 0, 1);
        storeEntries(new long[]{packNode(23, 20)}, 5, 0, 2);
        storeEntries(new long[]{packNode(5, 5), packNode(13, 3)}, 5, 0, 3);
        storeEntries(new long[]{packNode(12, 10), packNode(23, 10)}, 5, 0, 4);
        storeEntries(new long[]{packNode(5, 10), unrestMinus5}, 5, 0, 5);
        storeEntries(new long[]{packNode(25, 10), packNode(23, -8)}, 5, 0, 6);
        storeEntries(new long[]{unrest8, packNode(22, 6), packNode(5, -4)}, 5, 0, 7);
        storeEntries(new long[]{packNode(23, 8), unrestMinus5}, 5, 0, 8);
        storeEntries(new long[]{packNode(3, 5), packNode(15, -5)}, 5, 0, 9);
        storeEntries(new long[]{packNode(24, 12), packNode(5, -4)}, 5, 0, 10);
        storeEntries(new long[]{packNode(25, 10), packNode(22, -6)}, 5, 0, 11);
        storeEntries(new long[]{packNode(5, 12), packNode(22, 15), packNode(23, 20), packNode(15, -10)}, 5, 0, 12);
        storeEntries(new long[]{packNode(12, 12), packNode(25, 15), packNode(22, 12), packNode(23, -15)}, 5, 0, 13);
        storeEntries(new long[]{packNode(25, 18)}, 5, 1, 0);
        storeEntries(new long[]{warExhaustion10}, 5, 1, 1);
        storeEntries(new long[]{packNode(12, 10), packNode(11, -5)}, 5, 1, 2);
        storeEntries(new long[]{packNodeFlagged(12, 15), packNode(14, -8)}, 5, 1, 3);
        storeEntries(new long[]{packNode(25, 8), packNode(19, -8)}, 5, 1, 4);
        storeEntries(new long[]{packNodeFlagged(10, 10), packNode(21, -5)}, 5, 1, 5);
        storeEntries(new long[]{unrest8, packNode(7, -4)}, 5, 1, 6);
        storeEntries(new long[]{packNode(25, 10), packNode(16, -6)}, 5, 1, 7);
        storeEntries(new long[]{packNode(7, 12)}, 5, 1, 8);
        storeEntries(new long[]{packNodeFlagged(17, 6), packNode(22, -3)}, 5, 1, 9);
        storeEntries(new long[]{packNode(27, 10), unrestMinus6}, 5, 1, 10);
        storeEntries(new long[]{buildCost5, unrestMinus5}, 5, 1, 11);
        storeEntries(new long[]{packNode(12, 20), packNode(25, 25), packNode(7, 8), packNode(11, -10)}, 5, 1, 12);
        storeEntries(new long[]{packNode(30, 10)}, 5, 2, 0);
        storeEntries(new long[]{taxIncome5}, 5, 2, 1);
        storeEntries(new long[]{packNode(31, 30)}, 5, 2, 2);
        storeEntries(new long[]{packNode(22, 8)}, 5, 2, 3);
        storeEntries(new long[]{packNode(30, 6), mgmtCostMinus5}, 5, 2, 4);
        storeEntries(new long[]{packNode(30, 10), packNode(22, 5)}, 5, 2, 5);
        storeEntries(new long[]{packNode(32, 20)}, 5, 2, 6);
        storeEntries(new long[]{packNode(22, 10), packNode(13, 3), packNode(12, -4)}, 5, 2, 7);
        storeEntries(new long[]{packNode(22, 8), packNode(21, 4), packNode(13, -3)}, 5, 2, 8);
        storeEntries(new long[]{packNode(32, 10), packNode(15, -5)}, 5, 2, 9);
        storeEntries(new long[]{packNode(21, 6), packNode(5, -4)}, 5, 2, 10);
        storeEntries(new long[]{taxIncome5, packNode(12, -4)}, 5, 2, 11);
        storeEntries(new long[]{packNode(30, 15), packNode(32, 20), packNode(31, 30), packNode(15, -10)}, 5, 2, 12);
    }

    public static long maxIndependentSet(int track, long mask) {
        if (!isValidTrack(track)) {
            return 0L;
        } else {
            long chosen = 0L;
            // A greedy pass over the requested nodes in ascending order. A node is kept when it
            // needs no prerequisite or one is already kept, and when no member of its conflict
            // group is kept. Ascending order matters because prerequisites sit at lower indices.
            mask &= allNodeMasks[track];

            while(mask != 0L) {
                int node = Long.numberOfTrailingZeros(mask);
                mask &= mask - 1L;
                long bit = 1L << node;
                if (isNodeAvailable(track, chosen, node) && (conflictMasks[track * 42 + node] & chosen) == 0L) {
                    long excluded = excludeMasks[track];
                    // An excluded node is kept only while no other excluded node is, so each set
                    // holds at most one.
                    if ((bit & excluded) == 0L || (excluded & chosen) == 0L) {
                        chosen |= bit;
                    }
                }
            }

            return chosen;
        }
    }

    // Tries every member of each conflict group and keeps the largest reachable set.
    public static long searchMaxMask(int track, long mask, long[] groups, int groupCount, int groupIndex) {
        // Fixes one member per group from groupIndex onward: each choice removes that group's
        // other members from the mask before recursing, and the greedy pass runs once all groups
        // are fixed. A layout with two groups of two runs the greedy pass four times. On a tie,
        // the first result found is kept.
        if (groupIndex == groupCount) {
            return maxIndependentSet(track, mask);
        } else {
            long best = 0L;

            for(long members = groups[groupIndex]; members != 0L; members &= members - 1L) {
                long pick = members & -members;
                long result = searchMaxMask(track, mask & ~(~pick & groups[groupIndex]), groups, groupCount, groupIndex + 1);
                if (Long.bitCount(result) > Long.bitCount(best)) {
                    best = result;
                }
            }

            return best;
        }
    }

    public static int firstFreeNode(int track, CountryState country) {
        // Returns the lowest owned node that is listed as excluded, or -1 when none is owned.
        long tree = getTrackTree(track, country);
        long owned = excludeMask(track) & tree;
        return owned != 0L ? Long.numberOfTrailingZeros(owned) : -1;
    }

    public static int turnsToGoal(int track, CountryState country) {
        // Gives the days until the next point of a focused track. It returns -1 when the track is
        // invalid or not in a focus slot, and 0 when it is at the cap or carry already covers the
        // gap.
        if (!isValidTrack(track)) {
            return -1;
        } else {
            int slot = focusSlotOf(track, country);
            if (slot < 0) {
                return -1;
            } else {
                int xp = getTrackXp(track, country);
                int level = levelForXp(track, xp);
                if (level >= maxLevel(track)) {
                    return 0;
                } else {
                    int missingXp = level >= maxLevel(track) ? 0 : pointsThreshold(level + 1) - xp;
                    // The work is done in carry units, hundredths of xp. At xp 300, with the next
                    // threshold at 380 and no carry, 8000 units are needed.
                    long needed = (long)(missingXp * 100 - getTrackCarry(track, country));
                    int tempo = getTrackTempo(track, country);
                    int limit = rampLimit(country);
                    if (needed <= 0L) {
                        return 0;
                    } else {
                        int days = 0;
                        int remainingTempo = Math.max(0, tempo);

                        // Simulates the same daily gain and decay as advanceRamps until tempo runs
                        // out. Each day tempo drops by a thirtieth rounded up, so 3000 becomes
                        // 2900, then 2803.
                        for(; needed > 0L && remainingTempo > 0; ++days) {
                            needed -= (long)rampIncome(remainingTempo, limit);
                            if (remainingTempo <= 0) {
                                remainingTempo = 0;
                            } else {
                                int decayDays = 30;
                                remainingTempo -= (remainingTempo + decayDays - 1) / decayDays;
                            }
                        }

                        // Once tempo is gone, the remaining units come at the flat rate, rounded
                        // up: 8000 units at 54 a day take 149 days.
                        if (needed > 0L) {
                            long baseIncome = (long)Math.max(1, rampIncome(0, limit));
                            days += (int)((needed + baseIncome - 1L) / baseIncome);
                        }

                        return days;
                    }
                }
            }
        }
    }

    public static void advanceRamps(int days, CountryState country) {
        // Zero or negative day counts change nothing.
        if (days > 0) {
            int rampDays0 = country.focusRampDays0;
            // Focus ramps count down for every country, tracked or not.
            if (rampDays0 > 0) {
                country.focusRampDays0 = Math.max(0, rampDays0 - days);
            }

            int rampDays1 = country.focusRampDays1;
            if (rampDays1 > 0) {
                country.focusRampDays1 = Math.max(0, rampDays1 - days);
            }

            if (isTrackedCountry(country)) {
                // Simulation is capped at 3650 days per call, and days beyond that are not carried
                // over.
                int simulatedDays = Math.min(days, 3650);
                int limit = rampLimit(country);

                for(int track = 0; track < 6; ++track) {
                    // Experience stops at the threshold of the track's last level.
                    int xpCap = pointsThreshold(maxLevel(track));
                    boolean gaining = focusSlotOf(track, country) >= 0 && getTrackXp(track, country) < xpCap;
                    int tempo = getTrackTempo(track, country);
                    // Tracks with no gain and no tempo are skipped. An unfocused track that holds
                    // tempo still decays but earns nothing.
                    if (gaining || tempo != 0) {
                        long xp = (long)getTrackXp(track, country);
                        long carry = getTrackCarry(track, country);
                        int day = 0;

                        while(day < simulatedDays) {
                            // Once tempo is spent, the flat income for all remaining days is added
                            // in one step; 10 days at 54 add 540 units.
                            if (tempo == 0) {
                                if (gaining) {
                                    carry += (long)(simulatedDays - day) * rampIncome(0, limit);
                                }
                                break;
                            }

                            if (gaining) {
                                carry += (long)rampIncome(tempo, limit);
                            }

                            if (tempo <= 0) {
                                tempo = 0;
                            } else {
                                int decayDays = 30;
                                tempo -= (tempo + decayDays - 1) / decayDays;
                            }

                            ++day;
                        }

                        if (gaining) {
                            // Whole hundreds of carry become xp, so 540 units add 5 xp and leave
                            // 40. At the cap, carry is cleared so no partial progress remains.
                            long newXp = Math.min((long)xpCap, carry / 100L + xp);
                            if (newXp >= (long)xpCap) {
                                carry = 0L;
                            } else {
                                carry %= 100L;
                            }

                            setTrackXp(country, track, (int)newXp);
                        }

                        setTrackTempo(country, track, tempo);
                        // Carry is written back as an int.
                        setTrackCarry(country, track, (int)carry);
                    }
                }

            }
        }
    }

    public static void addTempo(CountryState country, int track, int amount) {
        // Each unit of amount is 100 tempo, with the total capped at 12000. rampIncome uses at
        // most 6000, so tempo above that only prolongs the time spent at the top rate while it
        // decays.
        if (amount > 0 && isValidTrack(track) && isTrackedCountry(country)) {
            int tempo = (int)Math.min(12000L, amount * 100L + (long)getTrackTempo(track, country));
            setTrackTempo(country, track, tempo);
        }
    }

    public static long maxDisjointMask(int track, long mask) {
        // Collects the distinct conflict groups the mask touches. Groups do not overlap, so one
        // shared bit with seen means a group is already recorded; searchMaxMask then tries each
        // choice of one member per group.
        long[] groups = new long[8];
        int groupCount = 0;
        long seen = 0L;

        long conflicts;
        for(long remaining = mask; remaining != 0L; remaining &= remaining - 1L) {
            int index = Long.numberOfTrailingZeros(remaining) + track * 42;
            conflicts = conflictMasks[index];
            if (conflicts != 0L && (seen & conflicts) == 0L) {
                seen |= conflicts;
                groups[groupCount++] = conflicts;
            }
        }

        conflicts = searchMaxMask(track, mask, groups, groupCount, 0);
        return conflicts;
    }

    public static int levelForXp(int track, int xp) {
        int level;
        // Counts the levels whose threshold the xp reaches, stopping at maxLevel; xp 400 gives
        // level 2, since 380 <= 400 < 690.
        for(level = 0; level < maxLevel(track) && pointsThreshold(level + 1) <= xp; ++level) {
        }

        return level;
    }

    public static float totalMultiplier(int modifier, CountryState country) {
        // Modifiers 0 to 5 are the track multipliers themselves.
        if (modifier >= 0 && modifier < 6) {
            return trackMultiplier(modifier, country);
        } else {
            // Otherwise the result starts from GovernmentAspects' value for the country's form, or
            // 1 for a null country.
            float base = country == null ? 1.0F : GovernmentAspects.aspectValue(GovernmentAspects.profileFor(country.currentForm), modifier);
            float allianceFactor = 1.0F;
            if (country != null && country.isAlly) {
                CountryState leader = AllianceHelper.getAllianceLeader(country);
                if (leader != null) {
                    int doctrine = leader.allianceDoctrine;
                    if (AllianceHelper.isValidTier(doctrine)) {
                        // For an ally whose leader has a valid doctrine, a modifier listed in that
                        // doctrine's slots takes the tier multiplier's excess over 1, weighted by
                        // getRelationWeight of the leader's cohesion. An excess of 0.2 at weight
                        // 0.5 gives 1.1.
                        for(int slot = 0; slot < AllianceHelper.TIER_SLOTS[doctrine].length; ++slot) {
                            if (AllianceHelper.TIER_SLOTS[doctrine][slot] == modifier) {
                                float bonus = AllianceHelper.TIER_MULTIPLIERS[doctrine][slot] - 1.0F;
                                allianceFactor = 1.0F + bonus * AllianceHelper.getRelationWeight(leader.allianceCohesion);
                                break;
                            }
                        }
                    }
                }
            }

            base *= allianceFactor;
            float focus = focusBonus(modifier, country);
            // A nonzero focus bonus then scales the result: flagged modifiers by 1 minus the bonus
            // within 0.4 to 2.0, others by 1 plus the bonus within 0.4 to 3.0. A bonus of 0.2
            // gives 0.8 or 1.2, and 0.8 on a flagged modifier is held at 0.4.
            return focus == 0.0F ? base : base * (isBonusIndex(modifier) ? Math.max(0.4F, Math.min(2.0F, 1.0F - focus)) : Math.max(0.4F, Math.min(3.0F, 1.0F + focus)));
        }
    }

    public static float trackMultiplier(int track, CountryState country) {
        // Untracked countries and invalid tracks get a neutral 1. Otherwise the live focus slots,
        // ramps and war state go into calcMultiplier.
        return !isTrackedCountry(country) ? 1.0F : (!isValidTrack(track) ? 1.0F : calcMultiplier(country, track, country.focusSlot0, country.focusSlot1, country.focusRampDays0, country.focusRampDays1, isAtWar(country)));
    }

    public static float previewMultiplier(CountryState country, int slot, int track, int targetTrack) {
        if (isTrackedCountry(country) && isValidTrack(targetTrack)) {
            // Replaces one slot with the candidate track and passes ramps of 0, so the preview
            // shows the full effect without the ramp-in delay. A slot other than 0 or 1 previews
            // the current focus unchanged.
            int slot0Track = slot == 0 ? track : country.focusSlot0;
            int slot1Track = slot == 1 ? track : country.focusSlot1;
            return calcMultiplier(country, targetTrack, slot0Track, slot1Track, 0, 0, isAtWar(country));
        } else {
            return 1.0F;
        }
    }

    public static float calcMultiplier(CountryState country, int track, int slot0Track, int slot1Track, int ramp0, int ramp1, boolean atWar) {
        // Spent counts for both slots are taken up front because the opposite-track penalties
        // below scale with what the focused tracks have spent.
        int spent = countSpentNodes(track, country);
        boolean slot0Valid = isValidTrack(slot0Track);
        int slot0Spent = slot0Valid ? countSpentNodes(slot0Track, country) : 0;
        int slot1Spent = isValidTrack(slot1Track) ? countSpentNodes(slot1Track, country) : 0;
        // A track held in both slots is treated as slot 0.
        int slot = track == slot0Track ? 0 : (track == slot1Track ? 1 : -1);
        float multiplier;
        if (slot >= 0) {
            float ramp = rampFactor(slot == 0 ? ramp0 : ramp1);
            // A focused track gains 0.1, plus 0.01 per spent node, plus 0.05 when the other slot
            // holds a rival, all scaled by its ramp. With 10 nodes, no ramp left and a rival
            // partner, that is 1.25. An unfocused track gains 0.005 per spent node.
            multiplier = 1.0F + ramp * (0.1F + (float)spent * 0.01F + (areRivals(track, slot == 0 ? slot1Track : slot0Track) ? 0.05F : 0.0F));
        } else {
            multiplier = 1.0F + (float)spent * 0.005F;
        }

        // Focusing the opposite track costs this one.
        if (slot0Valid && isValidTrack(track) && slot0Track != track && oppositeTracks[slot0Track] == track) {
            // When slot 0 holds a track whose opposite is this one and has spent 10 nodes, 0.11 is
            // taken off; an unfocused track with 4 nodes then stands at 1.02 - 0.11 = 0.91 before
            // bonuses.
            multiplier -= penaltyFor(slot0Spent);
        }

        if (isValidTrack(slot1Track) && isValidTrack(track) && slot1Track != track && oppositeTracks[slot1Track] == track) {
            multiplier -= penaltyFor(slot1Spent);
        }

        // The track id doubles as the target for its main modifier, so node and pair effects on
        // that modifier are added here before the final clamp to 0.8 to 1.6.
        multiplier += computeBonus(country, track, slot0Track, slot1Track, ramp0, ramp1, atWar);
        return multiplier < 0.8F ? 0.8F : (multiplier > 1.6F ? 1.6F : multiplier);
    }

    public static float focusBonus(int modifier, CountryState country) {
        // Uses the live focus slots, ramps and war state. Out-of-range modifiers and untracked
        // countries give 0.
        if (modifier >= 0 && modifier < 33 && isTrackedCountry(country)) {
            return computeBonus(country, modifier, country.focusSlot0, country.focusSlot1, country.focusRampDays0, country.focusRampDays1, isAtWar(country));
        } else {
            return 0.0F;
        }
    }

    public static String courseFxKey(int modifier) {
        return modifier >= 0 && modifier < 33 ? "course_fx_" + modifierKeys[modifier] : "course_fx_none";
    }

    public static String pathKey(int track, int branch) {
        // Branches are numbered from 1 in the key.
        return "course_path_" + trackName(track) + "_" + (branch + 1);
    }

    public static String reformKey(int track, int node) {
        // node / 14 picks the branch and node % 14 the entry, both numbered from 1, so node 17
        // gives reform_<track>_2_4.
        return "reform_" + trackName(track) + "_" + (node / 14 + 1) + "_" + (node % 14 + 1);
    }

    public static boolean isTrackComplete(int track, CountryState country) {
        // A track is complete once its earned points reach its capacity.
        return isValidTrack(track) && pointsEarned(track, country) >= maxLevel(track);
    }

    public static void clearInvalidFocus(CountryState country) {
        if (country != null) {
            // -1 marks an empty slot and is left alone. Any other value is cleared, along with its
            // ramp, when it is not a valid track, the form forbids it, or an earlier slot already
            // holds it. A duplicate in slot 1 is dropped while slot 0 keeps the track.
            for(int slot = 0; slot < 2; ++slot) {
                int track = getFocusSlot(slot, country);
                if (track != -1) {
                    boolean invalid = !isValidTrack(track) || !isFormAllowed(country.currentForm, track);

                    for(int earlier = 0; earlier < slot; ++earlier) {
                        if (getFocusSlot(earlier, country) == track) {
                            invalid = true;
                            break;
                        }
                    }

                    if (invalid) {
                        setFocusSlot(country, slot, -1);
                        setFocusRampDays(country, slot, 0);
                    }
                }
            }

        }
    }

    /** After a change of government form: clearInvalidFocus. */
    public static void onGovernmentChanged(CountryState country) {
        clearInvalidFocus(country);
    }

    public static boolean isFormAllowed(GovernmentForm form, int track) {
        // A null form allows every valid track, and tracks 0 and 4 are always allowed.
        if (!isValidTrack(track)) {
            return false;
        } else if (form == null) {
            return true;
        } else {
            switch(track) {
            case 1:
                return form.maxMilitarySpending >= 60.0F;
            case 2:
                return form.maxConscription <= 50.0F;
            case 3:
                return form.maxTaxes <= 70.0F;
            case 4:
            default:
                return true;
            case 5:
                return form.maxTaxes >= 55.0F;
            }
        }
    }

    public static void applyBuilding(String building, CountryState country) {
        // Defaults to bureaucracy, which finance and taxoffice keep. A null name, a null
        // normalised name or clickpower gives -1, which addTempo ignores. Any other building adds
        // 400 tempo to its track.
        int track = 5;
        // Untracked countries get no tempo from buildings.
        if (isTrackedCountry(country)) {
            if (building == null) {
                track = -1;
            } else {
                String name = BuildingUtils.normalizeName(building);
                if (name == null) {
                    track = -1;
                } else {
                    switch(name) {
                        case "barracks":
                        case "aircraftfactory":
                        case "tankfactory":
                        case "nuclearreactor":
                        case "fortification":
                        case "artilleryfactory":
                        case "navalshipyard":
                        case "weaponsfactory":
                        case "mechbarracks":
                            track = 1;
                            break;
                        case "spacecenter":
                        case "university":
                            track = 2;
                            break;
                        case "finance":
                        case "taxoffice":
                            // stays with bureaucracy
                            break;
                        case "clickpower":
                            track = -1;
                            break;
                        case "diplomat":
                            track = 4;
                            break;
                        case "tradepost":
                            track = 3;
                            break;
                        default:
                            GameState game = GameState.current;
                            UpgradeRegistry registry = game == null ? null : game.getUpgradeRegistry();
                            // Other buildings count as army when their resolved upgrade parameters
                            // carry an upgrade effect, and as industry otherwise, including when
                            // no game or registry is available.
                            if (country != null && registry != null && BuildingUtils.hasUpgradeEffect(country.resolveUpgradeParams(registry, name))) {
                                track = 1;
                                break;
                            }

                            track = 0;
                    }
                }
            }

            addTempo(country, track, 4);
        }
    }

    public static void addScienceTempo(CountryState country) {
        // Adds 1200 tempo to the science track.
        addTempo(country, 2, 12);
    }

    public static boolean isValidNode(int track, int node) {
        // A slot beyond a layout's size has nodeTargets -1 and is not a node, so in a 13-entry
        // branch the entry at index 13 is invalid.
        return isValidTrack(track) && node >= 0 && node < 42 && nodeTargets[track * 42 + node] >= 0;
    }

    public static boolean isValidTrack(int track) {
        return track >= 0 && track < 6;
    }

    public static boolean isTrackedCountry(CountryState country) {
        // Only countries for which isPlayerCountry holds, while GameState.current is set, are
        // tracked. Every other country gets 0 points and neutral multipliers from the methods
        // above.
        if (country == null) {
            return false;
        } else if (GameState.current == null) {
            return false;
        } else {
            return country.isPlayerCountry();
        }
    }

    // The war state is cached on the country once per game day.
    public static boolean isAtWar(CountryState country) {
        boolean atWar = false;
        if (country == null) {
            return false;
        } else {
            GameState game = GameState.current;
            if (game == null) {
                return false;
            } else {
                int day = game.day;
                // On a new day the nation is looked up in WarManager by country name. A missing
                // war manager or no matching nation caches false for that day.
                if (country.instWarDay != day) {
                    WarManager wars = game.warManager;
                    if (wars != null) {
                        NationInfo nation = wars.findPlayerByName(country.getName());
                        if (nation != null && wars.isAtWar(nation.id)) {
                            atWar = true;
                        }
                    }

                    country.instAtWar = atWar;
                    country.instWarDay = day;
                }

                return country.instAtWar;
            }
        }
    }

    public static String describeInstitutions(CountryState country) {
        if (country == null) {
            return "No country.";
        } else {
            // Builds a diagnostic text with one line per track, then a final line for the focus
            // slots.
            StringBuilder builder = new StringBuilder("Institutions of ");
            builder.append(country.getName());
            if (!isTrackedCountry(country)) {
                builder.append(" (not tracked here: bot, observer or tutorial - every k is 1.00)");
            }

            builder.append(isAtWar(country) ? "  [at war]" : "  [at peace]");
            builder.append('\n');

            for(int track = 0; track < 6; ++track) {
                String nextPoint = "-";
                String formNote = "";
                int turns = turnsToGoal(track, country);
                int tempo = getTrackTempo(track, country);
                // The same factor that rampIncome applies, shown as a ratio from 1.00 to 2.00.
                float tempoFactor = ((int)((tempo <= 0 ? 0 : Math.min(6000, tempo)) * 1000L / 6000L) + 1000) / 1000.0F;
                // A negative turn count means the track is not focused, while 0 keeps the dash.
                if (turns < 0) {
                    nextPoint = "stands (not a goal)";
                } else if (turns != 0) {
                    nextPoint = com.esotericsoftware.kryonet.a_2.g(turns, "in ", " d");
                }

                // The extra top bit keeps leading zeros so all 42 nodes are shown.
                String reforms = Long.toBinaryString(getTrackTree(track, country) | 0x40000000000L).substring(1);
                // In the reforms string node 41 comes first and node 0 last.
                String goalNote = focusSlotOf(track, country) >= 0 ? "  [goal]" : "";
                if (!isFormAllowed(country.currentForm, track)) {
                    formNote = "  (form forbids)";
                }

                // Carry is shown as the two digits after xp because it holds hundredths below 100;
                // tempo is divided by 100, the unit that addTempo adds.
                builder.append(String.format(Locale.US,
                        "  %-12s k=%.3f  xp=%d.%02d  points %d earned / %d spent  momentum=%.2f tempo=x%.2f  next point %s  reforms=%s%s%s",
                        trackNames[track], trackMultiplier(track, country), getTrackXp(track, country), getTrackCarry(track, country),
                        pointsEarned(track, country), countSpentNodes(track, country), getTrackTempo(track, country) / 100.0F,
                        tempoFactor, nextPoint, reforms, goalNote, formNote));
                builder.append('\n');
            }

            builder.append("  goals: ");

            for(int slot = 0; slot < 2; ++slot) {
                int track = getFocusSlot(slot, country);
                builder.append(slot + 1);
                builder.append('=');
                builder.append(track == -1 ? "-" : trackName(track));
                // Ramp days are shown only while the slot's ramp is still counting down.
                int ramp = getFocusRamp(slot, country);
                if (ramp > 0) {
                    builder.append(" (ramp ");
                    builder.append(ramp);
                    builder.append(" d)");
                }

                // The separator goes only between the two slots.
                builder.append(slot + 1 < 2 ? ", " : "");
            }

            return builder.toString();
        }
    }

    static {
        // Marks the modifiers that adjustValue and totalMultiplier handle in reverse.
        int[] bonusIndices = new int[]{6, 8, 10, 12, 14, 16, 18, 19, 20, 22, 23, 24, 25, 26, 28, 31};

        for(int index = 0; index < bonusIndices.length; ++index) {
            bonusFlags[bonusIndices[index]] = true;
        }

        // Both fills must come before initPaths and registerPair, since -1 marks unused effect
        // slots and unregistered pairs where 0 would read as modifier 0.
        Arrays.fill(effectTargets, -1);
        Arrays.fill(pairTargets, -1);
        initPaths();
        // Every registered pair is a rival pair, which pairBonus requires before it pays anything.
        registerPair(0, packEntry(1, 8, 0), 1);
        registerPair(0, packEntry(13, 5, 0), 4);
        registerPair(0, packEntry(6, 8, 0), 5);
        registerPair(1, packEntry(19, 10, 0), 4);
        registerPair(1, packEntry(23, 20, 0), 5);
        registerPair(2, packEntry(11, 8, 0), 3);
        registerPair(2, packEntry(14, 10, 0), 4);
        registerPair(2, packEntry(30, 10, 0), 5);
        registerPair(3, packEntry(3, 8, 0), 4);
        registerPair(3, packEntry(13, 6, 0), 5);

        // goalMasks is derived from the effect tables, so it must follow initPaths.
        for(int track = 0; track < 6; ++track) {
            for(int node = 0; node < 42; ++node) {
                for(int slot = 0; slot < 4; ++slot) {
                    int target = effectTargets[(track * 42 + node) * 4 + slot];
                    if (target >= 0) {
                        goalMasks[target * 6 + track] |= 1L << node;
                    }
                }
            }
        }

        // Each layout is built as Branch(root entry, excluded entries, entries). Here entries 1
        // and 2 form group 1 and entries 10 and 11 form group 2, each a pick-one fork within a
        // row. Entry 12 is excluded and entry 5 is the root.
        InstitutionRules.Branch earlyForkLateFork = new InstitutionRules.Branch(5, new int[]{12},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 1), makeEntry(1, 9, new int[]{0}, 1),
                makeEntry(2, 3, new int[]{1}, 0), makeEntry(2, 9, new int[]{2}, 0), makeEntry(3, 6, new int[]{3, 4}, 0),
                makeEntry(4, 3, new int[]{5}, 0), makeEntry(4, 9, new int[]{5}, 0), makeEntry(5, 6, new int[]{6, 7}, 0),
                makeEntry(6, 6, new int[]{8}, 0), makeEntry(7, 3, new int[]{9}, 2), makeEntry(7, 9, new int[]{9}, 2),
                makeEntry(8, 6, new int[]{10, 11}, 0));
        // Entries 5, 6 and 7 form a three-way group, and entry 8 needs any one of them.
        InstitutionRules.Branch midTriFork = new InstitutionRules.Branch(3, new int[]{12},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0), makeEntry(1, 9, new int[]{0}, 0),
                makeEntry(2, 6, new int[]{1, 2}, 0), makeEntry(3, 6, new int[]{3}, 0), makeEntry(4, 2, new int[]{4}, 1),
                makeEntry(4, 6, new int[]{4}, 1), makeEntry(4, 10, new int[]{4}, 1), makeEntry(5, 6, new int[]{5, 6, 7}, 0),
                makeEntry(6, 3, new int[]{8}, 0), makeEntry(6, 9, new int[]{8}, 0), makeEntry(7, 6, new int[]{9, 10}, 0),
                makeEntry(8, 6, new int[]{11}, 0));
        InstitutionRules.Branch earlyFork = new InstitutionRules.Branch(7, new int[]{12},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 1), makeEntry(1, 9, new int[]{0}, 1),
                makeEntry(2, 3, new int[]{1}, 0), makeEntry(2, 9, new int[]{2}, 0), makeEntry(3, 3, new int[]{3}, 0),
                makeEntry(3, 9, new int[]{4}, 0), makeEntry(4, 6, new int[]{5, 6}, 0), makeEntry(5, 3, new int[]{7}, 0),
                makeEntry(5, 9, new int[]{7}, 0), makeEntry(6, 6, new int[]{8, 9}, 0), makeEntry(7, 6, new int[]{10}, 0),
                makeEntry(8, 6, new int[]{11}, 0));
        // The final entries 12 and 13 form group 2 and are both excluded.
        InstitutionRules.Branch midForkFinalFork = new InstitutionRules.Branch(3, new int[]{12, 13},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0), makeEntry(1, 9, new int[]{0}, 0),
                makeEntry(2, 6, new int[]{1, 2}, 0), makeEntry(3, 3, new int[]{3}, 1), makeEntry(3, 9, new int[]{3}, 1),
                makeEntry(4, 3, new int[]{4}, 0), makeEntry(4, 9, new int[]{5}, 0), makeEntry(5, 6, new int[]{6, 7}, 0),
                makeEntry(6, 3, new int[]{8}, 0), makeEntry(6, 9, new int[]{8}, 0), makeEntry(7, 6, new int[]{9, 10}, 0),
                makeEntry(8, 3, new int[]{11}, 2), makeEntry(8, 9, new int[]{11}, 2));
        InstitutionRules.Branch midForkLateTriFork = new InstitutionRules.Branch(3, new int[]{12},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0), makeEntry(1, 9, new int[]{0}, 0),
                makeEntry(2, 6, new int[]{1, 2}, 0), makeEntry(3, 3, new int[]{3}, 1), makeEntry(3, 9, new int[]{3}, 1),
                makeEntry(4, 6, new int[]{4, 5}, 0), makeEntry(5, 6, new int[]{6}, 0), makeEntry(6, 6, new int[]{7}, 0),
                makeEntry(7, 2, new int[]{8}, 2), makeEntry(7, 6, new int[]{8}, 2), makeEntry(7, 10, new int[]{8}, 2),
                makeEntry(8, 6, new int[]{9, 10, 11}, 0));
        InstitutionRules.Branch earlyForkFinalFork = new InstitutionRules.Branch(5, new int[]{12, 13},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 1), makeEntry(1, 9, new int[]{0}, 1),
                makeEntry(2, 3, new int[]{1}, 0), makeEntry(2, 9, new int[]{2}, 0), makeEntry(3, 6, new int[]{3, 4}, 0),
                makeEntry(4, 3, new int[]{5}, 0), makeEntry(4, 9, new int[]{5}, 0), makeEntry(5, 3, new int[]{6}, 0),
                makeEntry(5, 9, new int[]{7}, 0), makeEntry(6, 6, new int[]{8, 9}, 0), makeEntry(7, 6, new int[]{10}, 0),
                makeEntry(8, 3, new int[]{11}, 2), makeEntry(8, 9, new int[]{11}, 2));
        InstitutionRules.Branch midTriForkFinalFork = new InstitutionRules.Branch(3, new int[]{12, 13},
                makeEntry(0, 6, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0), makeEntry(1, 9, new int[]{0}, 0),
                makeEntry(2, 6, new int[]{1, 2}, 0), makeEntry(3, 6, new int[]{3}, 0), makeEntry(4, 2, new int[]{4}, 1),
                makeEntry(4, 6, new int[]{4}, 1), makeEntry(4, 10, new int[]{4}, 1), makeEntry(5, 6, new int[]{5, 6, 7}, 0),
                makeEntry(6, 3, new int[]{8}, 0), makeEntry(6, 9, new int[]{8}, 0), makeEntry(7, 6, new int[]{9, 10}, 0),
                makeEntry(8, 3, new int[]{11}, 2), makeEntry(8, 9, new int[]{11}, 2));
        // Entries 0 and 1 have no prerequisites, and entry 2 opens through either of them.
        InstitutionRules.Branch twinStartFork = new InstitutionRules.Branch(7, new int[]{12},
                makeEntry(0, 3, new int[0], 0), makeEntry(0, 9, new int[0], 0), makeEntry(1, 6, new int[]{0, 1}, 0),
                makeEntry(2, 3, new int[]{2}, 1), makeEntry(2, 9, new int[]{2}, 1), makeEntry(3, 3, new int[]{3}, 0),
                makeEntry(3, 9, new int[]{4}, 0), makeEntry(4, 6, new int[]{5, 6}, 0), makeEntry(5, 3, new int[]{7}, 0),
                makeEntry(5, 9, new int[]{7}, 0), makeEntry(6, 6, new int[]{8, 9}, 0), makeEntry(7, 6, new int[]{10}, 0),
                makeEntry(8, 6, new int[]{11}, 0));
        InstitutionRules.Branch twinStartForkFinalFork = new InstitutionRules.Branch(4, new int[]{12, 13},
                makeEntry(0, 3, new int[0], 0), makeEntry(0, 9, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0),
                makeEntry(1, 9, new int[]{1}, 0), makeEntry(2, 6, new int[]{2, 3}, 0), makeEntry(3, 3, new int[]{4}, 1),
                makeEntry(3, 9, new int[]{4}, 1), makeEntry(4, 6, new int[]{5, 6}, 0), makeEntry(5, 3, new int[]{7}, 0),
                makeEntry(5, 9, new int[]{7}, 0), makeEntry(6, 6, new int[]{8, 9}, 0), makeEntry(7, 6, new int[]{10}, 0),
                makeEntry(8, 3, new int[]{11}, 2), makeEntry(8, 9, new int[]{11}, 2));
        InstitutionRules.Branch twinStartTriFork = new InstitutionRules.Branch(4, new int[]{12},
                makeEntry(0, 3, new int[0], 0), makeEntry(0, 9, new int[0], 0), makeEntry(1, 3, new int[]{0}, 0),
                makeEntry(1, 9, new int[]{1}, 0), makeEntry(2, 6, new int[]{2, 3}, 0), makeEntry(3, 6, new int[]{4}, 0),
                makeEntry(4, 2, new int[]{5}, 1), makeEntry(4, 6, new int[]{5}, 1), makeEntry(4, 10, new int[]{5}, 1),
                makeEntry(5, 6, new int[]{6, 7, 8}, 0), makeEntry(6, 6, new int[]{9}, 0), makeEntry(7, 6, new int[]{10}, 0),
                makeEntry(8, 6, new int[]{11}, 0));
        // Rows are tracks and columns are branches 0 to 2.
        branchTable = new InstitutionRules.Branch[][] {
                {earlyFork, twinStartForkFinalFork, midTriFork},
                {earlyForkLateFork, twinStartTriFork, earlyForkFinalFork},
                {midForkLateTriFork, twinStartFork, midTriForkFinalFork},
                {midTriFork, earlyFork, midForkFinalFork},
                {twinStartForkFinalFork, earlyForkLateFork, midForkLateTriFork},
                {midTriForkFinalFork, twinStartFork, twinStartTriFork}
        };

        // -1 marks slots that no layout fills, which isValidNode relies on.
        Arrays.fill(nodeTargets, -1);

        for(int track = 0; track < 6; ++track) {
            for(int branch = 0; branch < 3; ++branch) {
                InstitutionRules.Branch layout = branchTable[track][branch];
                branchSizes[track * 3 + branch] = layout.paths.length;
                long[] groupMasks = new long[8];

                for(int entryIndex = 0; entryIndex < layout.paths.length; ++entryIndex) {
                    int[] entry = layout.paths[entryIndex];
                    // Entry i of branch b becomes node b * 14 + i of the track.
                    int node = flatNodeIndex(branch, entryIndex);
                    int trackBase = track * 42;
                    int index = trackBase + node;
                    nodeTargets[index] = entry[0];
                    nodeValues[index] = entry[1];
                    long bit = 1L << node;
                    groupMasks[entry[2]] |= bit;

                    // Prerequisite indices are branch-local and become nodes of the same branch;
                    // dependents are recorded in the same step.
                    for(int prereq = 3; prereq < entry.length; ++prereq) {
                        int prereqNode = flatNodeIndex(branch, entry[prereq]);
                        prereqMasks[index] |= 1L << prereqNode;
                        dependentMasks[prereqNode + trackBase] |= bit;
                    }

                    allNodeMasks[track] |= bit;
                }

                // This second pass is needed because a group's mask is complete only after every
                // entry of the branch has been seen.
                for(int entryIndex = 0; entryIndex < layout.paths.length; ++entryIndex) {
                    int group = layout.paths[entryIndex][2];
                    if (group != 0) {
                        conflictMasks[flatNodeIndex(branch, entryIndex) + track * 42] = groupMasks[group];
                    }
                }

                // Root and excluded indices are branch-local as well.
                rootMasks[track] |= 1L << flatNodeIndex(branch, layout.rootNode);

                for(int excluded : layout.excludedNodes) {
                    excludeMasks[track] |= 1L << flatNodeIndex(branch, excluded);
                }
            }
        }

        for(int track = 0; track < 6; ++track) {
            for(int branch = 0; branch < 3; ++branch) {
                // Capacities need the complete prerequisite, conflict and exclusion masks, so they
                // are computed last.
                branchCapacities[track * 3 + branch] = Long.bitCount(maxDisjointMask(track, availableMask(track, branch)));
            }

            // Excluded nodes may be taken in at most one branch (or none, for -1).
            long best = 0L;

            // Each pass opens excluded nodes in one branch, or in none for -1, maximises each
            // branch on its own and keeps the largest union. A branch with excluded entries 12 and
            // 13 still contributes only one, because maxIndependentSet admits a single excluded
            // node.
            for(int allowedBranch = -1; allowedBranch < 3; ++allowedBranch) {
                long combined = 0L;

                for(int branch = 0; branch < 3; ++branch) {
                    long mask = availableMask(track, branch);
                    if (branch != allowedBranch) {
                        mask &= ~excludeMasks[track];
                    }

                    combined |= maxDisjointMask(track, mask);
                }

                if (Long.bitCount(combined) > Long.bitCount(best)) {
                    best = combined;
                }
            }

            // maxLevel reads maxCapacities, so before this line levelForXp yields 0 and
            // pointsThreshold of the cap is 0.
            maxCapacityMasks[track] = best;
            maxCapacities[track] = Long.bitCount(best);
        }

        industryBuildings = new HashSet<>(Arrays.asList("steelmill", "oilrefinery", "munitionsfactory", "partsworkshop", "lightindustry", "electronicsplant", "autoplant"));
        militaryBuildings = new HashSet<>(Arrays.asList("barracks", "mechbarracks", "weaponsfactory", "artilleryfactory", "tankfactory", "aircraftfactory", "navalshipyard"));
    }

    /**
     * One branch layout: the root entry index, the excluded entry indices and the makeEntry arrays
     * in entry order, all indices local to the branch.
     */
    // The names below are the ones the game's actions and console use; each hands on to the
    // member above that does the same work.

    /** Entry count of each branch layout, indexed track * 3 + branch. */
    public static final int[] pathLengths = branchSizes;

    public static boolean isValidBranch(int track) { return isValidTrack(track); }
    public static boolean isValidPerk(int track, int node) { return isValidNode(track, node); }
    public static int parseInstitution(String name) { return trackIndexOf(name); }
    public static String describe(CountryState country) { return describeInstitutions(country); }
    public static boolean focusUnlocked(CountryState country) { return isTrackedCountry(country); }
    public static void setFocus(CountryState country, int slot, int track) { setFocusSlot(country, slot, track); }
    public static void setFocusTimer(CountryState country, int slot, int days) { setFocusRampDays(country, slot, days); }
    public static void setFocusMomentum(CountryState country, int slot, int days) { setFocusRampDays(country, slot, days); }
    public static int findFocusSlot(int track, CountryState country) { return focusSlotOf(track, country); }
    public static boolean allowsBranch(GovernmentForm form, int track) { return isFormAllowed(form, track); }
    public static boolean isAllowedUnderForm(GovernmentForm form, int track) { return isFormAllowed(form, track); }
    public static long diplomacyCost(int track, CountryState country) { return upkeepCost(track, country); }
    public static boolean hasPerk(CountryState country, int track, int node) { return isOwned(country, track, node); }
    public static int perkAdoptStatus(CountryState country, int track, int node) { return blockReason(country, track, node); }
    public static boolean canRevokePerk(CountryState country, int track, int node) { return canAfford(country, track, node); }
    public static long adoptedMask(int track, CountryState country) { return getTrackTree(track, country); }
    public static void setPerkMask(int track, long tree, CountryState country) { setTrackTree(track, tree, country); }
    public static void setAdoptedMask(int track, long tree, CountryState country) { setTrackTree(track, tree, country); }
    public static long normalizeMask(int track, long mask) { return maxIndependentSet(track, mask); }
    public static int nodeIndex(int branch, int node) { return flatNodeIndex(branch, node); }
    public static boolean isExclusiveNode(int track, int node) { return isExcluded(track, node); }
    public static long exclusiveMask(int track) { return excludeMask(track); }
    public static long prerequisiteMask(int track, int node) { return prereqMask(track, node); }
    public static int experienceForLevel(int level) { return pointsThreshold(level); }
    public static void setExperience(CountryState country, int track, int xp) { setTrackXp(country, track, xp); }
    public static void setProgress(CountryState country, int track, int carry) { setTrackCarry(country, track, carry); }
    public static void setMomentum(CountryState country, int track, int tempo) { setTrackTempo(country, track, tempo); }
    public static void applyAgenda(CountryState country, int track, int amount) { addTempo(country, track, amount); }
    public static void adjustAfterReform(CountryState country, int track, int amount) { addTempo(country, track, amount); }
    public static int getTempo(int track, CountryState country) { return getTrackTempo(track, country); }
    public static int findActiveFocus(CountryState country) { return trackWithFreePoints(country); }
    public static int defaultFor(CountryState country) { return trackWithFreePoints(country); }
    public static String institutionId(int track) { return trackName(track); }
    public static float modifierFor(int modifier, CountryState country) { return totalMultiplier(modifier, country); }
    public static int countAllPoints(CountryState country) { return totalPointsAvailable(country); }
    public static int optionAt(int slot, CountryState country) { return getFocusSlot(slot, country); }
    public static boolean isValid(int track) { return isValidTrack(track); }

    // The course view's names (a course is a track, its nodes are reforms): each hands on to the
    // member above that does the same work.
    public static final String[] keys = modifierKeys;
    public static final int[] effectConditions = effectFlags;
    public static final int[] unionEffectIds = pairTargets;
    public static final int[] unionEffectValues = pairWeights;
    /** Capacity of each branch, indexed track * 3 + branch: the goal the branch card counts to. */
    public static final int[] goalCounts = branchCapacities;

    public static boolean isTrack(int track) { return isValidTrack(track); }
    public static boolean isValidCourse(int track) { return isValidTrack(track); }
    public static boolean hasGoals(int track) { return isValidTrack(track); }
    public static long goalMask(int track) { return isValidTrack(track) ? rootMasks[track] : 0L; }
    public static int trackCount(CountryState country) { return countFocusSlots(country); }
    public static int trackAt(int slot, CountryState country) { return getFocusSlot(slot, country); }
    public static int findCourse(int slot, CountryState country) { return getFocusSlot(slot, country); }
    public static int currentCourse(CountryState country) { return trackWithFreePoints(country); }
    public static int selectedPath(int track, CountryState country) { return focusSlotOf(track, country); }
    public static boolean formsPair(int first, int second) { return areRivals(first, second); }
    public static int points(int track, CountryState country) { return getTrackXp(track, country); }
    public static int level(int track, CountryState country) { return pointsEarned(track, country); }
    public static boolean isMaxed(int track, CountryState country) { return isTrackComplete(track, country); }
    public static int pointsForLevel(int level) { return pointsThreshold(level); }
    public static String branchKey(int track, int branch) { return pathKey(track, branch); }
    public static String nodeKey(int track, int node) { return reformKey(track, node); }
    /** The entry of a node within its branch, 0..13 (reformKey numbers it from 1). */
    public static int stepIndex(int track, int node) { return node % 14; }
    public static int row(int track, int node) { return nodeTarget(track, node); }
    public static int column(int track, int node) { return nodeValue(track, node); }
    public static boolean isLook(int track, int node) { return isExcluded(track, node); }
    public static boolean isLookNode(int track, int node) { return isExcluded(track, node); }
    public static boolean isKeystone(int track, int node) { return isGoalNode(track, node); }
    public static boolean isKeystoneNode(int track, int node) { return isGoalNode(track, node); }
    public static boolean isChoice(int track, int node) { return hasConflictMask(track, node); }
    public static boolean isChoiceNode(int track, int node) { return hasConflictMask(track, node); }
    public static long children(int track, int node) { return dependentMask(track, node); }
    public static long choiceSiblings(int track, int node) { return conflictMask(track, node); }
    public static long branchNodes(int track, int branch) { return availableMask(track, branch); }
    public static long blockedNodes(int track, long tree) { return computeBlocked(track, tree); }
    public static long ownedNodes(int track, CountryState country) { return getTrackTree(track, country); }
    public static boolean isAdopted(CountryState country, int track, int node) { return isOwned(country, track, node); }
    public static int nodeStatus(CountryState country, int track, int node) { return blockReason(country, track, node); }
    public static int takenLook(int track, CountryState country) { return firstFreeNode(track, country); }
    public static int nextChoice(int track, long tree, int node) { return findBlockingNode(track, tree, node); }
    public static int takenChoice(int track, long tree, int node) { return findBlockingNode(track, tree, node); }
    public static int effectType(int track, int node, int slot) { return effectTarget(track, node, slot); }
    public static int effectAmount(int modifier, int value) { return adjustValue(modifier, value); }
    public static String effectKey(int modifier) { return courseFxKey(modifier); }
    /** The course bonus of the session's player on a modifier (0 without a player). */
    public static float segmentModifier(int modifier, CountryState country) {
        return focusBonus(modifier, country);
    }
    public static float segmentModifier(int modifier, GameState state) {
        return focusBonus(modifier, state == null ? null : state.playerCountry);
    }

    public static final class Branch {
        public final int rootNode;
        public final int[] excludedNodes;
        public final int[][] paths;

        public Branch(int rootNode, int[] excludedNodes, int[]... paths) {
            this.rootNode = rootNode;
            this.excludedNodes = excludedNodes;
            this.paths = paths;
        }
    }
}

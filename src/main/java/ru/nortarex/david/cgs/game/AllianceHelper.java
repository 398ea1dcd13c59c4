/*
 * Decides, scores and explains alliances (type 0) and economic unions (type 1) between countries,
 * and reads or writes the unit counts, leader links and cooldowns that those decisions touch.
 * checkAllianceEligibility runs a fixed chain of war, leader, bloc, proximity and relation gates
 * and returns the first failure as an AllianceResult holding a text key and an argument.
 * scoreAllianceCandidate builds a numeric AI score from the same helpers. Geography comes from a
 * WarManager through colour ids from findNameId, neighbour sets and position values. Several
 * helpers read GameState.current for the country map and do their full work only while a current
 * game exists.
 */
package ru.nortarex.david.cgs.game;

import app.util.MathUtil;
import app.editor.NationInfo;
import app.editor.WarManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AllianceHelper {

    /**
     * Row i here has the same number of entries as row i of DOCTRINE_EFFECT_FACTORS (0, 2, 3, 2
     * and 3), indexed by the doctrine numbers 0 to 4 used by isValidDoctrine and getDoctrineKey.
     */
    public static final int[][] DOCTRINE_EFFECT_IDS = {new int[0], {17, 10}, {9, 19, 16}, {8, 28}, {7, 18, 10}};
    public static final float[][] DOCTRINE_EFFECT_FACTORS = {new float[0], {1.15F, 0.9F}, {1.1F, 0.8F, 1.15F}, {0.88F, 0.8F},
            {1.15F, 0.9F, 1.1F}};
    public static final int[] LEVEL_STEPS = {1, 6, 12};

    /** Orders countries by name; null countries and null names sort as "". */
    public static final Comparator<CountryState> NAME_COMPARATOR = new Comparator<CountryState>() {
        @Override
        public final int compare(CountryState a, CountryState b) {
            // An empty string precedes any non-empty string under String.compareTo, so null
            // countries and unnamed countries sort first instead of throwing.
            return (a != null && a.getName() != null ? a.getName() : "")
                    .compareTo(b != null && b.getName() != null ? b.getName() : "");
        }
    };

    /**
     * Only doctrines 1 to 4 pass; 0 is the "none" entry in getDoctrineKey and the empty row of
     * both effect tables.
     */
    public static boolean isValidDoctrine(int doctrine) {
        return doctrine > 0 && doctrine < 5;
    }

    /**
     * Unit types 0 to 3 map to infantry, artillery, tanks and aircraft, the same order
     * getResourceKey uses. An unknown type or a null country gives 0, and a negative stored count
     * is reported as 0.
     */
    public static long getUnitCount(int type, CountryState c) {
        if (c == null) return 0;
        long value = 0L;
        switch (type) {
            case 0: value = c.infantry;  break;
            case 1: value = c.artillery; break;
            case 2: value = c.tanks;     break;
            case 3: value = c.aircraft;  break;
            default: value = 0L;
        }
        return Math.max(0L, value);
    }

    /**
     * Adds a signed amount and clamps the result at zero, so removing more than exists leaves 0: 5
     * tanks plus -8 gives 0. Unlike getUnitCount, this needs a non-null country whenever amount is
     * non-zero; an unknown type is ignored.
     */
    public static void addUnits(int type, long amount, CountryState c) {
        if (amount == 0L) return;
        switch (type) {
            case 0: c.infantry  = Math.max(0L, c.infantry  + amount); break;
            case 1: c.artillery = Math.max(0L, c.artillery + amount); break;
            case 2: c.tanks     = Math.max(0L, c.tanks     + amount); break;
            case 3: c.aircraft  = Math.max(0L, c.aircraft  + amount); break;
            default: break;
        }
    }

    /* ================= ALLIANCE BALANCE ================= */

    public static final class DiplomacyScore {
        /**
         * Weighted mutual relation. computeRelationScore overwrites every field on each call, so
         * an instance can be passed back in as its out argument.
         */
        public int relation;
        public int subsidy;
        public int discount;
        public int marketAdjust;
        public int fundPenalty;
        /**
         * These four are last-period market and fund figures behind marketAdjust. They stay zero
         * unless the union path ran with includeMarket.
         */
        public long marketBoughtLast;
        public long marketSoldLast;
        public long fundLast;
        public long tariffLast;
        /**
         * Sum of relation, subsidy, discount, marketAdjust and fundPenalty.
         */
        public int total;
    }

    /**
     * Scores self toward other, reusing out when it is given. Both countries must be non-null. The
     * bias is added to both relations and self's view weighs twice: 60 and 30 with bias 0 give
     * (120 + 30) / 3 = 50. Type 0 adds only a share of a negative subsidy percent; every other
     * type uses the union terms.
     */
    public static DiplomacyScore computeRelationScore(CountryState self, CountryState other, int type, int bias, boolean includeMarket, DiplomacyScore out) {
        DiplomacyScore s = out != null ? out : new DiplomacyScore();
        int relAB = self.getAiRelation(other.getName()) + bias;
        int relBA = other.getAiRelation(self.getName()) + bias;
        s.relation = (relAB * 2 + relBA) / 3;
        // Each component is reset so that a reused out object keeps nothing from an earlier call.
        s.subsidy = 0;
        s.discount = 0;
        s.marketAdjust = 0;
        s.fundPenalty = 0;
        s.tariffLast = 0L;
        s.fundLast = 0L;
        s.marketSoldLast = 0L;
        s.marketBoughtLast = 0L;

        if (type == 0) {
            // Only a negative subsidy percent counts, halved with integer division toward zero:
            // -15 gives -7, and a positive percent adds nothing.
            if (other.getAllianceSubsidiesPercent() < 0) {
                s.subsidy = other.getAllianceSubsidiesPercent() / 2;
            }
        } else {
            // The union discount is clamped to 0..100, and a third of it, capped at 10, becomes
            // the bonus: 20 gives 6, while 45 gives 15, capped to 10.
            int discount = clamp(other.econUnionDiscount, 100);
            s.discount = Math.min(10, discount / 3);
            if (other.econUnionFundMode == 2) {
                // A fund mode of 2 costs 10 points, except when both arguments are the same
                // country.
                if (self != other) s.fundPenalty = -10;
            }
            if (includeMarket) {
                // The fee is capped at 90 so that 100 - fee never reaches zero. The bought amount
                // is grossed up by fee/(100 - fee): 1000 bought at fee 20 gives 1000 * 20 / 80 =
                // 250.
                int fee = Math.min(90, Math.max(0, discount));
                long boughtBase = Math.max(0L, self.econMarketBoughtLast);
                s.marketBoughtLast = fee > 0 ? (boughtBase * fee) / (100 - fee) : 0L;
                // Only a fifth of the last sold value counts.
                s.marketSoldLast = (Math.max(0L, self.econMarketSoldLast) * 20L) / 100L;
                s.fundLast = Math.max(0L, self.econFundLast);
                s.tariffLast = Math.max(0L, self.econTariffLast);
                // Tariffs count against the other three flows. The net is compared with thirty
                // times the last gross gold, floored at 1 to avoid a zero divisor, and tripled
                // into a percent clamped to ±30: weekly 500 against gross gold 100 gives 500 * 300
                // / 3000 = 50, clamped to 30.
                long weekly = s.marketBoughtLast + s.marketSoldLast + s.fundLast - s.tariffLast;
                long gross = Math.max(1L, self.lastGrossGold * 30L);
                int pct = (int) Math.max(-30L, Math.min(30L, Math.round((weekly * 100.0 * 3.0) / gross)));
                s.marketAdjust = pct;
            }
        }
        s.total = s.relation + s.subsidy + s.discount + s.marketAdjust + s.fundPenalty;
        return s;
    }

    public static long getDiplomacyCost(CountryState c) {
        // Forty times the multiplier, rounded and at least 1. A null country uses multiplier 1 and
        // so costs 40; a multiplier of 0.5 gives 20, and one near zero still gives 1.
        float mult = c != null ? c.getDiplomacyCostMultiplier() : 1f;
        return Math.max(1L, Math.round(mult * 40.0F));
    }

    /** 0=none,1=near,2=adjacent */
    public static int getAdjacency(WarManager wm, String a, String b) {
        // A missing manager or name, or the same name twice, means no adjacency. Otherwise a
        // shared neighbour id gives 2, positions close enough give 1, and a bridge through a
        // common neighbour gives 1. Any exception from the manager ends as 0.
        if (wm == null || a == null || b == null) return 0;
        if (a.equals(b)) return 0;
        try {
            int ida = wm.findNameId(a);
            int idb = wm.findNameId(b);
            if (ida == -1 || idb == -1) return 0;
            Set<Integer> near = wm.getColorNeighbors(ida);
            if (near.contains(idb)) return 2;

            NationInfo pa = wm.getPlayerByColor(ida);
            NationInfo pb = wm.getPlayerByColor(idb);
            if (pa == null || pb == null) return 0;

            // Populations are floored at 1, and their square roots widen the reach. The limit is
            // 30 scaled units plus half the larger root plus 1.5 times the smaller, never above
            // 260 scaled units: populations 100 and 400 at scale 1 give 30 + 10 + 15 = 55.
            float popA = Math.max(1, pa.population);
            float popB = Math.max(1, pb.population);
            float mina = (float) Math.sqrt(Math.min(popA, popB));
            float maxa = (float) Math.sqrt(Math.max(popA, popB));

            // Stays at Float.MAX_VALUE when either position is missing, so a missing position
            // normally fails the 416-unit bridge limit as well.
            float dist = Float.MAX_VALUE;
            float[] posA = wm.getColorValues(ida);
            float[] posB = wm.getColorValues(idb);
            if (posA != null && posB != null) {
                float dx = posA[0] - posB[0];
                float dy = posA[1] - posB[1];
                dist = (float) Math.sqrt(dy * dy + dx * dx);
                float border = 30.0F * WarBalance.scale;
                float allowance = maxa * 0.5F + mina * 1.5F;
                if (dist <= Math.min(border + allowance, 260.0F * WarBalance.scale)) return 1;
            }

            // bridge via a common neighbor
            if (dist <= 416.0F * WarBalance.scale) {
                // A bridge is a neighbour of a that also borders b and whose population is at most
                // three times the larger of the two; the first one found gives 1.
                float bridgeLimit = Math.max(popA, popB) * 3.0F;
                for (Integer mid : near) {
                    if (mid == null) continue;
                    if (!wm.getColorNeighbors(mid).contains(idb)) continue;
                    NationInfo pm = wm.getPlayerByColor(mid);
                    if (pm != null && pm.population <= bridgeLimit) return 1;
                }
            }
        } catch (Exception e) {}
        return 0;
    }

    public static String getPullOutBlockReason(GameState gs, CountryState initiator, CountryState member) {
        // Returns null when pulling member out is allowed, otherwise a text key. Missing input,
        // the initiator itself, a member that is not an ally, or one under the same alliance
        // leader give the "none" key. After that the leader, human, partial-puppet and war checks
        // run in that order, so a member that matches several gets the earliest key.
        if (gs == null || initiator == null || member == null) return "dip_pullout_block_none";
        if (initiator == member) return "dip_pullout_block_none";
        if (!member.isAlly || sameLeader(initiator, member, 0)) return "dip_pullout_block_none";
        if (isLeader(0, member)) return "dip_pullout_block_leader";
        if (gs.isHumanCountry(member.getName())) return "dip_pullout_block_human";
        if (member.isPuppet() && !WarBalance.isFullPuppet(member)) return "dip_pullout_block_subject";
        if (areAtWar(gs.warManager, initiator, member)) return "dip_pullout_block_war";
        return null;
    }

    /* ================= SHARED ================= */

    public static boolean sameEconUnion(CountryState a, CountryState b) {
        // Both countries need a non-empty union leader name, and the names must match.
        // hasEconUnion guarantees a's name is non-null before equals runs.
        if (a == null || b == null) return false;
        if (!hasEconUnion(a) || !hasEconUnion(b)) return false;
        return a.econUnionLeader.equals(b.econUnionLeader);
    }

    public static boolean hasEconUnion(CountryState self) {
        return self != null && self.econUnionLeader != null && !self.econUnionLeader.isEmpty();
    }

    /**
     * Searches self's contracts one by one by counterparty name; self must be non-null. An
     * exception while walking the list is swallowed and reported as no contract.
     */
    public static boolean hasTradeContractWith(String otherName, CountryState self) {
        if (self.tradeContracts == null || otherName == null) return false;
        try {
            for (int i = 0; i < self.tradeContracts.size(); i++) {
                CountryState.TradeContract o = self.tradeContracts.get(i);
                if (o != null && otherName.equals(o.counterpartyName)) return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Market access or a trade contract in either direction counts, so the result doesn't depend
     * on argument order.
     */
    public static boolean hasTradeLink(CountryState a, CountryState b) {
        if (a == null || b == null) return false;
        return a.hasMarketAccessTo(b.getName()) || b.hasMarketAccessTo(a.getName())
            || hasTradeContractWith(b.getName(), a) || hasTradeContractWith(a.getName(), b);
    }

    public static ArrayList getAdjacentCountries(WarManager wm, String name) {
        // Walks the manager's war list and collects, once each, the name on the other side of
        // every unfinished war that involves name. Null input gives an empty list. An exception
        // keeps whatever was gathered so far.
        ArrayList result = new ArrayList();
        if (wm == null || name == null) return result;
        try {
            ArrayList wars = wm.wars;
            for (int i = 0; i < wars.size(); i += 1) {
                WarManager.War war = (WarManager.War) wars.get(i);
                if (war == null || war.ended) continue;
                NationInfo nfFrom = war.from;
                NationInfo nfTo = war.to;
                if (nfFrom == null || nfTo == null) continue;
                String adj = null;
                if (name.equals(nfFrom.name)) adj = nfTo.name;
                else if (name.equals(nfTo.name)) adj = nfFrom.name;
                if (adj != null && !result.contains(adj)) result.add(adj);
            }
        } catch (Exception e) {}
        return result;
    }

    public static NationInfo getProvince(WarManager wm, String name) {
        // Looks the name up through the manager, or returns null when either argument is null.
        if (wm == null || name == null) return null;
        return wm.findPlayerByName(name);
    }

    public static void addAllNonNull(ArrayList to, ActiveCountrySet from) {
        // Appends each non-null String that to doesn't already hold, in iteration order. Elements
        // are cast to String, and an exception stops the copy and keeps what was already added.
        if (from == null) return;
        try {
            ActiveCountrySet.Cursor it = from.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                if (s != null && !to.contains(s)) to.add(s);
            }
        } catch (Exception e) {}
    }

    public static ArrayList<CountryState> listMembers(ConcurrentHashMap countryMap, String leader, int type) {
        // Collects every country whose leader name for the type equals leader. The leader's own
        // entry is held aside, the rest are sorted by NAME_COMPARATOR, and the leader is then put
        // at index 0. A leader whose entry doesn't name itself is not listed.
        ArrayList result = new ArrayList();
        if (countryMap == null || leader == null) return result;
        CountryState leaderCountry = null;
        for (CountryState m : (Collection<CountryState>) countryMap.values()) {
            if (m == null || m.getName() == null || !leader.equals(getLeaderName(type, m))) continue;
            if (m.getName().equals(leader)) {
                leaderCountry = m;
                continue;
            }
            result.add(m);
        }
        Collections.sort(result, NAME_COMPARATOR);
        // the leader always comes first
        if (leaderCountry != null) result.add(0, leaderCountry);
        return result;
    }

    public static String findCommonEnemy(GameState gs, CountryState a, CountryState b) {
        // Candidates are the active enemies of a and b plus a's map neighbours, each added once. A
        // candidate must not be a or b, must exist with territory, must have at least 80% of the
        // stronger side's potential strength, must be hostile to both, and must be an active enemy
        // of, or adjacent to, each. The first match in list order is returned.
        if (gs == null || a == null || b == null) return null;
        ConcurrentHashMap countryMap = gs.countryMap;
        WarManager wm = gs.warManager;
        if (countryMap == null) return null;

        ArrayList enemies = new ArrayList();
        addAllNonNull(enemies, a.activeEnemies);
        addAllNonNull(enemies, b.activeEnemies);
        if (wm != null) {
            try {
                int idA = wm.findNameId(a.getName());
                Set<Integer> neighA = idA != -1 ? wm.getColorNeighbors(idA) : null;
                if (neighA != null) {
                    for (Integer colorId : neighA) {
                        NationInfo adjNf = colorId != null ? wm.getPlayerByColor(colorId) : null;
                        if (adjNf != null && adjNf.name != null && !enemies.contains(adjNf.name))
                            enemies.add(adjNf.name);
                    }
                }
            } catch (Exception e) {}
        }

        float maxPower = Math.max(a.calculatePotentialStrength(), b.calculatePotentialStrength());
        // Strengths 200 and 150 give a threshold of 160, so any weaker candidate is skipped.
        float threshold = maxPower * 0.8F;
        for (int i = 0; i < enemies.size(); i += 1) {
            String enemyName = (String) enemies.get(i);
            if (enemyName == null || enemyName.equals(a.getName()) || enemyName.equals(b.getName())) continue;
            CountryState enemy = (CountryState) countryMap.get(enemyName);
            if (enemy == null || enemy.getTerritorySize() <= 0) continue;
            if (enemy.calculatePotentialStrength() < threshold) continue;
            if (!isHostile(a, enemy) || !isHostile(b, enemy)) continue;

            boolean aLocal = a.activeEnemies != null && a.activeEnemies.contains(enemyName)
                || getAdjacency(wm, a.getName(), enemyName) != 0;
            boolean bLocal = b.activeEnemies != null && b.activeEnemies.contains(enemyName)
                || getAdjacency(wm, b.getName(), enemyName) != 0;
            if (aLocal && bLocal) return enemyName;
        }
        return null;
    }

    public static boolean areAllied(GameState gs, CountryState a, CountryState b) {
        // The same country, a b without territory, or a pair at war is never allied. Same alliance
        // or a direct puppet link in either direction counts next, then a name shared by both
        // war-counterparty lists, and finally a's relation of 40 or more. When b's list is empty,
        // the relation test is skipped and the result is false.
        if (gs == null || a == null || b == null) return false;
        if (a == b) return false;
        if (b.getTerritorySize() <= 0) return false;
        WarManager wm = gs.warManager;
        if (areAtWar(wm, a, b)) return false;
        ConcurrentHashMap countryMap = gs.countryMap;
        if (countryMap != null && a.isInSameAlliance(b.getName(), countryMap)) return true;
        if (b.isPuppet() && a.getName().equals(b.getPuppetMasterName())) return true;
        if (a.isPuppet() && b.getName().equals(a.getPuppetMasterName())) return true;
        ArrayList adjB = getAdjacentCountries(wm, b.getName());
        if (adjB.isEmpty()) return false;
        ArrayList adjA = getAdjacentCountries(wm, a.getName());
        for (int i = 0; i < adjA.size(); i += 1) {
            if (adjB.contains(adjA.get(i))) return true;
        }
        return a.getAiRelation(b.getName()) >= 40;
    }

    public static boolean canOfferAlliance(WarManager wm, CountryState player, CountryState target, CountryState opp, boolean econUnion, boolean force) {
        // All three countries must be non-null. Two or more names in player's war-counterparty
        // list block the offer, or three when forced. Unless forced, player must be adjacent to
        // opp or directly adjacent to target. The union case then needs force, a target relation
        // of 20 or more, or an opp relation below 20; the forced case needs only an opp relation
        // below 50.
        if (player == opp) return false;
        if (player.getTerritorySize() <= 0) return false;
        int relWithOpp = player.getAiRelation(opp.getName());
        int relWithTarget = player.getAiRelation(target.getName());
        ArrayList allies = getAdjacentCountries(wm, player.getName());
        int maxAllies = force ? 3 : 2;
        if (allies.size() >= maxAllies) return false;
        if (!force) {
            if (wm != null && getAdjacency(wm, player.getName(), opp.getName()) == 0
                    && getAdjacency(wm, player.getName(), target.getName()) != 2) return false;
        }
        if (econUnion) return force || relWithTarget >= 20 || relWithOpp < 20;
        if (force) return relWithOpp < 50;
        // The plain case needs an empty list, an opp relation of at most 0, a target relation of
        // at least 40, and at least 30% of opp's strength, each strength floored at 1: player 30
        // against opp 100 passes, 29 fails.
        if (allies.size() >= 1) return false;
        float pPlayer = Math.max(1f, player.calculatePotentialStrength());
        float pOpp = Math.max(1f, opp.calculatePotentialStrength());
        return relWithOpp <= 0 && relWithTarget >= 40
            && pPlayer >= pOpp * 0.3F;
    }

    public static AllianceResult checkAllianceEligibility(GameState gs, CountryState a, CountryState b, int type) {
        // The gates run in a fixed order and the first failure is returned, so later gates assume
        // the earlier ones passed. A relation-based failure carries the needed level in minLevel,
        // and success sets allowed along with minLevel.
        if (gs == null || a == null || b == null) return AllianceResult.of("alliance_reason_invalid", null);
        if (a == b) return AllianceResult.of("alliance_reason_invalid", null);
        ConcurrentHashMap countryMap = gs.countryMap;
        WarManager wm = gs.warManager;
        int day = gs.day;

        // a without territory is rejected only when it is also missing from the country map.
        if (a.getTerritorySize() <= 0 && countryMap != null && countryMap.get(a.getName()) == null)
            return AllianceResult.of("alliance_reason_invalid", null);

        if (type == 0) {
            // Only alliances check the ban day, and the argument is the days left: a ban until day
            // 120 on day 100 gives "20".
            int cd = Math.max(a.allianceBanUntilDay, b.allianceBanUntilDay);
            if (day < cd) return AllianceResult.of("alliance_reason_banned", String.valueOf(cd - day));
        }

        if (areAtWar(wm, a, b)) return AllianceResult.of("alliance_reason_war", null);
        if (sameLeader(a, b, type)) return AllianceResult.of("alliance_reason_same", null);

        // b's bloc matters when b has a leader; otherwise a's bloc does.
        String leaderB = getLeaderName(type, b);
        String leaderA = getLeaderName(type, a);
        String members = null;
        // When only a is in a bloc, the arguments are swapped so that b's war counterparties are
        // checked against a's bloc.
        if (leaderB != null) members = findSharedAlly(wm, countryMap, a, b, type);
        else if (leaderA != null) members = findSharedAlly(wm, countryMap, b, a, type);
        if (members != null) return AllianceResult.of("alliance_reason_war_bloc", members);

        // A partial puppet may join only its own master, and its relation is later treated as at
        // least 100.
        boolean bPuppet = a.isPuppet() && !WarBalance.isFullPuppet(a);
        if (bPuppet && !b.getName().equals(a.getPuppetMasterName()))
            return AllianceResult.of("alliance_reason_subject", null);

        // A leader of a bloc with more than one member can't join another bloc.
        if (leaderB != null && leaderA != null && leaderA.equals(a.getName())
                && countMembers(countryMap, leaderA, type) > 1)
            return AllianceResult.of("alliance_reason_leads", null);

        // Proximity to a bloc is the best adjacency to any of its members.
        int adj = 0;
        if (leaderB != null) adj = getBestProximity(wm, countryMap, a.getName(), leaderB, type);
        else if (leaderA != null) adj = getBestProximity(wm, countryMap, b.getName(), leaderA, type);
        else adj = getAdjacency(wm, a.getName(), b.getName());

        // The needed relation is the speed-scaled delay minus bonuses, plus 20 when not adjacent,
        // floored at 15 for alliances or 0 for unions. Alliance delay 50 with bonus 20 and
        // adjacency 0 gives 50 - 20 + 20 = 50.
        int baseTh = getAllianceDelay(type);
        int bonus = computeAllianceBonus(gs, a, b, type, adj);
        int minLevel = baseTh - bonus;
        int minFloor = type == 1 ? 0 : 15;
        minLevel = Math.max(minFloor, adj == 0 ? minLevel + 20 : minLevel);

        boolean loyal = leaderB != null && leaderA != null;
        // Ally-of-ally / loyalty penalty
        if (loyal) {
            // When both are in blocs, the level rises by 5 and to at least 15 above a's relation
            // with the leader named by leaderA. When that leader is a itself, its relation counts
            // as 0, giving a floor of 15.
            CountryState leaderBC = countryMap != null ? (CountryState) countryMap.get(leaderA) : null;
            int capRel = leaderBC != null && leaderBC != a ? a.getAiRelation(leaderBC.getName()) : 0;
            minLevel += 5;
            minLevel = Math.max(minLevel, capRel + 15);
        }

        // The level is capped at 100, and on failure it is reported both as the argument and in
        // minLevel.
        int cap = Math.min(100, minLevel);
        int rel = a.getAiRelation(b.getName());
        if (bPuppet) rel = Math.max(rel, 100);
        if (rel < cap) {
            String reason = loyal ? "alliance_reason_loyal"
                : adj == 0 ? "alliance_reason_far" : "alliance_reason_relation";
            AllianceResult r = AllianceResult.of(reason, String.valueOf(cap));
            r.minLevel = cap;
            return r;
        }

        // When only a is in a bloc and doesn't lead it, an AI leader must also rate b by the same
        // formula; a human leader is exempt.
        if (leaderB == null && leaderA != null && !leaderA.equals(a.getName()) && countryMap != null) {
            CountryState leader = (CountryState) countryMap.get(leaderA);
            if (leader != null && !gs.isHumanCountry(leader.getName())) {
                int lReq = Math.max(type == 1 ? 0 : 15,
                    getAllianceDelay(type) - computeAllianceBonus(gs, leader, b, type, adj) + (adj == 0 ? 20 : 0));
                if (leader.getAiRelation(b.getName()) < lReq) {
                    AllianceResult r = AllianceResult.of("alliance_reason_leader", String.valueOf(lReq));
                    r.minLevel = lReq;
                    return r;
                }
            }
        }

        // An alliance is refused when a has a friend (relation 40 or more) among the war
        // counterparties of b's bloc, and that friend's name is returned.
        if (type == 0 && countryMap != null) {
            String blocName = leaderB != null ? leaderB : b.getName();
            String friend = findFriendInBloc(countryMap, a, blocName);
            if (friend != null) return AllianceResult.of("alliance_reason_friend", friend);
        }

        AllianceResult ok = new AllianceResult();
        ok.allowed = true;
        ok.minLevel = cap;
        return ok;
    }

    public static int getAllianceDelay(int type) {
        // The base is 50 days for alliances or 30 for unions, divided by the epoch speed floored
        // at 1 and rounded up: speed 3 gives ceil(50 / 3) = 17. If the multiplier can't be read,
        // speed stays 1.
        float speed = 1f;
        try { speed = Math.max(1f, EpochManager.getInstance().getSpeedMultiplier()); } catch (Throwable t) {}
        int base = type == 1 ? 30 : 50;
        return (int) Math.ceil(base / speed);
    }

    public static int computeAllianceBonus(GameState gs, CountryState a, CountryState b, int type, int adjacency) {
        // Adds 5 for direct adjacency (2) and 5 for the same regime object, then 15 for a common
        // enemy in an alliance or 10 for a trade link in a union, so the most is 25.
        int bonus = adjacency == 2 ? 5 : 0;
        if (a != null && b != null && a.currentForm != null && b.currentForm != null
                && a.currentForm.regime != null && a.currentForm.regime == b.currentForm.regime)
            bonus += 5;
        if (type == 0) {
            if (findCommonEnemy(gs, a, b) != null) bonus += 15;
        } else {
            if (hasTradeLink(a, b)) bonus += 10;
        }
        return bonus;
    }

    public static int getBestProximity(WarManager wm, ConcurrentHashMap countryMap, String proposer, String leaderName, int type) {
        // Returns 0 without a country map; leaderName must be non-null. Starts from the adjacency
        // to the leader, raises it to the best adjacency to any member, and stops early at 2.
        if (countryMap == null) return 0;
        int best = getAdjacency(wm, proposer, leaderName);
        if (best == 2) return best;
        for (CountryState m : (Collection<CountryState>) countryMap.values()) {
            if (m == null || m.getName() == null || m.getName().equals(proposer)) continue;
            if (!leaderName.equals(getLeaderName(type, m))) continue;
            int a = getAdjacency(wm, proposer, m.getName());
            if (a > best) best = a;
            if (best == 2) break;
        }
        return best;
    }

    public static int countMembers(ConcurrentHashMap countryMap, String leader, int type) {
        // Counts every country whose leader name matches, including the leader's own entry when it
        // names itself.
        int count = 0;
        if (countryMap == null || leader == null) return count;
        for (CountryState m : (Collection<CountryState>) countryMap.values()) {
            if (m == null) continue;
            if (leader.equals(getLeaderName(type, m))) count += 1;
        }
        return count;
    }

    public static int scoreAllianceCandidate(GameState gs, CountryState proposer, CountryState candidate, int type) {
        // Returns a score, or -1 for a hard rejection. Cheap rejections come first. The score is
        // then built from relation, regime and either military or economic terms. The costly
        // proximity, common-enemy and bloc checks run only when the threshold is still within
        // reach.
        if (proposer == candidate) return -1;
        if (candidate.getTerritorySize() <= 0) return -1;
        if (proposer.getTerritorySize() <= 0) return -1;
        ConcurrentHashMap countryMap = gs.countryMap;
        WarManager wm = gs.warManager;
        int day = gs.day;
        if (type == 0
                && (day < candidate.allianceBanUntilDay || day < proposer.allianceBanUntilDay))
            return -1;
        if (candidate.isPuppet() && !WarBalance.isFullPuppet(candidate)
                && !proposer.getName().equals(candidate.getPuppetMasterName()))
            return -1;
        int relPC = proposer.getAiRelation(candidate.getName());
        int relCP = candidate.getAiRelation(proposer.getName());
        // Relations in both directions must be at least -5 for alliances or -10 for unions.
        int relFloor = type == 0 ? -5 : -10;
        if (relPC < relFloor || relCP < relFloor) return -1;

        boolean militaryPath = type == 0;
        boolean tradeLinked = !militaryPath && hasTradeLink(proposer, candidate);
        // A union with no trade link is dropped when the name-based roll falls below 35, so the
        // same proposer always gets the same result here.
        if (!militaryPath && !tradeLinked && rollAllianceChance(type, proposer)) return -1;
        if (areAtWar(wm, proposer, candidate)) return -1;
        String leaderC = getLeaderName(type, candidate);
        int members = 0;
        if (leaderC != null) {
            members = countMembers(countryMap, leaderC, type);
            // A bloc with 8 or more members takes no one else.
            if (members >= 8) return -1;
        }

        // Relation weighs 0.6 for alliances and 0.3 for unions, rounded: relation 50 gives 30 or
        // 15.
        int score = Math.round(relPC * (militaryPath ? 0.6f : 0.3f));
        int alignment = 0;
        if (proposer.currentForm != null && candidate.currentForm != null
                && proposer.currentForm.regime != null
                && proposer.currentForm.regime == candidate.currentForm.regime)
            alignment += militaryPath ? 8 : 4;
        score += alignment;

        if (militaryPath) {
            if (proposer.hasNonAggressionPactWith(candidate.getName(), day)) score += 10;
            float pP = proposer.calculatePotentialStrength();
            float pC = candidate.calculatePotentialStrength();
            // A proposer with under half the candidate's strength gains 8, and a puppet proposing
            // to its master gains 25.
            if (pP < pC * 0.5F) score += 8;
            if (proposer.isPuppet() && candidate.getName().equals(proposer.getPuppetMasterName())) score += 25;
        } else {
            if (tradeLinked) score += 15;
            int econPP = proposer.getAiEconomyLevel();
            int econPC = candidate.getAiEconomyLevel();
            int gap = Math.abs(econPP - econPC);
            if (gap <= 2) score += 5;
            int needs = 0;
            int surplus = 0;
            // For each resource, counts a need when the candidate holds over 200 and more than
            // four times the proposer's amount, and a surplus the other way round. Each need adds
            // 5 up to 15, each surplus 3 up to 9: proposer 50 iron against candidate 300 iron is
            // one need, worth +5.
            for (String res : RESOURCE_NAMES) {
                long qP = Math.max(0L, proposer.getResourceAmount(res));
                long qC = Math.max(0L, candidate.getResourceAmount(res));
                if (qC > 200L && qP * 4L < qC) needs += 1;
                if (qP > 200L && qC * 4L < qP) surplus += 1;
            }
            score += Math.min(15, needs * 5);
            score += Math.min(9, surplus * 3);
        }

        if (leaderC != null) {
            // Joining a bloc adds 8, minus 3 for each member beyond 5: 7 members give 8 - 6 = 2.
            int memberPenalty = Math.max(0, members - 5) * 3;
            score += 8 - memberPenalty;
        }
        // The threshold is 61 for alliances and 39 for unions. If the score plus the most the
        // later steps can add (20 for proximity, and 30 for a common enemy in alliances) still
        // misses it, the score is returned unchanged, below the threshold, instead of -1.
        int baseTh = type == 1 ? 44 : 66;
        int threshold = baseTh - 5;
        if (score + 20 + (militaryPath ? 30 : 0) < threshold)
            return score;

        if (leaderC != null && findSharedAlly(wm, countryMap, proposer, candidate, type) != null) return -1;

        // Adjacent adds 20 and near adds 10; for a bloc, the nearest member counts.
        int prox = leaderC != null ? getBestProximity(wm, countryMap, proposer.getName(), leaderC, type) : getAdjacency(wm, proposer.getName(), candidate.getName());
        if (prox == 2) score += 20;
        else if (prox == 1) score += 10;

        String shared = null;
        // The common-enemy search runs only when its +30 could reach the threshold.
        if (militaryPath && score + 30 >= threshold) {
            shared = findCommonEnemy(gs, proposer, candidate);
            if (shared != null) score += 30;
        }
        // reject rules
        if (militaryPath && shared == null && rollAllianceChance(type, proposer)) return -1;
        // No proximity is fatal, except for an alliance with a common enemy between two countries
        // of power tier 4 or higher. Alliances without a common enemy have already faced the name
        // roll just above.
        if (prox == 0 && !(militaryPath && shared != null && proposer.getPowerTier() >= 4 && candidate.getPowerTier() >= 4)) return -1;
        // An alliance that would pass is still refused when the proposer has a friend among the
        // war counterparties of the target bloc, matching the friend gate in
        // checkAllianceEligibility.
        if (militaryPath && score >= threshold && countryMap != null
                && findFriendInBloc(countryMap, proposer, leaderC == null ? candidate.getName() : leaderC) != null)
            return -1;
        return score;
    }

    /**
     * Resources scanned by scoreAllianceCandidate for needs and surpluses.
     */
    public static final String[] RESOURCE_NAMES = new String[] { "iron", "coal", "oil", "timber", "rubber", "aluminum", "uranium", "copper" };

    /**
     * Result of checkAllianceEligibility: either allowed, or a reason key for AppText with an
     * optional argument. minLevel holds the needed relation on success and on relation-based
     * refusals, and stays 0 otherwise.
     */
    public static final class AllianceResult {
        public boolean allowed;
        public String reasonKey;
        public String reasonArg;
        public int minLevel;

        /**
         * Always builds a refusal; successes are built directly with allowed set.
         */
        public static AllianceResult of(String key, String arg) {
            AllianceResult r = new AllianceResult();
            r.allowed = false;
            r.reasonKey = key;
            r.reasonArg = arg;
            return r;
        }

        /**
         * Counts success and the relation-style refusals (relation, far, loyal, leader, friend) as
         * acceptable; ban, war, bloc, same-leader and subject refusals are not.
         */
        public final boolean isAcceptable() {
            return allowed || "alliance_reason_relation".equals(reasonKey) || "alliance_reason_far".equals(reasonKey)
                || "alliance_reason_loyal".equals(reasonKey) || "alliance_reason_leader".equals(reasonKey)
                || "alliance_reason_friend".equals(reasonKey);
        }

        public final boolean passes() {
            return isAcceptable();
        }
    }

    /* ================= WAR CHECK ================= */

    public static boolean areAtWar(WarManager wm, CountryState a, CountryState b) {
        // Returns whatever the manager's hasBorder reports for the two colour ids. Missing input,
        // an unknown name or an exception gives false.
        if (wm == null || a == null || b == null) return false;
        try {
            int idA = wm.findNameId(a.getName());
            int idB = wm.findNameId(b.getName());
            if (idA == -1 || idB == -1) return false;
            return wm.hasBorder(idA, idB);
        } catch (Exception e) { return false; }
    }

    /* ================= LEADER MAPPING ================= */

    public static String getLeaderName(int type, CountryState c) {
        // Type 1 reads the union leader if it is non-empty. Any other type reads the alliance
        // leader, and only while the country is flagged as an ally.
        if (c == null) return null;
        if (type == 1) {
            return hasEconUnion(c) ? c.econUnionLeader : null;
        }
        return c.isAlly ? c.getAllianceLeaderName() : null;
    }

    public static CountryState getLeader(int type, CountryState c) {
        // Type 1 selects the union leader; every other type selects the alliance leader.
        return type == 1 ? getEconUnionLeader(c) : getAllianceLeader(c);
    }

    public static CountryState getAllianceLeader(CountryState self) {
        // A null leader name, or the country's own name, makes the country its own leader. Any
        // other leader is looked up in the current game's map, and the result may be null.
        if (self == null || !self.isAlly) return null;
        String leaderName = self.getAllianceLeaderName();
        if (leaderName == null || leaderName.equals(self.getName())) return self;
        GameState gs = GameState.current;
        ConcurrentHashMap countryMap = gs != null ? gs.countryMap : null;
        return countryMap != null ? (CountryState) countryMap.get(leaderName) : null;
    }

    public static CountryState getEconUnionLeader(CountryState self) {
        // Unlike getLeaderName, an empty leader name isn't treated as no union here; it is looked
        // up like any other name.
        if (self == null) return null;
        String leaderName = self.econUnionLeader;
        if (leaderName == null) return null;
        if (leaderName.equals(self.getName())) return self;
        GameState gs = GameState.current;
        ConcurrentHashMap countryMap = gs != null ? gs.countryMap : null;
        return countryMap != null ? (CountryState) countryMap.get(self.econUnionLeader) : null;
    }

    public static void applyLeader(int type, String leaderName, CountryState self) {
        // A null leaderName changes nothing. Joining another country's bloc clears self's own bloc
        // name. An alliance led by self is stored as a null ally-of name.
        if (leaderName == null) return;
        if (type == 1) {
            self.econUnionLeader = leaderName;
            if (!leaderName.equals(self.getName())) self.econUnionName = null;
        } else {
            self.setAlly(true);
            self.setAllyOfCountryName(leaderName.equals(self.getName()) ? null : leaderName);
            if (!leaderName.equals(self.getName())) self.allianceName = null;
        }
    }

    public static void clearLeader(int type, CountryState self) {
        // Clearing an alliance also drops the ally flag, while clearing a union only removes the
        // leader name.
        if (self == null) return;
        if (type == 1) self.econUnionLeader = null;
        else {
            self.setAlly(false);
            self.setAllyOfCountryName(null);
        }
    }

    public static boolean isLeader(int type, CountryState self) {
        // A null self gives false, because its leader name is null.
        String leader = getLeaderName(type, self);
        return leader != null && leader.equals(self.getName());
    }

    public static boolean sameLeader(CountryState a, CountryState b, int type) {
        // Both need the same non-null leader name for the type, so two countries outside any bloc
        // never match.
        if (a == null || b == null) return false;
        String assocA = getLeaderName(type, a);
        String assocB = getLeaderName(type, b);
        return assocA != null && assocA.equals(assocB);
    }

    /* ================= COOLDOWN ================= */

    public static void setCooldown(CountryState self, int type, int days) {
        // The target is days plus 1095 and is only ever raised: days 10 gives 1105, while a stored
        // 2000 stays 2000.
        int ticks = days + 3*365;
        if (type == 1)
            self.econUnionCooldownTargetTick = Math.max(self.econUnionCooldownTargetTick, ticks);
        else
            self.allianceCooldownTargetTick = Math.max(self.allianceCooldownTargetTick, ticks);
    }

    /* ================= HOSTILITY ================= */

    public static boolean isHostile(CountryState initiator, CountryState member) {
        // A listed active enemy is hostile even inside the same alliance. Otherwise an alliance
        // mate never is, and anyone else is when initiator's relation is -15 or lower or the
        // member's infamy reaches 40.
        if (initiator.activeEnemies != null && initiator.activeEnemies.contains(member.getName())) return true;
        GameState gs = GameState.current;
        ConcurrentHashMap countryMap = gs != null ? gs.countryMap : null;
        if (countryMap != null && initiator.isInSameAlliance(member.getName(), countryMap)) return false;
        return initiator.getAiRelation(member.getName()) <= -15 || member.getInfamy() >= 40f;
    }

    /**
     * Returns a war counterparty of the bloc (or of the country named blocName) that self
     * is on good terms with, or null.
     */
    public static String findFriendInBloc(ConcurrentHashMap countryMap, CountryState self, String blocName) {
        // Needs a current game with a war manager, and countryMap must be non-null. Checks
        // blocName's own country and every ally led by blocName, and returns the first war
        // counterparty other than self that self rates at 40 or more.
        GameState gs = GameState.current;
        WarManager wm = gs != null ? gs.warManager : null;
        if (wm != null && blocName != null) {
            for (CountryState member : (Collection<CountryState>) countryMap.values()) {
                if (member != null && member.getName() != null
                        && (member.getName().equals(blocName) || member.isAlly && blocName.equals(member.getAllianceLeaderName()))) {
                    ArrayList list = getAdjacentCountries(wm, member.getName());
                    for (int i = 0; i < list.size(); i++) {
                        String name = (String) list.get(i);
                        if (name != null && !name.equals(self.getName()) && self.getAiRelation(name) >= 40) return name;
                    }
                }
            }
        }
        return null;
    }

    public static int clamp(int value, int max) {
        // Clamps to 0..max: -5 gives 0, and 150 with max 100 gives 100.
        if (value < 0) return 0;
        if (value > max) return max;
        return value;
    }

    public static float getRelationWeight(int relation) {
        // Rises linearly from 0.5 at relation 20 or below to 1.0 at 70 or above: relation 45 gives
        // 0.5 * 0.5 + 0.5 = 0.75.
        float w = (relation - 20) / 50.0F;
        if (w < 0f) w = 0f;
        if (w > 1f) w = 1f;
        return w * 0.5f + 0.5f;
    }

    public static String findSharedAlly(WarManager wm, ConcurrentHashMap countryMap, CountryState proposer, CountryState target, int type) {
        // Walks the proposer's war counterparties and returns the first that is the target itself
        // or, when the target has a leader and a map is given, a member of the target's bloc. Null
        // means no such country.
        if (wm == null || proposer == null || target == null) return null;
        String targetLeader = getLeaderName(type, target);
        ArrayList nearP = getAdjacentCountries(wm, proposer.getName());
        for (int i = 0; i < nearP.size(); i += 1) {
            String name = (String) nearP.get(i);
            if (name.equals(target.getName())) return name;
            if (targetLeader == null || countryMap == null) continue;
            CountryState a = (CountryState) countryMap.get(name);
            if (a != null && targetLeader.equals(getLeaderName(type, a))) return name;
        }
        return null;
    }

    /** Deterministic per-country roll derived from the name hash. */
    public static boolean rollAllianceChance(int type, CountryState proposer) {
        String name = proposer.getName();
        if (name == null) return false;
        // Mixes the name hash with a per-type constant and folds the high half down. The same name
        // and type therefore always give the same roll, true below 35 for unions or 40 for
        // alliances.
        int h = proposer.getName().hashCode() * 31 + (type == 1 ? 0x5bd1e995 : 0x1b873593);
        h ^= (h >>> 16);
        // The remainder lies in -99..99, so its absolute value keeps the roll in 0..99.
        int roll = Math.abs(h % 100);
        int chance = type == 1 ? 35 : 40;
        return roll < chance;
    }

    /* ================= UI / FORMAT ================= */

    public static String getDoctrineKey(int type) {
        // Doctrines 1 to 4 have keys; anything else, including 0, maps to none.
        if (type == 1) return "alliance_doctrine_defence";
        if (type == 2) return "alliance_doctrine_offensive";
        if (type == 3) return "alliance_doctrine_standards";
        if (type == 4) return "alliance_doctrine_mobilization";
        return "alliance_doctrine_none";
    }

    public static String getResourceKey(int key) {
        // Uses the same type order as getUnitCount, and unknown keys fall back to infantry.
        if (key == 1) return "res_artillery";
        if (key == 2) return "res_tanks";
        if (key == 3) return "res_aircraft";
        return "res_infantry";
    }

    public static long getEconStat(CountryState self, int type, int period) {
        // Period 2 reads all-time totals, period 1 sums the yearly array (0 when it is missing),
        // and any other period reads the last figure. Type 1 is sold, 2 fund, 3 tariff, and any
        // other type bought.
        if (self == null) return 0L;
        if (period == 2) {
            if (type == 1) return self.econMarketSoldAll;
            if (type == 2) return self.econFundAll;
            if (type == 3) return self.econTariffAll;
            return self.econMarketBoughtAll;
        }
        if (period == 1) {
            long[] arr;
            if (type == 1) arr = self.econYearSold;
            else if (type == 2) arr = self.econYearFund;
            else if (type == 3) arr = self.econYearTariff;
            else arr = self.econYearBought;
            long s = 0L;
            if (arr != null) { for (long v : arr) s += v; }
            return s;
        }
        if (type == 1) return self.econMarketSoldLast;
        if (type == 2) return self.econFundLast;
        if (type == 3) return self.econTariffLast;
        return self.econMarketBoughtLast;
    }

    public static String describeAllianceReason(AllianceResult r) {
        // Returns the translated key, or formats it with the argument. For friend and war-bloc
        // reasons the argument is a country name, replaced by its localized name when the current
        // map knows it. A null result or key gives an empty string.
        if (r != null) {
            String key = r.reasonKey;
            if (key != null) {
                String arg = r.reasonArg;
                if (arg == null) return AppText.tr(key);
                if ("alliance_reason_friend".equals(key) || "alliance_reason_war_bloc".equals(r.reasonKey)) {
                    GameState gs = GameState.current;
                    ConcurrentHashMap countryMap;
                    CountryState named;
                    if (gs != null && (countryMap = gs.countryMap) != null) {
                        named = (CountryState) countryMap.get(arg);
                    } else {
                        named = null;
                    }
                    if (named != null) arg = named.getLocalizedName();
                }
                return AppText.format(r.reasonKey, arg);
            }
        }
        return "";
    }

    public static int getRelationFactor(CountryState self) {
        // Self's relation to its alliance leader, clamped to 0..100, is passed to MathUtil.scale
        // with 0.25 and 20. With no leader, or when self leads, the relation is 0.
        CountryState leader = getAllianceLeader(self);
        int relation = clamp(leader != null && leader != self ? self.getAiRelation(leader.getName()) : 0, 100);
        return MathUtil.scale(relation, 0.25F, 20);
    }

    // The names below are the ones callers use; each hands on to the member above.

    public static final int[][] TIER_SLOTS = DOCTRINE_EFFECT_IDS;
    public static final float[][] TIER_MULTIPLIERS = DOCTRINE_EFFECT_FACTORS;
    public static final Comparator<CountryState> BY_NAME = NAME_COMPARATOR;
    public static final Comparator<CountryState> nameOrder = NAME_COMPARATOR;

    public static boolean isValidTier(int doctrine) {
        return isValidDoctrine(doctrine);
    }

    public static boolean haveAgreement(CountryState a, CountryState b, int type) {
        return sameLeader(a, b, type);
    }

    /** areAllied in the current game. */
    public static boolean areAllied(CountryState a, CountryState b) {
        return areAllied(GameState.current, a, b);
    }

    // The alliance screen's and the diplomacy panel's names.
    /** Lend-lease terms in months, the same steps as LEVEL_STEPS. */
    public static final int[] LEND_LEASE_TERMS = LEVEL_STEPS;
    /** Monthly shipments a lend-lease of each term makes (the same steps). */
    public static final int[] CHECKPOINT_DAYS = LEVEL_STEPS;

    /** The nation of a country, for drawing its flag (null when it is not on the map). */
    public static NationInfo flagFor(app.editor.ScenarioData scenario, String countryName) {
        return nationOf(countryName);
    }

    public static NationInfo flagOf(app.draw.CountryFlagManager flags, String countryName) {
        return nationOf(countryName);
    }

    private static NationInfo nationOf(String countryName) {
        GameState gs = GameState.current();
        WarManager wm = gs == null ? null : gs.warManager;
        if (wm == null || countryName == null) return null;
        int id = wm.findNameId(countryName);
        return id == -1 ? null : wm.getPlayerByColor(id);
    }

    /** A bloc being formed, as the alliance screen holds it (nothing is kept in it yet). */
    public static final class Formation {
    }

    public static CountryState allianceOf(int type, CountryState c) { return getLeader(type, c); }
    public static String getBlocName(int type, CountryState c) { return getLeaderName(type, c); }
    public static CountryState leaderOf(CountryState c) { return getAllianceLeader(c); }
    public static CountryState getBlocLeader(CountryState c) { return getAllianceLeader(c); }
    public static boolean areInSameBloc(CountryState a, CountryState b, int type) { return sameLeader(a, b, type); }
    public static boolean sharesBloc(CountryState a, CountryState b) { return sameLeader(a, b, 0) || sameEconUnion(a, b); }
    public static boolean hasEconomicBloc(CountryState c) { return hasEconUnion(c); }
    public static boolean hasDoctrine(int doctrine) { return isValidDoctrine(doctrine); }
    public static String doctrineKey(int doctrine) { return getDoctrineKey(doctrine); }
    public static String doctrineNameKey(int doctrine) { return getDoctrineKey(doctrine); }
    public static long doctrineChangeCost(CountryState c) { return getDiplomacyCost(c); }
    public static String resourceKey(int key) { return getResourceKey(key); }
    public static long available(int type, CountryState c) { return getUnitCount(type, c); }
    public static float cohesionRatio(int cohesion) { return getRelationWeight(cohesion); }
    public static int countTies(WarManager wm, String a, String b) { return getAdjacency(wm, a, b); }
    public static String describeReason(AllianceResult r) { return describeAllianceReason(r); }
    public static String pulloutBlockReason(GameState gs, CountryState initiator, CountryState member) { return getPullOutBlockReason(gs, initiator, member); }
    public static int pulloutInfluenceCost(CountryState c) { return getRelationFactor(c); }

    public static int countBlocTies(WarManager wm, ConcurrentHashMap countryMap, String proposer, String leaderName, int type) {
        return getBestProximity(wm, countryMap, proposer, leaderName, type);
    }

    public static AllianceResult evaluateJoin(GameState gs, CountryState a, CountryState b, int type) {
        return checkAllianceEligibility(gs, a, b, type);
    }

    public static DiplomacyScore computeScore(CountryState self, CountryState other, int type, int bias, boolean includeMarket, DiplomacyScore out) {
        return computeRelationScore(self, other, type, bias, includeMarket, out);
    }
}

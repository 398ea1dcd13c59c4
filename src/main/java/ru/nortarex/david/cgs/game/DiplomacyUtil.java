/*
 * Keeps the links between pairs of nations consistent across two stores. Puppet, alliance and
 * AI-relation fields live on Country objects in the GameState country map, keyed by name, while
 * wars live in GameState's WarManager, keyed by numeric id. findCountry turns a NationInfo into
 * its Country, and every mutator returns false or does nothing when either side is missing. Each
 * setter first clears links that would contradict the new one, so a pair is never left at war and
 * allied, or at war and bound as master and puppet: declaring war drops those links, and puppeting
 * or allying first ends any war.
 */
package ru.nortarex.david.cgs.game;

import app.core.Budget;
import app.editor.NationInfo;
import app.editor.PairMatcher;
import app.editor.WarManager;
import app.core.Align;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class DiplomacyUtil {

    /**
     * Returns false when either nation has no Country entry; otherwise it asks a whether b's name
     * shares its alliance, checked over the whole country map.
     */
    public static boolean inSameAlliance(NationInfo aNation, NationInfo bNation) {
        CountryState a = findCountry(aNation);
        CountryState b = findCountry(bNation);
        if (a == null || b == null) {
            return false;
        }
        return a.isInSameAlliance(b.getName(), GameState.getInstance().countries);
    }

    /**
     * Reads war state from WarManager by numeric id only, so it works even for nations with no
     * Country entry; a missing WarManager counts as no war.
     */
    public static boolean areAtWar(NationInfo aNation, NationInfo bNation) {
        WarManager wm = GameState.getInstance().warManager;
        if (wm == null || aNation == null || bNation == null) {
            return false;
        }
        return wm.hasBorder(aNation.id, bNation.id);
    }

    // 1 if a is b's puppet master, -1 if b is a's puppet master, 0 otherwise.
    public static int getPuppetRelation(NationInfo aNation, NationInfo bNation) {
        CountryState a = findCountry(aNation);
        CountryState b = findCountry(bNation);
        if (a == null || b == null) {
            return 0;
        }

        // Both directions are checked with a as master first, so the sign of the result tells who
        // controls whom.
        if (b.isPuppet() && a.getName().equals(b.getPuppetMasterName())) {
            return 1;
        }
        if (a.isPuppet() && b.getName().equals(a.getPuppetMasterName())) {
            return -1;
        }
        return 0;
    }

    /**
     * Reads only a's stored value toward b's name, so b needs no Country entry; setAiRelation
     * always writes both directions.
     */
    public static int aiRelationBetween(NationInfo aNation, NationInfo bNation) {
        CountryState a = findCountry(aNation);
        if (a == null || bNation == null) {
            return 0;
        }
        return a.getAiRelation(bNation.name);
    }

    public static void setAiRelation(int relation, NationInfo aNation, NationInfo bNation) {
        CountryState a = findCountry(aNation);
        CountryState b = findCountry(bNation);
        if (a == null || b == null) {
            return;
        }

        // Both countries get the value so that aiRelationBetween returns the same result whichever
        // nation is passed first.
        a.setAiRelation(b.getName(), relation);
        b.setAiRelation(a.getName(), relation);
    }

    // Declares a war between the two nations (declare == true) or removes an existing one.
    public static boolean setWar(NationInfo aNation, NationInfo bNation, boolean declare) {
        WarManager wm = GameState.getInstance().warManager;
        if (wm == null || aNation == null || bNation == null) {
            return false;
        }
        int aId = aNation.id;
        int bId = bNation.id;
        if (aId == bId) {
            return false;
        }

        boolean inWar = wm.hasBorder(aId, bId);
        // A request that changes nothing returns false: declaring a war that exists, or ending one
        // that does not.
        if (inWar == declare) {
            return false;
        }

        if (!declare) {
            ArrayList<WarManager.War> wl = wm.wars;
            WarManager.War removed = null;
            // The loop walks backward so that removing by index does not shift entries it has
            // still to visit. Every matching record is dropped whichever side is from, and removed
            // ends up holding the match with the lowest index.
            for (int i = wl.size() - 1; i >= 0; i--) {
                WarManager.War war = wl.get(i);
                int warFromId = war.from.id;
                if ((warFromId == aId && war.to.id == bId) || (warFromId == bId && war.to.id == aId)) {
                    wl.remove(i);
                    removed = war;
                }
            }
            // Everything WarManager keeps for this pair is cleared and both ids are added to
            // changedKeys. The War object is also marked ended and emptied, so any code still
            // holding it sees a finished war.
            if (removed != null) {
                long pair = WarManager.packPair2(aId, bId);
                wm.warsByPair.remove(pair);
                wm.pairCounts.remove(pair);
                wm.activeWars.remove(removed);
                wm.cityMap.remove(Long.valueOf(WarManager.packSortedPair(aId, bId)));
                if (wm.selectedWar == removed) {
                    wm.selectedWar = null;
                }
                removed.ended = true;
                removed.battleLog.clear();
                removed.attackerTracker.reset();
                removed.defenderTracker.reset();
                removed.occupiedRegions.clear();
                removed.capturedRegions.clear();
                wm.fronts.removeIf(new PairMatcher(aId, bId, 2));
                wm.allianceList.removeIf(new PairMatcher(aId, bId, 3));
                wm.cooldowns.remove(Integer.valueOf(aId));
                wm.cooldowns.remove(Integer.valueOf(bId));
                wm.countries.remove(Integer.valueOf(aId));
                wm.countries.remove(Integer.valueOf(bId));
                wm.changedKeys.add(Integer.valueOf(aId));
                wm.changedKeys.add(Integer.valueOf(bId));
                Align.appendAndLog(new StringBuilder("PRE-GAME: war ").append(removed.from.name).append(" vs ").append(removed.to.name),
                        " removed", Budget.application, "WarManager");
                return true;
            }
            // hasBorder reported a war, but no record in wars matched the pair, so nothing was
            // removed.
            return false;
        }

        // Before the new war, links that contradict it are cut: a shared alliance, a puppet bond
        // in either direction, and each side's non-aggression pact toward the other.
        CountryState aCountry = findCountry(aNation);
        CountryState bCountry = findCountry(bNation);
        if (aCountry != null && bCountry != null) {
            if (aCountry.isInSameAlliance(bCountry.getName(), GameState.getInstance().countries)) {
                leaveAlliance(aCountry, bCountry, GameState.getInstance().countries);
            }
            if (getPuppetRelation(aNation, bNation) != 0) {
                setPuppetRelation(0, aNation, bNation);
            }
            aCountry.removeNonAggressionPact(bCountry.getName());
            bCountry.removeNonAggressionPact(aCountry.getName());
        }

        // Records whether a demand was already pending. If declareWar leaves one where none
        // existed, it is cleared; a demand that was pending before is kept.
        boolean savedDemand = wm.activeDemand != null;
        WarManager.War result = wm.declareWar(aId, bId, null, true);
        if (result == null) {
            return false;
        }
        wm.selectedWar = null;
        if (!savedDemand && wm.activeDemand != null) {
            wm.activeDemand = null;
        }
        return true;
    }

    // relation: 1 makes a the master of b, -1 makes b the master of a, 0 ends the puppet bond.
    public static boolean setPuppetRelation(int relation, NationInfo aNation, NationInfo bNation) {
        CountryState a = findCountry(aNation);
        CountryState b = findCountry(bNation);
        if (a == null || b == null || a == b) {
            return false;
        }
        // Asking for the relation that already holds returns false; for 0 this means no bond
        // existed.
        if (getPuppetRelation(aNation, bNation) == relation) {
            return false;
        }

        // Any existing bond in either direction is undone first, so switching from 1 to -1 frees
        // the old puppet before the new bond is set.
        if (b.isPuppet() && a.getName().equals(b.getPuppetMasterName())) {
            b.setPuppet(false, null);
        }
        if (a.isPuppet() && b.getName().equals(a.getPuppetMasterName())) {
            a.setPuppet(false, null);
        }

        // Ending a bond also takes one of the two out of a shared alliance through leaveAlliance. This
        // path never calls setWar, so setWar calling back into this method with 0 cannot loop.
        if (relation == 0) {
            if (a.isInSameAlliance(b.getName(), GameState.getInstance().countries)) {
                leaveAlliance(a, b, GameState.getInstance().countries);
            }
            return true;
        }

        // A master and its puppet cannot stay at war, so any war between them is ended first.
        setWar(aNation, bNation, false);

        CountryState master = (relation == 1) ? a : b;
        CountryState puppet = (relation == 1) ? b : a;
        puppet.setPuppet(true, master.getName());
        puppet.setLibertyDesire(0.f);
        // Both sides join the master's alliance; a master with no leader name leads it itself, and
        // whichever country is the leader gets a null allyOf name.
        String leaderName = master.getAllianceLeaderName();
        if (leaderName == null) {
            leaderName = master.getName();
        }
        master.setAlly(true);
        master.setAllyOfCountryName(leaderName.equals(master.getName()) ? null : leaderName);
        puppet.setAlly(true);
        puppet.setAllyOfCountryName(leaderName.equals(puppet.getName()) ? null : leaderName);

        setAiRelation(100, aNation, bNation);
        return true;
    }

    public static boolean formAlliance(NationInfo aNation, NationInfo bNation, boolean form) {
        CountryState a = findCountry(aNation);
        CountryState b = findCountry(bNation);
        if (a == null || b == null || a == b) {
            return false;
        }

        ConcurrentHashMap<String, CountryState> allCountries = GameState.getInstance().countries;
        if (!form) {
            // Breaking needs a shared alliance and is passed to leaveAlliance, which removes only
            // one of the two.
            if (!a.isInSameAlliance(b.getName(), allCountries)) {
                return false;
            }
            leaveAlliance(a, b, allCountries);
            return true;
        }

        if (a.isInSameAlliance(b.getName(), allCountries)) {
            return false;
        }

        // Allies cannot stay at war, so any war between the pair is ended before joining.
        setWar(aNation, bNation, false);

        // There are four cases. If both are allied, b's alliance merges into a's; if only one is
        // allied, the other joins that one's leader; if neither is, a becomes leader with b as its
        // member.
        if (a.isAlly() && b.isAlly()) {
            // Merge b's alliance into a's.
            String leaderA = a.getAllianceLeaderName();
            String leaderB = b.getAllianceLeaderName();
            if (leaderA != null && leaderB != null && !leaderA.equals(leaderB)) {
                // Every member whose leader is leaderB, leaderB included, is pointed at leaderA,
                // so the two blocs become one.
                for (CountryState ct : allCountries.values()) {
                    if (ct.isAlly() && leaderB.equals(ct.getAllianceLeaderName())) {
                        ct.setAllyOfCountryName(leaderA.equals(ct.getName()) ? null : leaderA);
                    }
                }
            }
        } else if (b.isAlly()) {
            a.setAlly(true);
            a.setAllyOfCountryName(b.getAllianceLeaderName());
        } else if (a.isAlly()) {
            b.setAlly(true);
            b.setAllyOfCountryName(a.getAllianceLeaderName());
        } else {
            a.setAlly(true);
            a.setAllyOfCountryName(null);
            b.setAlly(true);
            b.setAllyOfCountryName(a.getName());
        }

        setAiRelation(100, aNation, bNation);
        return true;
    }

    /**
     * Clears every link between the pair in a fixed order and reports whether anything changed.
     * Ending a puppet bond already runs leaveAlliance, so the alliance check after it sees the new
     * state: a master and puppet in one alliance are split by the first step, and the second finds
     * nothing left to do.
     */
    public static boolean resetRelations(NationInfo aNation, NationInfo bNation) {
        boolean changed = false;
        if (getPuppetRelation(aNation, bNation) != 0) {
            changed = setPuppetRelation(0, aNation, bNation);
        }
        if (inSameAlliance(aNation, bNation)) {
            changed |= formAlliance(aNation, bNation, false);
        }
        if (areAtWar(aNation, bNation)) {
            changed |= setWar(aNation, bNation, false);
        }
        if (aiRelationBetween(aNation, bNation) != 0) {
            setAiRelation(0, aNation, bNation);
            changed = true;
        }
        return changed;
    }

    // Removes from the alliance whichever of the two is not the leader named by a.
    public static void leaveAlliance(CountryState a, CountryState b, ConcurrentHashMap<String, CountryState> allCountries) {
        if (allCountries == null) {
            return;
        }

        String leaderName = a.getAllianceLeaderName();
        // If b is the leader a reports, a leaves; otherwise b leaves, even when a is the leader.
        // For example, when both report L as leader, leaveAlliance(M, L) and leaveAlliance(L, M)
        // both remove M.
        CountryState target = (b.getName().equals(leaderName)) ? a : b;
        if (!target.isAlly()) {
            return;
        }

        String targetName = target.getName();
        String targetLeaderName = target.getAllianceLeaderName();
        // Whether the target led its alliance must be read before its own alliance fields are
        // cleared below.
        boolean isLeader = targetName.equals(targetLeaderName);
        target.setAlly(false);
        target.setAllyOfCountryName(null);
        if (isLeader) {
            // The first remaining member becomes the new leader.
            CountryState newLeader = null;
            // Only countries whose allyOf name is the departing leader are regrouped. The first
            // one found in the map's iteration order, which is not fixed, takes the lead and the
            // rest point at it.
            for (CountryState ct : allCountries.values()) {
                if (ct == target || !ct.isAlly() || !targetName.equals(ct.getAllyOfCountryName())) {
                    continue;
                }
                if (newLeader == null) {
                    newLeader = ct;
                    ct.setAllyOfCountryName(null);
                } else {
                    ct.setAllyOfCountryName(newLeader.getName());
                }
            }
            dissolveAllianceIfEmpty(newLeader, allCountries);
        } else {
            // A departing member may leave its leader alone, so the old leader, looked up by name,
            // is also checked for dissolution.
            CountryState oldLeader = allCountries.get(targetLeaderName);
            dissolveAllianceIfEmpty(oldLeader, allCountries);
        }
    }

    /**
     * Turns off a leader's alliance when no other member is left. Members are allied countries
     * reporting the same leader name, the leader included, so a count of 1 means only the leader
     * remains. A null leader, as when no member could be promoted, is ignored.
     */
    public static void dissolveAllianceIfEmpty(CountryState leader, ConcurrentHashMap<String, CountryState> allCountries) {
        if (leader == null || !leader.isAlly()) {
            return;
        }
        String leaderName = leader.getAllianceLeaderName();
        if (leaderName == null) {
            return;
        }
        int count = 0;
        for (CountryState ct : allCountries.values()) {
            if (ct.isAlly() && leaderName.equals(ct.getAllianceLeaderName())) {
                count++;
            }
        }
        if (count <= 1) {
            leader.setAlly(false);
            leader.setAllyOfCountryName(null);
        }
    }

    // The names the pre-game diplomacy panel uses for the members above.
    public static boolean isAllied(NationInfo aNation, NationInfo bNation) {
        return inSameAlliance(aNation, bNation);
    }

    public static boolean isAtWar(NationInfo aNation, NationInfo bNation) {
        return areAtWar(aNation, bNation);
    }

    public static int getVassalLink(NationInfo aNation, NationInfo bNation) {
        return getPuppetRelation(aNation, bNation);
    }

    public static boolean setVassalLink(int relation, NationInfo aNation, NationInfo bNation) {
        return setPuppetRelation(relation, aNation, bNation);
    }

    public static int getRelation(NationInfo aNation, NationInfo bNation) {
        return aiRelationBetween(aNation, bNation);
    }

    public static void setRelation(int relation, NationInfo aNation, NationInfo bNation) {
        setAiRelation(relation, aNation, bNation);
    }

    public static boolean setAllied(NationInfo aNation, NationInfo bNation, boolean allied) {
        return formAlliance(aNation, bNation, allied);
    }

    public static boolean setAtWar(NationInfo aNation, NationInfo bNation, boolean atWar) {
        return setWar(aNation, bNation, atWar);
    }

    public static CountryState getNationState(NationInfo p) {
        return findCountry(p);
    }

    /**
     * Looks up a NationInfo's Country by name in the GameState map. It returns null for a null
     * nation, a null name, a missing map or an unknown name, and callers rely on that null.
     */
    public static CountryState findCountry(NationInfo p) {
        if (p == null || p.name == null) {
            return null;
        }
        ConcurrentHashMap<String, CountryState> allCountries = GameState.getInstance().countries;
        return (allCountries != null) ? allCountries.get(p.name) : null;
    }
}
